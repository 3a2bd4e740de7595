package com.zalreren.cashure.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;

import javax.swing.JCheckBox;

/** Checkbox with a hand-drawn checkmark whose label underlines on hover. The native
 *  border and background are suppressed; a checkmark is drawn only when selected. */
final class UnderlineCheckBox extends JCheckBox {

    private boolean hovered;

    UnderlineCheckBox(String label, boolean selected) {
        super(label, selected);
        setFont(Theme.font(Font.PLAIN, 12));
        setOpaque(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        // This is a FlatLaf client property for the focus ring's corner radius.
        putClientProperty("FocusRing.arc", 6);
        // No native checkbox icon: the whole box is hand-drawn (see paintComponent), so the
        // label text sits at x=13.
        setBorder(null);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
            @Override public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
        });
    }

    /** The height of one box row at the default checkbox font. */
    static int rowHeight() {
        // This matches getPreferredSize's height only while the box uses the same font.
        return Theme.metricsOf(Theme.font(Font.PLAIN, 12)).getHeight() + 2;
    }

    /**
     * A 13-pixel check column plus the text. There are no insets to add because the border is
     * null.
     */
    @Override public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        return new Dimension(13 + fm.stringWidth(getText()), fm.getHeight() + 2);
    }

    /**
     * The minimum equals the preferred size so layouts cannot clip the label.
     */
    @Override public Dimension getMinimumSize() { return getPreferredSize(); }

    @Override protected void paintComponent(Graphics g) {
        // A copy is used so the hints, stroke and colour set here do not leak to the caller; it is
        // disposed in finally.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Color lit = isSelected() ? Theme.accent : Theme.foreground;
            g2.setFont(getFont());
            FontMetrics fm = g2.getFontMetrics();
            // Centres the font's line box vertically.
            int baseline = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
            // Checkmark with a 1.6px round-capped stroke, drawn only when checked.
            if (isSelected()) {
                // The check sits around the middle of the ascent, spanning x 0.5 to 8.5 and 4
                // pixels above to 3 below topY, inside the 13-pixel column.
                int topY = baseline - fm.getAscent() / 2 + 1;
                Path2D check = new Path2D.Float();
                check.moveTo(0.5, topY);
                check.lineTo(3.2, topY + 3);
                check.lineTo(8.5, topY - 4);
                g2.setColor(lit);
                g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.draw(check);
            }
            // Label, underlined while hovered.
            g2.setColor(lit);
            g2.drawString(getText(), 13, baseline);
            if (hovered) {
                g2.setStroke(new BasicStroke(1f));
                // The underline is 2 pixels below the baseline and exactly as wide as the text.
                g2.drawLine(13, baseline + 2, 13 + fm.stringWidth(getText()), baseline + 2);
            }
        } finally {
            g2.dispose();
        }
    }

}
