/*
 * Builds the card-list editors for pensions, investment and cash accounts, gilts and bonds,
 * properties, debts, loans and each year's one-off items, each as a CardListPanel over one or two
 * table models. Every factory passes an anonymous CardListPanel.CardRowSource. Its getters turn
 * model columns into a collapsed card's title, note, value line, detail amount and list summary,
 * and its bindEditor adds column-bound fields through a SectionBuilder. Editors that show or hide
 * parts of themselves keep small mutable state in one-element arrays and a "sync" Runnable, which
 * re-reads the model and fields after each change. Choices that change which fields a card needs
 * re-select or reset the row through SwingUtilities.invokeLater, so the rebuild waits until the
 * current event has finished. The private helpers format summary text and assemble the small Swing
 * layouts these editors share.
 */
package com.zalreren.cashure.ui;

import static com.zalreren.cashure.ui.CardListPanel.asDouble;
import static com.zalreren.cashure.ui.CardListPanel.formatEquityRatio;
import static com.zalreren.cashure.ui.CardListPanel.formatPercent;
import static com.zalreren.cashure.ui.CardListPanel.formatPounds;

import com.zalreren.cashure.Theme.IncomeType;
import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.ExpenseIcon;
import com.zalreren.cashure.Loan;
import com.zalreren.cashure.Property;
import com.zalreren.cashure.StampDuty;
import com.zalreren.cashure.TaxRules;
import com.zalreren.cashure.TodayProvider;
import com.zalreren.cashure.plan.DcPotSource;
import com.zalreren.cashure.plan.PropertyParser;
import com.zalreren.cashure.plan.SavingsAccountParser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;

/** Card specs for the list editors: pensions, accounts, gilts, bonds, property, debts, loans and expenses. */
final class CardSpecs {

    /** Trimmed text of a cell, or empty for null. */
    private static String textOf(Object value) {
        // Any non-null value goes through toString, so a Number cell becomes its text, and
        // whitespace at both ends is dropped. Titles, notes and option names all pass through
        // here, so a null cell and a cell of spaces look the same to every caller.
        return value == null ? "" : value.toString().trim();
    }

    /** Sets a wrapped HTML tooltip on the component, or clears it for null. */
    private static <T extends JComponent> T withTooltip(T component, String tip) {
        // The fixed 280px body width makes Swing's HTML renderer wrap long tips into lines. The
        // component is returned so a field can be wrapped inline where it is created. Calling this
        // again simply replaces the earlier tip, which the property editors use to swap the "Plus"
        // help when the growth mode changes.
        component.setToolTipText(tip == null ? null : "<html><body style='width:280px'>" + tip + "</body></html>");
        return component;
    }

    /**
     * Receives the slider's equity percentage and enables the attached field and
     * its label only while that percentage is below 100.
     */
    private static final class AgeGate implements IntConsumer {
        /**
         * Caption of the gated field, read from the builder when attach is called; it is enabled
         * and disabled together with the field.
         */
        private JLabel bind;
        private JComponent component;
        /**
         * Last value received from the slider, with -1 standing for none yet. refresh does nothing
         * until both a value and a component exist, so the slider may report before or after
         * attach is called.
         */
        private int age = -1;

        @Override
        public void accept(int age) {
            // Stored first, so an attach made afterwards still applies this value.
            this.age = age;
            refresh();
        }

        /**
         * fields.getLabel() is read at the moment of attaching, so the call's place in the builder
         * sequence matters. Both cards call it straight after adding the bond-growth field with
         * addLabeledField, which makes that field's caption the label dimmed with it.
         */
        void attach(CardListPanel.SectionBuilder fields, JComponent component) {
            this.bind = fields.getLabel();
            this.component = component;
            refresh();
        }

        private void refresh() {
            if (component == null || age < 0) return;
            // The bond rate applies only to the part outside equities, so at 100 it has nothing to
            // act on. A slider value of 100 disables the field and its caption, while 60 enables
            // both.
            boolean enabled = age < 100;
            component.setEnabled(enabled);
            bind.setEnabled(enabled);
        }
    }

    /** Summary of a percentage charge and a fixed yearly fee. */
    private static String chargesText(double growth, double fixed) {
        // Values at or below zero count as absent, which picks one of four texts. 0 and 0 give "no
        // charges"; 0.45 and 0 give formatPercent(0.45) + " charge"; 0 and 30 give
        // formatPounds(30) + "/yr fee". 0.45 and 30 give both parts joined by " + ", ending in
        // "/yr fees".
        if (growth <= 0 && fixed <= 0) {
            return "no charges";
        }
        if (fixed <= 0) {
            return formatPercent(growth) + " charge";
        }
        if (growth <= 0) {
            return formatPounds(fixed) + "/yr fee";
        }
        return formatPercent(growth) + " + " + formatPounds(fixed) + "/yr fees";
    }

    /** Collapsed-card summary for a countable section: nothing at all while empty. */
    private static String feeText(int rows, String singular, String plural, double total) {
        // An empty list gives the empty string, so the collapsed header shows no amount. Any other
        // count shows just the formatted total: pots of 10,000 and 5,000 give formatPounds(15000).
        return rows == 0 ? "" : formatPounds(total);
    }

    // ----- DC pensions -----

    static CardListPanel pensionPotCard(DcPotTableModel model, Supplier<PensionAccessUi.AccessWindow> windowSource) {
        // One card per row of the DC pot model. windowSource supplies the plan-wide pension access
        // window, or null when there is none. Both the value line and the editor shift that window
        // to each pot's own protected age. The panel is tagged with the private pension category.
        return new CardListPanel("Defined contribution (DC) pensions",
                "SIPPs, personal pensions and workplace DC schemes, one card per pot. They're drawn down as one pot, but each grows at its own equity/bond mix, less its own charges. Workplace contributions (set up on the Personal tab, next to your salary) go into the pot that receives them.",
                "Add pension", "Remove pot", new CardListPanel.CardRowSource() {
            @Override
            public int getCount() {
                // Cards map one-to-one onto model rows, so the card index and the model row are
                // the same number throughout this source.
                return model.getRowCount();
            }

            @Override
            public TableModel getModel(int row) {
                return model;
            }

            @Override
            public String getTitle(int row) {
                return textOf(model.getValueAt(row, 0));
            }

            @Override
            public String getNote(int row) {
                // Column 6 is the workplace flag. Only Boolean.TRUE produces the note, so null and
                // false both leave the card without one.
                return Boolean.TRUE.equals(model.getValueAt(row, 6)) ? "Workplace" : null;
            }

            @Override
            public String getValue(int row) {
                // Column 7 is the pot owner's own payment. It joins the value line below, as a
                // yearly amount, only when it is positive.
                double monthly = asDouble(model.getValueAt(row, 7));
                // The value line is built in a fixed order, each part joined by a middle dot.
                // First the equity mix from column 2, then access details when a protected age is
                // set, then charges from columns 4 and 5, then the payment, then the lump-sum
                // timing.
                String text = formatEquityRatio(asDouble(model.getValueAt(row, 2)));
                PensionAccessUi.AccessWindow window = windowSource.get();
                // The protected age comes from the row object itself, not from a table column.
                // Null means no protected age, and the whole access part is then skipped.
                Integer crystallise = DcPotSource.protectedPensionAge(model.rows.get(row));
                if (crystallise != null) {
                    // Without a plan-wide window, only the age can be shown. With one, the window
                    // is moved to this pot's age. The text then says whether the pot can be drawn
                    // now or from the shifted window's year, followed by its access age.
                    PensionAccessUi.AccessWindow pot = window == null
                            ? null : PensionAccessUi.withRetirementYear(window, crystallise);
                    text += pot == null ? " \u00b7 protected age " + crystallise
                            : " \u00b7 can be drawn "
                                    + (pot.alreadyAccessible() ? "now" : "from " + pot.accessYear())
                                    + ", protected age " + pot.accessAge();
                }
                text += " \u00b7 " + chargesText(asDouble(model.getValueAt(row, 4)), asDouble(model.getValueAt(row, 5)));
                if (monthly > 0) {
                    text += " \u00b7 " + formatPounds(monthly) + "/yr paid in";
                }
                // For a pot that takes its tax-free cash as a lump sum, column 9 holds the age it
                // is taken, truncated to a whole number. 60 gives "lump sum at 60", while 0 or
                // less gives "lump sum up front".
                if (DcPotSource.isLumpSum(model.rows.get(row))) {
                    int lumpSum = (int) asDouble(model.getValueAt(row, 9));
                    text += " \u00b7 lump sum " + (lumpSum > 0 ? "at " + lumpSum : "up front");
                }
                return text;
            }

            @Override
            public String getDetail(int row) {
                // The right-hand amount is the pot's current value from column 1.
                return formatPounds(model.getValueAt(row, 1));
            }

            @Override
            public void onRemove(int row) {
                model.removeRow(row);
            }

            @Override
            public int getDefaultIndex() {
                // The new blank row is appended, so its index is the row count less one: with
                // three pots, the new one is row 3.
                model.addBlankRow();
                return model.getRowCount() - 1;
            }

            @Override
            public String getSummary() {
                // Empty when there are no pots; otherwise the model's total value.
                return feeText(model.getRowCount(), "pot", "pots", model.totalValue());
            }

            @Override
            public void bindEditor(int row, CardListPanel.SectionBuilder fields) {
                // The tips are indexed by column number, so help[n] pairs with the field bound to
                // column n.
                String[] help = DcPotTableModel.columnToolTips;
                fields.addLabeledField("Pot name", withTooltip(fields.addTextField(model, 0), help[0]));
                fields.addLabeledField("Current value", withTooltip(fields.addMoneyField(model, 1, null, false), help[1]));
                // Read once, when the editor is built. The workplace radio further down resets the
                // row's selection after each change to that choice.
                boolean atWork = Boolean.TRUE.equals(model.getValueAt(row, 6));
                // A workplace pot shows its own contribution field only while one is set;
                // that amount is paid on top of the workplace pension, so a note says so.
                if (!atWork || asDouble(model.getValueAt(row, 7)) > 0) {
                    fields.addLabeledField("Paid in by you",
                            withTooltip(fields.addMoneyField(model, 7, "/yr", false), help[7]));
                    if (atWork) {
                        // The HTML body width, taken from Theme.scaled(300), makes this note wrap
                        // instead of widening the card.
                        fields.addWideRow(smallLabel("<html><body style='width:" + Theme.scaled(300)
                                + "px'>This pot receives your workplace pension, set up on the Personal tab"
                                + " (While working). This amount is paid on top of that: clear it if"
                                + " it is already included there.</body></html>"));
                    }
                }
                // Each priority is set before the fields it covers. The slider, charges and bond
                // growth follow MEDIUM; the protected age and the tax-free cash section follow
                // HIGH further down.
                fields.setPriority(DetailLevel.MEDIUM);
                // The gate is handed to the slider as its value listener now. It is attached to
                // the bond field once that field exists, since AgeGate works with either order.
                CardSpecs.AgeGate gate = new CardSpecs.AgeGate();
                fields.addWideRow(withTooltip(fields.addSlider(model, 2, gate), help[2]));
                fields.addLabeledField("Annual charge",
                        withTooltip(fields.addNumberField(model, 4, "%"), help[4]));
                fields.addLabeledField("Fixed fee",
                        withTooltip(fields.addMoneyField(model, 5, "/yr", false), help[5]));
                JTextField bond = withTooltip(fields.addNumberField(model, 3, "%/yr"), help[3]);
                fields.addLabeledField("Bond growth", bond);
                gate.attach(fields, bond);
                JRadioButton workplace = fields.addRadioButton(model, 6, "Receives workplace contributions");
                // Marking this pot as the workplace one changes which contribution fields the
                // editor shows. The row's selection is therefore reset after the click has been
                // handled and the model updated, not inside the listener itself.
                workplace.addActionListener(e -> SwingUtilities.invokeLater(() -> fields.owner().resetSelection(row)));
                fields.addWideRow(withTooltip(workplace, help[6]));
                // This pot's access window, shifted to its lump-sum age.
                Supplier<PensionAccessUi.AccessWindow> pot = () -> {
                    // Re-read on every call, so a change to the plan-wide window or to this pot's
                    // protected age shows up the next time a refresher runs.
                    PensionAccessUi.AccessWindow base = windowSource.get();
                    return base == null ? null
                            : PensionAccessUi.withRetirementYear(base, DcPotSource.protectedPensionAge(model.rows.get(row)));
                };
                // Refreshers that depend on the protected age. The notice below is the first;
                // taxFreeCashPanel adds one for the lump-sum age placeholder, so one edit of
                // column 11 updates both.
                List<Runnable> ageRefresh = new ArrayList<>();
                PensionAccessUi.AccessNotice ageNotice = new PensionAccessUi.AccessNotice();
                Runnable pensionAgesMessage = () -> {
                    // With no window, the notice is cleared through showWindow(null). Otherwise it
                    // shows the message for the shifted window, tells pensionMessage whether a
                    // protected age is set, and flags the case where retiresBeforeAccess holds.
                    PensionAccessUi.AccessWindow p = pot.get();
                    if (p == null) {
                        ageNotice.showWindow(null);
                        return;
                    }
                    boolean set = DcPotSource.protectedPensionAge(model.rows.get(row)) != null;
                    ageNotice.showMessage(PensionAccessUi.pensionMessage(p, set), PensionAccessUi.retiresBeforeAccess(p));
                };
                ageRefresh.add(pensionAgesMessage);
                fields.setPriority(DetailLevel.HIGH);
                // The protected age is column 11, and "none" is the field's text for a blank
                // value. Each change runs every stored refresher.
                fields.addLabeledField("Protected age",
                        withTooltip(fields.addIntegerField(model, 11, "none",
                                () -> ageRefresh.forEach(Runnable::run)), help[11]));
                fields.addWideRow(ageNotice);
                fields.addWideRow(taxFreeCashPanel(model, row, fields, pot, ageRefresh));
                // Runs only after taxFreeCashPanel has added its refresher, so the notice, the
                // placeholder and the age hint all start in step with the model.
                ageRefresh.forEach(Runnable::run);
            }
        }, model).withCategory(IncomeType.PRIVATE_PENSION);
    }

