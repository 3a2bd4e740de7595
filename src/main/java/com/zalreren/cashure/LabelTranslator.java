package com.zalreren.cashure;

import java.util.Map;

/**
 * Plain-language replacements for report labels, used at the LOW detail level.
 * Keys are exact engine names; a label with no entry passes through unchanged.
 */
public final class LabelTranslator {

    /**
     * Map.ofEntries fails at class initialisation on a duplicate key. Lookups are exact and
     * case-sensitive, and several names deliberately map to "Money in".
     */
    private static final Map<String, String> SIMPLE_LABELS = Map.ofEntries(
            Map.entry("Income received", "Money in"),
            Map.entry("Value changes", "Investment growth"),
            Map.entry("Moved", "Moved between your savings"),
            Map.entry("Credits", "Money in"),
            Map.entry("Debits", "Money out"),
            Map.entry("Net change", "Change in your wealth"),
            Map.entry("Opening", "Start of year"),
            Map.entry("Closing", "End of year"),
            Map.entry("Money taken and where it went", "Money in and where it went"),
            Map.entry("Money taken", "Money in"),
            Map.entry("Totals", "Your year"),
            Map.entry("Other", "Other changes"));

    /** Current-level translation: LOW swaps in the plain label, other levels pass through. */
    public static String simplify(String label) {
        return simplifyFor(label, DetailLevel.current());
    }

    /** As {@link #simplify}, but for the given detail level. */
    public static String simplifyFor(String label, DetailLevel level) {
        // Null is returned before the lookup because getOrDefault on this immutable map throws on
        // a null key.
        if (label == null || level != DetailLevel.LOW) return label;
        return SIMPLE_LABELS.getOrDefault(label, label);
    }
}
