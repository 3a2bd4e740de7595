package com.zalreren.cashure.ui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.ToolTipManager;

/**
 * Application-wide depth counter held by open modals: while it is above zero,
 * tooltips are disabled and the drag lock is held. A mouse release anywhere
 * resets the counter to zero and restores both.
 */
final class ModalSuppressor {

    private static int depth = 0;
    private static boolean listenerInstalled = false;

    /**
     * Open a new suppression depth level (nested suppression is supported).
     * If {@code owner} is a bubble tooltip, its text is cleared and its hide
     * timer stopped.
     */
    static void suppress(Component owner) {
        if (!listenerInstalled) {
            listenerInstalled = true;
            // Installed once and never removed; any mouse release resets every level, so a missed
            // release() can't keep tooltips off past the next click.
            Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
                if (event.getID() == MouseEvent.MOUSE_RELEASED && depth > 0) {
                    depth = 0;
                    TooltipSettings.refreshTooltipManager();
                    DragLock.setHoverLocked(false);
                }
            }, AWTEvent.MOUSE_EVENT_MASK);
        }
        // Only the outermost level disables tooltips; nested levels only add to the count.
        if (depth++ == 0) {
            ToolTipManager.sharedInstance().setEnabled(false);
        }
        DragLock.setHoverLocked(true);
        if (owner instanceof BubbleTooltip) {
            BubbleTooltip tip = (BubbleTooltip) owner;
            tip.tipText = null;
            if (tip.hideTimer != null) tip.hideTimer.stop();
            tip.repaint();
        }
    }

    /** Close the most recent suppression depth level. */
    static void release() {
        // Extra calls, such as after a mouse release already reset the depth, are ignored, so
        // depth never goes negative.
        if (depth == 0) return;
        if (--depth == 0) {
            TooltipSettings.refreshTooltipManager();
            DragLock.setHoverLocked(false);
        }
    }

    /** Whether at least one suppression depth level is currently open. */
    static boolean isSuppressed() {
        return depth > 0;
    }
}
