package com.zalreren.cashure.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A control paired with a label that can wrap onto a second line. Preferred layout is
 * label and control on ONE line (label to the left, fixed size); when the available
 * width can't fit that at the label's natural width, it falls back to a stacked layout
 * (label wrapping above the control, full width).
 */
class LabeledControl extends JPanel implements UiScaler.Rescalable {
    private final JTextArea label;
    private final JComponent component;
    private int labelWidth;
    private int labelHeight;

    LabeledControl(String text, JComponent component) {
        // No layout manager; doLayout positions the label and the control itself.
        super(null);
        setOpaque(false);
        this.component = component;
        label = new JTextArea(text);
        label.setFont(Theme.font(Font.PLAIN, 13));
        label.setForeground(PlanInputsPanel.LABEL_FG);
        label.setLineWrap(true);
        label.setWrapStyleWord(true);
        label.setEditable(false);
        label.setFocusable(false);
        label.setOpaque(false);
        label.setBorder(null);
        FontMetrics fm = label.getFontMetrics(label.getFont());
        // Natural single-line width plus 2 px. fitsBeside and the layout both use this cached
        // value.
        labelWidth = fm.stringWidth(text) + 2;
        labelHeight = fm.getHeight();  // row height for the columnar case; stacked case measures live
        add(label);
        add(component);
    }

    /** Re-measure the label after its font is rescaled: the cached width and row
     *  height would otherwise keep the old size. */
    @Override
    public void rescale() {
        FontMetrics fm = label.getFontMetrics(label.getFont());
        labelWidth = fm.stringWidth(label.getText()) + 2;
        labelHeight = fm.getHeight();
        revalidate();
    }

    /** Sets the same tooltip on both the label and the control. */
    void setTooltip(String tooltip) {
        label.setToolTipText(tooltip);
        component.setToolTipText(tooltip);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        label.setEnabled(enabled);
        component.setEnabled(enabled);
    }

    private boolean fitsBeside(int width) {
        // A 10 px gap separates label and control. Example: label 120 and control minimum 60 need
        // a width of at least 190.
        return width >= labelWidth + 10 + component.getMinimumSize().width;
    }

    @Override
    public Dimension getPreferredSize() {
        if (getWidth() > 0) {
            return computeSize(getWidth(), false);
        }
        // not yet laid out: report the stacked size at a narrow width
        return computeSize(Math.max(Math.min(labelWidth, 80), component.getMinimumSize().width), true);
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension stacked = computeSize(Math.max(Math.min(labelWidth, 80), component.getMinimumSize().width), true);
        // the minimum height must not exceed the preferred height
        int height = Math.min(stacked.height, getPreferredSize().height);
        return new Dimension(stacked.width, height);
    }

    private Dimension computeSize(int width, boolean forceStacked) {
        Dimension controlPref = component.getPreferredSize();
        if (forceStacked || !fitsBeside(width)) {
            // The reported stacked width is never below the control's minimum; the label wraps to
            // fit.
            int usable = Math.max(width, component.getMinimumSize().width);
            int labelH = measureTextHeight(usable);
            // 3 px gap between the wrapped label and the control.
            return new Dimension(usable, labelH + 3 + controlPref.height);
        }
        int controlW = Math.max(component.getMinimumSize().width, width - labelWidth - 10);
        int rowH = Math.max(labelHeight, controlPref.height);
        return new Dimension(labelWidth + 10 + controlW, rowH);
    }

    private int measureTextHeight(int width) {
        // A wrapping JTextArea's preferred height depends on its current width. Giving it the
        // width first, with an unbounded height, makes it report the wrapped height for that
        // width.
        label.setSize(width, Short.MAX_VALUE);
        return label.getPreferredSize().height;
    }

    @Override
    public void doLayout() {
        // Falls back to the preferred width before the panel has been sized.
        int width = getWidth() > 0 ? getWidth() : getPreferredSize().width;
        Dimension controlPref = component.getPreferredSize();
        if (fitsBeside(width)) {
            int controlW = Math.max(component.getMinimumSize().width, width - labelWidth - 10);
            int rowH = Math.max(labelHeight, controlPref.height);
            // Label and control are both centred vertically within the row height.
            label.setBounds(0, (rowH - labelHeight) / 2, labelWidth, labelHeight);
            component.setBounds(labelWidth + 10, (rowH - controlPref.height) / 2, controlW, controlPref.height);
        } else {
            int labelH = measureTextHeight(width);
            label.setBounds(0, 0, width, labelH);
            component.setBounds(0, labelH + 3, width, controlPref.height);
        }
    }

    @Override
    public boolean isValidateRoot() {
        // A revalidate from inside stops here, so changes to the label or the control re-lay out
        // only this panel.
        return true;
    }
}
