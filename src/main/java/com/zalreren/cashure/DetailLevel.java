/*
 * Three ordered detail levels for the display, with a process-wide current level read once at
 * class load from a system property or, failing that, the stored user preference. setLevel changes
 * it, optionally saves it to preferences, then runs every registered listener; weak listeners
 * remove themselves once their owner has been collected.
 */
package com.zalreren.cashure;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

public enum DetailLevel {
    LOW("Low", "The essentials, in plain English: your income, what you'll have, and whether it lasts"),
    MEDIUM("Medium", "The main choices and charts, with your money grouped by type of account"),
    HIGH("High", "Every setting, account and breakdown");

    private final String label;
    private final String description;
    private static volatile DetailLevel current = detectLevel();
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    DetailLevel(String label, String description) {
        this.label = label;
        this.description = description;
    }

    public String getLabel() { return label; }
    public String getDescription() { return description; }

    public static DetailLevel current() { return current; }

    /**
     * Relies on declaration order LOW, MEDIUM, HIGH, so isAtLeast(MEDIUM) is true for MEDIUM and
     * HIGH.
     */
    public static boolean isAtLeast(DetailLevel level) { return current.ordinal() >= level.ordinal(); }

    public static void setLevel(DetailLevel level) { setLevel(level, true); }

    public static void setLevel(DetailLevel level, boolean persist) {
        // Setting the same level again returns early, so listeners fire only on a real change.
        if (level == null || level == current) return;
        current = level;
        if (persist) {
            // A failed preference write is ignored; the in-memory level still changes and
            // listeners still run.
            try { Preferences.userNodeForPackage(DetailLevel.class).put("detailLevel", level.name()); }
            catch (RuntimeException ignored) {}
        }
        for (Runnable listener : listeners) listener.run();
    }

    public static void addListener(Runnable listener) { listeners.add(listener); }

    public static <T> void addWeakListener(T owner, Consumer<T> onChange) {
        var ref = new WeakReference<T>(owner);
        // A one-slot array lets the lambda refer to itself, so it can remove itself from the list.
        Runnable[] holder = new Runnable[1];
        holder[0] = () -> {
            T target = ref.get();
            if (target == null) listeners.remove(holder[0]);
            else onChange.accept(target);
        };
        listeners.add(holder[0]);
    }

    private static DetailLevel detectLevel() {
        String raw = System.getProperty("cashure.detailLevel");
        if (raw == null) {
            try { raw = Preferences.userNodeForPackage(DetailLevel.class).get("detailLevel", HIGH.name()); }
            catch (RuntimeException e) { raw = HIGH.name(); }
        }
        // Names match case-insensitively; an unknown value falls back to HIGH.
        for (DetailLevel level : values()) {
            if (level.name().equalsIgnoreCase(raw)) return level;
        }
        return HIGH;
    }
}
