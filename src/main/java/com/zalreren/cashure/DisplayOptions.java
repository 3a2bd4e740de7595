package com.zalreren.cashure;

/**
 * Chart column display options — which optional columns to include in the chart.
 */
public record DisplayOptions(
    boolean incomeShown,
    boolean growthShown,
    boolean chargesShown,
    boolean debtShown,
    boolean taxShown) {

    /**
     * Shows every optional column.
     */
    public static final DisplayOptions ALL = new DisplayOptions(true, true, true, true, true);

    /**
     * These getters return the same values as the record's own accessors.
     */
    public boolean isIncomeShown() { return incomeShown; }
    public boolean isGrowthShown() { return growthShown; }
    public boolean isChargesShown() { return chargesShown; }
    public boolean isDebtShown() { return debtShown; }
    public boolean isTaxShown() { return taxShown; }
}
