/*
 * Immutable result holder with no logic: each figure is worked out by whoever builds it and only
 * read afterwards.
 */
package com.zalreren.cashure.ui;

/**
 * What the first death of a couple leaves: who died, in which year, what passes to the survivor
 * tax-free, what passes to others after tax, and the inheritance tax due on it.
 */
final class FirstDeath {
    /**
     * Plain holder: every field is set once, in the constructor.
     */
    final String name; final int year; final double toYou, toOthers, taxDue;
    FirstDeath(String name, int year, double toYou, double toOthers, double taxDue) {
        this.name = name; this.year = year; this.toYou = toYou; this.toOthers = toOthers; this.taxDue = taxDue;
    }
}
