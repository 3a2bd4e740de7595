/*
 * Checkbox whose text colour follows its selected state and which paints a rounded Theme.hoverFill
 * background while the pointer is over it. The mouse listener sets the hovered flag and requests a
 * repaint, and paintComponent reads that flag before the normal checkbox painting draws on top.
 */
package com.zalreren.cashure.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;

class HoverCheckBox extends JCheckBox {
    boolean hovered = false;

    HoverCheckBox(String text, boolean selected) {
        super(text, selected);
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) {
                hovered = true;
                repaint();
            }
            @Override public void mouseExited(MouseEvent e) {
                hovered = false;
                repaint();
            }
        });
    }

    /**
     * Overriding the getter rather than calling setForeground keeps the text colour in step with
     * selection without any listener.
     */
    @Override public Color getForeground() {
        return isSelected() ? Theme.activeColor : Theme.mutedColor;
    }

    @Override protected void paintComponent(Graphics g) {
        if (hovered) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Theme.hoverFill);
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2.dispose();
        }
        super.paintComponent(g);
    }
}
