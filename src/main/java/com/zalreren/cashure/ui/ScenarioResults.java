/*
 * Keeps one mutable result holder per plan slot in a static EnumMap. A holder is created the first
 * time its slot is asked for, and every later caller shares it.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.RankingTriple;

import java.util.EnumMap;
import java.util.Map;

/**
 * Each scenario's latest results, as its calculation hands them over. Read and written on the event
 * thread.
 */
final class ScenarioResults {

    private static final Map<PlanSlot, ScenarioResults> bySlot = new EnumMap<>(PlanSlot.class);

    /** The rankings of the last finished run, or null before one finishes or after clear. */
    RankingTriple result;

    static ScenarioResults of(PlanSlot slot) {
        return bySlot.computeIfAbsent(slot, s -> new ScenarioResults());
    }

    /** Drops the results, so those of an earlier comparison don't show for a new scenario B. */
    void clear() {
        result = null;
    }
}
