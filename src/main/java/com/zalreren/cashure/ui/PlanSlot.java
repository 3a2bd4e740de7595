/*
 * Names the two plan slots, each carrying the letter shown before its labels, with A as the
 * default.
 */
package com.zalreren.cashure.ui;

/**
 * The two plan slots shown side by side, scenario A and scenario B.
 */
enum PlanSlot {
    A("A"),
    B("B");

    /** The slot used when none other is given. */
    static final PlanSlot DEFAULT = A;

    /** The letter shown before a slot's labels, as in "A: ". */
    final String code;

    PlanSlot(String code) {
        this.code = code;
    }
}
