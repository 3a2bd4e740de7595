/*
 * Collects one year's cashflow entries in the order they arrive; each record overload builds a
 * Cashflow from its arguments and appends it through addEntry.
 */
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

    /**
     * Hands out the live list, so a caller that changes it changes this schedule.
     */
    public List<Cashflow> getEntries() {
        return entries;
    }

    public void addEntry(Cashflow entry) {
        entries.add(entry);
    }

    /** Records one amount as both gross and net. */
    public void record(Cashflow.FlowType type, Cashflow.FlowSource source, double amount, String description) {
        addEntry(new Cashflow(type, source, amount, description));
    }

    public void record(Cashflow.FlowType type, Cashflow.FlowSource source, double gross, double net,
                       String description) {
        addEntry(new Cashflow(type, source, gross, net, description));
    }

    /** Records one amount, marked tax-free (a surplus entry) when {@code taxFree} holds. */
    public void record(Cashflow.FlowType type, Cashflow.FlowSource source, double amount, String description,
                       boolean taxFree) {
        // The one amount stands for both gross and net, with the tax-free flag passed on.
        addEntry(new Cashflow(type, source, amount, amount, description, taxFree));
    }
}
