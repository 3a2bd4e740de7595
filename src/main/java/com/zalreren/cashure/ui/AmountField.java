package com.zalreren.cashure.ui;

import com.zalreren.cashure.Withdrawal;
import com.zalreren.cashure.plan.AllowanceParser;
import com.zalreren.cashure.plan.PlanValidationException;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A one-line money entry: a numeric box with its unit, with a tiny chevron for
 * choosing what kind of amount it is. The chevron menu, not a loose label, says
 * which kind is meant.
 */
class AmountField extends DiffHighlighter.DiffPanel implements Stateful {

    /**
     * @param label       shown in the menu
     * @param symbol      what precedes a numeric value ("£"), or {@code null}
     * @param suffix      what follows a numeric value ("/yr"), or {@code null}
     * @param detail      read-only line for a designed-in amount, or {@code null}
     * @param kind        the withdrawal-rule shape the option means
     * @param fullAllowance whether this "amount" uses the full tax-free allowance
     */
    private record AmountOption(String label, String symbol, String suffix, String detail,
                                Withdrawal.WithdrawalKind kind, boolean fullAllowance) {
        boolean isEditable() {
            // Growth and full-allowance options have no number to type, so they hide the text box.
            return kind != Withdrawal.WithdrawalKind.GROWTH_AMOUNT && !fullAllowance;
        }
    }

    private final List<AmountOption> options = new ArrayList<>();
    /**
     * This is an index into options. Index 0 is always the "£ a year" option, added first, and
     * setValue and matchesValue rely on that.
     */
    private int selected;

    private final JLabel unitLabel = new JLabel();
    private final JTextField field;
    private final JButton menuButton;
    private final List<Runnable> listeners = new ArrayList<>();

    AmountField(String initialText) {
        // No growth option is offered, so the menu holds only the pound and percent shapes.
        this(initialText, false, null);
    }

