package com.zalreren.cashure.ui;

import com.zalreren.cashure.YearProjection;

import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

/**
 * A value read from each year's row, drawn over a tab's chart and shown in the year overview,
 * with the label it goes under. The label may be null, when the value has no name of its own.
 */
record TabKey(ToDoubleFunction<YearProjection> value, Supplier<String> label) {
    /** The value for one row. */
    double valueOf(YearProjection row) {
        return value.applyAsDouble(row);
    }

    /** Whether the value is zero in every row, so there is nothing to draw. */
    boolean isZero(java.util.List<YearProjection> rows) {
        for (YearProjection row : rows) if (Math.abs(valueOf(row)) > 0.5) return false;
        return true;
    }
}
