package com.zalreren.cashure.ui;

import com.zalreren.cashure.AgeRateSchedule;
import com.zalreren.cashure.DetailLevel;

/**
 * Chart display contract: takes a source schedule and reports a minimum, maximum and step.
 * The overlay and index hooks default to no-ops.
 */
interface ChartDisplay {
    void setSource(AgeRateSchedule s);
    int getMinValue();
    int getMaxValue();
    int getStep();
    /**
     * Implementations without an overlay or index display need not override these two hooks; calls
     * to them then have no effect.
     */
    default void onOverlay(ChartSeries series)
                       { }
    default void onIndexChange(int index)
                       { }

    /** The value listener a comparison links to the matching chart of the other scenario. */
    final class Hooks { java.util.function.DoubleConsumer valueListener; }

    /** Whether the detail level is at least MEDIUM. */
    static boolean isMediumDensity() { return DetailLevel.isAtLeast(DetailLevel.MEDIUM); }
}
