/*
 * Static helpers for small layout pieces used by the cards: a left-flowing row of an optional
 * label followed by controls, a shared row height, and a muted note about money units. The row is
 * transparent and its controls are placed in the order given.
 */
package com.zalreren.cashure.ui;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Rows of controls behind a label, and the small note on how money figures are shown. */
final class LabeledPanel {
    /** Height of the controls in a labelled row. */
    private static final int GAP = 22;

    private LabeledPanel() {
    }

    /** The shared height of a labelled row's controls. */
    static int getGap() {
        return GAP;
    }

    /** A left-aligned row: the label when there is one, then the components. */
    static JPanel createLabeledRow(String label, JComponent... components) {
        // Six-pixel gaps between items and no vertical padding.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        // Transparent so the enclosing card's background shows through.
        row.setOpaque(false);
        // With a null label the row holds only the components.
        if (label != null) {
            JLabel title = new JLabel(label);
            title.setFont(Theme.font(Font.PLAIN, 12));
            row.add(title);
        }
        for (JComponent component : components) row.add(component);
        return row;
    }

    /** A small muted note that the figures are yearly amounts in pounds. */
    static JLabel createMoneyNoteLabel() {
        JLabel note = new JLabel("Amounts are in \u00a3 a year");
        note.setFont(Theme.font(Font.PLAIN, 11));
        note.setForeground(Theme.plumColor);
        return note;
    }
}
