/*
 * Lists the three groupings a year's money can be shown in, each with a short label and a longer
 * description.
 */
package com.zalreren.cashure.ui;

/**
 * How a year's money is grouped in the Debits &amp; Credits hover notes, the table's Year/Age notes
 * and the year details: by where it came from, by its type, or by the flow it took.
 */
enum ReportView {
    BY_SOURCE("By source", "Each amount under the account, income or person it came from"),
    BY_TYPE("By type", "Each amount under its kind: income, spending, moves, value changes and tax"),
    BY_FLOW("By flow", "Each amount as a flow from where it came from to where it went");

    final String label;
    final String description;

    ReportView(String label, String description) {
        this.label = label;
        this.description = description;
    }

    /**
     * Returns the short label, so components that render values with toString show it.
     */
    @Override
    public String toString() {
        return label;
    }
}
