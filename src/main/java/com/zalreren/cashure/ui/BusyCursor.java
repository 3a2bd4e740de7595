/*
 * Shows a wait cursor over a whole top-level window by making the root pane's glass pane visible
 * with a wait cursor, which also blocks mouse input to that window. beginBusy does the real work:
 * it finds the root pane, counts nested holds in that root pane's client properties, and returns a
 * one-shot release. runBusy wraps one synchronous action in a single hold. runBusyUntilDone takes
 * one hold and releases it when the last of several SwingWorkers reports DONE. The hold count,
 * saved cursor and saved glass-pane visibility live on the root pane, so every caller covering the
 * same window shares them.
 */
package com.zalreren.cashure.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

// ── Small reusable UI helpers ─────────────────────────────────────────────

/** Shows a busy/wait cursor over the whole window while a slow action runs inside it. */
final class BusyCursor {
    /**
     * Runs {@code work} inside a root-pane-scoped busy cursor, released when it
     * returns or throws. Reentrancy-safe via beginBusy's hold counting.
     */
    static void runBusy(Component anchor, Runnable work) {
        // The hold is taken before work runs, so the release in finally always pairs with it, even
        // when work throws.
        Runnable done = beginBusy(anchor);
        try { work.run(); } finally { done.run(); }
    }

    /**
     * Shows the window-wide busy cursor until all of the given unfinished workers are done.
     * Covering the whole window (root-pane scope, see beginBusy) keeps the controls
     * inert while the workers run.
     */
    static void runBusyUntilDone(Component anchor, SwingWorker<?, ?>... workers) {
        // Pending workers are counted first, so no hold is taken when every worker is null or
        // already done.
        int pending = 0;
        for (SwingWorker<?, ?> w : workers) if (w != null && !w.isDone()) pending++;
        if (pending == 0) return;
        Runnable done = beginBusy(anchor);
        // One countdown is shared by all listeners: with three pending workers, only the third
        // DONE event runs the release.
        java.util.concurrent.atomic.AtomicInteger left =
                new java.util.concurrent.atomic.AtomicInteger(pending);
        for (SwingWorker<?, ?> w : workers) {
            if (w == null || w.isDone()) continue;
            w.addPropertyChangeListener(e -> {
                // Only the "state" property changing to DONE counts; progress and other property
                // changes are ignored.
                if ("state".equals(e.getPropertyName())
                        && e.getNewValue() == SwingWorker.StateValue.DONE
                        && left.decrementAndGet() == 0) {
                    done.run();
                }
            });
        }
    }

    /**
     * Shows a busy/wait cursor over the whole top-level window for a lifetime that can't
     * be scoped with runBusy. <b>The caller must invoke the returned Runnable when the
     * work ends</b>. Reentrancy-safe: nested holds count up/down so the cursor only
     * clears when the last one ends.
     */
    static Runnable beginBusy(Component anchor) {
        // Root-pane scope: the anchor's window, or another showing one.
        javax.swing.JRootPane root = findRootPane(anchor);
        // When there is no window to cover, a no-op release is returned so callers can still run
        // it unconditionally.
        if (root == null) return () -> {};
        java.awt.Component glass = root.getGlassPane();
        int holds = busyCount(root);
        // Only the first hold saves the glass pane's cursor and visibility. A nested hold (count 1
        // becoming 2) leaves the saved values alone, so they are never overwritten with the wait
        // cursor.
        if (holds == 0) {
            root.putClientProperty("BusyCursor.cursorBefore", glass.getCursor());
            root.putClientProperty("BusyCursor.visibleBefore", glass.isVisible());
            // A visible glass pane blocks mouse input to the window while showing the cursor.
            glass.setVisible(true);
            glass.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        root.putClientProperty("BusyCursor.holds", holds + 1);

        // The one-element array lets the lambda set the flag, so running the same release twice
        // drops only one hold.
        boolean[] released = {false};
        return () -> {
            if (released[0]) return;
            released[0] = true;
            // The decrement and the restore are queued to the event dispatch thread, so a release
            // run from a worker thread still changes Swing state there.
            SwingUtilities.invokeLater(() -> {
                int remaining = busyCount(root) - 1;
                // With 2 holds, remaining is 1 and the wait cursor stays. With 1 hold, remaining
                // is 0, and the saved cursor and visibility are restored below. The count never
                // goes negative.
                root.putClientProperty("BusyCursor.holds", Math.max(remaining, 0));
                if (remaining > 0) return;
                Cursor prior = (Cursor) root.getClientProperty("BusyCursor.cursorBefore");
                Boolean visiblePrior = (Boolean) root.getClientProperty("BusyCursor.visibleBefore");
                // A missing saved flag is treated as hidden.
                glass.setVisible(visiblePrior != null && visiblePrior);
                glass.setCursor(prior);
                // Re-set the window's cursor so the restored cursor shows at once.
                Window window = SwingUtilities.getWindowAncestor(root);
                if (window != null) window.setCursor(window.getCursor());
            });
        };
    }

    /**
     * The window to cover: the anchor's when showing, else the active showing frame,
     * else another showing window, else the anchor's.
     */
    private static javax.swing.JRootPane findRootPane(Component anchor) {
        // The anchor's own root pane wins when it is showing. Otherwise the showing windows are
        // scanned.
        javax.swing.JRootPane root = anchor == null ? null : SwingUtilities.getRootPane(anchor);
        if (root != null && root.isShowing()) return root;
        javax.swing.JRootPane fallback = null;
        for (Window w : Window.getWindows()) {
            // Hidden windows and windows without a Swing root pane are skipped.
            if (!w.isShowing() || !(w instanceof javax.swing.RootPaneContainer rpc)) continue;
            if (w instanceof java.awt.Frame) {
                // Among several showing top-levels, cover the actually active one.
                if (w.isActive()) return rpc.getRootPane();
                // An inactive frame replaces any earlier fallback. A non-frame window becomes the
                // fallback only when none has been found yet.
                fallback = rpc.getRootPane();
            } else if (fallback == null) {
                fallback = rpc.getRootPane();
            }
        }
        // With no showing candidate, the anchor's root pane is returned even if it is not showing,
        // or null when there is none.
        return fallback != null ? fallback : root;
    }

    private static int busyCount(javax.swing.JRootPane root) {
        Object v = root.getClientProperty("BusyCursor.holds");
        // A missing or non-Integer property reads as zero holds.
        return v instanceof Integer ? (Integer) v : 0;
    }
}
