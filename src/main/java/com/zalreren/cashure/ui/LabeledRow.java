package com.zalreren.cashure.ui;

import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A small inline row of a label, a fixed gap, and a control, laid out
 * horizontally; enabling and tooltips apply to both parts together.
 */
class LabeledRow extends JPanel {
    private final JLabel label;
    private final JComponent field;
    LabeledRow(String labelText, JComponent field) {
        // The 4 px strut is the fixed gap between label and control. The label takes the theme's
        // 12-point plain font, while the field keeps its own.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setOpaque(false);
        label = new JLabel(labelText);
        label.setFont(Theme.font(Font.PLAIN, 12));
        this.field = field;
        add(label);
        add(Box.createHorizontalStrut(4));
        add(field);
    }

    /**
     * Both parts change together, so the label greys out with its control.
     */
    void setRowEnabled(boolean enabled) { label.setEnabled(enabled); field.setEnabled(enabled); }

    void setRowToolTip(String text) { label.setToolTipText(text); field.setToolTipText(text); }
}
