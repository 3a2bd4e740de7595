package com.zalreren.cashure.ui;

import com.zalreren.cashure.Indexation;
import com.zalreren.cashure.TaxParameter;
import com.zalreren.cashure.plan.PlanRulesReader;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The "how each thing grows" card: what each money amount does each year (grow with
 * inflation, grow by a fixed rate, change by a fixed amount, or stay flat) and when that
 * change begins.
 *
 * <p>Editing a rule fires the {@code onChange} callback; {@link #restoreState} replaces
 * the rules without firing it.
 */
final class GrowthSettings implements Stateful {

    /**
     * Starts from the same map that applyDefaults reverts to, so a fresh card already matches the
     * default rules.
     */
    private final Map<TaxParameter, Indexation> rules = TaxParameter.allValues();
    private final Map<TaxParameter, JButton> buttons = new EnumMap<>(TaxParameter.class);
    private Runnable onChange = () -> {};

    void setOnChange(Runnable onChange) {
        // A null callback becomes a no-op, so onChange.run() never needs a null check.
        this.onChange = onChange == null ? () -> {} : onChange;
    }

    /** Copy of the current rules. */
    Map<TaxParameter, Indexation> getRules() {
        // A copy, so changes made by the caller never reach this card's rules or buttons.
        return new EnumMap<>(rules);
    }

    /** Reverts to the default rules. */
    void applyDefaults() {
        mergeRules(TaxParameter.allValues());
    }

    /** Reverts to the alternate default rules. */
    void applyAlternateDefaults() {
        mergeRules(TaxParameter.defaultValues());
    }

    /**
     * Applies {@code rules} over the current ones WITHOUT firing {@code onChange}, so a
     * default is reverted to without each of its rows redrawing the charts.
     */
    private void mergeRules(Map<TaxParameter, Indexation> rules) {
        // This is an overlay. A parameter missing from the incoming map keeps its current rule.
        this.rules.putAll(rules);
        // Only parameters that already have a button are redrawn. Rules without one change
        // silently until createButton is called.
        for (TaxParameter param : buttons.keySet()) refreshButton(param);
    }

    @Override
    public Map<String, Object> saveState() {
        Map<String, Object> out = new LinkedHashMap<>();
        // Walking the enum rather than the map writes entries in declaration order, and the
        // LinkedHashMap keeps that order.
        for (TaxParameter param : TaxParameter.values()) {
            Indexation rule = rules.get(param);
            if (rule == null) continue;
            Map<String, Object> entry = new LinkedHashMap<>();
            // The mode is stored by its constant name, so renaming an Indexation.Mode constant
            // changes what gets written.
            entry.put("mode", rule.kind().name());
            entry.put("value", rule.value());
            entry.put("fromYear", rule.startYear());
            out.put(param.name(), entry);
        }
        return out;
    }

    @Override
    public void restoreState(Map<String, Object> state, List<String> warnings) {
        // This goes through mergeRules, so loading a plan never fires onChange, and parameters
        // absent from the state keep their current rule.
        mergeRules(PlanRulesReader.parseAllowanceRules(state, warnings));
    }

    /**
     * Creates the plain-link button showing one amount's growth rule; clicking it opens
     * the edit dialog. Each call adds a button to the map, so each parameter must appear
     * exactly once per plan form (against a card listing it twice, the second button
     * silently takes over from the first).
     */
    JButton createButton(TaxParameter param) {
        JButton b = PensionAccessUi.linkButton("");
        b.putClientProperty("noAutoRecompute", Boolean.TRUE);
        b.addActionListener(e -> editRule(param, b));
        this.buttons.put(param, b);
        // The button shows the current rule straight away instead of the blank text it was created
        // with.
        refreshButton(param);
        return b;
    }

    private void refreshButton(TaxParameter param) {
        JButton b = this.buttons.get(param);
        // A parameter with no button yet has nothing to redraw.
        if (b == null) return;
        Indexation r = rules.get(param);
        b.setText(describeRule(r));
        b.setToolTipText("<html>How " + param.label + " changes each year: " + describeRule(r)
                + ".<br>Click to change it.</html>");
    }

    /** A fraction as a percentage to two places, trailing zeros trimmed ("2.5%"). */
    private static String formatPercent(double fraction) {
        // Locale.UK keeps the decimal point as "." whatever the default locale is, and the
        // trimming below relies on that. For example, 0.025 becomes "2.50", then "2.5%", and 0.03
        // becomes "3.00", then "3%".
        String s = String.format(Locale.UK, "%.2f", fraction * 100.0);
        if (s.contains(".")) s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s + "%";
    }

    /** What the rate does through the year, as in "inflation + 1.5%" or "with inflation". */
    private static String describeRate(Indexation r) {
        return switch (r.kind()) {
            case INFLATION_PLUS_OFFSET -> {
                double offset = r.value();
                // The tolerance treats a rounding leftover from the divide-by-100 as exactly zero.
                if (Math.abs(offset) < 1e-9) yield "with inflation";
                // The sign is written separately as "+ " or a true minus, using the absolute
                // value, so the minus never appears twice.
                yield "inflation " + (offset > 0 ? "+ " : "\u2212 ") + formatPercent(Math.abs(offset));
            }
            case FIXED_PERCENT -> formatPercent(r.value()) + " a year";
            // A fixed amount is shown in whole pounds with grouping, so -1500 reads "−£1,500 a
            // year".
            case FIXED_AMOUNT -> (r.value() < 0 ? "\u2212\u00a3" : "+\u00a3")
                    + String.format(Locale.UK, "%,.0f", Math.abs(r.value())) + " a year";
        };
    }

    /** "stays flat", "grows with inflation" or "frozen until Apr 2030, then 2.5% a year". */
    static String describeRule(Indexation r) {
        // A zero inflation offset still tracks inflation, so only the other two modes at exactly
        // zero count as flat. A flat rule never mentions its start year.
        boolean constant = r.kind() != Indexation.Mode.INFLATION_PLUS_OFFSET && r.value() == 0;
        if (constant) return "stays flat";
        String rate = describeRate(r);
        // A start year of 0 means there is no freeze. A FIXED_PERCENT rule of 0.025 from 2030
        // reads "frozen until Apr 2030, then 2.5% a year".
        return r.startYear() > 0
                ? "frozen until Apr " + r.startYear() + ", then " + rate
                : "grows " + rate;
    }

    /** Choices in the mode box, in the order of {@code Indexation.Mode}. */
    private static final String[] MODE_CHOICES = {
            "Grow with inflation (plus an offset)",
            "Grow by a fixed percentage a year",
            "Grow by a fixed amount a year"};

    /** Dialog to edit one amount's rule: what it does and when that begins. */
    private void editRule(TaxParameter param, Component parent) {
        Indexation current = rules.get(param);
        JComboBox<String> modeBox = new JComboBox<>(MODE_CHOICES);
        // The combo index is the Mode ordinal, here and where it is read back, so MODE_CHOICES
        // must stay in Mode declaration order.
        modeBox.setSelectedIndex(current.kind().ordinal());
        JTextField value = new JTextField(8);
        JTextField from = new JTextField(6);
        JLabel valueLabel = new JLabel();
        // A single space keeps the label's height, so the dialog doesn't grow when the first error
        // appears.
        JLabel error = new JLabel(" ");
        error.setForeground(Theme.adaptiveColor(0xB42828, 0xE47B71));

        // The value label follows the chosen mode.
        Runnable updateLabel = () -> valueLabel.setText(
                switch (Indexation.Mode.values()[modeBox.getSelectedIndex()]) {
                    case INFLATION_PLUS_OFFSET -> "Offset from inflation (% points, can be negative):";
                    case FIXED_PERCENT -> "Increase each year (%):";
                    case FIXED_AMOUNT -> "Increase each year (\u00a3, can be negative):";
                });
        // A flat amount shows in pounds, a rate in percent.
        value.setText(current.kind() == Indexation.Mode.FIXED_AMOUNT
                ? formatDecimal(current.value())
                : formatDecimal(current.value() * 100.0));
        // A start year of 0 is shown as a blank box, which reads back as 0.
        from.setText(current.startYear() > 0 ? String.valueOf(current.startYear()) : "");
        modeBox.addActionListener(e -> updateLabel.run());
        // The listener fires only when the choice changes, so the label is set once for the
        // starting mode.
        updateLabel.run();

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(3, 3, 3, 3);
        g.anchor = GridBagConstraints.WEST;
        g.gridx = 0;
        g.gridy = 0;
        g.gridwidth = 2;
        panel.add(new JLabel("<html>How <b>" + param.label + "</b> changes each tax year:</html>"), g);
        g.gridy = 1;
        panel.add(modeBox, g);
        g.gridy = 2;
        g.gridwidth = 1;
        panel.add(valueLabel, g);
        g.gridx = 1;
        panel.add(value, g);
        g.gridx = 0;
        g.gridy = 3;
        panel.add(new JLabel("Frozen until April of (year; blank = changes every year):"), g);
        g.gridx = 1;
        panel.add(from, g);
        g.gridx = 0;
        g.gridy = 4;
        g.gridwidth = 2;
        panel.add(error, g);

        // A bad entry shows the same panel again, with the user's entries and the error kept.
        // Cancel or closing the dialog leaves the rule untouched.
        while (JOptionPane.showConfirmDialog(parent, panel,
                "Adjust " + param.label, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                == JOptionPane.OK_OPTION) {
            try {
                Indexation.Mode mode = Indexation.Mode.values()[modeBox.getSelectedIndex()];
                // Commas, "£" and "%" are stripped first, so "1,500" reads as 1500. A typed rate
                // of 1.5 becomes 0.015 below.
                double entered = Double.parseDouble(value.getText()
                        .replace(",", "").replace("\u00a3", "").replace("%", "").trim());
                String fromTxt = from.getText().trim();
                int startYear = fromTxt.isEmpty() ? 0 : Integer.parseInt(fromTxt);
                // A year outside 2000–2200 goes down the same path as bad text, so the user sees
                // one combined message.
                if (startYear != 0 && (startYear < 2000 || startYear > 2200)) throw new NumberFormatException("year");
                // Everything arrives in "percent" terms (a flat amount is pounds); convert
                // to the fraction the engine works in.
                double rate = mode == Indexation.Mode.FIXED_AMOUNT ? entered : entered / 100.0;
                // Only a FIXED percentage has a floor where it stops making sense; an
                // inflation offset may run further negative.
                if (mode == Indexation.Mode.FIXED_PERCENT && rate < -1.0) throw new NumberFormatException("percent");
                Indexation parsed = new Indexation(mode, rate, startYear);
                // A rule that Indexation.equals judges unchanged fires no onChange. Either way the
                // dialog closes.
                if (!parsed.equals(current)) {
                    rules.put(param, parsed);
                    refreshButton(param);
                    onChange.run();
                }
                return;
            } catch (NumberFormatException e) {
                error.setText("Please enter plain numbers, and a four-digit year (or leave it blank).");
            }
        }
    }

    /** Up to four decimal places, trailing zeros dropped, "-0" shown as "0". */
    private static String formatDecimal(double value) {
        // Locale.UK keeps "." as the separator. The trim stops at the point, so 2.5 becomes "2.5",
        // 100 becomes "100", and -0.00001 becomes "-0" before the check below.
        String s = String.format(Locale.UK, "%.4f", value)
                .replaceAll("0+$", "").replaceAll("\\.$", "");
        return s.equals("-0") ? "0" : s;
    }
}
