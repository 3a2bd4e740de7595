/*
 * Fixed pixel sizes for lining things up with result-table rows; a row that lists owners is
 * rowHeight plus ownerRowHeight, 38 pixels, tall.
 */
package com.zalreren.cashure.ui;

/**
 * Sizes of the result tables that the run picker beside a table lines up with: the height of the
 * header above the first row, a row's height, and what owner rows add to it.
 */
final class TableMetrics {
    /** Top of the table body: the height of the column header. */
    static final int bodyTop = 26;
    /** Height of one year's row. */
    static final int rowHeight = 22;
    /** Extra height of a row that also lists the owners. */
    static final int ownerRowHeight = 16;

    private TableMetrics() {
    }
}
