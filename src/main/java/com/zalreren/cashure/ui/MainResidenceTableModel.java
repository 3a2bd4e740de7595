/*
 * A one-row table model that keeps no data of its own. It is a live view of PlanForm's
 * main-residence fields: each read parses the current text fields, combo boxes and checkboxes, and
 * each write puts a formatted value back into them. The sixteen columns are matched by index in
 * getValueAt, setValueAt and getColumnClass. The downsize and sell checkboxes are kept mutually
 * exclusive, so selecting one clears the other. refresh fires a full data change for edits made
 * directly in the form.
 */
package com.zalreren.cashure.ui;

import java.util.Objects;

import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

final class MainResidenceTableModel extends AbstractTableModel {
    private final PlanForm form;

    MainResidenceTableModel(PlanForm form) {
        this.form = form;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount() {
        return 16;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return true;
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return switch (col) {
            // These classes must agree with the values getValueAt returns: checkboxes are Boolean
            // and year columns are Integer.
            case 3, 6, 11, 15 -> Boolean.class;
            case 4, 8, 9 -> Integer.class;
            case 1, 10, 14 -> String.class;
            default -> Double.class;
        };
    }

    @Override
    public Object getValueAt(int row, int col) {
        // The row index is ignored, since there is only one row.
        return switch (col) {
            case 0 -> parseAmount(form.mainResidenceValue);
            case 1 -> form.mainResidenceGrowthMode.getSelectedItem();
            case 2 -> parseAmount(form.mainResidenceGrowthRate);
            case 3 -> form.mainResidencePlanToDownsize.isSelected();
            // Year text is parsed as a number and rounded; blank or unparsable text reads as 0.
            case 4 -> (int) Math.round(parseAmount(form.mainResidenceDownsizeYear));
            case 5 -> parseAmount(form.mainResidenceDownsizeValue);
            case 6 -> form.roomRentalReceived.isSelected();
            case 7 -> parseAmount(form.roomRentalIncome);
            case 8 -> (int) Math.round(parseAmount(form.roomRentalEndYear));
            case 9 -> (int) Math.round(parseAmount(form.mainResidencePurchaseYear));
            case 10 -> form.mainResidenceRegion.getSelectedItem();
            case 11 -> form.mainResidenceFirstTimeBuyer.isSelected();
            case 12 -> parseAmount(form.mainResidenceShare);
            case 13 -> parseAmount(form.mainResidenceDownsizeShare);
            case 14 -> form.mainResidenceDownsizeRegion.getSelectedItem();
            case 15 -> form.mainResidencePlanToSell.isSelected();
            default -> null;
        };
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // The new value is compared with the current parsed value, so an equal value leaves the
        // field's text alone and fires no event.
        if (Objects.equals(getValueAt(row, col), value)) {
            return;
        }
        switch (col) {
            case 0 -> setWholeAmount(form.mainResidenceValue, value);
            case 1 -> form.mainResidenceGrowthMode.setSelectedItem(value);
            case 2 -> setDecimalValue(form.mainResidenceGrowthRate, value);
            case 3 -> {
                form.mainResidencePlanToDownsize.setSelected(Boolean.TRUE.equals(value));
                // Selecting downsize while sell is selected clears sell and fires an update for
                // column 15 so that cell is redrawn as well.
                if (Boolean.TRUE.equals(value) && form.mainResidencePlanToSell.isSelected()) {
                    form.mainResidencePlanToSell.setSelected(false);
                    fireTableCellUpdated(0, 15);
                }
            }
            // The downsize year is written with decimal formatting, unlike columns 8 and 9, which
            // write integer text.
            case 4 -> setDecimalValue(form.mainResidenceDownsizeYear, value);
            case 5 -> setWholeAmount(form.mainResidenceDownsizeValue, value);
            case 6 -> form.roomRentalReceived.setSelected(Boolean.TRUE.equals(value));
            case 7 -> setWholeAmount(form.roomRentalIncome, value);
            // Zero, a negative number or a value that is not a Number leaves the field empty; for
            // example, 0 gives "".
            case 8 -> form.roomRentalEndYear.setText(value instanceof Number number && number.intValue() > 0
                    ? String.valueOf(number.intValue()) : "");
            case 9 -> {
                form.mainResidencePurchaseYear.setText(value instanceof Number number && number.intValue() > 0
                        ? String.valueOf(number.intValue()) : "");
                // The field is marked valid after its text is set here.
                FormComponents.markValid(form.mainResidencePurchaseYear);
            }
            case 10 -> form.mainResidenceRegion.setSelectedItem(value);
            case 11 -> form.mainResidenceFirstTimeBuyer.setSelected(Boolean.TRUE.equals(value));
            case 12 -> setDecimalValue(form.mainResidenceShare, value);
            case 13 -> {
                form.mainResidenceDownsizeShare
                        .setText(value instanceof Number number && number.doubleValue() > 0 ? InputFieldFactory.formatDecimal(number) : "");
                FormComponents.markValid(form.mainResidenceDownsizeShare);
            }
            case 14 -> form.mainResidenceDownsizeRegion.setSelectedItem(value);
            case 15 -> {
                form.mainResidencePlanToSell.setSelected(Boolean.TRUE.equals(value));
                if (Boolean.TRUE.equals(value) && form.mainResidencePlanToDownsize.isSelected()) {
                    form.mainResidencePlanToDownsize.setSelected(false);
                    fireTableCellUpdated(0, 3);
                }
            }
            default -> {
                // An unknown column returns before any event is fired.
                return;
            }
        }
        // Fires for the edited column after any event for the checkbox it cleared.
        fireTableCellUpdated(0, col);
    }

    void refresh() {
        fireTableDataChanged();
    }

    private static double parseAmount(JTextField field) {
        // The text is cleaned before parsing, and a null result reads as 0.0, so an empty field
        // shows as 0.
        Double value = InputFieldFactory.parseNumberOrNull(InputFieldFactory.cleanNumberText(field.getText()));
        return value == null ? 0.0 : value;
    }

    private static void setWholeAmount(JTextField field, Object value) {
        // A value that is not a Number, such as null from a cleared editor, is written as 0.
        field.setText(InputFieldFactory.formatWholeNumber(value instanceof Number ? value : 0));
        FormComponents.markValid(field);
    }

    private static void setDecimalValue(JTextField field, Object value) {
        field.setText(InputFieldFactory.formatDecimal(value instanceof Number ? value : 0));
        FormComponents.markValid(field);
    }
}
