package com.zalreren.cashure.ui;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Receives a selected row, with optional selection hooks that implementations may support.
 */
@FunctionalInterface
interface RowListener {
    /**
     * This is the only abstract method, so a lambda can implement the listener. The selection
     * hooks default to unsupported.
     */
    void rowSelected(SimulationSummary row);

    /** Optional selection hook; returns false when it is not supported. */
    default boolean selectIndex(IntConsumer select) { return false; }

    /** Selection hook with a warning callback; by default the same as {@link #selectIndex}. */
    default boolean selectIndexWith(IntConsumer select,
                                    Consumer<com.zalreren.cashure.RankingTriple> warn) {
        // By default warn is never called, and the result is whatever selectIndex returns.
        return selectIndex(select);
    }
}
