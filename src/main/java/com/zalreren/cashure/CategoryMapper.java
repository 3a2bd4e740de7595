/*
 * Turns the model's fixed key lists into coarser display categories. classify recognises which of
 * three known key arrays a report uses, and mapLabel renames one key for that report and detail
 * level. groupIndexes, labelsFor, mergeAmounts and mergeFlags then collapse keys that share a
 * label into the slot of the first such key. Callers compute the group array once and pass it to
 * the merge methods, so labels, amounts and flags stay aligned by index.
 */
package com.zalreren.cashure;

import static java.util.Map.entry;

import java.util.Arrays;
import java.util.Map;

/**
 * Maps the model's canonical component/accumulator keys to category-level labels
 * based on the user's selected DetailLevel.
 */
public final class CategoryMapper {

    public enum ReportKind { INCOME, BALANCES, DEBITS_CREDITS }

    /**
     * classify compares against these arrays element by element, so their order and length are
     * part of the contract; reordering one stops its report from being recognised.
     */
    private static final String[] INCOME_KEYS = {"Salary","State Pension","DC pension","Savings","Gilts","Bonds",
        "ISA","GIA","Rental","Equity release","Inheritance","DB/Annuity"};
    private static final String[] BALANCE_KEYS = {"DC pension","Savings","Gilts","Bonds","ISA","GIA","Property"};
    private static final String[] DEBT_KEYS = {"DC pension","Savings","Gilts","Bonds","ISA","GIA","State Pension",
        "Property","Inheritance","Salary","Rental","DB/Annuity","Debts","Loans","Inflation"};

    /**
     * Returns null for any array, including null, that is not exactly one of the three key lists
     * in the same order.
     */
    public static ReportKind classify(String[] componentNames) {
        if (Arrays.equals(componentNames, INCOME_KEYS)) return ReportKind.INCOME;
        if (Arrays.equals(componentNames, BALANCE_KEYS)) return ReportKind.BALANCES;
        if (Arrays.equals(componentNames, DEBT_KEYS)) return ReportKind.DEBITS_CREDITS;
        return null;
    }

    private static final Map<String, String> INCOME_LABELS = Map.ofEntries(
        entry("Salary", "Earnings"), entry("State Pension", "State Pension"),
        entry("DC pension", "Pensions"), entry("DB/Annuity", "Pensions"),
        entry("Savings", "Cash & bonds"), entry("ISA", "Shares & funds"),
        entry("GIA", "Shares & funds"), entry("Gilts", "Cash & bonds"),
        entry("Bonds", "Cash & bonds"), entry("Rental", "Property"),
        entry("Equity release", "Property"), entry("Inheritance", "Inheritance"));

    /**
     * The LOW maps fold keys into fewer, broader labels than the default maps; for example, every
     * savings and investment key becomes one income category.
     */
    private static final Map<String, String> INCOME_LOW_LABELS = Map.ofEntries(
        entry("Salary", "Earnings"), entry("State Pension", "Guaranteed income"),
        entry("DB/Annuity", "Guaranteed income"), entry("DC pension", "From your savings"),
        entry("Savings", "From your savings"), entry("ISA", "From your savings"),
        entry("GIA", "From your savings"), entry("Gilts", "From your savings"),
        entry("Bonds", "From your savings"), entry("Rental", "Property & other"),
        entry("Equity release", "Property & other"), entry("Inheritance", "Property & other"));

    private static final Map<String, String> BALANCE_LABELS = Map.of(
        "DC pension", "Pensions", "Savings", "Cash & bonds", "ISA", "Shares & funds",
        "GIA", "Shares & funds", "Gilts", "Cash & bonds", "Bonds", "Cash & bonds",
        "Property", "Property");

    private static final Map<String, String> BALANCE_LOW_LABELS = Map.of(
        "DC pension", "Pensions", "Savings", "Savings & investments",
        "ISA", "Savings & investments", "GIA", "Savings & investments",
        "Gilts", "Savings & investments", "Bonds", "Savings & investments",
        "Property", "Home & property");

