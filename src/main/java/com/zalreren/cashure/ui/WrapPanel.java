/*
 * Wraps a single content panel. When that panel uses a FlowLayout, it computes its preferred
 * height by replaying the flow's row breaks at the width available.
 */
package com.zalreren.cashure.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Holds a row of flowing components, such as a legend, and asks for the height its rows take when
 * they wrap at the width it is given, where a plain FlowLayout would ask for one long line.
 */
final class WrapPanel extends JPanel {

    WrapPanel(JComponent content) {
        super(new BorderLayout());
        setOpaque(false);
        add(content, BorderLayout.CENTER);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Before its first layout the panel has no width, so the parent's width stands in; with
        // neither, the usual size is returned.
        int width = getWidth() > 0 ? getWidth() : parentWidth();
        if (width <= 0 || getComponentCount() == 0) return size;
        Component content = getComponent(0);
        if (!(content instanceof Container flow) || !(flow.getLayout() instanceof FlowLayout layout)) return size;
        Insets in = flow.getInsets();
        int available = width - in.left - in.right;
        int rowWidth = 0, rowHeight = 0, height = in.top + in.bottom + layout.getVgap();
        for (Component child : flow.getComponents()) {
            if (!child.isVisible()) continue;
            Dimension d = child.getPreferredSize();
            // A child that would overflow starts a new row unless the row is still empty, so a
            // too-wide child gets a row of its own. At 300 pixels with a gap of 5, three 120-wide
            // children break before the third.
            if (rowWidth > 0 && rowWidth + layout.getHgap() + d.width > available) {
                height += rowHeight + layout.getVgap();
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? layout.getHgap() : 0) + d.width;
            rowHeight = Math.max(rowHeight, d.height);
        }
        // This adds the last row, along with the vertical gap that follows it.
        height += rowHeight + layout.getVgap();
        return new Dimension(Math.min(size.width, width), height);
    }

    private int parentWidth() {
        Container parent = getParent();
        return parent == null ? 0 : parent.getWidth();
    }
}
