package com.zalreren.cashure.ui;

import java.util.List;

/** A list of projections together with an index. */
final class IndexedItems {
    /**
     * Both fields hold the references given; the list is not copied.
     */
    final List<com.zalreren.cashure.YearProjection> items; final int index;
    IndexedItems(List<com.zalreren.cashure.YearProjection> items, int index) { this.items = items; this.index = index; }
}
