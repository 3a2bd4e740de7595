/*
 * Holds working state for two slots, each with a schedule, an index that may be null and a value
 * map, plus maps shared across slots and for the view, and calculation fields such as the result,
 * workers, timers and progress widgets. copyFrom copies only the three kinds of map from another
 * instance; the schedules, indexes and other fields stay as they were.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.AgeRateSchedule;
import com.zalreren.cashure.RankingTriple;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.Timer;

final class ScenarioSlots {
    final AgeRateSchedule[] values = {new AgeRateSchedule(), new AgeRateSchedule()};
    final Integer[] slotIndexes = new Integer[2];
    final Map<String, Object>[] slotValues = new Map[]{new HashMap<>(), new HashMap<>()};
    final Map<String, Object> sharedValues = new HashMap<>();
    final Map<String, Object> viewValues = new HashMap<>();
    Grid.PanelHandles view;

    /**
     * Overwrites each map here with the entries of the matching map in src; both slotValues arrays
     * are final with length two, so the loop's index is always in range for src.
     */
    void copyFrom(ScenarioSlots src) {
        for (int i = 0; i < slotValues.length; i++) copyMap(src.slotValues[i], slotValues[i]);
        copyMap(src.sharedValues, sharedValues);
        copyMap(src.viewValues, viewValues);
    }

    // Boolean arrays are cloned so the copy doesn't share them with the source.
    private static void copyMap(Map<String, Object> src, Map<String, Object> dst) {
        // Clearing first means keys missing from src don't survive in dst.
        dst.clear();
        for (var e : src.entrySet()) {
            Object v = e.getValue();
            // Any other value, including other array types or mutable objects, is put as the same
            // reference.
            dst.put(e.getKey(), v instanceof boolean[] arr ? arr.clone() : v);
        }
    }
    boolean loaded = false;
    int activeSlot = 0;
    PercentPanel currentPlan;
    int selectedRow = -1;
    RankingTriple result;
    int version = 0;
    Integer pendingIndex;
    javax.swing.SwingWorker<?, ?> changeHandler;
    int cursor = 0;
    long[] timings;
    long lastTick = Long.MIN_VALUE;
    boolean paused = false;
    long lastUpdate = Long.MIN_VALUE;
    final JProgressBar progressBar = new JProgressBar(0, 100);
    final JLabel statusLabel = new JLabel(" ");
    final JPanel statusPanel = new JPanel(new BorderLayout(6, 0));
    boolean busy = false;
    AccurateRowsCache worker;
    Timer pollTimer;
    SwingWorker<RankingTriple, Void> calcWorker;
    int generation = 0;
    IntConsumer progressListener;
    Consumer<RankingTriple> resultListener;
}
