package com.zalreren.cashure.ui;

import com.formdev.flatlaf.ui.FlatTabbedPaneUI;

import java.awt.LayoutManager;

import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * A {@link FlatTabbedPaneUI} whose wrap tab layout places the tab runs in reverse order: the run
 * laid out first takes the position of the last one and so on.
 */
class WrapTabbedPaneUI extends FlatTabbedPaneUI {
    @Override
    protected LayoutManager createLayoutManager() {
        // Only the wrap policy gets reversed runs. Scroll layout keeps the FlatLaf layout manager.
        return (tabPane.getTabLayoutPolicy() == JTabbedPane.WRAP_TAB_LAYOUT) ? new WrapTabLayout() : super.createLayoutManager();
    }

    private class WrapTabLayout extends FlatTabbedPaneUI.FlatTabbedPaneLayout {
        @Override
        @SuppressWarnings("MagicConstant")
        protected void calculateTabRects(int tabPlacement, int tabCount) {
            // Let FlatTabbedPaneUI lay out the runs, then swap their positions end for end.
            super.calculateTabRects(tabPlacement, tabCount);
            if (runCount <= 1) {
                return; // a single run needs no reordering
            }

            boolean verticalRuns = tabPlacement == SwingConstants.RIGHT || tabPlacement == SwingConstants.LEFT;
            int[] runStart = new int[runCount];
            // All run positions are read before any rect moves, because the loop below overwrites
            // the rects it would otherwise read.
            for (int i = 0; i < runCount; i++) {
                runStart[i] = verticalRuns ? rects[tabRuns[i]].x : rects[tabRuns[i]].y;
            }
            for (int run = 0; run < runCount; run++) {
                int first = tabRuns[run];
                // tabRuns holds the first tab index of each run. The run after the last one wraps
                // to 0.
                int next = tabRuns[(run == runCount - 1) ? 0 : run + 1];
                // A following start of 0 marks the final run, which ends at the last tab.
                int last = (next != 0) ? next - 1 : tabCount - 1;

                // With three runs at y 0, 30 and 60, run 0 moves to 60, run 1 stays at 30 and run
                // 2 moves to 0.
                int start = runStart[runCount - 1 - run]; // the position of the mirrored run
                for (int i = first; i <= last; i++) {
                    if (verticalRuns) {
                        // Only the cross-axis coordinate changes. Position along the run and size
                        // are kept.
                        rects[i].x = start;
                    } else {
                        rects[i].y = start;
                    }
                }
            }
        }
    }
}
