/*
 * Wraps a results chart in a bordered panel with a BorderLayout, and builds the optional header
 * row only when a header component or a title is given.
 */
package com.zalreren.cashure.ui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The card a results chart or table sits on: the surface colour inside a thin border, with an
 * optional header row at the top holding a component on the left and a title beside it. The
 * chart itself goes in the Center.
 */
final class ChartCard extends JPanel {

    ChartCard(JComponent header, String title) {
        super(new BorderLayout());
        setBackground(Theme.iceColor);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Theme.border),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));
        // With neither given, no north row is added, so the chart gets the card's full height.
        if (header == null && title == null) return;
        JPanel top = new JPanel(new BorderLayout(8, 0));
        top.setOpaque(false);
        if (header != null) top.add(header, BorderLayout.WEST);
        if (title != null) {
            JLabel heading = new JLabel(title);
            heading.setFont(Theme.font(Font.BOLD, 13));
            top.add(heading, BorderLayout.CENTER);
        }
        add(top, BorderLayout.NORTH);
    }

    /** Lays the header out again after a component in it (the legend) was swapped. */
    void refreshHeader() {
        // revalidate lays the swapped header out again, and repaint redraws any areas that layout
        // alone may leave stale.
        revalidate();
        repaint();
    }
}
