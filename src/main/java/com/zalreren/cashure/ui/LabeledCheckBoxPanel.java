/*
 * Places a content component and a check box either side by side, with the check box right-aligned
 * and vertically centred, or stacked, with the check box 4 pixels below the content.
 * fitsSideBySide makes the choice for both the size queries and doLayout. Each path measures
 * height by first setting the content's width, so asking for a size also resizes children.
 */
package com.zalreren.cashure.ui;

import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

class LabeledCheckBoxPanel extends JPanel {
    /**
     * Used only in the side-by-side arrangement; the stacked one uses a fixed 4-pixel gap.
     */
    private static final int checkBoxGap = 10;

    private final JComponent content;
    private final JCheckBox checkBox;

    LabeledCheckBoxPanel(JComponent content, JCheckBox checkBox) {
        super(null);
        setOpaque(false);
        this.content = content;
        this.checkBox = checkBox;
        add(content);
        add(checkBox);
    }

    private static Dimension preferredCheckBoxSize(JCheckBox checkBox) {
        return checkBox instanceof ScalableCheckBox scalable ? scalable.naturalSize() : checkBox.getPreferredSize();
    }

    /**
     * Sets a scalable check box's width before reading its preferred size, so the stacked height
     * reflects that width; any other check box just reports its preferred size.
     */
    private static Dimension checkBoxSizeForWidth(JCheckBox checkBox, int width) {
        if (checkBox instanceof ScalableCheckBox scalable) {
            scalable.setSize(width, scalable.getHeight());
            return scalable.getPreferredSize();
        }
        return checkBox.getPreferredSize();
    }

    private boolean fitsSideBySide(int availableWidth) {
        int checkBoxWidth = preferredCheckBoxSize(checkBox).width;
        // Example: 300 available with an 80-wide check box leaves 210, which fits when the
        // content's minimum width is at most 210.
        int contentWidth = availableWidth - checkBoxWidth - checkBoxGap;
        return contentWidth >= content.getMinimumSize().width;
    }

    @Override public Dimension getPreferredSize() {
        // Before the first layout the width is 0, so it falls back to the content's minimum width,
        // which can never fit side by side and so always gives the stacked size.
        return getWidth() > 0
                ? layoutForWidth(getWidth())
                : layoutForWidth(content.getMinimumSize().width);
    }

    // Never taller than the preferred height, so the row doesn't force its container taller.
    @Override public Dimension getMinimumSize() {
        // The width is at least the check box's natural width, so the stacked layout is never
        // measured narrower than the check box.
        Dimension stackedAt = layoutForWidth(Math.max(content.getMinimumSize().width, preferredCheckBoxSize(checkBox).width));
        return new Dimension(stackedAt.width, Math.min(stackedAt.height, getPreferredSize().height));
    }

    private Dimension layoutForWidth(int width) {
        if (fitsSideBySide(width)) {
            Dimension checkBoxSize = preferredCheckBoxSize(checkBox);
            int contentWidth = Math.max(1, width - checkBoxSize.width - checkBoxGap);
            // Fixes the content's width before reading its preferred height, in case that height
            // depends on the width.
            content.setSize(contentWidth, Short.MAX_VALUE);
            int contentHeight = content.getPreferredSize().height;
            return new Dimension(width, Math.max(contentHeight, checkBoxSize.height));
        }
        content.setSize(width, Short.MAX_VALUE);
        int contentHeight = content.getPreferredSize().height;
        Dimension checkBoxSize = checkBoxSizeForWidth(checkBox, width);
        // The result can be wider than the requested width when the check box is wider.
        return new Dimension(Math.max(width, checkBoxSize.width), contentHeight + 4 + checkBoxSize.height);
    }

    @Override public void doLayout() {
        // Repeats layoutForWidth's arithmetic, so a change to either must be mirrored in the
        // other.
        int width = getWidth() > 0 ? getWidth() : getPreferredSize().width;
        if (fitsSideBySide(width)) {
            Dimension checkBoxSize = preferredCheckBoxSize(checkBox);
            int contentWidth = Math.max(1, width - checkBoxSize.width - checkBoxGap);
            content.setSize(contentWidth, Short.MAX_VALUE);
            int contentHeight = content.getPreferredSize().height;
            int rowHeight = Math.max(contentHeight, checkBoxSize.height);
            content.setBounds(0, 0, contentWidth, contentHeight);
            // Example: a row height of 40 and a box height of 20 give y = 10.
            checkBox.setBounds(width - checkBoxSize.width, (rowHeight - checkBoxSize.height) / 2,
                    checkBoxSize.width, checkBoxSize.height);
        } else {
            content.setSize(width, Short.MAX_VALUE);
            int contentHeight = content.getPreferredSize().height;
            content.setBounds(0, 0, width, contentHeight);
            Dimension checkBoxSize = checkBoxSizeForWidth(checkBox, width);
            checkBox.setBounds(0, contentHeight + 4, checkBoxSize.width, checkBoxSize.height);
        }
    }

    /**
     * Makes revalidate calls from descendants stop at this panel instead of climbing to its
     * ancestors.
     */
    @Override public boolean isValidateRoot() {
        return true;
    }
}