    AmountField(String initialText, boolean allowGrowth, String growthWording) {
        super(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        setOpaque(false);
        // The order fixes the indices: 0 is pounds, 1 is percent, 2 is growth if allowed, and any
        // full-allowance option comes last.
        options.add(new AmountOption("£ a year", "£", "/yr", null,
                Withdrawal.WithdrawalKind.FIXED_AMOUNT, false));
        options.add(new AmountOption("% of balance a year", null, "%",
                "of balance", Withdrawal.WithdrawalKind.FIXED_PERCENTAGE, false));
        // The growth option is offered only when asked for.
        if (allowGrowth) {
            // growthWording is both the menu label and the read-only note. Because of that, it is
            // also the key that restoreState matches.
            options.add(new AmountOption(growthWording, null, null, growthWording,
                    Withdrawal.WithdrawalKind.GROWTH_AMOUNT, false));
        }

        unitLabel.setFont(Theme.font(Font.PLAIN, 12));
        unitLabel.setBorder(new EmptyBorder(0, 4, 0, 0));

        this.field = new JTextField(initialText);
        FormComponents.styleMoneyField(field);

        // A small chevron button opens the menu of amount kinds.
        menuButton = new JButton(new CardListPanel.ChevronIcon(false));
        menuButton.setBorder(new EmptyBorder(0, 3, 0, 0));
        menuButton.setContentAreaFilled(false);
        menuButton.setBorderPainted(false);
        menuButton.setFocusPainted(true);
        menuButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        menuButton.setToolTipText("Change how this amount is set.");
        menuButton.getAccessibleContext().setAccessibleName("Change how this amount is set");
        menuButton.putClientProperty("noAutoRecompute", Boolean.TRUE);
        menuButton.addActionListener(e -> showMenu());

        // Tidy the whole number on leaving the box, "4000" reads back as "4,000" -
        // except in percent mode, where decimals are legitimate ("4.5").
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                formatWhole();
            }
            // Strip the comma and pound sign while editing.
            @Override
            public void focusGained(FocusEvent e) {
                // In percent mode the text is left as typed, so a decimal such as "4.5" keeps its
                // form.
                if (!isPercentage() && !isGrowth()) {
                    field.setText(field.getText().replace(",", "").replace("£", "").trim());
                }
            }
        });

        add(field);
        add(unitLabel);
        add(menuButton);
        // This runs last, because refresh needs the field, the unit label and the menu button all
        // in place.
        refresh();
    }

    /**
     * Adds the read-only "use the full allowance" option.
     *
     * @param description note to show when chosen, e.g. "fills the rest of the personal allowance"
     */
    AmountField withFullAllowance(String description) {
        // The kind is FIXED_AMOUNT, so the fullAllowance flag is what tells this option apart. Its
        // index depends on whether growth was allowed.
        options.add(new AmountOption("Use full allowance", null, null, description,
                Withdrawal.WithdrawalKind.FIXED_AMOUNT, true));
        refresh();
        return this;
    }

    private AmountOption current() {
        return options.get(selected);
    }

    private void showMenu() {
        JPopupMenu menu = new JPopupMenu();
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < options.size(); i++) {
            int idx = i;
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(options.get(i).label(), i == selected);
            item.setFont(Theme.font(Font.PLAIN, 12));
            item.addActionListener(e -> {
                select(idx);
                // The focus goes to the box only when it is visible, meaning the chosen shape
                // takes a number.
                if (current().isEditable()) field.requestFocusInWindow();
            });
            group.add(item);
            menu.add(item);
        }
        menu.show(menuButton, 0, menuButton.getHeight());
    }

    private void select(int idx) {
        // Re-choosing the current option, or an index outside the list, changes nothing and
        // notifies no one.
        if (idx == selected || idx < 0 || idx >= options.size()) return;
        selected = idx;
        refresh();
        // Listeners run after refresh, so they see the new shape. Change listeners are in this
        // list too.
        listeners.forEach(Runnable::run);
    }

    private void refresh() {
        AmountOption opt = current();
        // Decoration applies only to a visible box. A hidden one keeps its last symbol and suffix
        // until it is shown again.
        if (opt.isEditable()) FormComponents.decorateCompactField(field, 5, true, opt.symbol(), opt.suffix());
        field.setVisible(opt.isEditable());
        unitLabel.setText(opt.detail() == null ? "" : opt.detail());
        unitLabel.setVisible(opt.detail() != null);
        unitLabel.setForeground(opt.isEditable() ? CardListPanel.SUBTLE_TEXT : Theme.mutedText);
        // A single-option field has nothing to choose.
        menuButton.setVisible(options.size() > 1);
        // Switching back to pounds regroups text that was typed in another shape.
        formatWhole();
        revalidate();
        repaint();
    }

    private void formatWhole() {
        // Percent and read-only shapes keep their text exactly as it is.
        if (isPercentage() || !current().isEditable()) return;
        String raw = field.getText().replace(",", "").replace("£", "").trim();
        try {
            // The number is rounded to whole pounds and grouped, so "4000.6" becomes "4,001".
            // Empty text fails to parse and stays empty.
            field.setText(NumberFormat.getIntegerInstance(Locale.UK)
                    .format(Math.round(Double.parseDouble(raw))));
        } catch (NumberFormatException ignored) {
            // Leave text that isn't a number as it is.
        }
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        // The null checks cover calls made during the superclass constructor, before these fields
        // are assigned.
        if (field != null) field.setToolTipText(text);
        if (unitLabel != null) unitLabel.setToolTipText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        field.setEnabled(enabled);
        menuButton.setEnabled(enabled);
        unitLabel.setEnabled(enabled);
    }

    /** Carries another field's intent and number into this one. */
    void copyFrom(AmountField other) {
        // The text is set before select, so listeners fired by the mode change see the new number.
        // select is index-based, so the other field's options need the same order.
        field.setText(other.field.getText());
        // When the index is already equal, select does nothing, so formatWhole below still tidies
        // the copied text.
        select(other.selected);
        formatWhole();
    }

    /** Runs {@code r} whenever the amount's text or the menu choice changes. */
    void addChangeListener(Runnable r) {
        listeners.add(r);
        // setText replaces the text as a removal and then an insertion, so r can run twice for one
        // change.
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { r.run(); }
            public void removeUpdate(DocumentEvent e) { r.run(); }
            public void changedUpdate(DocumentEvent e) { r.run(); }
        });
    }

    /** Called whenever the menu selection changes the amount's unit or shape. */
    void addRefreshListener(Runnable r) {
        listeners.add(r);
    }

    void setValue(String value) {
        // Setting the index directly skips select, so the switch to pounds fires no listeners.
        // Only the text edit notifies.
        selected = 0;
        field.setText(value);
        FormComponents.markValid(field);
        refresh();
    }

    /** True when this is the editable fixed-amount shape with this numeric value. */
    boolean matchesValue(String value) {
        // Only the pound shape can match. The comparison is on parsed numbers, so "4,000" matches
        // "4000".
        if (selected != 0) return false;
        try {
            return Double.parseDouble(field.getText().replace(",", "").replace("£", "").trim())
                    == Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    @Override
    public Map<String, Object> saveState() {
        Map<String, Object> state = new LinkedHashMap<>();
        // Save the menu's own words for the mode.
        state.put("mode", current().label());
        // The raw text is stored as shown, including any grouping commas.
        state.put("value", field.getText());
        return state;
    }

    @Override
    public void restoreState(Map<String, Object> state, List<String> warnings) {
        // Restore the shape and value; only ever write back into options the current
        // menu offers.
        Object mode = state.get("mode");
        int savedIndex = -1;
        for (int i = 0; i < options.size(); i++) {
            // The match is by menu wording, so renaming a label orphans saved plans. If labels
            // repeat, the last one wins.
            if (options.get(i).label().equals(mode)) savedIndex = i;
        }
        // Only a mode that was NAMED but no longer exists is worth reporting - one that
        // was never set is simply a default.
        if (savedIndex < 0 && mode != null) warnings.add(
                "Amount: the way of setting it ('" + mode + "') no longer exists, so it was left as it was");
        if (state.get("value") != null) {
            // The text goes in before the shape is selected, so listeners fired by select see the
            // restored number.
            field.setText(String.valueOf(state.get("value")));
            FormComponents.markValid(field);
        }
        // An unknown mode keeps whatever option is currently selected.
        if (savedIndex >= 0) select(savedIndex);
        formatWhole();
    }

    // --- Value access --------------------------------------------------------

    boolean isPercentage() {
        return current().kind() == Withdrawal.WithdrawalKind.FIXED_PERCENTAGE;
    }

    boolean isGrowth() {
        return current().kind() == Withdrawal.WithdrawalKind.GROWTH_AMOUNT;
    }

    /** Parses this amount into a withdrawal with no upper limit. */
    Withdrawal parseAmount(String label) throws PlanValidationException {
        return parseAmountCapped(label, Double.MAX_VALUE);
    }

    /** Parses this amount into a withdrawal, rejecting one above {@code capGbp}. */
    Withdrawal parseAmountCapped(String label, double capGbp) throws PlanValidationException {
        // Full allowance has kind FIXED_AMOUNT, so it must be tested before the fall-through to
        // FIXED_AMOUNT.
        AllowanceParser.AllowanceMode mode =
                isGrowth() ? AllowanceParser.AllowanceMode.GROWTH_AMOUNT
                        : current().fullAllowance() ? AllowanceParser.AllowanceMode.FULL_ALLOWANCE
                        : isPercentage() ? AllowanceParser.AllowanceMode.FIXED_PERCENTAGE
                        : AllowanceParser.AllowanceMode.FIXED_AMOUNT;
        return AllowanceParser.parseAllowance(mode, field.getText(), capGbp, label);
    }
}
