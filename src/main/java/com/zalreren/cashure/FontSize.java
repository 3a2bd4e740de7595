/*
 * Eleven font scale steps with a process-wide current step loaded from a system property or user
 * preferences, plus an optional fixed scale override from another system property. effectiveScale
 * prefers the override, and scaled multiplies base sizes by it. setLevel ignores repeats,
 * optionally saves the step, then notifies listeners.
 */
package com.zalreren.cashure;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

public enum FontSize {
    SMALLEST("Smallest", 0.50),
    TINY("Tiny", 0.625),
    SMALLER("Smaller", 0.75),
    SMALL("Small", 0.875),
    DEFAULT("Default", 1.0),
    LARGE("Large", 1.125),
    LARGER("Larger", 1.25),
    VERY_LARGE("Very large", 1.375),
    HUGE("Huge", 1.50),
    ENORMOUS("Enormous", 1.625),
    LARGEST("Largest", 1.75);

    private final String label;
    private final double scale;
    private static volatile FontSize current = detectLevel();
    /**
     * Clamped to 0.5 through 3.0 by parseScale; a missing or non-numeric property gives null,
     * leaving the chosen step in force.
     */
    private static final Double scaleOverride = parseScale(System.getProperty("cashure.fontScale"));
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    FontSize(String label, double scale) { this.label = label; this.scale = scale; }

    public double getScale() { return scale; }
    public String getPercentLabel() {
        // Rounds to one decimal place of percent, then drops a trailing .0: 0.625 gives 62.5%,
        // while 1.0 gives 100.0% and then 100%.
        double pct = Math.round(scale * 1000.0) / 10.0;
        String s = pct + "%";
        return s.replace(".0%", "%");
    }
    public String getDisplayName() { return getPercentLabel() + " – " + label; }

    public static FontSize getLevel() { return current; }

    public static double effectiveScale() {
        return scaleOverride != null ? scaleOverride : current.scale;
    }

    public static void setLevel(FontSize level) { setLevel(level, true); }

    public static void setLevel(FontSize level, boolean persist) {
        if (level == null || level == current) return;
        current = level;
        if (persist) {
            try { Preferences.userNodeForPackage(FontSize.class).put("fontSizeLevelV2", level.name()); }
            catch (RuntimeException ignored) {}
        }
        for (Runnable listener : listeners) listener.run();
    }

    public static void addListener(Runnable listener) { listeners.add(listener); }

    public static int scaled(int base) {
        // Never returns below 1: base 1 at scale 0.5 rounds up to 1, and base 0 still gives 1.
        return Math.max(1, (int) Math.round(base * effectiveScale()));
    }

    private static Double parseScale(String raw) {
        if (raw == null) return null;
        try { return Math.max(0.5, Math.min(3.0, Double.parseDouble(raw))); }
        catch (NumberFormatException e) { return null; }
    }

    private static FontSize detectLevel() {
        String raw = System.getProperty("cashure.fontSizeLevel");
        if (raw == null) {
            try {
                var p = Preferences.userNodeForPackage(FontSize.class);
                raw = p.get("fontSizeLevelV2", null);
                if (raw == null) {
                    // With no value under the newer key, the older key is read, and its SMALLEST
                    // and LARGEST map to SMALLER and LARGER.
                    String legacy = p.get("fontSizeLevel", DEFAULT.name());
                    raw = legacy.equalsIgnoreCase("SMALLEST") ? SMALLER.name()
                        : legacy.equalsIgnoreCase("LARGEST") ? LARGER.name()
                        : legacy;
                }
            } catch (RuntimeException e) { raw = DEFAULT.name(); }
        }
        String trimmed = raw.trim();
        for (FontSize level : values()) {
            if (level.name().equalsIgnoreCase(trimmed)) return level;
        }
        // Digits 1 to 5 are also accepted, as steps from SMALLER to LARGER; anything else falls
        // back to DEFAULT.
        return switch (trimmed) {
            case "1" -> SMALLER;
            case "2" -> SMALL;
            case "3" -> DEFAULT;
            case "4" -> LARGE;
            case "5" -> LARGER;
            default -> DEFAULT;
        };
    }
}
