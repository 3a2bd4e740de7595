package com.zalreren.cashure;

/**
 * Relabels a year summary's rows with the category mapper's labels for the
 * given detail level.
 */
public final class FilterLegend {

    /**
     * Consolidates the summary under the mapper's balance and income labels.
     * Does nothing when the mapper reports the level as HIGH.
     */
    public static void bindLabels(YearSummary summary, DetailLevel detailLevel) {
        // Only levels the mapper reports as not HIGH get relabelled.
        if (!CategoryMapper.isNotHigh(detailLevel)) return;
        // Canonical names come from the BALANCES labels and display names from the INCOME labels,
        // so the same name can map differently in each.
        summary.consolidate(new YearSummary.Namer() {
            @Override public String canonicalName(String name) {
                return CategoryMapper.mapLabel(name, CategoryMapper.ReportKind.BALANCES, detailLevel);
            }
            @Override public String displayName(String name) {
                return CategoryMapper.mapLabel(name, CategoryMapper.ReportKind.INCOME, detailLevel);
            }
        });
    }
}
