package com.zalreren.cashure.ui;

import java.util.List;

/** An original and a modified list of projections. */
final class ItemPair {
    /**
     * Both lists are stored as given, without copying, and may be shared.
     */
    final List<com.zalreren.cashure.YearProjection> original, modified;
    ItemPair(List<com.zalreren.cashure.YearProjection> original, List<com.zalreren.cashure.YearProjection> modified) {
        this.original = original; this.modified = modified;
    }
}
