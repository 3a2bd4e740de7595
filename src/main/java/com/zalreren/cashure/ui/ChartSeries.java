package com.zalreren.cashure.ui;

/**
 * Per-index series data over {@code minIndex..maxIndex}: six parallel
 * arrays, {@link #count} being the length of {@link #leftBounds}.
 */
final class ChartSeries {

    final int count;

    final int[] leftBounds;
    final int[] rightBounds;

    final double[] topValues;

    final double[] bottomValues;

    final double[] midValues;

    final boolean[] visible;

    ChartSeries(int[] leftBounds, int[] rightBounds,
                double[] topValues, double[] bottomValues,
                double[] midValues, boolean[] visible) {
        // count comes from leftBounds alone. The other arrays are not checked and must be at least
        // as long. The arrays are stored as given, so later changes by the caller show through.
        this.count        = leftBounds.length;
        this.leftBounds   = leftBounds;
        this.rightBounds  = rightBounds;
        this.topValues    = topValues;
        this.bottomValues = bottomValues;
        this.midValues    = midValues;
        this.visible      = visible;
    }
}
