/*
 * Builds and styles the plan cards' Swing inputs and converts between table cell values and the
 * text they show. Prefixes, placeholders, error outlines and the year drop-down are attached as
 * look-and-feel client properties, so the field's own text never holds them. Reading runs
 * cleanNumberText then parseNumberOrNull, both from InputParser; writing goes through
 * formatWholeNumber, formatDecimal or toColumnValue as the column type asks. A year field combines
 * a document listener, a key binding and a popup list, taking the year bounds and ages from
 * PlanYearRegistry.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.plan.InputParser;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;

/**
 * The text fields, combo boxes and year fields of the plan cards, and the number text they read
 * and write. The number helpers are those of {@link InputParser}, taking table cells as they come.
 */
final class InputFieldFactory {

    private InputFieldFactory() { /* utility */ }

    /** A small subdued label shown inside a field, before its text when leading, else after. */
    static JLabel createAffixLabel(String text, boolean leading) {
        JLabel label = new JLabel(text);
        label.setFont(Theme.font(Font.PLAIN, 12));
        label.setForeground(Theme.SUBDUED);
        // The gap faces the field's text.
        label.setBorder(leading ? new EmptyBorder(0, 2, 0, 4) : new EmptyBorder(0, 4, 0, 2));
        return label;
    }

    /**
     * A text field with the given horizontal alignment, an optional prefix such as "£" shown
     * before the text, and an optional grey placeholder shown while it is empty.
     */
    static JTextField createTextField(int alignment, String prefix, String placeholder) {
        JTextField field = new JTextField(8);
        field.setFont(Theme.font(Font.PLAIN, 13));
        field.setHorizontalAlignment(alignment);
        if (prefix != null) {
            // The prefix is a separate label component, so getText never contains it.
            field.putClientProperty("JTextField.leadingComponent", createAffixLabel(prefix, true));
        }
        if (placeholder != null) {
            field.putClientProperty("JTextField.placeholderText", placeholder);
        }
        return field;
    }

    /** The same look for the cards' combo boxes as for their fields. */
    static void styleComboBox(JComboBox<?> combo) {
        combo.setFont(Theme.font(Font.PLAIN, 13));
    }

