package com.zalreren.cashure.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

/**
 * Shared machinery for floating tip bubbles drawn over a panel: the current
 * tip text, a self-managed hide timer, and a bubble painter that caches its
 * label across paints and keeps it inside the bounds the subclass passes in.
 */
abstract class BubbleTooltip extends JPanel {

    String tipText;
    /** Where the subclass puts the bubble's top-left corner, as it passes it to paintBubble. */
    int tipX, tipY;
    Timer hideTimer;
    private JLabel label;
    private Dimension labelSize;
    private String lastText;
    private Font lastFont;
    private int lastRight;
    private boolean lastDark;

    /** Which settings kind gates this tooltip: charts by default. */
    TooltipSettings.TooltipKind getTabKind() {
        return TooltipSettings.TooltipKind.CHARTS;
    }

    /**
     * The tooltip stays up for the system's own dismiss delay and then goes;
     * calling this again restarts the clock.
     */
    void scheduleHide() {
        // With no tip showing there is nothing to hide, so any pending hide is cancelled rather
        // than left to fire.
        if (tipText == null) {
            if (hideTimer != null) hideTimer.stop();
            return;
        }
        int ms = ToolTipManager.sharedInstance().getDismissDelay();
        if (hideTimer == null) {
            // One non-repeating timer is created on first use and reused, so repeated calls
            // restart a single countdown instead of stacking timers.
            hideTimer = new Timer(ms, e -> {
                tipText = null;
                repaint();
            });
            hideTimer.setRepeats(false);
        } else {
            hideTimer.setInitialDelay(ms); // pick up any change to the setting
        }
        hideTimer.restart();
    }

    /**
     * Paints the bubble with its top-left corner at ({@code x},{@code y}),
     * nudged back in if it would overhang {@code right}/{@code bottom}, which
     * are the bounds the caller is clipping against (not necessarily the
     * panel's own edge). The label is cached across paints while its text,
     * font, width limit and light/dark mode don't change.
     */
    void paintBubble(Graphics2D g2, String text, int x, int y, int right, int bottom, boolean faded) {
        if (ModalSuppressor.isSuppressed()) return;
        if (!TooltipSettings.isKindEnabled(getTabKind())) return; // this kind is switched off
        Font f = Theme.font(Font.PLAIN, 12);
        boolean dark = com.zalreren.cashure.Theme.isDark();
        // The label and its cached preferred size are rebuilt together, only when an input that
        // shapes them changes, so the two always stay in step.
        if (label == null || !text.equals(lastText) || !f.equals(lastFont)
                || right != lastRight || dark != lastDark) {
            // The width supplier captures this paint's right edge, 10 px inside it, which is why
            // right is part of the cache key.
            label = TabularFigures.createLabel(text, f,
                    () -> right - 10);
            label.setBorder(BorderFactory.createEmptyBorder(6, 9, 6, 9));
            labelSize = label.getPreferredSize();
            lastText = text;
            lastFont = f;
            lastRight = right;
            lastDark = dark;
        }
        JLabel label = this.label;
        Dimension size = labelSize;
        int bw = size.width, bh = size.height;
        // An overhang on the right flips the bubble to the left of x with 20 px clear, floored at
        // 5. For example, with x=300, bw=120 and right=400, 420 > 395, so x becomes 160.
        if (x + bw > right - 5) x = Math.max(5, x - bw - 20);
        // An overhang at the bottom lifts the bubble so its bottom edge sits 5 px inside. For
        // example, with bottom=200 and bh=40, y becomes 155.
        if (y + bh > bottom - 5) y = Math.max(5, bottom - bh - 5);
        // soft shadow under the bubble, skipped in dark mode
        if (!com.zalreren.cashure.Theme.isDark()) {
            g2.setColor(new Color(0, 0, 0, 28));
            g2.fillRoundRect(x + 3, y + 3, bw, bh, 10, 10);
        }
        g2.setColor(new Color(com.zalreren.cashure.Theme.CREAM.get()));
        g2.fillRoundRect(x, y, bw, bh, 10, 10);
        g2.setColor(new Color(com.zalreren.cashure.Theme.CHARCOAL.get()));
        g2.setStroke(new BasicStroke(1f));
        g2.drawRoundRect(x, y, bw, bh, 10, 10);
        // The label is painted directly rather than laid out by a parent, so it needs its size set
        // by hand.
        label.setSize(bw, bh);
        Composite prior = g2.getComposite();
        if (faded) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
        // The label paints at its own origin. Translating back afterwards leaves the caller's
        // transform as it was.
        g2.translate(x, y);
        label.paint(g2);
        g2.translate(-x, -y);
        // The composite is put back only when it was changed above.
        if (faded) g2.setComposite(prior);
    }

    /** Paints the bubble fully opaque. */
    void paintBubble(Graphics2D g2, String text, int x, int y, int right, int bottom) {
        paintBubble(g2, text, x, y, right, bottom, false);
    }
}