    /**
     * Debits and credits have only this one map, so LOW and the other non-HIGH levels give the
     * same labels.
     */
    private static final Map<String, String> DEBIT_CREDIT_LABELS = Map.ofEntries(
        entry("DC pension", "Pensions"), entry("DB/Annuity", "Pensions"),
        entry("Savings", "Cash & bonds"), entry("ISA", "Shares & funds"),
        entry("GIA", "Shares & funds"), entry("Gilts", "Cash & bonds"),
        entry("Bonds", "Cash & bonds"), entry("State Pension", "State Pension"),
        entry("Property", "Property"), entry("Rental", "Property"),
        entry("Salary", "Earnings"), entry("Inheritance", "Inheritance"),
        entry("Debts", "Debts"), entry("Loans", "Loans"),
        entry("Inflation", "Inflation"));

    public static String mapLabel(String canonicalLabel, ReportKind kind, DetailLevel level) {
        // HIGH keeps every key distinct, and a null label passes through untouched, so no lookup
        // is needed.
        if (canonicalLabel == null || level == DetailLevel.HIGH)
            return canonicalLabel;
        Map<String, String> lookup = switch (kind) {
            case INCOME -> level == DetailLevel.LOW ? INCOME_LOW_LABELS : INCOME_LABELS;
            case BALANCES -> level == DetailLevel.LOW ? BALANCE_LOW_LABELS : BALANCE_LABELS;
            case DEBITS_CREDITS -> DEBIT_CREDIT_LABELS;
        };
        // Keys absent from the chosen map, such as a key from another report kind, keep their
        // canonical name.
        return lookup.getOrDefault(canonicalLabel, canonicalLabel);
    }

    public static String mapLabel(String canonicalLabel, ReportKind kind) {
        return mapLabel(canonicalLabel, kind, DetailLevel.current());
    }

    public static boolean isNotHigh(DetailLevel level) { return level != DetailLevel.HIGH; }

    /** For each key, the index of the first key that maps to the same label. */
    public static int[] groupIndexes(String[] canonical, ReportKind kind, DetailLevel level) {
        // Each key starts as its own group, then adopts the group of the first earlier key with
        // the same mapped label. Because that earlier key already points at its group head, every
        // member points straight at the lowest index. For INCOME_KEYS at a non-HIGH level,
        // DB/Annuity (index 11) maps to Pensions like DC pension (index 2), so group[11] is 2.
        int[] group = new int[canonical.length];
        for (int i = 0; i < canonical.length; i++) {
            group[i] = i;
            String mapped_i = mapLabel(canonical[i], kind, level);
            for (int j = 0; j < i; j++) {
                if (mapped_i.equals(mapLabel(canonical[j], kind, level))) {
                    group[i] = group[j];
                    break;
                }
            }
        }
        return group;
    }

    public static String[] labelsFor(String[] canonical, ReportKind kind, DetailLevel level) {
        int[] group = groupIndexes(canonical, kind, level);
        // Only group heads receive the mapped label; the other members keep their canonical name,
        // since their amounts and flags are folded into the head's slot.
        String[] labels = canonical.clone();
        for (int i = 0; i < canonical.length; i++) {
            if (group[i] == i) {
                labels[i] = mapLabel(canonical[i], kind, level);
            }
        }
        return labels;
    }

    /** Sums each amount into its group's slot; indexes beyond the group array stay in place. */
    public static double[] mergeAmounts(double[] amounts, int[] group) {
        double[] merged = new double[amounts.length];
        for (int i = 0; i < amounts.length; i++) {
            // With amounts {100, 50, 30} and group {0, 1, 0}, the result is {130, 50, 0}. Non-head
            // slots end at zero, and amounts past the end of group stay at their own index.
            merged[i < group.length ? group[i] : i] += amounts[i];
        }
        return merged;
    }

    public static boolean[] mergeFlags(boolean[] flags, int[] group) {
        boolean[] merged = new boolean[flags.length];
        for (int i = 0; i < flags.length; i++) {
            // A head is flagged when any of its members is. Unlike mergeAmounts, every flag index
            // must lie within group.
            if (flags[i]) merged[group[i]] = true;
        }
        return merged;
    }
}
