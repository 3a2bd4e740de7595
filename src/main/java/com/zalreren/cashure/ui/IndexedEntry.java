package com.zalreren.cashure.ui;

/** A ranking entry tagged with its row and state indices. */
final class IndexedEntry {
    /**
     * Plain holder: all three fields are set once, in the constructor.
     */
    final int row, state; final com.zalreren.cashure.ScenarioRanking e;
    IndexedEntry(int row, int state, com.zalreren.cashure.ScenarioRanking e) { this.row = row; this.state = state; this.e = e; }
}