    /**
     * The pot's tax-free cash choice: a quarter of each withdrawal, or a lump sum
     * up front. The lump-sum age and where the cash goes show only for the lump sum.
     */
    private static JComponent taxFreeCashPanel(DcPotTableModel model, int row, CardListPanel.SectionBuilder fields,
            Supplier<PensionAccessUi.AccessWindow> windowSource, List<Runnable> ageRefresh) {
        // A vertical stack: the question, the two radio choices with their indented captions, and
        // the lump-sum block that sync shows only for the up-front choice.
        JPanel section = new JPanel();
        section.setOpaque(false);
        section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
        section.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

        JLabel question = new JLabel("How do you want to take this pot's tax-free cash?");
        question.setFont(Theme.font(Font.PLAIN, 12));
        question.setForeground(CardListPanel.SUBTLE_TEXT);
        section.add(alignLeft(question));
        section.add(Box.createVerticalStrut(2));

        // modes[0] is the per-withdrawal option and modes[1] the up-front lump sum. The option
        // text itself is what gets written to column 8.
        String[] modes = DcPotTableModel.withdrawalOptions;
        JRadioButton eachDraw = PensionAccessUi.radioButton(modes[0]);
        JRadioButton upFront = PensionAccessUi.radioButton(modes[1]);
        ButtonGroup mode = new ButtonGroup();
        mode.add(eachDraw);
        mode.add(upFront);
        // Both radios are tracked against column 8, the single column that records the choice.
        fields.trackField(eachDraw, model, 8);
        fields.trackField(upFront, model, 8);
        withTooltip(eachDraw,
                "Each withdrawal from this pot is 25% tax-free (a UFPLS payment), up to the \u00a3268,275"
                        + " Lump Sum Allowance shared by all your pensions.");
        withTooltip(upFront,
                "A quarter of this pot is taken tax-free in one go, up to the \u00a3268,275 Lump Sum"
                        + " Allowance shared by all your pensions. Everything drawn from it afterwards"
                        + " is fully taxable, and the pot isn't drawn on before then. Taking only the"
                        + " lump sum doesn't trigger the Money Purchase Annual Allowance.");

        section.add(alignLeft(eachDraw));
        section.add(alignLeft(PensionAccessUi.indentedLabel(eachDraw,
                "Each time you draw from this pot, a quarter is tax-free")));
        section.add(Box.createVerticalStrut(4));
        section.add(alignLeft(upFront));
        section.add(alignLeft(PensionAccessUi.indentedLabel(upFront, "Take up to 25% of this pot at once")));

        // Read once, for the age field's first placeholder. Later changes to the window reach the
        // field through the refresher added to ageRefresh.
        PensionAccessUi.AccessWindow base = windowSource.get();
        JLabel ageHint = PensionAccessUi.smallLabel("");
        Runnable describeAge = () -> {
            PensionAccessUi.AccessWindow w = windowSource.get();
            // Column 9 counts as a chosen age only when it is a Number other than zero. Blank and
            // 0 both mean "as soon as you can".
            Integer age = model.getValueAt(row, 9) instanceof Number number && number.intValue() != 0
                    ? number.intValue() : null;
            // With no window, the hint reads "as soon as you can" when no age is set and stays
            // empty when one is. With a window, accessYearText gives the text for the age, null
            // included.
            ageHint.setText(w == null ? (age == null ? "as soon as you can" : "") : PensionAccessUi.accessYearText(w, age));
        };
        // The placeholder shows the window's access age when a window is known. describeAge runs
        // on each edit, so the hint beside the field follows the typed age.
        JTextField lumpSumAge = withTooltip(fields.addIntegerField(model, 9,
                base == null ? null : String.valueOf(base.accessAge()), describeAge),
                "Your age when this pot's lump sum is taken. Leave blank for as soon as you can. This pot isn't drawn on before then.");
        // Added to the shared list, so an edit to the protected age moves the placeholder to the
        // shifted window's access age and rewrites the hint. The repaint makes the new placeholder
        // show at once.
        ageRefresh.add(() -> {
            PensionAccessUi.AccessWindow w = windowSource.get();
            lumpSumAge.putClientProperty("JTextField.placeholderText", w == null ? null : String.valueOf(w.accessAge()));
            lumpSumAge.repaint();
            describeAge.run();
        });
        // Column 10 records where the lump sum goes, chosen from the model's fixed purpose list.
        JComboBox<String> purpose = withTooltip(fields.addComboBox(model, 10, DcPotTableModel.potPurposes, null),
                "Into savings; into your ISA (up to that year's allowance) with the rest in your GIA; or spent outright, for example to pay off a mortgage.");
        // Label column sized to the wider of the two captions.
        int labelWidth = Theme.maxStringWidth(Theme.font(Font.PLAIN, 13),
                "Take it at age", "Put the cash into") + 16;
        // A two-row grid: the age with its hint on row 0 and the destination on row 1. Both
        // captions sit in the label column worked out above, which includes 16 pixels of gap.
        JPanel lumpSum = new JPanel(new GridBagLayout());
        lumpSum.setOpaque(false);
        PensionAccessUi.addRow(lumpSum, 0, "Take it at age", labelWidth, PensionAccessUi.pairRow(lumpSumAge, ageHint));
        PensionAccessUi.addRow(lumpSum, 1, "Put the cash into", labelWidth, purpose);

        // From the left: a gap equal to the radio's text indent less 8, then a 2-pixel rail in the
        // card border colour, then 14 pixels of padding. Together these set the lump-sum block
        // under its option.
        int indent = PensionAccessUi.radioIndent(upFront) - 8;
        JPanel indented = new JPanel(new BorderLayout());
        indented.setOpaque(false);
        indented.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(6, indent, 2, 0),
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 2, 0, 0, CardListPanel.CARD_BORDER),
                        BorderFactory.createEmptyBorder(4, 14, 4, 0))));
        indented.add(lumpSum, BorderLayout.WEST);
        section.add(alignLeft(indented));

        Runnable sync = () -> {
            // The choice is read from the row, not from the buttons. Both the first run and every
            // click therefore end with the selected radio, the block's visibility and the layout
            // agreeing with column 8.
            boolean take = DcPotSource.isLumpSum(model.rows.get(row));
            (take ? upFront : eachDraw).setSelected(true);
            indented.setVisible(take);
            ExpandableRow.refreshTree(section);
        };
        eachDraw.addActionListener(e -> {
            // The option text is written before sync runs, so isLumpSum already sees the new
            // choice.
            model.setValueAt(modes[0], row, 8);
            sync.run();
        });
        upFront.addActionListener(e -> {
            model.setValueAt(modes[1], row, 8);
            sync.run();
        });
        // These two runs at build time set the radios, the block's visibility and the hint from
        // the stored row before the section is returned.
        sync.run();
        describeAge.run();
        return section;
    }

    /** Left-aligns a component within a vertical box. */
    private static JComponent alignLeft(JComponent component) {
        // A Y-axis BoxLayout lines children up by their alignmentX, and children with different
        // values are offset from each other. Every component put in these stacks is therefore set
        // to left alignment.
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        return component;
    }

    // ----- GIA & ISA -----

    /** One card spec for both GIAs and ISAs: the model's flag picks the wording and the GIA-only fields. */
    static CardListPanel investmentAccountCard(HoldingsTableModel model) {
        // The same model class serves both lists. showCostColumns marks the GIA list, which adds
        // the cost basis, gain and deferral year and picks the wording and income category.
        boolean gia = model.showCostColumns;
        String intro = gia
                ? "General Investment Accounts, one card per account. Gains are subject to Capital Gains Tax when sold. They're drawn on and topped up as one GIA, but each grows at its own equity/bond mix, less its own charges. Cost basis is what you've paid in (including reinvested income); the difference from the value is gain already built up. Leave it blank to assume none."
                : "Stocks & Shares ISAs, one card per account. Growth and withdrawals are tax-free. They're drawn on and topped up as one ISA, but each grows at its own equity/bond mix, less its own charges.";
        String feeTip = "Total yearly charges as a percentage of the account: the platform fee plus the funds' ongoing charges (OCF).";
        String wrapperFeeTip = "Any fixed yearly fee in \u00a3, in today's money. It rises with inflation.";
        String bondTip = "Fixed yearly growth rate (before inflation) for the part of this account that isn't in equities.";
        return new CardListPanel(gia ? "General investment accounts (GIAs)" : "Individual Savings Accounts (ISAs)",
                intro, gia ? "Add GIA" : "Add ISA", "Remove account", new CardListPanel.CardRowSource() {
            @Override
            public int getCount() {
                return model.getRowCount();
            }

            @Override
            public TableModel getModel(int row) {
                return model;
            }

            @Override
            public String getTitle(int row) {
                return textOf(model.getValueAt(row, 0));
            }

            @Override
            public String getValue(int row) {
                // Equity mix from column 2 and charges from columns 4 and 5, then, for a GIA only,
                // the built-up gain and any deferral year.
                String text = formatEquityRatio(asDouble(model.getValueAt(row, 2))) + " \u00b7 "
                        + chargesText(asDouble(model.getValueAt(row, 4)), asDouble(model.getValueAt(row, 5)));
                if (gia) {
                    // The gain is the value less the cost basis; no cost basis means no gain.
                    double untaxed = model.getValueAt(row, 6) instanceof Number number
                            ? asDouble(model.getValueAt(row, 1)) - number.doubleValue() : 0;
                    // Gains of 50p or less read as "no gain". A value of 12,000 with a cost basis
                    // of 11,999.60 gives 0.40 and "no gain"; a cost basis of 10,000 gives
                    // formatPounds(2000) + " gain". A cost basis above the value gives a negative
                    // figure, which also reads "no gain".
                    text += " \u00b7 " + (untaxed > 0.5 ? formatPounds(untaxed) + " gain" : "no gain");
                    // Column 7 is the deferral year. A non-number or 0 means no restriction and
                    // adds nothing to the line.
                    Object freezeYear = model.getValueAt(row, 7);
                    if (freezeYear instanceof Number year && year.intValue() != 0) {
                        text += " \u00b7 deferred until " + year.intValue();
                    }
                }
                return text;
            }

            @Override
            public String getDetail(int row) {
                return formatPounds(model.getValueAt(row, 1));
            }

            @Override
            public void onRemove(int row) {
                model.removeRow(row);
            }

            @Override
            public int getDefaultIndex() {
                // The blank row is appended, so its index is the count less one.
                model.addBlankRow();
                return model.getRowCount() - 1;
            }

            @Override
            public String getSummary() {
                return feeText(model.getRowCount(), "account", "accounts", model.totalValue());
            }

            @Override
            public void bindEditor(int row, CardListPanel.SectionBuilder fields) {
                fields.addLabeledField("Account name", fields.addTextField(model, 0));
                fields.addLabeledField("Current value",
                        withTooltip(fields.addMoneyField(model, 1, null, false),
                        "The account's value on the \"Balances as of\" date."));
                // The cost basis and deferral fields, added for GIAs only, carry HIGH priority;
                // the mix and charges after them are MEDIUM.
                fields.setPriority(DetailLevel.HIGH);
                if (gia) {
                    fields.addLabeledField("Cost basis",
                            withTooltip(fields.addMoneyField(model, 6, null, true),
                            "What you have paid in as of the same date: purchases plus any income reinvested. Leave blank if there is no gain so far."));
                }
                if (gia) {
                    // The year field shows "none" for a blank value, which the value line treats
                    // as no restriction.
                    fields.addLabeledField("Deferred until", withTooltip(
                            InputFieldFactory.decorateYearField(fields.addIntegerField(model, 7, "none", null), "none"),
                            "For deferred shares: the first year they can be taken, for example 2030."
                                    + " Until then nothing can be drawn from this account and nothing is"
                                    + " added to it (top-ups go to your other GIA accounts, if you have"
                                    + " any). Its value still counts towards your net worth and grows as"
                                    + " normal. Leave blank for no restriction."));
                }
                fields.setPriority(DetailLevel.MEDIUM);
                CardSpecs.AgeGate gate = new CardSpecs.AgeGate();
                // The same pairing as on the pension card: the slider reports to the gate, which
                // is attached to the bond field once that field exists.
                fields.addWideRow(fields.addSlider(model, 2, gate));
                fields.addLabeledField("Annual charge",
                        withTooltip(fields.addNumberField(model, 4, "%"), feeTip));
                fields.addLabeledField("Fixed fee",
                        withTooltip(fields.addMoneyField(model, 5, "/yr", false), wrapperFeeTip));
                JTextField bond = withTooltip(fields.addNumberField(model, 3, "%/yr"), bondTip);
                fields.addLabeledField("Bond growth", bond);
                gate.attach(fields, bond);
            }
        }, model).withCategory(gia ? IncomeType.GIA : IncomeType.ISA);
    }

    // ----- Savings - cash -----

    private static String interestText(Object rateType, double rate) {
        // The stored mode text is parsed first, so the switch covers the three growth modes.
        // FIXED_RATE with 0 gives "no interest". ABOVE_INFLATION with -1 gives "inflation - " plus
        // formatPercent(1), writing the sign as a word rather than a minus on the number.
        // INFLATION_LINKED ignores the rate.
        return switch (SavingsAccountParser.parseGrowthMode(rateType)) {
            case FIXED_RATE -> rate == 0 ? "no interest" : formatPercent(rate) + " fixed";
            case ABOVE_INFLATION -> "inflation " + (rate < 0 ? "- " + formatPercent(-rate) : "+ " + formatPercent(rate));
            case INFLATION_LINKED -> "rises with inflation";
        };
    }

    /**
     * One card per cash account. The value line shows only the interest rule, and the detail shows
     * the balance.
     */
    static CardListPanel savingsCard(AccountTableModel model) {
        String intro = "Cash savings accounts, one card per account. They're drawn on and topped up as one savings pot (which also holds your savings buffer), but each earns its own interest: a fixed rate (the account's advertised rate), inflation, or inflation plus an offset. Interest is taxed as savings income, after the Personal Savings Allowance.";
        String rateTip = "The fixed rate or, for \"Inflation + offset\", the amount added to (or, if negative, taken off) that year's inflation. Ignored for an account that tracks inflation.";
        return new CardListPanel("Savings - cash", intro, "Add savings account", "Remove account", new CardListPanel.CardRowSource() {
            @Override
            public int getCount() {
                return model.getRowCount();
            }

            @Override
            public TableModel getModel(int row) {
                return model;
            }

            @Override
            public String getTitle(int row) {
                return textOf(model.getValueAt(row, 0));
            }

            @Override
            public String getValue(int row) {
                // Column 2 holds the interest mode and column 3 the rate.
                return interestText(model.getValueAt(row, 2), asDouble(model.getValueAt(row, 3)));
            }

            @Override
            public String getDetail(int row) {
                return formatPounds(model.getValueAt(row, 1));
            }

            @Override
            public void onRemove(int row) {
                model.removeRow(row);
            }

            @Override
            public int getDefaultIndex() {
                model.addBlankRow();
                return model.getRowCount() - 1;
            }

            @Override
            public String getSummary() {
                // Empty with no accounts; otherwise the summed balances.
                return feeText(model.getRowCount(), "account", "accounts", model.totalBalance());
            }

            @Override
            public void bindEditor(int row, CardListPanel.SectionBuilder fields) {
                fields.addLabeledField("Account name", fields.addTextField(model, 0));
                fields.addLabeledField("Balance",
                        withTooltip(fields.addMoneyField(model, 1, null, false),
                        "The account's balance on the \"Balances as of\" date."));
                // The rate is disabled while the account tracks inflation.
                JTextField rate = fields.addNumberField(model, 3, "%/yr");
                // nextRow starts the interest settings on a fresh row after the name and balance.
                fields.setPriority(DetailLevel.MEDIUM);
                fields.nextRow();
                // The rate field already exists, so this callback can reach it. The callback
                // receives the chosen label and disables the rate only for INFLATION_LINKED.
                fields.addLabeledField("Interest", fields.addComboBox(model, 2,
                        AccountTableModel.growthModeLabels,
                        s -> rate.setEnabled(SavingsAccountParser.parseGrowthMode(s) != Property.GrowthMode.INFLATION_LINKED)));
                fields.addLabeledField("Rate", withTooltip(rate, rateTip));
                // The callback covers later choices; this line sets the starting state from the
                // mode already stored in the row.
                rate.setEnabled(SavingsAccountParser.parseGrowthMode(model.getValueAt(row, 2)) != Property.GrowthMode.INFLATION_LINKED);
            }
        }, model).withCategory(IncomeType.SAVINGS);
    }

    // ----- Gilts and bonds -----

    static CardListPanel giltCard(BondTableModel model) {
        // One card per gilt. The detail is the face value in column 1, and the summary is the
        // total face value.
        return new CardListPanel("Gilts",
                "Individual gilt holdings. Coupon income is received each year; the face value is returned at maturity. Tick Reinvest to put the proceeds into a new gilt of the same term.",
                "Add gilt", "Remove gilt", new CardListPanel.CardRowSource() {
            @Override
            public int getCount() {
                return model.getRowCount();
            }

            @Override
            public TableModel getModel(int row) {
                return model;
            }

            @Override
            public String getTitle(int row) {
                return textOf(model.getValueAt(row, 0));
            }

            @Override
            public String getValue(int row) {
                // The coupon is printed with three decimals under Locale.UK, so 4.125 gives
                // "4.125%" with a full stop whatever the default locale. It is followed by the
                // maturity year from column 3 and the reinvest flag from column 4.
                return String.format(Locale.UK, "%.3f%%", asDouble(model.getValueAt(row, 2)))
                        + " coupon \u00b7 matures " + textOf(model.getValueAt(row, 3))
                        + (Boolean.TRUE.equals(model.getValueAt(row, 4)) ? " \u00b7 reinvests" : "");
            }

            @Override
            public String getDetail(int row) {
                return formatPounds(model.getValueAt(row, 1));
            }

            @Override
            public void onRemove(int row) {
                model.removeRow(row);
            }

            @Override
            public int getDefaultIndex() {
                // addRow appends, so the new gilt takes the last index.
                model.addRow();
                return model.getRowCount() - 1;
            }

            @Override
            public String getSummary() {
                return feeText(model.getRowCount(), "gilt", "gilts", model.totalFaceValue());
            }

            @Override
            public void bindEditor(int row, CardListPanel.SectionBuilder fields) {
                fields.addLabeledField("Gilt name", fields.addTextField(model, 0));
                fields.addLabeledField("Face value",
                        withTooltip(fields.addMoneyField(model, 1, null, false),
                        "The amount repaid when the gilt matures."));
                fields.addLabeledField("Coupon",
                        withTooltip(fields.addNumberField(model, 2, "%"),
                        "The yearly interest, as a percentage of the face value."));
                // The maturity year field takes a two-column span.
                fields.addLabeledFieldSpan("Maturity year",
                        InputFieldFactory.decorateYearField(fields.addNumberField(model, 3, (String) null), (String) null), 2);
                fields.setPriority(DetailLevel.MEDIUM);
                // The reinvest box goes on its own sub-row at MEDIUM priority.
                fields.addSubRow(withTooltip(fields.addCheckBox(model, 4, "Reinvest at maturity"),
                        "When the gilt matures, reinvest the face value in a new gilt of the same term instead of taking it as cash."));
            }
        }, model).withCategory(IncomeType.GILTS);
    }

    /**
     * Works like the gilt card, with an extra sellable-early flag in column 5.
     */
    static CardListPanel bondCard(PlanTableModel model) {
        return new CardListPanel("Bonds - fixed rate",
                "Individual fixed-rate bond holdings. Interest is taxable as savings income; the face value is returned tax-free at maturity. Tick Sellable early only if the product allows redemption before maturity (many fixed-rate bonds don't).",
                "Add bond", "Remove bond", new CardListPanel.CardRowSource() {
            @Override
            public int getCount() {
                return model.getRowCount();
            }

            @Override
            public TableModel getModel(int row) {
                return model;
            }

            @Override
            public String getTitle(int row) {
                return textOf(model.getValueAt(row, 0));
            }

            @Override
            public String getValue(int row) {
                // Rate from column 2 and maturity from column 3, then "reinvests" and "sellable
                // early" when columns 4 and 5 hold Boolean.TRUE.
                return formatPercent(asDouble(model.getValueAt(row, 2))) + " \u00b7 matures " + textOf(model.getValueAt(row, 3))
                        + (Boolean.TRUE.equals(model.getValueAt(row, 4)) ? " \u00b7 reinvests" : "")
                        + (Boolean.TRUE.equals(model.getValueAt(row, 5)) ? " \u00b7 sellable early" : "");
            }

            @Override
            public String getDetail(int row) {
                return formatPounds(model.getValueAt(row, 1));
            }

            @Override
            public void onRemove(int row) {
                model.removeRow(row);
            }

            @Override
            public int getDefaultIndex() {
                model.addRow();
                return model.getRowCount() - 1;
            }

            @Override
            public String getSummary() {
                return feeText(model.getRowCount(), "bond", "bonds", model.totalFaceValue());
            }

            @Override
            public void bindEditor(int row, CardListPanel.SectionBuilder fields) {
                fields.addLabeledField("Bond name", fields.addTextField(model, 0));
                fields.addLabeledField("Face value", fields.addMoneyField(model, 1, null, false));
                fields.addLabeledField("Interest rate",
                        withTooltip(fields.addNumberField(model, 2, "%"),
                        "The yearly interest, as a percentage of the face value."));
                fields.addLabeledFieldSpan("Maturity year",
                        InputFieldFactory.decorateYearField(fields.addNumberField(model, 3, (String) null), (String) null), 2);
                fields.setPriority(DetailLevel.MEDIUM);
                // Both options share one sub-row.
                JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                options.setOpaque(false);
                options.add(withTooltip(fields.addCheckBox(model, 4, "Reinvest at maturity"),
                        "When the bond matures, reinvest the amount in a new bond of the same term instead of taking it as cash."));
                // The FlowLayout was made with zero gaps, so this 12-pixel strut is the only space
                // between the two boxes.
                options.add(Box.createHorizontalStrut(12));
                options.add(withTooltip(fields.addCheckBox(model, 5, "Sellable early"),
                        "Tick only if this product allows you to cash it in before it matures."));
                fields.addSubRow(options);
            }
        }, model).withCategory(IncomeType.BONDS);
    }

    // ----- Property (Main home + rental properties combined) -----

    private static String[] growthModeNames() {
        // Each constant's toString, in declaration order, becomes a stored combo item. The custom
        // renderers show the growthModeLabel text instead, without changing what is written to the
        // model.
        Property.GrowthMode[] modes = Property.GrowthMode.values();
        String[] names = new String[modes.length];
        for (int i = 0; i < modes.length; i++) {
            names[i] = modes[i].toString();
        }
        return names;
    }

    private static String growthModeLabel(Object value) {
        // Display names for the property growth combos. The stored value is parsed first, so
        // anything PropertyParser accepts gets one of the three labels.
        return switch (PropertyParser.parseGrowthMode(value)) {
            case FIXED_RATE -> "Fixed rate";
            case ABOVE_INFLATION -> "Inflation plus";
            case INFLATION_LINKED -> "Inflation";
        };
    }

    /** The closed box shows the region without its bracketed note and with "N. Ireland" shortened. */
    private static void useShortNames(JComboBox<String> box) {
        box.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean selected, boolean focused) {
                super.getListCellRendererComponent(list, value, index, selected, focused);
                // A negative index means the combo is drawing its closed, selected value; entries
                // in the open list keep their full text. For example, "Region (note)" shows as
                // "Region", and "N. Ireland" anywhere becomes "NI".
                if (index < 0 && value != null) {
                    setText(value.toString().replaceAll(" \\(.*", "").replace("N. Ireland", "NI"));
                }
                return this;
            }
        });
    }

    /** Your share of the home's value: the whole value times the share, clamped to 0-100%. */
    private static double jointValue(MainResidenceTableModel home) {
        // Row 0 is the only home row read: column 0 is the whole value and column 12 the share. A
        // value of 400,000 at 50 gives 200,000. A share of 150 is clamped to 100, giving 400,000,
        // and a share of -5 is clamped to 0, giving 0.
        double share = asDouble(home.getValueAt(0, 12));
        return asDouble(home.getValueAt(0, 0)) * Math.max(0, Math.min(100, share)) / 100.0;
    }

    /** A small, subtle-coloured label. */
    private static JLabel smallLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(Theme.font(Font.PLAIN, 12));
        label.setForeground(CardListPanel.SUBTLE_TEXT);
        return label;
    }

    private static TextComponents.WrapLabel hintLabel(String text) {
        // Unlike smallLabel, this label wraps its text, which suits hints whose wording changes
        // with the share.
        return new TextComponents.WrapLabel(text, Theme.font(Font.PLAIN, 12), CardListPanel.SUBTLE_TEXT);
    }

    /** Stacks one component above another. */
    private static JComponent northCenter(JComponent top, JComponent bottom) {
        // A 4-pixel vertical gap separates the two components.
        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.setOpaque(false);
        panel.add(top, BorderLayout.NORTH);
        panel.add(bottom, BorderLayout.CENTER);
        return panel;
    }

    /** A caption above its control; the control keeps its natural height. */
    private static JComponent labelledField(String caption, JComponent control) {
        // The control sits in the NORTH of its own holder, so a tall grid cell doesn't stretch it.
        // The caption goes above it with a 4-pixel gap.
        JPanel row = new JPanel(new BorderLayout(0, 4));
        row.setOpaque(false);
        JLabel label = new JLabel(caption);
        label.setFont(Theme.font(Font.PLAIN, 12));
        label.setForeground(CardListPanel.SUBTLE_TEXT);
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(control, BorderLayout.NORTH);
        row.add(label, BorderLayout.NORTH);
        row.add(holder, BorderLayout.CENTER);
        return row;
    }

    /** Copies the first field's text into the second whenever the first changes. */
    private static void linkFields(JTextField left, JTextField right) {
        // Any change to the first field's document triggers the copy, including a programmatic
        // setText.
        left.getDocument().addDocumentListener(new DocumentListener() {
            private void copy() {
                if (!left.getText().equals(right.getText())) {
                    // The write is deferred out of the current document notification, and the
                    // texts are compared again when it runs, because either field may have changed
                    // by then. The equality checks also end the round trip for the pair of links
                    // set up between the home's two year fields.
                    SwingUtilities.invokeLater(() -> {
                        if (!left.getText().equals(right.getText())) {
                            right.setText(left.getText());
                        }
                    });
                }
            }

            @Override public void insertUpdate(DocumentEvent event) { copy(); }
            @Override public void removeUpdate(DocumentEvent event) { copy(); }
            @Override public void changedUpdate(DocumentEvent event) { copy(); }
        });
    }

    /**
     * A two-column grid of captioned fields, padded to an even count, inside an
     * indented block with a rail on its left.
     */
    private static JComponent twoColumnGrid(JComponent... cells) {
        // A GridLayout with zero rows and two columns adds rows as needed, filling them left to
        // right, with 10 pixels between columns and 8 between rows.
        JPanel grid = new JPanel(new GridLayout(0, 2, 10, 8));
        grid.setOpaque(false);
        for (JComponent cell : cells) {
            grid.add(cell);
        }
        // An odd count gets one blank panel: three cells fill two full rows, with the last real
        // cell beside an empty one.
        if (cells.length % 2 == 1) {
            JPanel blank = new JPanel();
            blank.setOpaque(false);
            grid.add(blank);
        }
        JPanel outerGrid = new JPanel(new BorderLayout());
        outerGrid.setOpaque(false);
        // From the left: an 11-pixel gap, a 2-pixel rail in the card border colour, then 14 pixels
        // before the fields, with 2 pixels above and below at each level.
        outerGrid.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(2, 11, 2, 0),
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 2, 0, 0, CardListPanel.CARD_BORDER),
                        BorderFactory.createEmptyBorder(2, 14, 2, 0))));
        outerGrid.add(grid, BorderLayout.CENTER);
        return outerGrid;
    }

    /** Components stacked vertically, left-aligned. */
    private static JComponent stackRows(JComponent... rows) {
        JPanel stack = new JPanel();
        stack.setOpaque(false);
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        // Each row is left-aligned so the BoxLayout lines them all up on one edge.
        for (JComponent row : rows) stack.add(alignLeft(row));
        return stack;
    }

    /**
     * Own now or buying later. Choosing later fills the year field with the typed
     * year, or next year if none; choosing now sets it to 0. Ignored while the
     * partner's lock applies.
     */
    private static JComponent ownershipChooser(boolean[] later, JTextField year,
            IntConsumer setYear, BooleanSupplier lockedByPartner,
            Runnable[] refreshHolder) {
        // Held in an array so the click handler can repaint the group.
        ToggleGroup[] holder = new ToggleGroup[1];
        // Index 0 is "Own it now" and index 1 "Buying later". The first lambda tells the group
        // which option is selected by comparing against later[0]; the next handles clicks, and the
        // one after gives each option's tooltip.
        holder[0] = new ToggleGroup(List.of("Own it now", "Buying later"),
                index -> (index == 1) == later[0],
                index -> {
                    // Clicks do nothing while the partner's lock applies, and clicking the option
                    // already shown does nothing either.
                    if (lockedByPartner.getAsBoolean()) return;
                    boolean nowLater = index == 1;
                    if (nowLater == later[0]) return;
                    later[0] = nowLater;
                    // The year field's text is cleaned and parsed. Moving to later keeps a
                    // positive typed year, rounded to a whole year; otherwise it uses the current
                    // year plus one. Moving to now always writes 0.
                    Double parsed = InputFieldFactory.parseNumberOrNull(
                            InputFieldFactory.cleanNumberText(year.getText()));
                    int next = nowLater
                            ? (parsed != null && parsed > 0 ? (int) Math.round(parsed) : TodayProvider.today().getYear() + 1)
                            : 0;
                    // The field text, the model value through setYear and the toggle's look are
                    // all updated here, then the card's refresher runs. The caller stores that
                    // refresher in the array only after this method returns, so it is read through
                    // refreshHolder at click time.
                    year.setText(String.valueOf(next));
                    setYear.accept(next);
                    holder[0].repaint();
                    refreshHolder[0].run();
                },
                index -> index == 0
                        ? "You already own it"
                        : "You'll buy it in a future year: the price plus stamp duty is paid from that year's money",
                index -> false).useCompactSizing();
        JPanel wrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        wrap.setOpaque(false);
        wrap.add(holder[0]);
        return wrap;
    }

    private static JCheckBox smallCheckBox(String text, boolean selected) {
        // A plain 12-point, transparent checkbox for the "Future plans" rows.
        JCheckBox box = new JCheckBox(text, selected);
        box.setFont(Theme.font(Font.PLAIN, 12));
        box.setOpaque(false);
        return box;
    }

    /** Null-safe setVisible. */
    private static void setShown(JComponent component, boolean shown) {
        // Hints returned by fields.getHint() pass through here, so a null hint is simply skipped.
        if (component != null) component.setVisible(shown);
    }

    /** Shows the age for the typed year at the end of a year field, updating as the year is typed. */
    private static void addAgeHint(JTextField yearField, IntFunction<Integer> ageFor) {
        // With no age function nothing is added, and the year field shows no age.
        if (ageFor == null) return;
        // The function is also stored on the field under the "yearChoices.ageIn" client property.
        yearField.putClientProperty("yearChoices.ageIn", ageFor);
        // A hint label already put there under "yearDropDown.hintLabel" is reused; otherwise a new
        // affix label is made.
        JLabel label = yearField.getClientProperty("yearDropDown.hintLabel") instanceof JLabel existing
                ? existing : InputFieldFactory.createAffixLabel("", false);
        // Only a newly made label is installed as the trailing component, so an existing label
        // keeps its place.
        if (label != yearField.getClientProperty("yearDropDown.hintLabel")) {
            yearField.putClientProperty("JTextField.trailingComponent", label);
        }
        Runnable refresh = () -> {
            Double parsed = InputFieldFactory.parseNumberOrNull(InputFieldFactory.cleanNumberText(yearField.getText()));
            // A blank, unparseable, zero or negative year shows nothing. Otherwise the year is
            // rounded and passed to ageFor, and a null or negative result also clears the text, so
            // only a real age shows as "age N".
            Integer age = parsed == null || parsed <= 0 ? null : ageFor.apply((int) Math.round(parsed));
            label.setText(age == null || age < 0 ? "" : "age " + age);
            yearField.repaint();
        };
        // Each edit to the field reruns refresh, so the age follows the typing.
        yearField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { refresh.run(); }
            @Override public void removeUpdate(DocumentEvent event) { refresh.run(); }
            @Override public void changedUpdate(DocumentEvent event) { refresh.run(); }
        });
        // Runs once so a stored year shows its age as soon as the field appears.
        refresh.run();
    }

    private static String growthText(Object modeValue, double rate) {
        // Short growth wording for the value lines: FIXED_RATE with 2 gives "grows " +
        // formatPercent(2) + "/yr".
        return switch (PropertyParser.parseGrowthMode(modeValue)) {
            case FIXED_RATE -> "grows " + formatPercent(rate) + "/yr";
            case ABOVE_INFLATION -> "inflation + " + formatPercent(rate);
            case INFLATION_LINKED -> "grows with inflation";
        };
    }

    /** What the "Plus" number means under the chosen growth mode. */
    private static String growthHelp(Property.GrowthMode mode) {
        // Tooltip text for the "Plus" field, swapped in by each sync when the growth mode changes.
        return switch (mode) {
            case FIXED_RATE -> "The flat percentage the property's value grows by each year, before inflation.";
            case ABOVE_INFLATION -> "The percentage added to each year's inflation to give the property's yearly growth."
                    + " For example, 1 means it grows 1 point a year faster than inflation.";
            case INFLATION_LINKED -> "Not used: the property's value simply grows with inflation.";
        };
    }

    /**
     * The home model is read at row 0 and shows as card 0; each rental row r shows as card r + 1.
     * partnerCheck and ageFor may be null: with no checkbox the home is never locked to the
     * partner's, and with no age function no age hints are shown.
     */
    static CardListPanel propertyCard(MainResidenceTableModel home, PropertyTableModel rentals,
            JCheckBox partnerCheck, IntFunction<Integer> ageFor) {
        String shared = " <b>Jointly owned?</b> Enter the whole value and rent, then set \"Your share\":"
                + " the rest appears on your partner's list as the same property. Only tenants in"
                + " common can use the discretionary trust option (Inheritance tab)."
                + " <b>Buying later?</b> Set \"Buying in\" to a future year: the property only exists"
                + " from then, and its price plus stamp duty (rates on the Tax tab) is paid from"
                + " that year's money.";
        String intro = "Your home first, then any second homes or buy-to-lets."
                + " Released equity from a downsize is used for income first, then any surplus feeds top-ups."
                + shared;
        String growthTip = "How the property's value grows each year. Rent always tracks inflation.";
        return new CardListPanel("Properties", intro, "Add property", "Remove property", new CardListPanel.CardRowSource() {
            // Row 0 is the always-present home; the rest are the user's extra properties.
            @Override
            public int getCount() {
                return 1 + rentals.getRowCount();
            }

            @Override
            public TableModel getModel(int row) {
                // Card 0 maps to the home model, and every other card r maps to the rental model
                // at row r - 1.
                return row == 0 ? home : rentals;
            }

            @Override
            public int getGroupId(int row) {
                // Card 0 gives 0, and any other card r gives its rental row r - 1, so card 3 gives
                // 2.
                return row == 0 ? 0 : row - 1;
            }

            @Override
            public String getTitle(int row) {
                return row == 0 ? "Home" : textOf(rentals.getValueAt(row - 1, 0));
            }

            @Override
            public String getNote(int row) {
                return row == 0 ? "Main residence" : null;
            }

            @Override
            public String getValue(int row) {
                if (row == 0) {
                    // Each prefix is put in front of the text so far, so the finished line reads:
                    // purchase year, share, "same as partner", growth. Any sale or downsize and
                    // the room rent follow after it.
                    String growth = CardSpecs.growthText(home.getValueAt(0, 1), asDouble(home.getValueAt(0, 2)));
                    if (partnerCheck != null && partnerCheck.isSelected()) {
                        growth = "same as partner \u00b7 " + growth;
                    }
                    double homeShare = asDouble(home.getValueAt(0, 12));
                    // Only a share strictly between 0 and 100 is shown; 100 and 0 both leave it
                    // out.
                    if (homeShare > 0 && homeShare < 100) {
                        growth = InputFieldFactory.formatDecimal(homeShare) + "% yours \u00b7 " + growth;
                    }
                    // Column 9 is the purchase year, truncated to a whole number; 0 means the home
                    // is already owned.
                    int freeBoy = (int) asDouble(home.getValueAt(0, 9));
                    if (freeBoy > 0) {
                        growth = "buying in " + freeBoy + " \u00b7 " + growth;
                    }
                    // The sell flag in column 15 is checked before the downsize flag in column 3,
                    // and both take their year from column 4. A downsize with a new-home cost
                    // above zero in column 5 reads "downsizing in"; one without a cost reads
                    // "selling in".
                    if (Boolean.TRUE.equals(home.getValueAt(0, 15))) {
                        growth += " \u00b7 selling in " + home.getValueAt(0, 4);
                    } else if (Boolean.TRUE.equals(home.getValueAt(0, 3))) {
                        boolean equityOnly = asDouble(home.getValueAt(0, 5)) > 0;
                        growth += (equityOnly ? " \u00b7 downsizing in " : " \u00b7 selling in ") + home.getValueAt(0, 4);
                    }
                    // Column 6 flags room rent, and column 7 holds its yearly amount.
                    if (Boolean.TRUE.equals(home.getValueAt(0, 6))) {
                        growth += " \u00b7 " + formatPounds(home.getValueAt(0, 7)) + "/yr room rent";
                    }
                    return growth;
                }
                int rentalRow = row - 1;
                // Rental columns: 2 is the yearly rent, 3 the sale year, 5 and 6 the growth mode
                // and rate, 7 the purchase year and 9 the share. Rent of 12,000 with no sale gives
                // formatPounds(12000) + "/yr rent", then the growth text.
                double monthlyRent = asDouble(rentals.getValueAt(rentalRow, 2));
                int sellYear = (int) asDouble(rentals.getValueAt(rentalRow, 3));
                boolean shared = rentals.isSameAsPartner(rentalRow);
                int boughtYear = (int) asDouble(rentals.getValueAt(rentalRow, 7));
                double share = asDouble(rentals.getValueAt(rentalRow, 9));
                return (boughtYear > 0 ? "buying in " + boughtYear + " \u00b7 " : "")
                        + (share > 0 && share < 100 ? InputFieldFactory.formatDecimal(share) + "% yours \u00b7 " : "")
                        + (shared ? "same as partner \u00b7 " : "")
                        + (monthlyRent > 0 ? formatPounds(monthlyRent) + "/yr rent" : "no rent")
                        + (sellYear > 0 ? " \u00b7 sold " + sellYear : "") + " \u00b7 "
                        + CardSpecs.growthText(rentals.getValueAt(rentalRow, 5), asDouble(rentals.getValueAt(rentalRow, 6)));
            }

            @Override
            public String getDetail(int row) {
                // The home's amount is the owner's share from jointValue; a rental's comes from
                // valueOfRow.
                return row == 0 ? formatPounds(jointValue(home)) : formatPounds(rentals.valueOfRow(row - 1));
            }

            @Override
            public boolean canRemove(int row) {
                // The home and properties linked to the partner's list can't be removed here.
                return row > 0 && !rentals.isSameAsPartner(row - 1);
            }

            @Override
            public void onRemove(int row) {
                // Card r removes rental row r - 1. canRemove excludes card 0 and linked rentals.
                rentals.removeRow(row - 1);
            }

            @Override
            public int getDefaultIndex() {
                // After adding, the rental count equals the new card's index, because the home
                // holds card 0: with two rentals, the new one is rental row 2 and card 3.
                rentals.addRow();
                return rentals.getRowCount();
            }

            @Override
            public String getSummary() {
                // The summary adds the home's share to the rentals' total value.
                return formatPounds(jointValue(home) + rentals.totalValue());
            }

            @Override
            public void bindEditor(int row, CardListPanel.SectionBuilder fields) {
                if (row == 0) {
                    bindHome(fields);
                    return;
                }
                bindProperty(fields, row - 1);
            }

            private void bindProperty(CardListPanel.SectionBuilder fields, int rentalRow) {
                // Rental model column numbers, used by the editor and its listeners.
                int sellColumn = 3;
                int rentColumn = 2;
                int stopRentColumn = 4;
                int growMode = 5;
                int inflationAdjust = 6;
                // The builder is pointed at the rental row, one less than the card row, since
                // these fields bind to the rental model.
                fields.setRow(rentalRow);
                // A property linked to the partner's list shows a box that starts ticked, so only
                // unticking it does anything.
                if (rentals.isSameAsPartner(rentalRow)) {
                    JCheckBox keepLink = smallCheckBox("Same property as my partner", true);
                    withTooltip(keepLink, "Your partner owns the other part of this property, so it also"
                            + " appears on your list, worked out from their entry. Change it on their card."
                            + " If their share is set to 100%, it is removed from here."
                            + " Untick this if the other owner is someone else: the property then becomes"
                            + " yours alone and is no longer linked to your partner's.");
                    keepLink.addActionListener(e -> {
                        if (keepLink.isSelected()) {
                            return;
                        }
                        // Unticking unlinks the property, then card rentalRow + 1 has its
                        // selection reset after this event.
                        rentals.markNotShared(rentalRow);
                        SwingUtilities.invokeLater(() -> fields.owner().resetSelection(rentalRow + 1));
                    });
                    fields.addWideRow(keepLink);
                    fields.setAction((Component) keepLink);
                }
                fields.addLabeledField("Property name", fields.addTextField(rentals, 0));
                // Section heading for the value settings.
                fields.addLabel("Value");
                fields.addLabeledField("Current value", withTooltip(fields.addMoneyField(rentals, 1, null, false),
                        "The whole property's current value. Your share of it is worked out from \"Your share\""
                                + " below. For a property you will buy later, enter its price in today's money (it grows until then)."));
                // Kept so sync can swap the caption to the today's-price wording while the
                // property is being bought later.
                JLabel valueLabel = fields.getLabel();
                fields.setPriority(DetailLevel.MEDIUM);
                // The combo stores each mode's toString. The renderer below shows the
                // growthModeLabel text for both the open list and the closed box.
                JComboBox<String> grow = fields.addComboBox(rentals, growMode, CardSpecs.growthModeNames(), null);
                grow.setRenderer(new DefaultListCellRenderer() {
                    @Override
                    public Component getListCellRendererComponent(JList<?> list, Object modeValue, int index,
                            boolean selected, boolean focused) {
                        super.getListCellRendererComponent(list, modeValue, index, selected, focused);
                        setText(growthModeLabel(modeValue));
                        return this;
                    }
                });
                fields.addLabeledField("Grows with", withTooltip(grow, growthTip));
                JTextField inflationAdjustment = fields.addNumberField(rentals, inflationAdjust, "%");
                fields.addLabeledField("Plus", withTooltip(inflationAdjustment,
                        growthHelp(PropertyParser.parseGrowthMode(grow.getSelectedItem()))));
                // The caption and hint of the "Plus" field are kept so sync can rename it "Grows
                // by" for a fixed rate and hide the hint for INFLATION_LINKED.
                JLabel plusLabel = fields.getLabel();
                JComponent inflationHint = fields.getHint();
                // The purchase-year field is created here but placed further down, under "Buying
                // in", because the ownership toggle needs it now.
                JTextField freeBoy = fields.addNumberField(rentals, 7, (String) null);
                freeBoy.setHorizontalAlignment(JTextField.LEFT);
                InputFieldFactory.decorateYearField(freeBoy, (String) null);
                CardSpecs.addAgeHint(freeBoy, ageFor);
                // Column 7 above zero means the property is bought later. The flag is held in an
                // array so both the toggle and sync see its changes.
                boolean[] buyingLater = {asDouble(rentals.getValueAt(rentalRow, 7)) > 0};
                // A no-op until sync is stored at the end of this method, since the toggle is
                // built before sync exists.
                Runnable[] rentalRefresh = { () -> {} };
                // The toggle writes the year into column 7 through toColumnValue. A rental is
                // never locked, hence the lock lambda that returns false.
                JComponent ownership = ownershipChooser(buyingLater, freeBoy, year -> rentals.setValueAt(
                        InputFieldFactory.toColumnValue(rentals, 7, year), rentalRow, 7), () -> false, rentalRefresh);
                fields.addSpacing().addLabeledFieldSpan("Ownership",
                        fields.trackField(ownership, rentals, 7), 3);
                // The ownership row's caption is set to 13-point plain text.
                fields.getLabel().setFont(Theme.font(Font.PLAIN, 13));
                fields.setPriority(DetailLevel.HIGH);
                // Column 9 is the owner's share. Each edit reruns sync, which updates the
                // jointly-owned hint.
                JTextField share = fields.addNumberField(rentals, 9, "%");
                TextComponents.WrapLabel jointHint = hintLabel("jointly owned");
                fields.addLabeledField("Your share", northCenter(withTooltip(share, "The percentage of the"
                        + " property you own, if it is jointly owned. The value and rent above are for the"
                        + " whole property, and your share is worked out from this. Stamp duty is worked"
                        + " out on the whole price, then you pay your share of it. The rest appears on"
                        + " your partner's list as the same property."), jointHint));
                // Column 8 is the stamp duty region, shown with short names when the combo is
                // closed.
                JComboBox<String> stampRegion = fields.addComboBox(rentals, 8, DutyRatesEditor.regionNames(), null);
                CardSpecs.useShortNames(stampRegion);
                fields.addLabeledField("Stamp duty rules", withTooltip(stampRegion,
                        "Where it is, which decides the stamp duty that applies: SDLT in England and Northern"
                                + " Ireland, LBTT in Scotland, LTT in Wales (rates are on the Tax tab)."));
                JComponent stampRegionHint = fields.getHint();
                fields.setPriority(DetailLevel.MEDIUM);
                fields.nextRow();
                // The purchase-year field created earlier is placed here.
                fields.addLabeledField("Buying in", withTooltip(freeBoy,
                        "The year you buy it (0 = you already own it). Until then it isn't counted. The price"
                                + " plus stamp duty is paid from that year's money, like a one-off expense."));
                JComponent freeBoyHint = fields.getHint();
                fields.setPriority(DetailLevel.HIGH);
                fields.setPriority(DetailLevel.LOW);
                fields.addLabel("Future plans");
                // Read from the row: a sale year above zero in column 3 means selling, and rent
                // above zero in column 2 means letting. The arrays let the checkbox listeners and
                // sync share these flags.
                boolean[] willSell = {asDouble(rentals.getValueAt(rentalRow, 3)) > 0};
                boolean[] willLet = {asDouble(rentals.getValueAt(rentalRow, 2)) > 0};
                // The sale checkbox is tracked against column 3 and starts from willSell.
                JCheckBox sellCheck = fields.trackField(smallCheckBox("Sell this property", willSell[0]), rentals, sellColumn);
                JTextField sellYear = fields.addNumberField(rentals, sellColumn, (String) null);
                sellYear.setHorizontalAlignment(JTextField.LEFT);
                InputFieldFactory.decorateYearField(sellYear, (String) null);
                CardSpecs.addAgeHint(sellYear, ageFor);
                // The stop-rent box goes in the grid's second cell under a blank caption, so it
                // lines up with the sale year.
                JCheckBox stopRent = fields.addCheckBox(rentals, stopRentColumn, "Stop rent on sale");
                withTooltip(stopRent, "The rental income stops when the property is sold.");
                JComponent sellDetails = twoColumnGrid(
                        labelledField("Sell in", withTooltip(sellYear, "The year the property is sold.")),
                        labelledField(" ", stopRent));
                // Each plan is a checkbox above an indented grid, which sync shows only while the
                // box is ticked.
                fields.addWideRow(stackRows(sellCheck, sellDetails));
                JCheckBox letCheck = fields.trackField(smallCheckBox("Let it out", willLet[0]), rentals, rentColumn);
                JTextField rentYearly = fields.addMoneyField(rentals, rentColumn, "/yr", false);
                JComponent rentDetails = twoColumnGrid(
                        labelledField("Rental income", withTooltip(rentYearly,
                                "The whole property's yearly rent, before your share is taken,"
                                        + " in today's money. It starts when the property is bought.")));
                fields.addWideRow(stackRows(letCheck, rentDetails));
                fields.setPriority(DetailLevel.HIGH);
                // This note is added at HIGH priority, after the LOW-priority future plans.
                fields.addNote("Buying it later pays the higher stamp duty rates"
                        + " for a second home (rates on the Tax tab), on top of the price, and the price"
                        + " plus duty counts towards the Capital Gains Tax cost when it's sold. A"
                        + " mortgage on this property goes on the Debts & Loans tab, secured on it.");
                // Re-reads everything that shapes the editor: the growth caption and tip, the
                // value caption, hint visibility, the plan grids and the jointly-owned hint. A
                // share of 60 shows "the other 40% is your partner's"; 0, 100 or a blank hides the
                // hint.
                Runnable sync = () -> {
                    Property.GrowthMode mode = PropertyParser.parseGrowthMode(grow.getSelectedItem());
                    plusLabel.setText(mode == Property.GrowthMode.FIXED_RATE ? "Grows by" : "Plus");
                    withTooltip(inflationAdjustment, growthHelp(mode));
                    valueLabel.setText(buyingLater[0] ? "Price (today's \u00a3)" : "Current value");
                    Double shareParsed = InputFieldFactory.parseNumberOrNull(
                            InputFieldFactory.cleanNumberText(share.getText()));
                    CardSpecs.setShown(inflationHint, mode != Property.GrowthMode.INFLATION_LINKED);
                    CardSpecs.setShown(freeBoyHint, buyingLater[0]);
                    CardSpecs.setShown(stampRegionHint, buyingLater[0]);
                    sellDetails.setVisible(willSell[0]);
                    // Stop rent shows only while letting, since otherwise there is no rent to
                    // stop.
                    stopRent.setVisible(willLet[0]);
                    rentDetails.setVisible(willLet[0]);
                    jointHint.setVisible(shareParsed != null && shareParsed > 0 && shareParsed < 100);
                    if (jointHint.isVisible()) {
                        jointHint.setWrappedText("the other "
                                + InputFieldFactory.formatDecimal(100.0 - shareParsed) + "% is your partner's");
                    }
                    // refreshTree on one grid lets the layout catch up with the visibility changes
                    // made above.
                    ExpandableRow.refreshTree(sellDetails);
                };
                // Installed here so the ownership toggle, built earlier, reaches this sync.
                rentalRefresh[0] = sync;
                grow.addActionListener(e -> sync.run());
                sellCheck.addActionListener(e -> {
                    willSell[0] = sellCheck.isSelected();
                    Double parsedYear = InputFieldFactory.parseNumberOrNull(
                            InputFieldFactory.cleanNumberText(sellYear.getText()));
                    // Ticking keeps a positive typed year, rounded to a whole year, or else uses
                    // the current year plus one. Unticking writes 0, which the value line reads as
                    // no sale.
                    int year = !willSell[0] ? 0
                            : parsedYear != null && parsedYear > 0 ? (int) Math.round(parsedYear)
                            : TodayProvider.today().getYear() + 1;
                    sellYear.setText(String.valueOf(year));
                    rentals.setValueAt(InputFieldFactory.toColumnValue(
                            rentals, sellColumn, year), rentalRow, sellColumn);
                    sync.run();
                });
                letCheck.addActionListener(e -> {
                    willLet[0] = letCheck.isSelected();
                    // Unticking clears the rent to 0 in both the field and column 2, so the value
                    // line reads "no rent". Ticking leaves the amount and moves focus to the field
                    // after sync has shown the grid.
                    if (!willLet[0]) {
                        rentYearly.setText("0");
                        rentals.setValueAt(InputFieldFactory.toColumnValue(
                                rentals, rentColumn, 0.0), rentalRow, rentColumn);
                    }
                    sync.run();
                    if (willLet[0]) rentYearly.requestFocusInWindow();
                });
                // Every edit to the share reruns sync, so the partner's remainder follows the
                // typing.
                share.getDocument().addDocumentListener(new DocumentListener() {
                    @Override public void insertUpdate(DocumentEvent e) { sync.run(); }
                    @Override public void removeUpdate(DocumentEvent e) { sync.run(); }
                    @Override public void changedUpdate(DocumentEvent e) { sync.run(); }
                });
                // Sets the starting layout from the stored row.
                sync.run();
            }

            private void bindHome(CardListPanel.SectionBuilder fields) {
                // partnerCheck is one component shared by every build of the home editor; it is
                // restyled and placed at the top each time.
                if (partnerCheck != null) {
                    partnerCheck.setFont(Theme.font(Font.PLAIN, 12));
                    partnerCheck.setOpaque(false);
                    partnerCheck.setToolTipText("Use your partner's home value, growth and downsizing plans."
                            + " Each person's value is their own share of the home.");
                    fields.addWideRow(partnerCheck);
                }
                // Section heading for the value settings.
                fields.addLabel("Value");
                // Column 0 is the whole home's value. sync disables it while the home follows the
                // partner's.
                JTextField value = fields.addMoneyField(home, 0, null, false);
                fields.addLabeledField("Value of the home", withTooltip(value,
                        "The market value of the whole home. Your share of it is worked out from \"Your share\""
                                + " below. For a home you will buy later, enter its price in today's money."));
                JLabel valueLabel = fields.getLabel();
                // Column 1 stores the growth mode by its toString; the renderer shows the shorter
                // label.
                JComboBox<String> grow = fields.addComboBox(home, 1, CardSpecs.growthModeNames(), null);
                grow.setRenderer(new DefaultListCellRenderer() {
                    @Override
                    public Component getListCellRendererComponent(JList<?> list, Object modeValue, int index,
                            boolean selected, boolean focused) {
                        super.getListCellRendererComponent(list, modeValue, index, selected, focused);
                        setText(growthModeLabel(modeValue));
                        return this;
                    }
                });
                fields.setPriority(DetailLevel.MEDIUM);
                fields.addLabeledField("Grows with", withTooltip(grow, growthTip));
                JTextField inflationAdjustment = fields.addNumberField(home, 2, "%");
                fields.addLabeledField("Plus", withTooltip(inflationAdjustment,
                        growthHelp(PropertyParser.parseGrowthMode(grow.getSelectedItem()))));
                JLabel plusLabel = fields.getLabel();
                JComponent inflationHint = fields.getHint();
                fields.setPriority(DetailLevel.HIGH);
                // The purchase year: 0 means the home is already owned.
                JTextField freeBoy = fields.addNumberField(home, 9, (String) null);
                freeBoy.setHorizontalAlignment(JTextField.LEFT);
                InputFieldFactory.decorateYearField(freeBoy, (String) null);
                CardSpecs.addAgeHint(freeBoy, ageFor);
                // Column 9 above zero means the home is bought later. sync and the toggle share
                // this array.
                boolean[] buyingLater = {asDouble(home.getValueAt(0, 9)) > 0};
                Runnable[] homeRefresh = { () -> {} };
                // The home writes the year straight into column 9. The toggle is locked while the
                // partner checkbox is ticked.
                JComponent ownership = ownershipChooser(buyingLater, freeBoy,
                        year -> home.setValueAt(year, 0, 9),
                        () -> partnerCheck != null && partnerCheck.isSelected(), homeRefresh);
                fields.addSpacing().addLabeledFieldSpan("Ownership",
                        fields.trackField(ownership, home, 9), 3);
                fields.getLabel().setFont(Theme.font(Font.PLAIN, 13));
                // Column 12 is the owner's share, which jointValue clamps to 0-100.
                JTextField myShare = fields.addNumberField(home, 12, "%");
                TextComponents.WrapLabel jointHint = hintLabel("jointly owned");
                fields.addLabeledField("Your share", northCenter(
                        withTooltip(myShare, "The percentage of the home you own, if it is jointly owned."
                                + " Enter the whole home's value above and your share is worked out from this."
                                + " Stamp duty is worked out on the whole price, then you pay your share of it."
                                + " If your home follows your partner's, this is the part they don't own."),
                        jointHint));
                JComboBox<String> stampRegion = fields.addComboBox(home, 10, DutyRatesEditor.regionNames(), null);
                CardSpecs.useShortNames(stampRegion);
                fields.addLabeledField("Stamp duty rules", withTooltip(stampRegion,
                        "Where it is, which decides the stamp duty that applies: SDLT in England and Northern"
                                + " Ireland, LBTT in Scotland, LTT in Wales (rates are on the Tax tab)."));
                JComponent stampRegionHint = fields.getHint();
                fields.nextRow();
                fields.addLabeledField("Buying in", withTooltip(freeBoy,
                        "The year you buy it (0 = you already own it). Until then it isn't counted. The price"
                                + " plus stamp duty is paid from that year's money, like a one-off expense."));
                JComponent freeBoyHint = fields.getHint();
                // Column 11. Its hint shows only while the home is being bought later.
                JCheckBox firstTimeBuyer = fields.addCheckBox(home, 11, "First-time buyer");
                fields.addCaptionedRow(withTooltip(firstTimeBuyer,
                        "A first-time buyer pays less stamp duty on the home bought in the year above. The"
                                + " relief ends above a price limit (see the Tax tab)."));
                JComponent firstTimeHint = fields.getHint();
                fields.setPriority(DetailLevel.MEDIUM);

                // Keep, downsize or sell: one choice, each revealing its own details.
                fields.addLabel("Future plans");
                // Keep starts selected when neither the downsize flag in column 3 nor the sell
                // flag in column 15 is TRUE.
                JRadioButton keep = new JRadioButton("Keep this home",
                        !Boolean.TRUE.equals(home.getValueAt(0, 3))
                                && !Boolean.TRUE.equals(home.getValueAt(0, 15)));
                keep.setFont(Theme.font(Font.PLAIN, 12));
                keep.setOpaque(false);
                Runnable[] afterChoice = { () -> {} };
                keep.addActionListener(e -> {
                    // Keep clears both flags before the stored refresher runs.
                    home.setValueAt(Boolean.FALSE, 0, 3);
                    home.setValueAt(Boolean.FALSE, 0, 15);
                    afterChoice[0].run();
                });
                JRadioButton downsize = new JRadioButton("Downsize",
                        Boolean.TRUE.equals(home.getValueAt(0, 3)));
                JRadioButton sell = new JRadioButton("Sell this home",
                        Boolean.TRUE.equals(home.getValueAt(0, 15)));
                downsize.addActionListener(e -> {
                    // Each action writes its flag, then runs the stored refresher. The refresher
                    // reselects a radio from the model flags, checking column 15 before column 3.
                    home.setValueAt(Boolean.TRUE, 0, 3);
                    afterChoice[0].run();
                });
                sell.addActionListener(e -> {
                    home.setValueAt(Boolean.TRUE, 0, 15);
                    afterChoice[0].run();
                });
                for (JRadioButton button : new JRadioButton[] { downsize, sell }) {
                    button.setFont(Theme.font(Font.PLAIN, 12));
                    button.setOpaque(false);
                }
                // The two radios are tracked against their flag columns. Keep has no column of its
                // own, since it stands for both flags being false.
                fields.trackField(downsize, home, 3);
                fields.trackField(sell, home, 15);
                ButtonGroup ways = new ButtonGroup();
                ways.add(keep);
                ways.add(downsize);
                ways.add(sell);
                // Two year boxes for the same column, one shown for downsizing and one
                // for selling, kept in step with each other.
                JTextField downsizeIn = fields.addNumberField(home, 4, (String) null);
                downsizeIn.setHorizontalAlignment(JTextField.LEFT);
                InputFieldFactory.decorateYearField(downsizeIn, (String) null);
                CardSpecs.addAgeHint(downsizeIn, ageFor);
                JTextField sellIn = fields.addNumberField(home, 4, (String) null);
                sellIn.setHorizontalAlignment(JTextField.LEFT);
                InputFieldFactory.decorateYearField(sellIn, (String) null);
                CardSpecs.addAgeHint(sellIn, ageFor);
                // Linked both ways, so whichever field is typed in, the other shows the same year.
                linkFields(downsizeIn, sellIn);
                linkFields(sellIn, downsizeIn);
                // Column 5 is the new home's whole price, and column 13 the owner's share of it.
                JTextField newHomeCost = fields.addMoneyField(home, 5, null, false);
                JTextField newHomeShare = fields.addNumberField(home, 13, "%");
                // A blank share means the same share as this home.
                if ("0".equals(newHomeShare.getText())) {
                    // Only the exact text "0" is cleared, which leaves the "as home" placeholder
                    // showing.
                    newHomeShare.setText("");
                }
                newHomeShare.putClientProperty("JTextField.placeholderText", "as home");
                // "Same as this home" is only offered while this home is still to be bought.
                if (!buyingLater[0] && "Same as this home".equals(String.valueOf(home.getValueAt(0, 14)))) {
                    // The stored choice is replaced in the model before the combo is built, so an
                    // owned home never keeps a choice its list doesn't offer.
                    home.setValueAt(StampDuty.Region.ENGLAND_NI.label, 0, 14);
                }
                // A home still to be bought gets the downsize region list. sync later adds or
                // removes "Same as this home" as buyingLater changes.
                JComboBox<String> newHomeRules = fields.addComboBox(home, 14,
                        buyingLater[0] ? PlanForm.downsizeRegionEntries() : DutyRatesEditor.regionNames(), null);
                CardSpecs.useShortNames(newHomeRules);
                JComponent downsizeDetails = twoColumnGrid(
                        labelledField("Sell in",
                                withTooltip(downsizeIn, "The year you sell this home and move to the smaller one below.")),
                        labelledField("Buy a home costing", northCenter(
                                withTooltip(newHomeCost, "The price of the whole smaller home you will move to,"
                                        + " in today's money. You pay for and own your share of it (below). The"
                                        + " equity released is the difference between your share of the home sold"
                                        + " and your share of the new one. Stamp duty on the smaller home is"
                                        + " added automatically that year, at the standard rates on the Tax tab."
                                        + " Agent and legal fees aren't included: add them as a one-off expense"
                                        + " in that year."),
                                hintLabel("whole price, in today's money"))),
                        labelledField("Your share",
                                withTooltip(newHomeShare, "The percentage of the smaller home you will own. Leave"
                                        + " blank to use the same share as this home. Stamp duty is worked out on the"
                                        + " whole price, then you pay your share of it.")),
                        labelledField("Stamp duty rules",
                                withTooltip(newHomeRules, "Where the smaller home is. It can be somewhere other than"
                                        + " this home, so a different stamp duty may apply (SDLT in England and Northern"
                                        + " Ireland, LBTT in Scotland, LTT in Wales). If this home is still to be bought,"
                                        + " \"Same as this home\" uses its location.")));
                // The sell grid holds a single field, padded to two cells by twoColumnGrid.
                JComponent sellDetails = twoColumnGrid(labelledField("Sell in",
                        withTooltip(sellIn, "The year you sell this home. You then rent.")));
                JPanel ways2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 0));
                ways2.setOpaque(false);
                ways2.add(keep);
                ways2.add(downsize);
                ways2.add(sell);
                // The three radios sit in one row, followed by the downsize and sell grids, which
                // sync shows according to the selected plan.
                fields.addWideRow(stackRows(ways2, downsizeDetails, sellDetails));

                fields.setPriority(DetailLevel.HIGH);
                // Column 6 flags room rent, column 7 holds the yearly amount and column 8 the year
                // it stops.
                JCheckBox roomBox = fields.addCheckBox(home, 6, "Rent out a room");
                withTooltip(roomBox, "Rent out a room in your home under the Rent-a-Room scheme."
                        + " If the rent is received jointly, only your own share counts.");
                JTextField rentYearly = fields.addMoneyField(home, 7, "/yr", false);
                JTextField roomStopYear = fields.addNumberField(home, 8, (String) null);
                roomStopYear.setHorizontalAlignment(JTextField.LEFT);
                InputFieldFactory.decorateYearField(roomStopYear, "no end");
                roomStopYear.putClientProperty("JTextField.placeholderText", "no end");
                CardSpecs.addAgeHint(roomStopYear, ageFor);
                // The tax-free amount comes from the default tax rules' rent-a-room allowance.
                JLabel allowanceNote = smallLabel("Up to "
                        + formatPounds(TaxRules.defaults().rentARoomAllowance)
                        + " a year is tax-free under Rent a Room relief");
                // Indented to line up with the checkbox's text.
                allowanceNote.setBorder(BorderFactory.createEmptyBorder(0,
                        UIManager.getIcon("CheckBox.icon") == null
                                ? 20
                                : UIManager.getIcon("CheckBox.icon").getIconWidth() + roomBox.getIconTextGap() + 4,
                        2, 0));
                // Shown only while the room box is ticked.
                JComponent roomDetails = twoColumnGrid(
                        labelledField("Room rent", withTooltip(rentYearly, "The yearly rent from the room, in today's money.")),
                        labelledField("Rent ends", withTooltip(roomStopYear, "The year the room rent stops (0 or blank = it never stops).")));
                fields.addWideRow(stackRows(roomBox, allowanceNote, roomDetails));

                Runnable sync = () -> {
                    // While the home follows the partner's, its own fields are disabled.
                    boolean mine = partnerCheck == null || !partnerCheck.isSelected();
                    // While the partner checkbox is ticked, the value, growth, purchase year,
                    // share, region, first-time-buyer box and plan radios are disabled. The room
                    // rent fields are left as they are, and the ownership toggle is held by its
                    // own lock instead.
                    value.setEnabled(mine);
                    grow.setEnabled(mine);
                    inflationAdjustment.setEnabled(mine);
                    freeBoy.setEnabled(mine);
                    myShare.setEnabled(mine);
                    firstTimeBuyer.setEnabled(mine);
                    keep.setEnabled(mine);
                    downsize.setEnabled(mine);
                    sell.setEnabled(mine);
                    // The selected radio follows the model flags, with sell taking precedence, so
                    // a row with both flags set shows Sell.
                    boolean downsizing = Boolean.TRUE.equals(home.getValueAt(0, 3));
                    if (Boolean.TRUE.equals(home.getValueAt(0, 15))) sell.setSelected(true);
                    else if (downsizing) downsize.setSelected(true);
                    else keep.setSelected(true);
                    // The year, price, share and rules fields are enabled only for the chosen
                    // plan, and only while the home is the owner's own.
                    downsizeIn.setEnabled(mine && downsize.isSelected());
                    sellIn.setEnabled(mine && sell.isSelected());
                    newHomeCost.setEnabled(mine && downsize.isSelected());
                    stampRegion.setEnabled(mine);
                    newHomeShare.setEnabled(mine && downsize.isSelected());
                    newHomeRules.setEnabled(mine && downsize.isSelected());
                    Property.GrowthMode mode = PropertyParser.parseGrowthMode(grow.getSelectedItem());
                    plusLabel.setText(mode == Property.GrowthMode.FIXED_RATE ? "Grows by" : "Plus");
                    withTooltip(inflationAdjustment, growthHelp(mode));
                    valueLabel.setText(buyingLater[0] ? "Price (today's \u00a3)" : "Value of the home");
                    Double shareParsed = InputFieldFactory.parseNumberOrNull(
                            InputFieldFactory.cleanNumberText(myShare.getText()));
                    CardSpecs.setShown(inflationHint, mode != Property.GrowthMode.INFLATION_LINKED);
                    CardSpecs.setShown(freeBoyHint, buyingLater[0]);
                    CardSpecs.setShown(firstTimeHint, buyingLater[0]);
                    CardSpecs.setShown(stampRegionHint, buyingLater[0]);
                    // "Same as this home" is offered only while this home is still to be bought.
                    int offsetShown = newHomeRules.getItemCount() > 0
                            && "Same as this home".equals(newHomeRules.getItemAt(0)) ? 1 : 0;
                    // The item is inserted at index 0 when the home becomes a later purchase and
                    // removed when it is owned again. If it was selected, the selection moves to
                    // the England/NI label first, so the combo never holds a removed item.
                    if (buyingLater[0] && offsetShown == 0) {
                        newHomeRules.insertItemAt("Same as this home", 0);
                    } else if (!buyingLater[0] && offsetShown != 0) {
                        if ("Same as this home".equals(newHomeRules.getSelectedItem())) {
                            newHomeRules.setSelectedItem(StampDuty.Region.ENGLAND_NI.label);
                        }
                        newHomeRules.removeItemAt(0);
                    }
                    downsizeDetails.setVisible(downsize.isSelected());
                    sellDetails.setVisible(sell.isSelected());
                    roomDetails.setVisible(roomBox.isSelected());
                    Double homeParsed = InputFieldFactory.parseNumberOrNull(
                            InputFieldFactory.cleanNumberText(value.getText()));
                    // The hint needs both a share strictly between 0 and 100 and a parsed value. A
                    // value of 300,000 at 50 shows formatPounds(150000) + " of it is yours".
                    jointHint.setVisible(shareParsed != null && shareParsed > 0 && shareParsed < 100
                            && homeParsed != null);
                    if (jointHint.isVisible()) {
                        jointHint.setWrappedText(formatPounds(homeParsed * shareParsed / 100.0) + " of it is yours");
                    }
                    // refreshTree on the downsize grid lets the layout follow the visibility
                    // changes above.
                    ExpandableRow.refreshTree(downsizeDetails);
                };
                // The toggle, the plan radios, the growth combo, the room box and edits to the
                // value and share all rerun this sync.
                homeRefresh[0] = sync;
                grow.addActionListener(e -> sync.run());
                afterChoice[0] = sync;
                roomBox.addActionListener(e -> sync.run());
                value.getDocument().addDocumentListener(new DocumentListener() {
                    @Override public void insertUpdate(DocumentEvent e) { sync.run(); }
                    @Override public void removeUpdate(DocumentEvent e) { sync.run(); }
                    @Override public void changedUpdate(DocumentEvent e) { sync.run(); }
                });
                myShare.getDocument().addDocumentListener(new DocumentListener() {
                    @Override public void insertUpdate(DocumentEvent e) { sync.run(); }
                    @Override public void removeUpdate(DocumentEvent e) { sync.run(); }
                    @Override public void changedUpdate(DocumentEvent e) { sync.run(); }
                });
                // The partner checkbox gets one listener that runs whichever card's
                // refresh was stored last, so rebinding doesn't stack listeners.
                if (partnerCheck != null) {
                    partnerCheck.putClientProperty("CardSpecs.homeLock", sync);
                    if (partnerCheck.getClientProperty("CardSpecs.homeLockWired") == null) {
                        partnerCheck.putClientProperty("CardSpecs.homeLockWired", Boolean.TRUE);
                        partnerCheck.addActionListener(e -> {
                            if (partnerCheck.getClientProperty("CardSpecs.homeLock") instanceof Runnable r) {
                                r.run();
                            }
                        });
                    }
                }
                // Sets the starting state from the stored row.
                sync.run();
            }
        }, home, rentals).withCategory(IncomeType.PROPERTY);
    }

    // ----- DB pensions and annuities -----

    /** Short wording for a pension's increase rule. */
    private static String indexationText(Object value) {
        // Matches the stored label exactly. Anything else, a blank cell included, reads as
        // "level".
        return switch (textOf(value)) {
            case "Inflation (CPI/RPI)" -> "inflation-linked";
            case "Inflation, max 5%" -> "inflation \u22645%";
            case "Inflation, max 2.5%" -> "inflation \u22642.5%";
            case "Fixed rate" -> "fixed increases";
            case "Inflation + rate" -> "inflation + margin";
            default -> "level";
        };
    }

    /**
     * One card per row. The type in column 1 decides the note, the value line and which fields the
     * editor shows. It also decides whether column 2 is a yearly pension or an annuity's purchase
     * price.
     */
    static CardListPanel dbPensionCard(PensionTableModel model) {
        String intro = "Final salary and career average pensions, and annuities. They give a guaranteed"
                + " income, taxed like any pension, with no pot of their own (so they are never part of"
                + " your estate). To buy an annuity with part of your DC pensions, add one and choose"
                + " \"Annuity (buy from pot)\". Hover a field for what it means.";
        // Help texts indexed by column, used by addIfRelevant and the checkboxes.
        String[] tips = PensionTableModel.HELP_TEXTS;
        return new CardListPanel("Defined benefit (DB) pensions & annuities", intro, "Add DB pension or annuity",
                "Remove", new CardListPanel.CardRowSource() {
            @Override
            public int getCount() {
                return model.getRowCount();
            }

            @Override
            public TableModel getModel(int row) {
                return model;
            }

            private String typeAt(int row) {
                // Column 1 holds the type label, which is compared as exact text throughout.
                return textOf(model.getValueAt(row, 1));
            }

            @Override
            public String getTitle(int row) {
                return textOf(model.getValueAt(row, 0));
            }

            @Override
            public String getNote(int row) {
                return typeAt(row);
            }

            @Override
            public String getValue(int row) {
                String type = typeAt(row);
                double spouse = asDouble(model.getValueAt(row, 5));
                String indexation = indexationText(model.getValueAt(row, 6));
                if ("Annuity (buy from pot)".equals(type)) {
                    // An annuity shows the purchase age from column 3, the annuity rate from
                    // column 17 and its increase rule.
                    return "bought at " + model.getValueAt(row, 3) + " \u00b7 "
                            + formatPercent(asDouble(model.getValueAt(row, 17))) + " rate \u00b7 " + indexation;
                }
                // Deferred and active DB pensions start at the age in column 3; any other type
                // reads as "in payment".
                boolean deferred = "DB (deferred)".equals(type) || "DB (active)".equals(type);
                // A named scheme is looked up only when column 20 applies to the type. Its name is
                // shown with any bracketed suffix removed.
                PensionScheme scheme = PensionTableModel.isEditableFor(type, 20)
                        ? PensionScheme.byName(model.getValueAt(row, 20)) : null;
                return (scheme == null ? "" : scheme.schemeName.replaceAll(" \\(.*", "") + " \u00b7 ")
                        + (deferred ? "from age " + model.getValueAt(row, 3) + " \u00b7 " : "in payment \u00b7 ")
                        + indexation + (spouse > 0 ? " \u00b7 " + formatPercent(spouse) + " to spouse" : "");
            }

            @Override
            public String getDetail(int row) {
                String pounds = formatPounds(model.getValueAt(row, 2));
                // An annuity's amount is a price, so it gets no "/yr".
                return "Annuity (buy from pot)".equals(typeAt(row)) ? pounds : pounds + "/yr";
            }

            @Override
            public void onRemove(int row) {
                model.removeRow(row);
            }

            @Override
            public int getDefaultIndex() {
                model.addRow();
                return model.getRowCount() - 1;
            }

            @Override
            public String getSummary() {
                // An annuity's amount is its purchase price, not a yearly income, so it is left out.
                double total = 0;
                // Pensions of 10,000 and 5,000 beside an annuity bought for 50,000 give
                // formatPounds(15000) + "/yr". A zero total, including a list of annuities only,
                // gives the empty string.
                for (int row = 0; row < model.getRowCount(); row++) {
                    if (!"Annuity (buy from pot)".equals(typeAt(row))) {
                        total += asDouble(model.getValueAt(row, 2));
                    }
                }
                return total > 0 ? formatPounds(total) + "/yr" : "";
            }

            @Override
            public void bindEditor(int row, CardListPanel.SectionBuilder fields) {
                String type = typeAt(row);
                // The editor is fixed to this type and scheme when it is built. Changing either
                // one resets or re-selects the row after the current event.
                boolean annuity = "Annuity (buy from pot)".equals(type);
                PensionScheme scheme = PensionTableModel.isEditableFor(type, 20)
                        ? PensionScheme.byName(model.getValueAt(row, 20)) : null;
                fields.addLabeledField("Name", withTooltip(fields.addTextField(model, 0), tips[0]));
                fields.setPriority(DetailLevel.MEDIUM);
                // Picking a scheme commits the open editors, applies the scheme's preset to the
                // row, then resets the selection after this event so the editor matches the
                // preset.
                addIfRelevant(fields, type, 20, "Scheme", () -> fields.addComboBox(model, 20,
                        PensionScheme.schemeNames(), choice -> {
                    fields.owner().commitEditors();
                    model.applySchemePreset(row, PensionScheme.byName(choice));
                    SwingUtilities.invokeLater(() -> fields.owner().resetSelection(row));
                }));
                fields.setPriority(DetailLevel.LOW);
                // Changing the type re-selects the row after this event, since the fields shown
                // depend on the type.
                fields.addLabeledField("Type", withTooltip(fields.addComboBox(model, 1,
                        PensionTableModel.PLAN_TYPE_NAMES,
                        choice -> SwingUtilities.invokeLater(() -> fields.owner().selectRow(row))), tips[1]));
                // For an annuity, the money field is the purchase price with no suffix; otherwise
                // it is a yearly pension with "/yr".
                fields.addLabeledField(annuity ? "Purchase price" : "Annual pension",
                        withTooltip(fields.addMoneyField(model, 2, annuity ? null : "/yr", false), tips[2]));
                addIfRelevant(fields, type, 3, annuity ? "Buy at age" : "Start age", () -> fields.addNumberField(model, 3, (String) null));
                fields.setPriority(DetailLevel.MEDIUM);
                addIfRelevant(fields, type, 4, "Normal pension age", () -> fields.addNumberField(model, 4, (String) null));
                // A named scheme returns early after its few settings and the note, so none of the
                // fields from the HIGH-priority block below appear.
                if (scheme != null) {
                    // A named scheme supplies its own rules, so only these settings are shown.
                    addIfRelevant(fields, type, 11, "Commute (of max)", () -> fields.addNumberField(model, 11, "%"));
                    addIfRelevant(fields, type, 15, "Member contribution", () -> fields.addNumberField(model, 15, "%"));
                    if (PensionTableModel.isEditableFor(type, 9)) {
                        fields.addCaptionedRow(withTooltip(fields.addCheckBox(model, 9, "In today's money"), tips[9]));
                    }
                    // The note quotes the scheme's name, source and description.
                    fields.addNote("<b>" + scheme.schemeName + "</b> -- rules as of "
                            + scheme.source + ". " + scheme.description + " Retiring early or late is"
                            + " approximated at a flat percentage per year; the scheme's own factors"
                            + " depend on your exact age. Choose <b>Custom</b> as the scheme to change"
                            + " any of these rules.");
                    return;
                }
                // Custom rules: each column below is added only if this type uses it.
                fields.setPriority(DetailLevel.HIGH);
                addIfRelevant(fields, type, 17, "Annuity rate", () -> fields.addNumberField(model, 17, "%"));
                addIfRelevant(fields, type, 5, "Spouse's pension", () -> fields.addNumberField(model, 5, "%"));
                addIfRelevant(fields, type, 6, "Increases in payment", () -> fields.addComboBox(model, 6, PensionTableModel.indexationLabels, null));
                addIfRelevant(fields, type, 7, "Revaluation before start", () -> fields.addComboBox(model, 7, PensionTableModel.indexationLabels, null));
                addIfRelevant(fields, type, 18, "Revaluation while working",
                        () -> fields.addComboBox(model, 18, PensionTableModel.REVALUATION_CHOICES, null));
                addIfRelevant(fields, type, 8, "Fixed rate / margin", () -> fields.addNumberField(model, 8, "%"));
                addIfRelevant(fields, type, 10, "Early/late adjustment", () -> fields.addNumberField(model, 10, "%/yr"));
                addIfRelevant(fields, type, 11, "Commute (of max)", () -> fields.addNumberField(model, 11, "%"));
                addIfRelevant(fields, type, 12, "Commutation factor", () -> fields.addNumberField(model, 12, ": 1"));
                addIfRelevant(fields, type, 13, "Automatic lump sum", () -> fields.addMoneyField(model, 13, null, false));
                addIfRelevant(fields, type, 19, "Automatic lump sum (x pension)", () -> fields.addNumberField(model, 19, "x"));
                addIfRelevant(fields, type, 14, "Accrual (1/n)", () -> fields.addNumberField(model, 14, (String) null));
                addIfRelevant(fields, type, 15, "Member contribution", () -> fields.addNumberField(model, 15, "%"));
                if (PensionTableModel.isEditableFor(type, 9)) {
                    fields.addCaptionedRow(withTooltip(fields.addCheckBox(model, 9, "In today's money"), tips[9]));
                }
                if (PensionTableModel.isEditableFor(type, 16)) {
                    fields.addCaptionedRow(withTooltip(fields.addCheckBox(model, 16, "Final salary"), tips[16]));
                }
            }

            /** Adds the labelled control only when the column applies to this pension type. */
            private void addIfRelevant(CardListPanel.SectionBuilder fields, String type, int column, String label,
                    Supplier<JComponent> control) {
                // The control is built through a Supplier, so nothing is created or bound for a
                // column that doesn't apply. The tooltip comes from the same column's help text.
                if (PensionTableModel.isEditableFor(type, column)) {
                    fields.addLabeledField(label, withTooltip(control.get(), tips[column]));
                }
            }
        }, model).withCategory(IncomeType.DB_PENSION);
    }

    // ----- Debts -----

    /** "None", then the fixed options, then each non-blank name not already listed. */
    private static String[] optionsWithNone(Collection<String> names, String... fixedOptions) {
        // Blank names and duplicates are dropped, while "None" and the fixed options keep their
        // places. Names "Flat", "" and "Home" with the fixed option "Home" give None, Home, Flat.
        List<String> options = new ArrayList<>();
        options.add("None");
        options.addAll(Arrays.asList(fixedOptions));
        for (String name : names) {
            if (!name.isBlank() && !options.contains(name)) {
                options.add(name);
            }
        }
        return options.toArray(new String[0]);
    }

    /** The options, plus the current value if it isn't blank and isn't among them. */
    private static String[] optionsWith(String[] options, Object current) {
        // A stored value that is not among the options is appended, so the combo can still show
        // it: options None and Home with "Barn" give None, Home, Barn. A blank value returns the
        // array unchanged.
        String name = textOf(current);
        if (name.isEmpty() || Arrays.asList(options).contains(name)) {
            return options;
        }
        String[] grown = Arrays.copyOf(options, options.length + 1);
        grown[options.length] = name;
        return grown;
    }

    private static String debtPaymentText(DebtTableModel model, int row) {
        // Interest-only debts show no amount. Otherwise column 5 gets "/yr" when column 6 is
        // exactly "Yearly" and "/mo" for anything else, so 250 paid monthly gives
        // formatPounds(250) + "/mo".
        if (model.isInterestOnly(row)) {
            return "interest only";
        }
        double payment = asDouble(model.getValueAt(row, 5));
        boolean yearly = "Yearly".equals(model.getValueAt(row, 6));
        return formatPounds(payment) + (yearly ? "/yr" : "/mo");
    }

    /**
     * propertyNames and savingsNames are read each time an editor is built, so the "Secured on"
     * and "Offset against" lists follow the current properties and accounts.
     */
    static CardListPanel debtCard(DebtTableModel model, Supplier<List<String>> propertyNames, Supplier<List<String>> savingsNames) {
        return new CardListPanel("Debts",
                "Mortgages, credit cards, personal loans and other money you owe. Interest is added and"
                        + " repayments are taken from your income and savings each year, ahead of your"
                        + " spending target (payments are fixed amounts, not inflated). Debts reduce your"
                        + " net worth and your estate. Enter balances as they stand today. For a debt you"
                        + " will take out later, enter the amount and the payment in today's money: they"
                        + " are converted to that year's money once, when it starts, and the payment is"
                        + " then fixed.",
                "Add debt", "Remove debt", new CardListPanel.CardRowSource() {
            @Override
            public int getCount() {
                return model.getRowCount();
            }

            @Override
            public TableModel getModel(int row) {
                return model;
            }

            @Override
            public String getTitle(int row) {
                return textOf(model.getValueAt(row, 0));
            }

            @Override
            public String getNote(int row) {
                return textOf(model.getValueAt(row, 1));
            }

            @Override
            public String getValue(int row) {
                // Rate from column 3, then the payment, then a start year, repayment year, secured
                // property and offset account when present.
                StringBuilder text = new StringBuilder(formatPercent(asDouble(model.getValueAt(row, 3))));
                text.append(" \u00b7 ").append(debtPaymentText(model, row));
                // Column 7 is the start year; 0 or less adds nothing to the line.
                int startAt = (int) CardListPanel.asDouble(model.getValueAt(row, 7));
                if (startAt > 0) {
                    text.append(" \u00b7 from ").append(startAt).append(", in today's money");
                }
                int paidOff = (int) CardListPanel.asDouble(model.getValueAt(row, 9));
                // The repayment year in column 9 shows only for interest-only debts.
                if (model.isInterestOnly(row) && paidOff > 0) {
                    text.append(" \u00b7 repaid ").append(paidOff);
                }
                String secured = textOf(model.getValueAt(row, 10));
                // Blank and "None" both mean not secured; the same rule applies to the offset
                // account below.
                if (!secured.isEmpty() && !"None".equals(secured)) {
                    text.append(" \u00b7 on ").append(secured);
                }
                String offset = textOf(model.getValueAt(row, 11));
                if (!offset.isEmpty() && !"None".equals(offset)) {
                    text.append(" \u00b7 offset by ").append(offset);
                }
                return text.toString();
            }

            @Override
            public String getDetail(int row) {
                return formatPounds(model.getValueAt(row, 2));
            }

            @Override
            public void onRemove(int row) {
                model.removeRow(row);
            }

            @Override
            public int getDefaultIndex() {
                // The blank row is appended, so its index is the count less one.
                model.addBlankRow();
                return model.getRowCount() - 1;
            }

            @Override
            public String getSummary() {
                return feeText(model.getRowCount(), "debt", "debts", model.totalBalance());
            }

            @Override
            public void bindEditor(int row, CardListPanel.SectionBuilder fields) {
                // Both flags are fixed when the editor is built. Choices that change them
                // re-select the row after the current event.
                boolean interestOnly = model.isInterestOnly(row);
                boolean futureLoan = model.receivesCash(row);
                // Re-selects the row later so the card is rebuilt for the new choice.
                Runnable repaint = () -> SwingUtilities.invokeLater(() -> fields.owner().selectRow(row));
                fields.addLabeledField("Name", fields.addTextField(model, 0));
                fields.setPriority(DetailLevel.MEDIUM);
                fields.addLabeledField("Type", fields.addComboBox(model, 1, Loan.LOAN_TYPES, null));
                fields.setPriority(DetailLevel.LOW);
                // A debt that receives cash is entered in today's money, so the caption and tip
                // say so.
                fields.addLabeledField(futureLoan ? "Amount borrowed (today's money)" : "Balance owed today",
                        withTooltip(fields.addMoneyField(model, 2, null, false),
                                futureLoan
                                        ? "The amount you will borrow, in today's money. It is raised with inflation to the year it starts."
                                        : "What you still owe today."));
                fields.addLabeledField("Interest rate",
                        withTooltip(fields.addNumberField(model, 3, "%/yr"), "The fixed yearly interest rate."));
                fields.setPriority(DetailLevel.MEDIUM);
                // Changing the payment type re-selects the row, because whether the payment and
                // repayment-year fields appear depends on it.
                fields.addLabeledField("Payment type",
                        withTooltip(fields.addComboBox(model, 4, DebtTableModel.repaymentTypes,
                                choice -> repaint.run()),
                                "Repayment pays the balance down over time. Interest only pays just the"
                                        + " interest, and the balance is repaid at the end year (or when its"
                                        + " property is sold)."));
                fields.setPriority(DetailLevel.LOW);
                // The payment field appears only when the model allows editing column 5 for this
                // row.
                if (model.isEditableCell(row, 5)) {
                    fields.addLabeledField(futureLoan ? "Payment (today's money)" : "Payment",
                            withTooltip(fields.addMoneyField(model, 5, null, false),
                                    futureLoan
                                            ? "The regular payment, in today's money. It is raised with inflation to the year the debt starts, then stays fixed. If it is less than the interest, the balance will grow."
                                            : "The regular payment. If it is less than the interest, the balance will grow."));
                }
                fields.addLabeledField("Paid", fields.addComboBox(model, 6, DebtTableModel.rateFrequencies, null));
                // Re-selects the row only when receivesCash now differs from the value the editor
                // was built with, for example after a start year is typed.
                Runnable whenStarts = () -> {
                    if (model.receivesCash(row) != futureLoan) {
                        repaint.run();
                    }
                };
                fields.setPriority(DetailLevel.MEDIUM);
                // A blank start year shows "now".
                fields.addLabeledField("Starts in", withTooltip(InputFieldFactory.decorateYearField(
                        fields.addIntegerField(model, 7, "now", whenStarts), "now"),
                        "Leave blank if you owe it now. Otherwise, the year you will take it out."));
                if (model.isEditableCell(row, 9)) {
                    fields.addLabeledField("Repaid in", withTooltip(InputFieldFactory.decorateYearField(
                                    fields.addIntegerField(model, 9, "never", null), "never"),
                            "The year the balance is repaid in full from your savings and investments."
                                    + " Leave blank if it isn't repaid before you die or its property is sold."));
                }
                // The list is "None", "Home", then the property names, plus the stored choice if
                // it is missing. Picking one re-selects the row, since a property other than the
                // home adds the tax credit box.
                fields.addLabeledField("Secured on", withTooltip(fields.addComboBox(model, 10,
                        optionsWith(optionsWithNone(propertyNames.get(), "Home"),
                                model.getValueAt(row, 10)),
                        choice -> repaint.run()),
                        "The property this debt is secured on. If it is sold (or you downsize), the sale"
                                + " pays the debt off first. A debt taken out in the year that property is"
                                + " bought pays towards its purchase."));
                fields.setPriority(DetailLevel.HIGH);
                // The list is "None", then the savings account names, plus the stored choice if it
                // is missing.
                fields.addLabeledField("Offset against", withTooltip(fields.addComboBox(model, 11,
                        optionsWith(optionsWithNone(savingsNames.get()),
                                model.getValueAt(row, 11)),
                        null),
                        "A savings account whose balance reduces the interest on this debt. While it is"
                                + " linked, the account earns no interest of its own."));
                String linkedTo = textOf(model.getValueAt(row, 10));
                // A debt secured on a named property other than "Home" offers the rental mortgage
                // tax credit box.
                boolean isMortgage = !linkedTo.isEmpty() && !"None".equals(linkedTo) && !"Home".equals(linkedTo);
                if (isMortgage) {
                    fields.addSubRow(withTooltip(fields.addCheckBox(model, 12,
                                    "Rental mortgage: 20% interest tax credit"),
                            "Interest on a mortgage for a property you let gets a 20% basic-rate tax"
                                    + " credit (Section 24). Interest on your own home, credit cards and"
                                    + " personal loans gets no tax relief."));
                }
                if (futureLoan) {
                    fields.addSubRow(withTooltip(fields.addCheckBox(model, 8, "Receive the money as cash"),
                            "Tick if the borrowed money is paid into your savings. Untick if it pays for"
                                    + " something not modelled here: your net worth then falls by the"
                                    + " amount borrowed (shown as \"spent elsewhere\"). Money borrowed"
                                    + " against a property you buy that year always goes into the purchase."));
                }
                fields.setPriority(DetailLevel.LOW);
                // Only for a repayment debt that doesn't receive cash: the yearly payment is
                // compared with a year's interest on today's balance.
                if (!interestOnly && !futureLoan) {
                    // Warn when the yearly payment doesn't cover the yearly interest.
                    double rate = asDouble(model.getValueAt(row, 3));
                    double balance = asDouble(model.getValueAt(row, 2));
                    // Monthly amounts are multiplied by 12. A balance of 10,000 at 6% costs 600 a
                    // year, and a monthly payment of 40 gives 480, below that, so the note
                    // appears.
                    double paid = asDouble(model.getValueAt(row, 5))
                            * ("Yearly".equals(model.getValueAt(row, 6)) ? 1 : 12);
                    if (balance > 0 && paid < balance * rate / 100.0) {
                        fields.addNote("This payment is less than the yearly interest, so the balance will keep growing.");
                    }
                }
            }
        }, model).withCategory(IncomeType.DEBT);
    }

    // ----- Loans (money you have lent out) -----

    static CardListPanel loanCard(LoanTableModel2 model, Supplier<List<String>> allNames) {
        // Loans the person has made. allNames gives the names offered as borrowers inside the
        // plan.
        return new CardListPanel("Loans you've made",
                "Money you've lent to someone. For a loan you will make later, enter the amount and the"
                        + " repayment in today's money: they are converted to that year's money once, when"
                        + " it is made, and the repayment is then fixed. Repayments (and any interest)"
                        + " arrive as income; interest is taxed as savings income. A loan to the other"
                        + " person in your plan is a transfer within the household, so it appears as a"
                        + " debt on their side. What's still owed to you counts towards your net worth and"
                        + " estate.",
                "Add loan", "Remove loan", new CardListPanel.CardRowSource() {
            @Override
            public int getCount() {
                return model.getRowCount();
            }

            @Override
            public TableModel getModel(int row) {
                return model;
            }

            @Override
            public String getTitle(int row) {
                return textOf(model.getValueAt(row, 0));
            }

            @Override
            public String getNote(int row) {
                // A future loan's note is "Future" with the year from column 3, truncated; other
                // loans read "Existing".
                return model.isFutureLoan(row) ? "Future " + (int) CardListPanel.asDouble(model.getValueAt(row, 3)) : "Existing";
            }

            @Override
            public String getValue(int row) {
                String to = textOf(model.getValueAt(row, 1));
                boolean yearly = "Yearly".equals(model.getValueAt(row, 7));
                double payment = CardListPanel.asDouble(model.getValueAt(row, 6));
                // A blank borrower or "Outside the plan" reads "outside the plan", otherwise the
                // borrower's name. Then comes the rate from column 5 and the repayment from column
                // 6, monthly unless column 7 is exactly "Yearly".
                return "to " + (to.isEmpty() || "Outside the plan".equals(to) ? "outside the plan" : to)
                        + " \u00b7 " + formatPercent(CardListPanel.asDouble(model.getValueAt(row, 5)))
                        + " \u00b7 " + (payment > 0 ? formatPounds(payment) + (yearly ? "/yr" : "/mo") : "no regular repayments")
                        + (model.isFutureLoan(row) ? " \u00b7 in today's money" : "");
            }

            @Override
            public String getDetail(int row) {
                return formatPounds(model.getValueAt(row, 4));
            }

            @Override
            public void onRemove(int row) {
                model.removeRow(row);
            }

            @Override
            public int getDefaultIndex() {
                // addDefaultRow appends, so the count less one is the new row's index.
                model.addDefaultRow();
                return model.getRowCount() - 1;
            }

            @Override
            public String getSummary() {
                return feeText(model.getRowCount(), "loan", "loans", model.totalBalance());
            }

            @Override
            public void bindEditor(int row, CardListPanel.SectionBuilder fields) {
                boolean futureLoan = model.isFutureLoan(row);
                // Re-selects the row after this event, so the editor matches a new type.
                Runnable repaint = () -> SwingUtilities.invokeLater(() -> fields.owner().selectRow(row));
                // "Outside the plan" comes first, then each name from allNames, plus any stored
                // borrower missing from them.
                List<String> borrowers = new ArrayList<>();
                borrowers.add("Outside the plan");
                borrowers.addAll(allNames.get());
                fields.addLabeledField("Name", fields.addTextField(model, 0));
                fields.setPriority(DetailLevel.MEDIUM);
                fields.addLabeledField("Borrower", withTooltip(
                        fields.addComboBox(model, 1,
                                optionsWith(borrowers.toArray(new String[0]),
                                        model.getValueAt(row, 1)),
                                null),
                        "Outside the plan: the repayments are extra income for you."
                                + " Another person in the plan: the loan moves money between you and appears"
                                + " as their debt."));
                fields.addLabeledField("Type", fields.addComboBox(model, 2, LoanTableModel2.LOAN_TYPES,
                        choice -> repaint.run()));
                fields.setPriority(DetailLevel.LOW);
                fields.addLabeledField(futureLoan ? "Amount to lend (today's money)" : "Still owed to you",
                        withTooltip(fields.addMoneyField(model, 4, null, false),
                                futureLoan
                                        ? "The amount you will hand over, in today's money. It is raised with inflation to the year below."
                                        : "What the borrower still owes you today."));
                fields.setPriority(DetailLevel.MEDIUM);
                // An existing loan's year is optional and kept for records only; a future loan's
                // year field is decorated as a year picker.
                JTextField when = fields.addIntegerField(model, 3, futureLoan ? null : "optional", null);
                if (futureLoan) {
                    InputFieldFactory.decorateYearField(when, (String) null);
                }
                fields.addLabeledField(futureLoan ? "Lent in" : "Lent in (year)", withTooltip(when,
                        futureLoan ? "The year the money leaves your accounts." : "For your records only."));
                fields.setPriority(DetailLevel.LOW);
                fields.addLabeledField("Interest rate",
                        withTooltip(fields.addNumberField(model, 5, "%/yr"),
                                "The yearly interest the borrower pays you (0 for an interest-free loan)."));
                fields.addLabeledField(futureLoan ? "Repayment (today's money)" : "Repayment",
                        withTooltip(fields.addMoneyField(model, 6, null, false),
                                futureLoan
                                        ? "The regular amount you receive until the balance reaches zero, in today's money. It is raised with inflation to the year the loan is made, then stays fixed."
                                        : "The regular amount you receive until the balance reaches zero."));
                // The frequency list is shared with the debt card.
                fields.addLabeledField("Paid", fields.addComboBox(model, 7, DebtTableModel.rateFrequencies, null));
            }
        }, model).withCategory(IncomeType.LOAN);
    }

    // ----- Expenses & gifts per year -----

    static CardListPanel expenseCard(ExpenseTableModel model, int simYear, String title,
            Runnable onChange, boolean receivedMode) {
        // All years' items share one ExpenseTableModel. This list shows only rows for simYear
        // whose received flag matches receivedMode, so card indexes are positions in that filtered
        // list.
        return new CardListPanel(title, null,
                receivedMode ? "Add gift or inheritance" : "Add expense",
                receivedMode ? "Remove gift or inheritance" : "Remove expense",
                new CardListPanel.CardRowSource() {

            /** The model rows in this list: this year, and received items or expenses as the mode says. */
            private List<Integer> rows() {
                // Rebuilt on every call, so each getter maps a card index to its model row afresh.
                // With model rows for years A, B, A, the list for A holds rows 0 and 2, and card 1
                // is model row 2.
                List<Integer> out = new ArrayList<>();
                for (int row = 0; row < model.getRowCount(); row++) {
                    // A year cell that isn't an Integer never matches.
                    if (model.getValueAt(row, 2) instanceof Integer year
                            && year == simYear && model.isReceived(row) == receivedMode) {
                        out.add(row);
                    }
                }
                return out;
            }

            @Override
            public int getCount() {
                return rows().size();
            }

            @Override
            public String getTitle(int row) {
                return textOf(model.getValueAt(rows().get(row), 0));
            }

            @Override
            public String getValue(int row) {
                Object category = model.getValueAt(rows().get(row), 3);
                // The year from column 2, then the category from column 3 unless it is GENERIC.
                return "In " + model.getValueAt(rows().get(row), 2)
                        + (category instanceof ExpenseIcon e && e != ExpenseIcon.GENERIC ? " \u00b7 " + e.label : "");
            }

            @Override
            public String getDetail(int row) {
                return formatPounds(model.getValueAt(rows().get(row), 1));
            }

            @Override
            public void onRemove(int row) {
                // The card index is translated to its model row before removing.
                model.removeRow(rows().get(row));
            }

            @Override
            public int getDefaultIndex() {
                // The new row has this year and mode, so it passes the filter. A gift starts with
                // the GIFT icon and an expense with GENERIC, and the last index of the filtered
                // list is returned.
                model.addRow("", 0, simYear, receivedMode ? ExpenseIcon.GIFT : ExpenseIcon.GENERIC, receivedMode);
                return rows().size() - 1;
            }

            @Override
            public String getSummary() {
                double total = 0;
                for (Integer parent : rows()) {
                    total += asDouble(model.getValueAt(parent, 1));
                }
                // Unlike the other lists, an empty list reads "None yet".
                return rows().isEmpty() ? "None yet" : formatPounds(total);
            }

            @Override
            public void bindEditor(int row, CardListPanel.SectionBuilder fields) {
                // The fields bind to the model row, not to the card index.
                fields.setRow(rows().get(row));
                JTextField nameField = fields.addTextField(model, 0);
                fields.addLabeledField("Description", nameField);
                JTextField amountField = fields.addMoneyField(model, 1, null, false);
                if (onChange != null) {
                    // Runs when the amount is committed with Enter, not on every keystroke.
                    amountField.addActionListener(e -> onChange.run());
                }
                // The caption follows the mode.
                fields.addLabeledField(receivedMode ? "Amount received" : "Amount", amountField);
                // The year is column 2, so a new year takes the row out of this list's filter.
                fields.addLabeledField("Year", withTooltip(
                        InputFieldFactory.decorateYearField(fields.addNumberField(model, 2, (String) null), (String) null),
                        receivedMode
                                ? "Changing the year moves this item to that year's gifts and inheritances."
                                : "Changing the year moves this item to that year's expenses."));
                // The icon choices depend on whether this is the received list.
                fields.addWideRow(fields.addIconPicker(model, 3,
                        ExpenseIcon.valuesByOneOff(receivedMode)));
                if (model.hasPartner()) {
                    // Falls back to "partner" when the name is empty. Column 5 holds the split
                    // flag.
                    String partner = model.partnerName().isEmpty() ? "partner" : model.partnerName();
                    fields.addSubRow(withTooltip(
                            fields.addCheckBox(model, 5, "Split equally with " + partner),
                            receivedMode
                                    ? "Each of you receives half of the amount above. Unticked, all of it is received by the person whose list this is."
                                    : "Each of you pays half of the amount above. Unticked, all of it is paid by the person whose list this is."));
                }
            }
        }, model);
    }
}
