package com.zalreren.cashure.ui;

import com.zalreren.cashure.CellText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Which order the scenario lists use — two choices only: the default {@link SortMode#CHART chart}
 * order, or <b>By amount</b>, which orders by <b>absolute value, largest magnitude first</b>.
 *
 * <p>The mode is a process-wide setting, persisted under a key of its own and pushed to
 * {@link com.zalreren.cashure.CellText}.
 */
final class ListOrder {

    enum SortMode {
        CHART(),
        AMOUNT()
    }

    private static final String KEY = "listOrder";

    /**
     * CHART until initialise() reads the stored mode.
     */
    private static SortMode sortMode = SortMode.CHART;

    /**
     * Whether {@link #sortMode} holds the persisted value yet.
     */
    private static boolean loaded;

    private ListOrder() { /* utility */ }

    /**
     * Any stored value other than AMOUNT yields CHART, and so does any preferences failure.
     */
    private static SortMode readSortMode() {
        try {
            String v = Preferences.userNodeForPackage(ListOrder.class).get(KEY, SortMode.CHART.name());
            if (SortMode.AMOUNT.name().equals(v)) return SortMode.AMOUNT;
        } catch (RuntimeException ignored) { /* preferences unavailable — default to chart order */ }
        return SortMode.CHART;
    }

    /**
     * Reads the persisted mode and pushes it to {@link CellText}.
     */
    static void initialise() {
        // Set before reading, so later setSortMode calls persist even when reading fell back to
        // CHART.
        loaded = true;
        sortMode = readSortMode();
        CellText.setAmountOrder(sortMode == SortMode.AMOUNT);
    }

    /**
     * The current mode.
     */
    static SortMode getSortMode() {
        return sortMode;
    }

    /**
     * Whether scenario lists order by absolute amount just now.
     */
    static boolean isAmountOrder() {
        return sortMode == SortMode.AMOUNT;
    }

    /**
     * Selects the mode, persisting it once the stored value has been loaded. Does nothing when
     * the mode is unchanged.
     */
    static void setSortMode(SortMode mode) {
        // Returning early also skips the push to CellText and the DragLock refresh.
        if (mode == sortMode) return;
        sortMode = mode;
        // Before initialise() a choice lasts only until initialise() overwrites it with the stored
        // value.
        if (loaded) {
            try {
                Preferences p = Preferences.userNodeForPackage(ListOrder.class);
                p.put(KEY, mode.name());
                // The mode stays changed in memory even if writing it fails.
                p.flush();
            } catch (BackingStoreException | RuntimeException ignored) { /* best-effort */ }
        }
        CellText.setAmountOrder(mode == SortMode.AMOUNT);
        DragLock.refreshPanel();
    }

    /**
     * The rows ordered per {@link #getSortMode()}: largest |amount| first under
     * {@link SortMode#AMOUNT}, the input order under {@link SortMode#CHART}. Returns a new list
     * either way.
     */
    static <T> List<T> sortByAmount(List<T> rows, ToDoubleFunction<T> amountOf) {
        List<T> ordered = new ArrayList<>(rows);
        if (isAmountOrder()) {
            // Negating the magnitude sorts largest first. List.sort is stable, so equal magnitudes
            // keep their input order: 5, -20, 12 becomes -20, 12, 5.
            ordered.sort(Comparator.comparingDouble(row -> -Math.abs(amountOf.applyAsDouble(row))));
        }
        return ordered;
    }

    /**
     * The items ordered per the chosen mode: by absolute total under {@link SortMode#AMOUNT},
     * otherwise by their group's order, highest first, with items without a group last.
     */
    static List<com.zalreren.cashure.YearSummary.Holding> sortForDisplay(
            List<com.zalreren.cashure.YearSummary.Holding> items) {
        if (isAmountOrder()) {
            return sortByAmount(items, com.zalreren.cashure.YearSummary.Holding::total);
        }
        List<com.zalreren.cashure.YearSummary.Holding> ordered = new ArrayList<>(items);
        // Items without a group map to MAX_VALUE and sort last. Negating orderOf puts the highest
        // order first, and ties keep their input order.
        ordered.sort(Comparator.comparingInt(i -> i.group == null
                ? Integer.MAX_VALUE : -com.zalreren.cashure.Theme.orderOf(i.group)));
        return ordered;
    }
}