    /**
     * Runs {@code commit} when Enter is pressed and when the field loses focus, outlining the
     * field as an error while the commit refuses its text (returns false). The returned action
     * runs the same commit, for a caller that stores its editors' text itself.
     */
    static Runnable bindErrorOutline(JTextField field, BooleanSupplier commit) {
        // The outline is cleared when commit accepts and set to "error" when it refuses; Enter
        // followed by a focus change runs the commit twice, so it must accept repeat calls on the
        // same text.
        Runnable run = () -> field.putClientProperty("JComponent.outline",
                commit.getAsBoolean() ? null : "error");
        field.addActionListener(e -> run.run());
        field.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) {
                // A temporary loss, such as to a popup, leaves the edit open.
                if (!e.isTemporary()) run.run();
            }
        });
        return run;
    }

    /** The number text with "£", commas and "%" taken off; "" for null. */
    static String cleanNumberText(String raw) {
        return InputParser.stripMoneyFormatting(raw);
    }

    /** The cleaned text as a number, or null when it is not one. */
    static Double parseNumberOrNull(String clean) {
        return InputParser.parseDoubleOrNull(clean);
    }

    /** A cell's number rounded to a whole number with UK digit grouping, "" for an empty cell. */
    static String formatWholeNumber(Object value) {
        if (value == null) return "";
        // A Number is taken as it is; other values are cleaned first, so text such as "£1,200" is
        // read as 1200.
        Double number = value instanceof Number n ? Double.valueOf(n.doubleValue())
                : parseNumberOrNull(cleanNumberText(value.toString()));
        // Text that is not a number is shown as it is.
        return number == null ? value.toString() : InputParser.formatWholeNumber(number);
    }

    /**
     * A cell's number with up to four decimals and no trailing zeros or grouping: 4.50 gives
     * "4.5", 2031.0 gives "2031". An empty cell gives "", other text is shown as it is.
     */
    static String formatDecimal(Object value) {
        if (!(value instanceof Number n)) return value == null ? "" : value.toString();
        // Fixed at four decimals, then trailing zeros and a bare point are cut: 1.23456 gives
        // "1.2346".
        String text = String.format(Locale.UK, "%.4f", n.doubleValue())
                .replaceAll("0+$", "").replaceAll("\\.$", "");
        // A tiny negative such as -0.00001 formats as "-0.0000", which the cuts leave as "-0".
        return text.equals("-0") ? "0" : text;
    }

    /** A number as the model's column holds it: rounded for whole-number columns. */
    static Object toColumnValue(TableModel model, int column, double value) {
        Class<?> type = model.getColumnClass(column);
        // Math.round gives a long, cast down for an Integer column: 2031.4 gives 2031.
        if (type == Integer.class) return (int) Math.round(value);
        if (type == Long.class) return Math.round(value);
        // A text column gets the decimal text, so 7.0 is stored as "7".
        if (type == String.class) return formatDecimal(value);
        // Any other column, such as a Double one, keeps the value unrounded.
        return value;
    }

    /**
     * Makes {@code field} a year field: a drop-down of the years from this year to the plan's
     * last (with the age in each, where an enclosing panel knows it), first a choice that
     * empties the field when {@code blankChoice} is given, and the age for the typed year shown
     * after the text. The hint label is kept as the "yearDropDown.hintLabel" client property.
     */
    static JTextField decorateYearField(JTextField field, String blankChoice) {
        JLabel hint = createAffixLabel("", false);
        JButton arrow = new JButton("\u25BE");
        arrow.putClientProperty("JButton.buttonType", "toolBarButton");
        // Not focusable, so a click on the arrow leaves focus in the field and does not trigger
        // its focus-lost commit.
        arrow.setFocusable(false);
        arrow.addActionListener(e -> showYearChoices(field, blankChoice));
        JPanel trailing = new JPanel(new BorderLayout());
        trailing.setOpaque(false);
        trailing.add(hint, BorderLayout.CENTER);
        trailing.add(arrow, BorderLayout.EAST);
        field.putClientProperty("JTextField.trailingComponent", trailing);
        field.putClientProperty("yearDropDown.hintLabel", hint);
        // Alt+Down opens the same list as the arrow.
        field.getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK), "yearDropDown");
        field.getActionMap().put("yearDropDown", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                showYearChoices(field, blankChoice);
            }
        });
        // Shows the age for a positive typed year and clears the hint otherwise, on every edit.
        Runnable refresh = () -> hint.setText(yearIn(field) == null ? ""
                : PlanYearRegistry.ageLabel(field, yearIn(field)));
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { refresh.run(); }
            @Override public void removeUpdate(DocumentEvent e) { refresh.run(); }
            @Override public void changedUpdate(DocumentEvent e) { refresh.run(); }
        });
        // Runs once now so a field that already holds a year shows its age.
        refresh.run();
        return field;
    }

    /** The positive year typed in the field, or null. */
    private static Integer yearIn(JTextField field) {
        Double year = parseNumberOrNull(cleanNumberText(field.getText()));
        // Rounded to the nearest year: "2031.6" gives 2032; zero or a negative gives null.
        return year == null || year <= 0 ? null : (int) Math.round(year);
    }

    /** Opens the year list under the field; a choice is typed in and committed as Enter would. */
    private static void showYearChoices(JTextField field, String blankChoice) {
        DefaultListModel<String> choices = new DefaultListModel<>();
        if (blankChoice != null) choices.addElement(blankChoice);
        int first = PlanYearRegistry.currentYear();
        // The list runs from the current year to the plan's last inclusive; when the last is
        // earlier, only the blank choice is listed.
        for (int year = first; year <= PlanYearRegistry.maxYear(); year++) {
            String age = PlanYearRegistry.ageLabel(field, year);
            choices.addElement(age.isEmpty() ? String.valueOf(year) : year + "  \u00b7  " + age);
        }
        // The blank choice, when present, shifts every year's index down the list by one.
        int offset = blankChoice == null ? 0 : 1;
        JList<String> list = new JList<>(choices);
        list.setFont(field.getFont());
        list.setVisibleRowCount(Math.min(10, choices.size()));
        Integer typed = yearIn(field);
        // Example: first 2025, typed 2030 and a blank choice give 2030 - 2025 + 1 = 6; a typed
        // year outside the list gives an index the check below rejects, so nothing is selected.
        int selected = typed == null ? (blankChoice == null ? -1 : 0) : typed - first + offset;
        if (selected >= 0 && selected < choices.size()) {
            list.setSelectedIndex(selected);
            list.ensureIndexIsVisible(selected);
        }
        JPopupMenu popup = new JPopupMenu();
        popup.add(new JScrollPane(list));
        Runnable choose = () -> {
            int index = list.getSelectedIndex();
            // The popup closes even when nothing is selected.
            popup.setVisible(false);
            if (index < 0) return;
            // An index below offset is the blank choice, which empties the field.
            field.setText(index < offset ? "" : String.valueOf(first + index - offset));
            // Fires the field's action listeners, so a commit bound by bindErrorOutline runs just
            // as on Enter.
            field.postActionEvent();
        };
        list.addMouseListener(new MouseAdapter() {
            @Override public void mouseReleased(MouseEvent e) { choose.run(); }
        });
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "choose");
        list.getActionMap().put("choose", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { choose.run(); }
        });
        popup.show(field, 0, field.getHeight());
        // Focus moves to the list so arrow keys and Enter work at once.
        list.requestFocusInWindow();
    }
}
