package com.zalreren.cashure.plan;

/**
 * The selectable projection methods, each with the label the projection-method combo box shows.
 */
public enum ProjectionMethod {

    /**
     * Declaration order is the combo-box index that fromIndex reads, so inserting or reordering
     * entries changes what a stored index selects.
     */
    CONSERVATIVE("Conservative flat growth (5% growth, 3% inflation)"),
    AVERAGE("Average flat growth (6% growth, 3% inflation)"),
    SPECIFIC("Specific percentages (your own growth/inflation rates)"),
    MONTE_CARLO("Monte Carlo (normal distribution)"),
    GBM_MONTE_CARLO("Monte Carlo (GBM, fat-tailed)"),
    FTSE_PERIOD("FTSE All Share period (UK history, choose your period)"),
    MSCI_PERIOD("MSCI World period (world history, choose your period)"),
    JST_PERIOD("JST World period (world history, choose your period)"),
    // The historic backtests: every period of the series.
    FTSE_BACKTEST("FTSE All Share historic backtest (every period of UK history)"),
    JST_BACKTEST("JST World historic backtest (every period of world history)");

    private final String label;

    ProjectionMethod(String label) {
        this.label = label;
    }

    /** The method labels, in declaration order - what the projection-method combo box shows. */
    public static String[] labels() {
        final ProjectionMethod[] all = values();
        // A new array is built on each call, so callers may change it freely.
        final String[] labels = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            labels[i] = all[i].label;
        }
        return labels;
    }

    /**
     * The method at a combo-box index, defaulting to {@link #MONTE_CARLO} for anything out of range.
     */
    public static ProjectionMethod fromIndex(int index) {
        final ProjectionMethod[] all = values();
        // Any index outside the range, such as -1 for no selection, falls back to MONTE_CARLO.
        return index >= 0 && index < all.length ? all[index] : MONTE_CARLO;
    }

    /**
     * Whether this method runs on a chosen history period ({@link #FTSE_PERIOD}, {@link #MSCI_PERIOD}
     * or {@link #JST_PERIOD}).
     */
    public boolean isPeriodBased() {
        // The backtests run over every period, so they don't count as period-based.
        return this == FTSE_PERIOD || this == MSCI_PERIOD || this == JST_PERIOD;
    }

}
