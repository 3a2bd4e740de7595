package com.zalreren.cashure.ui;

import com.zalreren.cashure.YearProjection;

import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

/**
 * A value read from each year's row, drawn over a tab's chart and shown in the year overview,
 * with the label it goes under. The label may be null, when the value has no name of its own.
 */
record TabKey(ToDoubleFunction<YearProjection> value, Supplier<String> label) {
}
