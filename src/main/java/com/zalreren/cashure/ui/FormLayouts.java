package com.zalreren.cashure.ui;

import com.toedter.calendar.JDateChooser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

/**
 * Layout helpers for forms: labeled rows, date rows, text-width sizing and the content scroll pane.
 */
final class FormLayouts {

    /** Label and input on one row spanning both columns. Returns the next gridy. */
    static int addLabeledRow(JPanel form, GridBagConstraints g, int gridy,
                             String label, JComponent input, String hint) {
        LabeledControl row = new LabeledControl(label, input);
        row.setTooltip(hint);
        // The shared constraints are changed: gridx and gridy stay as set here, while gridwidth
        // and weightx are put back to 1 and 0 for the next caller. Fill, anchor and insets are
        // used as the caller left them.
        g.gridx = 0;
        g.gridy = gridy;
        g.gridwidth = 2;
        g.weightx = 1;
        form.add(row, g);
        g.gridwidth = 1;
        g.weightx = 0;
        return gridy + 1;
    }

    /** A captioned control packaged as a single row spanning both columns. Returns the next gridy. */
    static int addCaptionedRow(JPanel form, GridBagConstraints g, int gridy,
                               String caption, JComponent control, String hint) {
        LabeledRow row = new LabeledRow(caption, control);
        row.setRowToolTip(hint);
        g.gridx = 0;
        g.gridy = gridy;
        g.gridwidth = 2;
        g.weightx = 1;
        form.add(row, g);
        g.gridwidth = 1;
        g.weightx = 0;
        return gridy + 1;
    }

    /** A labeled row with a date chooser whose preferred and minimum size fit a full date. */
    static int addDateRow(JPanel form, GridBagConstraints g, int gridy, String label,
                          JDateChooser dateChooser, String hint) {
        // Set the font first: the size below is measured with it.
        dateChooser.setFont(Theme.font(Font.PLAIN, 13));
        Dimension fixed = dateChooserSize(dateChooser);
        // Setting the minimum as well keeps GridBagLayout from shrinking the chooser below a full
        // date when space is short.
        dateChooser.setPreferredSize(fixed);
        dateChooser.setMinimumSize(fixed);
        return addLabeledRow(form, g, gridy, label, dateChooser, hint);
    }

    /**
     * A size that fits {@code "0000-00-00"} in the editor plus the calendar button, never smaller
     * than the chooser's own preferred size.
     */
    static Dimension dateChooserSize(JDateChooser dateChooser) {
        Component editor = dateChooser.getDateEditor().getUiComponent();
        Insets insets = editor instanceof JComponent jc ? jc.getInsets() : new Insets(0, 0, 0, 0);
        FontMetrics metrics = editor.getFontMetrics(editor.getFont());
        Dimension button = dateChooser.getCalendarButton().getPreferredSize();
        Dimension computed = dateChooser.getPreferredSize();

        // Editor insets plus the width of the sample date, 6 px, and the calendar button.
        int width = insets.left + metrics.stringWidth("0000-00-00") + insets.right + 6 + button.width;
        width = Math.max(computed.width, width);
        // The tallest of the chooser, its editor and its button.
        int height = Math.max(computed.height,
                Math.max(editor.getPreferredSize().height, button.height));
        return new Dimension(width, height);
    }

    /** Width for the given number of digits. */
    static void fixWidthByDigits(JTextField field, int digits) {
        // For example, 5 digits measure "00000". Zero digits give a width of the insets alone, and
        // a negative count makes repeat throw.
        fitWidthToText(field, "0".repeat(digits));
    }

    /** Width exactly as wide as the given sample text plus the field's insets. */
    static void fitWidthToText(JTextField field, String sample) {
        FontMetrics metrics = field.getFontMetrics(field.getFont());
        Insets insets = field.getInsets();
        int width = metrics.stringWidth(sample) + insets.left + insets.right;
        // The current preferred height is read before the preferred size is replaced.
        int height = field.getPreferredSize().height;
        // Drop the column count so the explicit size applies.
        field.setColumns(0);
        field.setPreferredSize(new Dimension(width, height));
        field.setMinimumSize(new Dimension(width, height));
    }

    /**
     * Borderless styled scroll pane around dialog content, with the vertical scrollbar always
     * shown and no horizontal scrollbar.
     */
    static JScrollPane wrapInScrollPane(JComponent content) {
        JScrollPane scroll = new JScrollPane(new ScrollFitPanel(content),
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        // One scroll unit moves the content by 12 px.
        scroll.getVerticalScrollBar().setUnitIncrement(12);
        ScrollStyler.style(scroll);
        return scroll;
    }
}
