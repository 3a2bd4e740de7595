package com.zalreren.cashure.ui;

import com.formdev.flatlaf.ui.FlatToolTipUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;

/** FlatToolTipUI that word-wraps long tooltips: plain (non-HTML) tip text over the threshold
 *  is wrapped into a fixed-width html body. Short tips stay single-line, HTML tips pass
 *  through untouched. */
public class WrappingToolTipUI extends FlatToolTipUI {

    /**
     * Plain tips up to 70 characters stay on one line.
     */
    private static final int WRAP_THRESHOLD = 70;

    public static ComponentUI createUI(JComponent component) {
        return new WrappingToolTipUI();
    }

    private static void wrapTipText(JComponent component) {
        if (!(component instanceof JToolTip tip)) {
            return;
        }
        String text = tip.getTipText();
        if (text == null || text.length() <= WRAP_THRESHOLD
                || text.startsWith("<html>") || text.contains("\n")) {
            return; // short, already HTML, or deliberately multi-line
        }
        // & is escaped first; otherwise the & in the later &lt; and &gt; would be escaped again.
        String safe = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // The generated body has no "wrap" or "sub" class, so adjustSize leaves it at its
        // preferred size and it is capped only by the css width.
        tip.setTipText("<html><body style='width:" + Theme.scaled(300) + "px'>"
                + safe + "</body></html>");
    }

    @Override
    public Dimension getPreferredSize(JComponent component) {
        // Order matters. setTipText replaces the html view, so the text is rewritten first, then
        // the view is installed and reset before super measures.
        wrapTipText(component);
        TabularFigures.installHtmlView(component);
        TabularFigures.refreshHtmlView(component);
        Dimension preferred = super.getPreferredSize(component);
        // Wrap wide html tips so they fit on screen.
        return TabularFigures.adjustSize(component,
                component instanceof JToolTip tip ? tip.getTipText() : null,
                preferred, maxTipWidth(component));
    }

    /** The widest a tooltip may render: the screen width minus a margin, and no wider than
     *  the owner's window minus a margin; at least 200 pixels. */
    private static int maxTipWidth(JComponent component) {
        // Example: a 1920-wide screen gives 1880, and a showing 1000-wide window lowers that to
        // 980. The result is never below 200.
        Component owner = component instanceof JToolTip tip ? tip.getComponent() : null;
        GraphicsConfiguration gc = owner == null ? null : owner.getGraphicsConfiguration();
        Rectangle bounds = (gc != null ? gc.getBounds()
                : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
        int width = bounds.width - 40;
        // Keep the tip inside a showing owner window too.
        Window window = owner == null ? null : SwingUtilities.getWindowAncestor(owner);
        if (window != null && window.isShowing()) {
            width = Math.min(width, window.getWidth() - 20);
        }
        return Math.max(width, 200);
    }

    @Override
    public void paint(Graphics graphics, JComponent component) {
        TabularFigures.installHtmlView(component);
        super.paint(graphics, component);
    }
}
