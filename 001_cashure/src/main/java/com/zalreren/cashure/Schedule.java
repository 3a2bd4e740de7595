package com.zalreren.cashure;

import java.util.ArrayList;
import java.util.List;

/** One year's cashflows, in the order they were recorded. */
public final class Schedule {

    /** The year the entries belong to. */
    public final int index;
    private final List<Cashflow> entries = new ArrayList<>();

    public Schedule(int year) {
        this.index = year;
    }

    public List<Cashflow> getEntries() {
        return entries;
    }

    public void addEntry(Cashflow entry) {
        entries.add(entry);
    }
}
