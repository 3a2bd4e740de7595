/*
 * Keeps the one chosen report view in static state, starting at BY_SOURCE, and counts each real
 * change.
 */
package com.zalreren.cashure.ui;

/**
 * The report view chosen in the settings. Each change bumps a version number, so a cached hover
 * note can tell that it was written under another view.
 */
final class ReportViewState {
    private static ReportView mode = ReportView.BY_SOURCE;
    private static int modeVersion;

    private ReportViewState() {
    }

    static ReportView getMode() {
        return mode;
    }

    static void setMode(ReportView newMode) {
        // A null or unchanged view leaves the version alone, so notes cached under it stay
        // current.
        if (newMode == null || newMode == mode) return;
        mode = newMode;
        modeVersion++;
    }

    static int getModeVersion() {
        return modeVersion;
    }
}
