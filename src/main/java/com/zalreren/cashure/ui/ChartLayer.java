package com.zalreren.cashure.ui;

import com.zalreren.cashure.YearProjection;
import com.zalreren.cashure.YearSummary;

import java.awt.Component;
import java.awt.Graphics2D;
import java.util.List;

/** A layer drawn over a chart; a layer only paints in canvas space. */
interface ChartLayer {

    /** Paint in canvas space. */
    void paint(Graphics2D g);

    /** The label at {@code year}, or null. */
    default String label(int year) {
        return null;
    }

    /** The label at {@code year} as the given report sees it; defaults to the global label. */
    default String labelFor(int year, ReportView view) {
        // The default ignores the report view.
        return label(year);
    }

    /** The yearly summary behind the mark at {@code year}, or null. */
    default YearSummary annotation(int year) {
        return null;
    }

    /** Whether this layer draws a reference at {@code year}. */
    default boolean highlightedAt(int year) {
        return false;
    }

    /** Kind name for tooltips; defaults to the simple class name. */
    default String typeName() {
        // Anonymous implementations get an empty name.
        return getClass().getSimpleName();
    }

    /** The full caption for {@link #label}, or null. */
    default String caption() {
        return null;
    }

    // ---- shared helpers for the ChartLayer implementations ----------------------------------

    /** Index of the projection for {@code year}, or -1. */
    static int indexOfYear(List<YearProjection> projections, int year) {
        // A null list gives -1. With duplicate years the first match wins.
        if (projections == null) return -1;
        for (int i = 0; i < projections.size(); i++) {
            if (projections.get(i).year == year) return i;
        }
        return -1;
    }

    /** Walk up to the owning pane and repaint it, or the component itself if there is none. */
    static void repaintOwner(java.awt.Component from) {
        // The search starts at the parent, so the component itself never counts as the pane; the
        // nearest AgeSliderOverlay ancestor is repainted.
        java.awt.Component pane = from.getParent();
        while (pane != null && !(pane instanceof AgeSliderOverlay)) pane = pane.getParent();
        (pane != null ? pane : from).repaint();
    }
}
