/*
 * Makes a scroll pane and its viewport non-opaque; an opaque viewport would still paint its own
 * background.
 */
package com.zalreren.cashure.ui;

import javax.swing.JScrollPane;

/**
 * The look shared by the app's scroll panes: see-through, so the panel colour behind shows.
 */
final class ScrollStyler {

    private ScrollStyler() { /* utility */ }

    static void style(JScrollPane scroll) {
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
    }
}
