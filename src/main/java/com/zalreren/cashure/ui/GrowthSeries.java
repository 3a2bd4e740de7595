package com.zalreren.cashure.ui;

/**
 * A simulated growth run, year by year: the yearly growth and inflation rates (fractions), the real
 * growth over inflation (percent), and the compounded growth, inflation and real growth (percent).
 */
record GrowthSeries(int[] years, double[] primaryRate, double[] variableRate, double[] excessRate,
        double[] primaryCumul, double[] variableCumul, double[] excessCumul) {
}
