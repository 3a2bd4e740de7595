/*
 * Builds the Swing input sections of one person's plan page: personal details, pay and workplace
 * pension, annual allowance, State Pension and spending. buildPanel calls each section builder,
 * which styles the PlanForm's own fields, lays them out in a two-column FormPanel and wraps that
 * in an ExpandableRow whose summary lambda rebuilds its text from the current field values. Some
 * stored values live in hidden PlanForm fields (the retirement length, the contributions stop
 * year) while a visible companion shows them as an age; focus-lost and document listeners keep
 * each pair in step. Detail-level visibility is re-applied through TabListeners callbacks, and
 * TieredRow combines it with whether a row applies.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.PensionCalculator;
import com.zalreren.cashure.Property;
import com.zalreren.cashure.StatePension;
import com.zalreren.cashure.TaxSummary;
import com.zalreren.cashure.TodayProvider;
import com.zalreren.cashure.YearProjection;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * The static methods that assemble the plan tab's form sections. Each lays out one
 * section, wired up through a {@link PlanForm}'s per-person fields.
 */
final class PlanForms {

	/**
	 * A projection's annual-allowance outlook as shown on the card: whether a charge
	 * is expected and on how much, and whether any year had its contributions cut.
	 */
	record AllowanceOutlook(int firstChargeYear, double chargeAmount, int chargeYears,
			int cutFromYear, boolean tapered) {

		/**
		 * Every count and year is zero and tapered is false, so describe() on this returns plain
		 * "No charge expected".
		 */
		static final AllowanceOutlook EMPTY = new AllowanceOutlook(0, 0, 0, 0, false);

		/**
		 * A null list gives a null outlook, the case syncOutlook shows as "Worked out each time
		 * your plan runs". Otherwise only years that carry an annualAllowance summary are kept,
		 * paired with their year and in projection order, because fromEntries takes the first
		 * qualifying entry as the charge year and the cut year.
		 */
		static AllowanceOutlook fromAllowances(List<YearProjection> years) {
			if (years == null) {
				return null;
			}
			List<Map.Entry<Integer, TaxSummary>> allowances = new ArrayList<>();
			for (YearProjection year : years) {
				if (year.annualAllowance != null) {
					allowances.add(Map.entry(year.year, year.annualAllowance));
				}
			}
			return fromEntries(allowances);
		}

		/**
		 * One pass over the entries. An empty list gives the same values as EMPTY. Because zero
		 * marks "none yet", an entry keyed by year 0 could not be told apart from no charge or no
		 * cut. Example: (2030, tax 0), (2031, tax 1200), (2032, tax 300) gives firstChargeYear
		 * 2031, chargeAmount 1200 (the first year's amount, not a total) and chargeYears 2.
		 */
		static AllowanceOutlook fromEntries(List<Map.Entry<Integer, TaxSummary>> allowances) {
			int firstAt = 0;
			int chargeYears = 0;
			int cutFrom = 0;
			double chargeAmount = 0;
			boolean tapered = false;
			for (var allowance : allowances) {
				TaxSummary year = allowance.getValue();
				// The OR-assign keeps tapered true once any single year reports a capped
				// sacrifice.
				tapered |= year.sacrificeCapped();
				// The cut year is the first entry whose payingHigherRate() is true; the cutFrom ==
				// 0 test stops later years from overwriting it.
				if (year.payingHigherRate() && cutFrom == 0) {
					cutFrom = allowance.getKey();
				}
				// Charges of half a pound or less are not counted, so a tiny rounding amount does
				// not turn the card into a warning.
				if (year.higherRateTax() > 0.5) {
					chargeYears++;
					if (firstAt == 0) {
						firstAt = allowance.getKey();
						chargeAmount = year.higherRateTax();
					}
				}
			}
			return new AllowanceOutlook(firstAt, chargeAmount, chargeYears, cutFrom, tapered);
		}

		boolean hasCharge() {
			return chargeYears > 0;
		}

		/**
		 * The charge message wins over the cut message, which wins over "No charge expected".
		 * Example: chargeYears 3 appends "(and 2 more years)", chargeYears 2 appends "(and 1 more
		 * year)", and chargeYears 1 appends nothing.
		 */
		String describe() {
			if (hasCharge()) {
				return "Charge expected in " + taxYearLabel(firstChargeYear) + ": "
						+ CardListPanel.formatPounds(chargeAmount)
						+ (chargeYears > 1
								? " (and " + (chargeYears - 1) + " more year" + (chargeYears > 2 ? "s" : "")
										+ ")"
								: "")
						+ " — review";
			}
			if (cutFromYear > 0) {
				return "Contributions cut to fit the allowance from " + taxYearLabel(cutFromYear);
			}
			return "No charge expected"
					+ (tapered ? " — your allowance is tapered by your income" : "");
		}

		/**
		 * Zero means no year was cut; syncOutlook tests cutYear() > 0 together with hasCharge() to
		 * decide whether the notice is highlighted.
		 */
		public int cutYear() {
			return cutFromYear;
		}
	}

	/** A tax year like 2026/27, labelled by the year it starts. */
	static String taxYearLabel(int startYear) {
		// The end year is the next year's decimal text from its third character on, so 1999 gives
		// "1999/00". The next year must have at least two digits or substring(2) throws.
		return startYear + "/" + String.valueOf(startYear + 1).substring(2);
	}

	/**
	 * A label and field pair that is hidden as a whole: while it doesn't apply, or
	 * below the detail level it is bound to.
	 */
	static final class TieredRow {
		/**
		 * The label and the field are always shown or hidden together, so a hidden row leaves no
		 * half-empty grid line.
		 */
		final JComponent label;
		final JComponent field;
		/**
		 * Whether the row applies at all; section sync code turns this off for rows that the
		 * current choices make meaningless.
		 */
		private boolean active = true;
		/**
		 * Until bindTier runs, visibility is tested against LOW, so only setActive changes what is
		 * shown.
		 */
		private DetailLevel tier = DetailLevel.LOW;

		TieredRow(JComponent label, JComponent field) {
			this.label = label;
			this.field = field;
		}

		/**
		 * Visibility is re-applied straight away, so hiding an inapplicable row does not have to
		 * wait for the next detail-level callback.
		 */
		void setActive(boolean active) {
			this.active = active;
			applyVisibility();
		}

		boolean isActive() {
			return active;
		}

		/** Shows this row only at {@code tier} or above, and only while it is active. */
		TieredRow bindTier(DetailLevel tier) {
			this.tier = tier;
			// The callback is registered on the field, so a detail-level change re-runs
			// applyVisibility and keeps the active flag in the decision. Returning this lets
			// addRow(...).bindTier(...) chain in one expression.
			TabListeners.register(field, this::applyVisibility);
			return this;
		}

		private void applyVisibility() {
			// Both conditions must hold: an inactive row stays hidden at every tier, and an active
			// row stays hidden below its tier.
			boolean visible = active && DetailLevel.isAtLeast(tier);
			label.setVisible(visible);
			field.setVisible(visible);
		}
	}

	/**
	 * A two-column form: labels sit in a fixed-width column so the fields line up,
	 * and headings and whole-row controls span both columns.
	 */
	private static final class FormPanel extends JPanel {

		private final int labelWidth;
		/**
		 * The gridy of the next row. Every add method advances it exactly once, so no two rows
		 * share a grid line.
		 */
		private int rowCount;

		FormPanel(int labelWidth) {
			super(new GridBagLayout());
			setOpaque(false);
			this.labelWidth = labelWidth;
		}

		/**
		 * The help text becomes the label's tooltip through htmlWrap; a null help leaves the label
		 * with no tooltip.
		 */
		TieredRow addRow(String label, String help, JComponent... components) {
			return addPanelRow(fieldLabel(label, help, false), components);
		}

		/** A row whose label also shows an info icon. */
		TieredRow addHelpRow(String label, String help, JComponent... components) {
			return addPanelRow(fieldLabel(label, help, true), components);
		}

		/**
		 * The components sit left to right with an 8-pixel strut before each one after the first,
		 * inside a CachedHeightPanel. The returned TieredRow hides that wrapper, so a hidden
		 * companion field inside it keeps its own visibility.
		 */
		private TieredRow addPanelRow(JComponent label, JComponent... components) {
			JPanel field = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			field.setOpaque(false);
			for (int i = 0; i < components.length; i++) {
				if (i > 0) {
					field.add(Box.createHorizontalStrut(8));
				}
				field.add(components[i]);
			}
			return addPairRow(label, new CachedHeightPanel(field));
		}

		/** A control that stands alone in its row under the label column. */
		TieredRow addUnlabelledRow(JComponent field) {
			// An empty JLabel takes the label column so the control lines up with the labelled
			// fields above and below it.
			return addPairRow(new JLabel(), field);
		}

		/** A component spanning both columns. */
		void addSpanningRow(JComponent component) {
			// Starts in column 0 and spans both columns; other components fill the row
			// horizontally.
			GridBagConstraints c = constraintsFor(0);
			c.gridwidth = 2;
			if (component instanceof AbstractButton) {
				// Buttons keep their preferred width rather than filling the row.
				c.fill = GridBagConstraints.NONE;
			}
			add(component, c);
			rowCount++;
		}

		void addHeading(String text) {
			JLabel heading = new JLabel(text);
			heading.setFont(Theme.font(Font.BOLD, 12));
			heading.setForeground(CardListPanel.SUBTLE_TEXT);
			heading.setBorder(new EmptyBorder(10, 0, 0, 0));
			addSpanningRow(heading);
		}

		/**
		 * The label's preferred and minimum width are both fixed to labelWidth, so GridBagLayout
		 * cannot shrink one row's label and push its field out of line. The label gets weightx 0,
		 * so all extra width goes to the field column.
		 */
		private TieredRow addPairRow(JComponent label, JComponent field) {
			GridBagConstraints c = constraintsFor(0);
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			Dimension width = new Dimension(labelWidth, label.getPreferredSize().height);
			label.setPreferredSize(width);
			label.setMinimumSize(width);
			add(label, c);
			add(field, constraintsFor(1));
			rowCount++;
			return new TieredRow(label, field);
		}

		/**
		 * A fresh constraints object each call, so changes made by a caller never leak into
		 * another row. Every row after the first gets an 8-pixel top inset, and the first gets
		 * none so the panel starts flush.
		 */
		private GridBagConstraints constraintsFor(int column) {
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = column;
			c.gridy = rowCount;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.insets = new Insets(rowCount == 0 ? 0 : 8, 0, 0, 0);
			return c;
		}

		/**
		 * With the mark, the info icon sits after the text (LEADING text position) with a 6-pixel
		 * gap, which labelColumnWidth allows for.
		 */
		private static JComponent fieldLabel(String text, String help, boolean withMark) {
			JLabel label = new JLabel(text);
			label.setFont(Theme.font(Font.PLAIN, 13));
			label.setForeground(Theme.LABEL_FOREGROUND);
			label.setToolTipText(htmlWrap(help));
			if (!withMark) {
				return label;
			}
			label.setIcon(new CardListPanel.InfoIcon());
			label.setHorizontalTextPosition(SwingConstants.LEADING);
			label.setIconTextGap(6);
			return label;
		}
	}

	/** Every label the form can show, so one column width fits them all. */
	private static final String[] labelTexts = {
			"Name", "Date of birth", "Retirement date", "Plan until age", "Salary",
			"Salary growth", "You pay", "Pensionable pay", "Employer pays", "Employer matches",
			"Method", "Employer NI passed on", "Contributions stop", "Paid into", "Over the allowance",
			"Charge paid", "Paid in 2025/26", "Forecast", "Defer State Pension by", "Rises each year by",
			"While working", "In retirement", "Not sure?", "After your partner passes", "Flexible spending",
	};

	/**
	 * The label column width: the widest label, or the icon-carrying label with room
	 * for its icon, whichever is wider.
	 */
	private static int labelColumnWidth() {
		// Measured in the same font fieldLabel uses. A label not listed in labelTexts may be wider
		// than the column; because addPairRow fixes the label's width, such a label would be cut
		// short rather than widen the column.
		Font shownFont = Theme.font(Font.PLAIN, 13);
		int shown = Theme.maxStringWidth(shownFont, labelTexts);
		// Only "Flexible spending" is added through addHelpRow, so only it carries the icon; the
		// added 6 equals the icon-text gap fieldLabel sets.
		int answers = Theme.maxStringWidth(shownFont, new String[] { "Flexible spending" }) + 13 + 6;
		return Math.max(shown, answers) + 12;
	}

	/** The scrollable plan page: input sections stacked as expandable rows. */
	static JPanel buildPanel(PlanForm form, PlanForm[] forms, Runnable onChange, Runnable refreshSummary) {
		// One page per person. Every section shares one RowGroup, and the whole forms array is
		// passed only to the spending section, which needs both people. The five builders run in
		// array order, and each wires its listeners as it runs.
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// The background and border apply to the whole scrolling page, not to the individual
		// sections.
		panel.setBackground(PlanInputsPanel.BG_PANEL);
		panel.setBorder(new EmptyBorder(12, 16, 12, 16));

		ExpandableRow.RowGroup group = new ExpandableRow.RowGroup();
		// Measured once and handed to every FormPanel, so fields line up across all five sections,
		// not only within one.
		int labelWidth = labelColumnWidth();
		ExpandableRow[] sections = {
				personalSection(group, form, labelWidth),
				workingSection(group, form, labelWidth),
				allowanceSection(group, form, labelWidth),
				stateSection(group, form, labelWidth),
				spendingSection(group, form, forms, labelWidth, onChange, refreshSummary),
		};
		// Each section is followed by its own 8-pixel strut, which is what lets a hidden section
		// take its gap with it.
		for (ExpandableRow section : sections) {
			panel.add(section);
			Component gap = Box.createVerticalStrut(8);
			panel.add(gap);
			// Compares by reference to the third array slot, the allowance section; reordering the
			// array means changing this index too.
			if (section == sections[2]) {
				// The annual allowance section, with its gap, shows only from MEDIUM detail.
				TabListeners.register(section, () -> {
					boolean show = DetailLevel.isAtLeast(DetailLevel.MEDIUM);
					section.setVisible(show);
					gap.setVisible(show);
				});
			}
		}
		// The glue takes the leftover height, so a short set of sections stays at the top of the
		// panel.
		panel.add(Box.createVerticalGlue());
		// A new, empty plan opens personal details.
		if (form.firstName.getText().isBlank()) {
			sections[0].setExpanded(true);
		}
		return panel;
	}

	/**
	 * Opens personal details, then focuses and selects the retirement date and
	 * scrolls it into view.
	 */
	static void focusRetirementDate(PlanForm form) {
		// Expanding first gives the editor a real size. The outer invokeLater lets that layout
		// happen before focus moves, and the inner one scrolls only after the focus change has
		// been processed. The pattern match is false when no ExpandableRow encloses the field, and
		// then nothing is expanded.
		JDateChooser field = form.retirementDate;
		if (SwingUtilities.getAncestorOfClass(ExpandableRow.class,
				field) instanceof ExpandableRow row) {
			row.setExpanded(true);
		}
		SwingUtilities.invokeLater(() -> {
			// The editor is fetched inside the deferred task, after the row has been expanded and
			// laid out.
			Component editor = form.retirementDate.getDateEditor().getUiComponent();
			editor.requestFocusInWindow();
			if (editor instanceof JTextComponent text) {
				text.selectAll();
			}
			// Scroll the inner editor into view once focus has moved.
			SwingUtilities.invokeLater(() -> {
				if (editor instanceof JComponent jc) {
					jc.scrollRectToVisible(
							new Rectangle(0, 0, jc.getWidth(), jc.getHeight()));
				}
			});
		});
	}

	/**
	 * Builds personal details. The visible plan-until age is a view over the hidden
	 * retirementYears length: syncEnd writes the age from the length, and planUntil's focus-lost
	 * handler writes the length back from the age.
	 */
	private static ExpandableRow personalSection(ExpandableRow.RowGroup group, PlanForm form, int labelWidth) {
		FormPanel rows = new FormPanel(labelWidth);
		FormComponents.decorateField(form.firstName, 14, false, null, null);
		form.firstName.setToolTipText("Your first name, used in chart titles.");
		rows.addRow("Name", null, form.firstName);
		rows.addRow("Date of birth", "Used to work out your age, your State Pension age and when you can draw your pensions.",
				fitDateChooser(form.dob));
		form.married.setFont(Theme.font(Font.PLAIN, 12));
		form.married.setOpaque(false);
		form.married.setToolTipText(htmlWrap("Inheritance Tax's spouse exemption and transferable "
				+ "nil-rate band need a couple to be married or in a civil partnership when one of "
				+ "them passes, not just living together. Without it, what passes to your partner is taxed as a chargeable transfer."));
		// The married checkbox takes a row of its own with no label; its tooltip carries the
		// explanation.
		rows.addUnlabelledRow(form.married);
		// Filled by syncEnd with "at N", the whole years from birth to retirement.
		JLabel retirementAge = smallLabel("");
		String retirementHelp = "The date you stop working and start drawing on "
				+ "your pensions and investments.";
		rows.addRow("Retirement date", retirementHelp, fitDateChooser(form.retirementDate), retirementAge);
		// The plan-until age is shown in place of the hidden retirement-length field
		// and kept in step with it.
		JTextField planUntil = FormComponents.decorateField(FormComponents.createYearField(""), 3, true, null,
				null);
		JLabel planUntilYear = smallLabel("");
		String planHelp = "The age your plan runs to. It is the same as the death marker on the "
				+ "charts: drag the marker and this follows, or change this and the marker moves.";
		planUntil.setToolTipText(htmlWrap(planHelp));
		// Hidden but still placed in the plan-until row, so its document changes keep driving
		// syncEnd and its validation border shows on planUntil.
		JTextField retirementYears = form.retirementYears;
		retirementYears.setVisible(false);
		rows.addRow("Plan until age", planHelp, planUntil, planUntilYear, retirementYears);
		form.diffControls.put("planUntilAge", planUntil);
		// Works in calendar years: born 1970, retiring 2035 with a length of 30 gives planEndYear
		// 2065, lastPlanYear 2064, so the field shows 94 and "in 2064". A missing date or an
		// unparseable length blanks the fields instead.
		Runnable syncEnd = () -> {
			LocalDate dob = dateOf(form.dob);
			LocalDate retirement = dateOf(form.retirementDate);
			retirementAge.setText(dob == null || retirement == null ? ""
					: "at " + Period.between(dob, retirement).getYears());
			// The retirement-age label above this point still updates while the user is typing in
			// planUntil.
			if (planUntil.isFocusOwner()) {
				// Don't overwrite what the user is typing.
				return;
			}
			Integer end = lastPlanYear(form);
			planUntil.setText(end == null || dob == null
					? "" : String.valueOf(end - dob.getYear()));
			planUntilYear.setText(end == null ? "" : "in " + end);
		};
		// A temporary focus loss, such as a switch to another window, changes nothing. With a
		// missing date or blank text, syncEnd simply restores the computed age.
		planUntil.addFocusListener(new FocusAdapter() {
			@Override public void focusLost(FocusEvent event) {
				if (event.isTemporary()) {
					return;
				}
				LocalDate dob = dateOf(form.dob);
				LocalDate retirement = dateOf(form.retirementDate);
				String text = planUntil.getText().trim();
				if (dob == null || retirement == null || text.isEmpty()) {
					syncEnd.run();
					return;
				}
				int age;
				// Unparseable text is marked invalid and left as typed; retirementYears keeps its
				// old value.
				try {
					age = Integer.parseInt(text);
				} catch (NumberFormatException e) {
					FormComponents.markInvalid(planUntil);
					return;
				}
				FormComponents.markValid(planUntil);
				// The retirement length counts the plan's last year, one past the age's year.
				int lastYear = dob.getYear() + age;
				// Inverts syncEnd: born 1970, age 94 gives 2064, and retiring 2035 gives 2064 + 1
				// - 2035 = 30, which shows as 94 again. An age that ends before retirement is
				// clamped to a length of 0.
				String years = String.valueOf(Math.max(0, lastYear + 1 - retirement.getYear()));
				// Writes only when the value differs, so an unchanged age raises no document event
				// and no extra sync.
				if (!years.equals(retirementYears.getText().trim())) {
					retirementYears.setText(years);
					retirementYears.putClientProperty("syncRetirementLengthField.userEditing", null);
				}
				syncEnd.run();
			}
		});
		// Errors raised on the hidden length field are shown on planUntil, the field the user can
		// see and fix.
		linkValidation(retirementYears, planUntil);
		// Deferred through onTextChange, because syncEnd can set text and Swing does not allow a
		// document to be changed from inside its own change notification.
		onTextChange(retirementYears, syncEnd);
		form.dob.addPropertyChangeListener("date", evt -> syncEnd.run());
		form.retirementDate.addPropertyChangeListener("date", evt -> syncEnd.run());
		// The first run fills the labels from whatever values the form was loaded with.
		syncEnd.run();

		// Each known piece is added in turn and joined with " · "; with no name, dates or plan end
		// it reads "Not filled in yet".
		return new ExpandableRow(group, "Personal details", () -> {
			List<String> parts = new ArrayList<>();
			String name = form.firstName.getText().trim();
			if (!name.isEmpty()) {
				parts.add(name);
			}
			LocalDate dob = dateOf(form.dob);
			LocalDate retirement = dateOf(form.retirementDate);
			if (dob != null) {
				parts.add("born " + FormComponents.formatDate(dob));
			}
			if (retirement != null) {
				parts.add("retires " + FormComponents.formatDate(retirement)
						+ (dob == null ? "" : " at " + Period.between(dob, retirement).getYears()));
			}
			Integer end = lastPlanYear(form);
			if (end != null && dob != null) {
				parts.add("plan until " + (end - dob.getYear()) + " (" + end + ")");
			}
			return parts.isEmpty() ? "Not filled in yet" : String.join(" · ", parts);
		}, rows);
	}

	/** The last year the plan runs, or null while the retirement date or length is missing. */
	static Integer lastPlanYear(PlanForm form) {
		// The inclusive last year, one before the exclusive end: 2065 becomes 2064.
		Integer exclusiveEnd = planEndYear(form);
		return exclusiveEnd == null ? null : exclusiveEnd - 1;
	}

	/**
	 * The first year not run: retirement start year plus the whole years' length, so a
	 * 30-year plan from 2023 is 2023-2052 and this is 2053.
	 */
	static Integer planEndYear(PlanForm form) {
		// Commas are stripped, so "1,000" parses. A fractional length rounds up (29.5 counts as
		// 30), and a negative one counts as 0. Blank or other unparseable text returns null.
		LocalDate retirement = dateOf(form.retirementDate);
		if (retirement == null) {
			return null;
		}
		try {
			double years = Double.parseDouble(
					form.retirementYears.getText().replace(",", "").trim());
			return retirement.getYear() + (int) Math.ceil(Math.max(0, years));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Builds the salary and workplace pension section. Three syncs keep it consistent:
	 * changeSalaryRate follows the growth mode, syncStop keeps the hidden stop year and the age
	 * shown for it in step, and syncWorking switches rows on and off by the combo choices and
	 * refreshes the computed contribution figures.
	 */
	private static ExpandableRow workingSection(ExpandableRow.RowGroup group, PlanForm form, int labelWidth) {
		FormPanel rows = new FormPanel(labelWidth);
		FormComponents.decorateField(form.salary, 8, true, "\u00A3", "/yr");
		form.salary.setToolTipText(htmlWrap("Your gross yearly salary, up to your retirement "
				+ "date (pro-rated in that year). Enter 0 if you aren't working."));
		rows.addRow("Salary", null, form.salary);
		form.salaryGrowthMode.setFont(Theme.font(Font.PLAIN, 12));
		FormComponents.decorateField(form.salaryGrowthRate, 4, true, null, "%");
		JLabel increaseSuffix = smallLabel("");
		rows.addRow("Salary growth",
				"How your salary rises each year until you retire: a fixed rate, with inflation, or inflation plus (or minus) a margin.",
				form.salaryGrowthMode, form.salaryGrowthRate, increaseSuffix).bindTier(DetailLevel.MEDIUM);
		// The rate field and its suffix are hidden for INFLATION_LINKED; for ABOVE_INFLATION the
		// suffix reads "above inflation", and for any other mode it reads "a year".
		Runnable changeSalaryRate = () -> {
			Property.GrowthMode mode = GrowthModeBoxes.readGrowthMode(form.salaryGrowthMode);
			form.salaryGrowthRate.setVisible(mode != Property.GrowthMode.INFLATION_LINKED);
			increaseSuffix.setText(mode == Property.GrowthMode.ABOVE_INFLATION ? "above inflation" : "a year");
			increaseSuffix.setVisible(mode != Property.GrowthMode.INFLATION_LINKED);
		};
		form.salaryGrowthMode.addActionListener(evt -> changeSalaryRate.run());
		// Run once so the rate field matches the combo's starting selection.
		changeSalaryRate.run();

		rows.addHeading("Workplace pension");
		FormComponents.decorateField(form.pensionEmployeeContribution, 5, true, null, null);
		InputFieldFactory.styleComboBox(form.pensionEmployeeContributionBasis);
		JLabel yourPayValue = smallLabel("");
		rows.addRow("You pay",
				"What you pay in: a percentage of your pensionable pay, or a fixed \u00A3 a month.",
				form.pensionEmployeeContribution, form.pensionEmployeeContributionBasis, yourPayValue);
		InputFieldFactory.styleComboBox(form.pensionablePayBasis);
		FormComponents.decorateField(form.pensionablePayCustom, 8, true, "\u00A3", "/yr");
		// Bound to HIGH, and syncWorking can also make it inactive, so it shows only when both
		// allow.
		TieredRow pensionablePayRow = rows.addRow("Pensionable pay",
				"What the percentages apply to: your full salary; auto-enrolment qualifying earnings "
						+ "(pay between \u00A36,240 and \u00A350,270); or a custom \u00A3 amount, for example basic "
						+ "pay when bonuses aren't pensionable. A custom amount stays fixed in \u00A3 and never "
						+ "counts for more than you're paid.",
				form.pensionablePayBasis, form.pensionablePayCustom).bindTier(DetailLevel.HIGH);
		String employerHelp = "Example: on \u00A3150,000 of pensionable pay, you pay 5% and your "
				+ "employer pays a fixed 10% plus a 100% match on your first 5%. That is 10% + "
				+ "(100% \u00D7 5%) = 15% of pay, or \u00A322,500.";
		FormComponents.decorateField(form.pensionEmployerFixed, 4, true, null, "%");
		rows.addRow("Employer pays",
				"A fixed percentage of your pensionable pay, whatever you pay yourself "
						+ "(0 if none). " + employerHelp,
				form.pensionEmployerFixed, smallLabel("of pay"));
		FormComponents.decorateField(form.pensionEmployerMatchRate, 4, true, null, "%");
		FormComponents.decorateField(form.pensionEmployerMatchCap, 4, true, null, "%");
		rows.addRow("Employer matches",
				"How much your employer adds for every \u00A31 you pay (100% = \u00A31 for \u00A31, "
						+ "50% = 50p), on your contributions up to the given percentage of pay "
						+ "(0 for no match). " + employerHelp,
				form.pensionEmployerMatchRate, smallLabel("of yours, on up to"),
				form.pensionEmployerMatchCap, smallLabel("of pay")).bindTier(DetailLevel.MEDIUM);
		JLabel employerResult = smallLabel("");
		// An unlabelled row that syncWorking makes active only while employerResult has text, so
		// no empty line is left behind.
		TieredRow employerRow = rows.addUnlabelledRow(employerResult);
		InputFieldFactory.styleComboBox(form.pensionContributionMethod);
		rows.addRow("Method",
				"Net pay: taken before income tax, so you get full relief; National Insurance is still due. "
						+ "Relief at source: taken from pay after tax, the provider adds 25%, and any "
						+ "higher-rate relief comes through your tax band; National Insurance is still due. "
						+ "Salary sacrifice: your salary is reduced, so there is no income tax or National "
						+ "Insurance on it (from April 2029 only the first \u00A32,000 a year is NI-free).",
				form.pensionContributionMethod).bindTier(DetailLevel.MEDIUM);
		FormComponents.decorateField(form.pensionEmployerNiPassThrough, 4, true, null, "%");
		TieredRow niPassThroughRow = rows.addRow("Employer NI passed on",
				"The share of your employer's National Insurance saving (15% of what you sacrifice) "
						+ "that it adds to your pension.",
				form.pensionEmployerNiPassThrough, smallLabel("of its NI saving")).bindTier(DetailLevel.HIGH);

		JRadioButton stopAtRetirement = radioButton("At retirement");
		JRadioButton stopEarly = radioButton("Earlier, at age");
		// The group makes the two choices exclusive; syncStop then selects one from the stored
		// year.
		ButtonGroup stopGroup = new ButtonGroup();
		stopGroup.add(stopAtRetirement);
		stopGroup.add(stopEarly);
		JTextField stopEarlyAge = FormComponents.decorateField(FormComponents.createYearField(""), 3, true, null, null);
		JLabel stopEarlyYear = smallLabel("");
		String stopHelp = "When contributions end: at your retirement date, or earlier, "
				+ "for example if you will go part-time without a pension first.";
		// The stored value: the last year contributions are paid, or empty for "at retirement". It
		// is hidden, and the age field is its visible form.
		JTextField stopYear = form.pensionContributionsStopYear;
		stopYear.setVisible(false);
		// The row's wrapper panel, not a single control, is what is registered under
		// "contributionsStop".
		JComponent stopField = rows.addRow("Contributions stop", stopHelp,
				stopAtRetirement, stopEarly, stopEarlyAge, stopEarlyYear, stopYear).bindTier(DetailLevel.HIGH).field;
		form.diffControls.put("contributionsStop", stopField);
		// While the age field lacks focus, the radios and age come from the stored year: born 1970
		// with year 2029 shows age 2029 - 1970 + 1 = 60. "Earlier" stays selected with an empty
		// year so the user can still type an age. A stored year that is not a number blanks the
		// age.
		Runnable syncStop = () -> {
			LocalDate dob = dateOf(form.dob);
			String year = stopYear.getText().trim();
			boolean shown = !year.isEmpty()
					|| (stopEarly.isSelected() && stopEarlyAge.isFocusOwner());
			if (!stopEarlyAge.isFocusOwner()) {
				(year.isEmpty() && !stopEarly.isSelected() ? stopAtRetirement : stopEarly).setSelected(true);
				try {
					stopEarlyAge.setText(year.isEmpty() || dob == null
							? "" : String.valueOf(Integer.parseInt(year) - dob.getYear() + 1));
				} catch (NumberFormatException ignored) {
					stopEarlyAge.setText("");
				}
			}
			boolean showAge = stopEarly.isSelected() || shown;
			stopEarlyAge.setVisible(showAge);
			stopEarlyYear.setText(year.isEmpty() ? "" : "last paid in " + year);
			stopEarlyYear.setVisible(showAge && !year.isEmpty());
			// The row's visibility may have changed, so its enclosing ExpandableRow is asked to
			// lay out again.
			ExpandableRow.refreshComponent(stopField);
		};
		// Clearing the year also clears any red border left by a bad age. The text change queues
		// another syncStop, and the direct call updates the radios and labels at once.
		stopAtRetirement.addActionListener(evt -> {
			stopYear.setText("");
			FormComponents.markValid(stopEarlyAge);
			syncStop.run();
		});
		// syncStop runs first so the age field is visible before focus is asked for; the request
		// waits for the event queue so it lands after that change.
		stopEarly.addActionListener(evt -> {
			syncStop.run();
			// Move the keyboard to the age field.
			SwingUtilities.invokeLater(stopEarlyAge::requestFocusInWindow);
		});
		// The typed age sets the hidden stop year: the last year contributions are paid.
		stopEarlyAge.addFocusListener(new FocusAdapter() {
			// Accepts ages 16 to 100 only with a date of birth: born 1970, age 60 stores 1970 + 60
			// - 1 = 2029. An empty age clears the stored year. A rejected age is marked invalid
			// and leaves the stored year unchanged.
			@Override public void focusLost(FocusEvent event) {
				if (event.isTemporary()) {
					return;
				}
				LocalDate dob = dateOf(form.dob);
				String age = stopEarlyAge.getText().trim();
				if (age.isEmpty()) {
					stopYear.setText("");
					syncStop.run();
					return;
				}
				try {
					int n = Integer.parseInt(age);
					// Throwing here sends a missing date of birth and an out-of-range age into the
					// same invalid path as unparseable text.
					if (dob == null || n < 16 || n > 100) {
						throw new NumberFormatException();
					}
					FormComponents.markValid(stopEarlyAge);
					stopYear.setText(String.valueOf(dob.getYear() + n - 1));
				} catch (NumberFormatException e) {
					FormComponents.markInvalid(stopEarlyAge);
				}
				syncStop.run();
			}
		});
		// Errors raised on the hidden stop year appear on the age field the user edits.
		linkValidation(stopYear, stopEarlyAge);
		onTextChange(stopYear, syncStop);
		// A new date of birth keeps the stored year and recomputes the age shown for it.
		form.dob.addPropertyChangeListener("date", evt -> syncStop.run());
		syncStop.run();

		// The workplace pot is chosen on the Assets tab; this link names it and goes there.
		JButton potLink = PensionAccessUi.linkButton("");
		potLink.putClientProperty("noAutoRecompute", Boolean.TRUE);
		potLink.setToolTipText("Your workplace pot, on the Assets tab. Tick a different pot there to change it.");
		potLink.addActionListener(e -> selectTab(potLink, "Assets"));
		// The link text is rebuilt on every change to the pot table model, so renaming or ticking
		// a pot on the Assets tab shows here.
		Runnable syncPotLink = () -> potLink.setText(workplacePotLabel(form));
		form.dcPotModel.addTableModelListener(evt -> syncPotLink.run());
		syncPotLink.run();
		rows.addRow("Paid into", null, potLink).bindTier(DetailLevel.MEDIUM);

		// The pensionable-pay row is active only with the first contribution-basis option, the
		// custom amount shows only with the third pay-basis option, and the NI pass-through row is
		// active only with the third method. Contribution figures under half a pound, or a failed
		// build, leave the labels blank.
		Runnable syncWorking = () -> {
			pensionablePayRow.setActive(form.pensionEmployeeContributionBasis.getSelectedIndex() == 0);
			form.pensionablePayCustom.setVisible(form.pensionablePayBasis.getSelectedIndex() == 2);
			niPassThroughRow.setActive(form.pensionContributionMethod.getSelectedIndex() == 2);
			double[] cu = workplaceContributions(form);
			yourPayValue.setText(cu == null || cu[0] < 0.5
					? "" : "= " + CardListPanel.formatPounds(cu[0]) + "/yr");
			employerResult.setText(cu == null || cu[1] < 0.5
					? "" : "Your employer puts in " + CardListPanel.formatPounds(cu[1]) + "/yr");
			employerRow.setActive(!employerResult.getText().isEmpty());
			rows.revalidate();
		};
		// Only these three combos run syncWorking directly; edits to the text fields reach it when
		// the section summary is rebuilt.
		for (JComboBox<?> showByBasis : new JComboBox<?>[] {
				form.pensionEmployeeContributionBasis, form.pensionablePayBasis, form.pensionContributionMethod }) {
			showByBasis.addActionListener(e -> syncWorking.run());
		}
		syncWorking.run();

		// Running syncWorking here refreshes the contribution labels each time the summary text is
		// built.
		return new ExpandableRow(group, "While working", () -> {
			syncWorking.run();
			double pay = parseAmount(form.salary);
			String pension = pensionSummary(form);
			return (pay > 0
					? CardListPanel.formatPounds(pay) + "/yr salary"
					: "No salary") + " \u00B7 " + pension;
		}, rows);
	}

	/** One-line summary of employee + employer workplace pension contributions. */
	private static String pensionSummary(PlanForm form) {
		// Amounts are read with parsePercent, so a blank or invalid field counts as 0 and a match
		// cap alone does not make a pension.
		double employee = parsePercent(form.pensionEmployeeContribution);
		double employerFixed = parsePercent(form.pensionEmployerFixed);
		double matchRate = parsePercent(form.pensionEmployerMatchRate);
		double cap = parsePercent(form.pensionEmployerMatchCap);
		if (employee <= 0 && employerFixed <= 0 && matchRate <= 0) {
			return "no workplace pension";
		}
		// The second basis option is treated as a fixed pound amount a month. In that case the
		// match is not worked out; it is named as "match" after any fixed percentage.
		boolean monthly = form.pensionEmployeeContributionBasis.getSelectedIndex() == 1;
		// On a percentage basis the match applies only up to the cap: employee 5, fixed 10, match
		// 100 and cap 5 give 10 + 1 × min(5, 5) = 15 from the employer.
		double employerPart = monthly ? employerFixed : employerFixed + matchRate / 100 * Math.min(employee, cap);
		return "pension " + (monthly ? CardListPanel.formatPounds(employee) + "/month" : CardListPanel.formatPercent(employee))
				+ " + " + (monthly ? (employerFixed > 0 ? CardListPanel.formatPercent(employerFixed) + (matchRate > 0 ? " + match" : "") : (matchRate > 0 ? "match" : "0%"))
						: CardListPanel.formatPercent(employerPart))
				+ " from employer";
	}

	/**
	 * What the workplace pension puts into the pot this year, as {employee, employer}
	 * in pounds, or {@code null} when the inputs don't build.
	 */
	private static double[] workplaceContributions(PlanForm form) {
		// Uses the contribution rules from the built pension inputs, the salary as typed and
		// today's year. Any exception while building returns null, which hides both contribution
		// labels.
		try {
			return PensionCalculator.contributionPair(form.buildPensionInputs("").workplacePot(),
					parseAmount(form.salary), TodayProvider.today().getYear());
		} catch (Exception ignored) {
			return null;
		}
	}

	/** The name the workplace link shows: the ticked pot, else the first one. */
	private static String workplacePotLabel(PlanForm form) {
		// The first row whose column 6 holds Boolean.TRUE wins, and the loop stops there; with
		// none ticked it falls back to row 0. An empty table gives the prompt, and an unnamed pot
		// is numbered from 1, so an unnamed third row reads "Pension 3".
		DcPotTableModel pots = form.dcPotModel;
		int workplace = -1;
		for (int i = 0; i < pots.getRowCount() && workplace < 0; i++) {
			if (Boolean.TRUE.equals(pots.getValueAt(i, 6))) {
				workplace = i;
			}
		}
		if (workplace < 0 && pots.getRowCount() > 0) {
			workplace = 0;
		}
		if (workplace < 0) {
			return "A new pot — add your pots on the Assets tab";
		}
		Object name = pots.getValueAt(workplace, 0);
		String label = name == null ? "" : name.toString().trim();
		return label.isEmpty() ? "Pension " + (workplace + 1) : label;
	}

	/**
	 * Builds the annual allowance section. The outlook notice comes from form.aaOutlook, the
	 * handling rows show only once they matter, and the carry-forward inputs sit in a toggled
	 * panel that appears only at HIGH detail. The section's refresh is stored in
	 * form.onAaOutlookChanged, so a new outlook rebuilds the summary, which runs syncOutlook
	 * again.
	 */
	private static ExpandableRow allowanceSection(ExpandableRow.RowGroup group, PlanForm form, int labelWidth) {
		FormPanel rows = new FormPanel(labelWidth);
		PensionAccessUi.AccessNotice outlook = new PensionAccessUi.AccessNotice();
		rows.addSpanningRow(outlook);

		InputFieldFactory.styleComboBox(form.aaExcessHandling);
		InputFieldFactory.styleComboBox(form.aaChargePayment);
		TieredRow handlingRow = rows.addRow("Over the allowance",
				"Pay the charge: contribute as set up, and pay tax on anything over the allowance "
						+ "at your marginal rate. Cut my contributions to fit: your own and personal "
						+ "contributions are reduced so the year's input stays within the allowance "
						+ "(estimated from your pay; any remainder is still charged).",
				form.aaExcessHandling);
		TieredRow chargePaymentRow = rows.addRow("Charge paid",
				"From your savings (through Self Assessment), or by Scheme Pays, which is taken from "
						+ "the pension itself. Scheme Pays is compulsory when the charge is over \u00A32,000 "
						+ "and the year's input is over \u00A360,000. It is also used if your savings can't cover the charge.",
				form.aaChargePayment);

		// Carry-forward inputs sit behind a "Show details" link.
		JButton details = PensionAccessUi.linkButton("Show details");
		details.putClientProperty("noAutoRecompute", Boolean.TRUE);
		rows.addSpanningRow(details);

		JPanel advanced = new JPanel(new BorderLayout());
		advanced.setOpaque(false);
		FormPanel detail = new FormPanel(labelWidth);
		FormComponents.WrappingLabel blurb = new FormComponents.WrappingLabel(
				"Each year, everything paid into your pensions — with tax relief and your employer's "
						+ "share, plus any DB build-up — is tested against the \u00A360,000 annual allowance. "
						+ "It's lower if your income is over \u00A3200,000 (tapered), or \u00A310,000 for DC once "
						+ "you've drawn taxable money from a DC pension. Unused allowance from the last three "
						+ "years can be carried forward: enter what went in each year (leave blank if you "
						+ "don't know; none is then assumed).");
		blurb.setFont(Theme.font(Font.PLAIN, 11));
		blurb.setForeground(CardListPanel.SUBTLE_TEXT);
		detail.addSpanningRow(blurb);
		String carryHelp = "The total gross pension input for that tax year: your contributions "
				+ "with tax relief, your employer's, and any DB build-up. Leave blank if you "
				+ "don't know; no carry forward is then assumed from that year.";
		// One row per entry in aaPriorYearInputs, labelled with consecutive tax years that start
		// from PlanForm.getFirstAaYear().
		for (int i = 0; i < form.aaPriorYearInputs.length; i++) {
			JTextField prior = FormComponents.decorateField(form.aaPriorYearInputs[i], 7, true, "\u00A3", null);
			prior.setToolTipText(htmlWrap(carryHelp));
			detail.addRow("Paid in " + taxYearLabel(PlanForm.getFirstAaYear() + i), carryHelp, prior);
		}
		for (JCheckBox box : new JCheckBox[] { form.aaSchemeMember, form.aaMpaaTriggered }) {
			box.setFont(Theme.font(Font.PLAIN, 12));
			box.setOpaque(false);
			detail.addUnlabelledRow(box);
		}
		form.aaSchemeMember.setToolTipText(htmlWrap(
				"Carry forward from a year needs you to have been a member of a registered "
						+ "pension scheme in that year (you needn't have contributed)."));
		form.aaMpaaTriggered.setToolTipText(htmlWrap(
				"Once you've taken taxable money from a DC pension (drawdown income or a UFPLS "
						+ "payment, not just the tax-free lump sum), DC contributions are tested against "
						+ "the \u00A310,000 Money Purchase Annual Allowance instead, with no carry forward. "
						+ "The plan also switches this on by itself the year after your first taxable pension withdrawal."));
		advanced.add(detail, BorderLayout.CENTER);
		// Starts hidden; only syncVisibility shows it, and only at HIGH detail with the toggle on.
		advanced.setVisible(false);
		rows.addSpanningRow(advanced);
		// A one-element array gives the lambdas a mutable flag, since a captured local must be
		// effectively final.
		boolean[] showDetails = { false };

		// Dropping below HIGH hides both the link and the panel but keeps the toggle's state, so
		// the panel comes back as it was when the detail level rises again.
		Runnable syncVisibility = () -> {
			boolean show = DetailLevel.isAtLeast(DetailLevel.HIGH);
			details.setVisible(show);
			advanced.setVisible(show && showDetails[0]);
			details.setText(showDetails[0] ? "Hide details" : "Show details");
		};
		// After toggling, the rows are laid out again so the enclosing row can grow or shrink.
		details.addActionListener(evt -> {
			showDetails[0] = !showDetails[0];
			syncVisibility.run();
			ExpandableRow.refreshComponent(rows);
		});
		TabListeners.register(details, syncVisibility);

		// Without an outlook, a neutral placeholder is shown without highlight. Because && binds
		// tighter than ||, the handling rows are engaged by a charge or cut in the outlook, or by
		// either combo moved off its first option even with no outlook, so a choice the user made
		// stays visible.
		Runnable syncOutlook = () -> {
			AllowanceOutlook summary = form.aaOutlook;
			if (summary == null) {
				outlook.showMessage("Worked out each time your plan runs", false);
			} else {
				outlook.showMessage(summary.describe(), summary.hasCharge() || summary.cutYear() > 0);
			}
			// The handling rows show once there is a charge or cut, or once they were changed.
			boolean engaged = summary != null && (summary.hasCharge() || summary.cutYear() > 0)
					|| form.aaExcessHandling.getSelectedIndex() != 0
					|| form.aaChargePayment.getSelectedIndex() != 0;
			handlingRow.setActive(engaged);
			chargePaymentRow.setActive(engaged);
			ExpandableRow.refreshComponent(rows);
		};
		syncOutlook.run();

		ExpandableRow section = new ExpandableRow(group, "Annual allowance", () -> {
			syncOutlook.run();
			return form.aaOutlook == null ? "Worked out each time your plan runs"
					: form.aaOutlook.describe();
		}, rows);
		// Later outlook changes call this section's refresh, which rebuilds the summary and so
		// runs syncOutlook.
		form.onAaOutlookChanged = section::refresh;
		return section;
	}

	/**
	 * Builds the State Pension section. syncAge writes the pension-age line from the date of birth
	 * and the deferral, and the summary adds the start date and deferral from the same helpers.
	 */
	private static ExpandableRow stateSection(ExpandableRow.RowGroup group, PlanForm form, int labelWidth) {
		FormPanel rows = new FormPanel(labelWidth);
		FormComponents.decorateField(form.statePension, 7, true, "\u00A3", "/yr");
		rows.addRow("Forecast", "Your State Pension forecast in today's money, from gov.uk/check-state-pension "
				+ "(the full new State Pension is \u00A312,547 a year in 2026/27). It's paid from your State Pension age.",
				form.statePension);
		JLabel stateAge = smallLabel("");
		rows.addUnlabelledRow(stateAge);

		FormComponents.WrappingLabel cutHint = new FormComponents.WrappingLabel(
				"To check your State Pension contributions, go to");
		cutHint.setFont(Theme.font(Font.PLAIN, 12));
		cutHint.setForeground(CardListPanel.SUBTLE_TEXT);
		rows.addSpanningRow(cutHint);
		JButton checkLink = PensionAccessUi.linkButton("gov.uk/check-national-insurance-record");
		// The same size as the hint above it.
		checkLink.setFont(Theme.font(Font.PLAIN, 12));
		// The tooltip shows the full address the link opens.
		checkLink.setToolTipText("https://www.gov.uk/check-national-insurance-record");
		checkLink.putClientProperty("noAutoRecompute", Boolean.TRUE);
		// Goes through the replaceable urlOpener rather than calling openUrl directly.
		checkLink.addActionListener(evt -> urlOpener.accept("https://www.gov.uk/check-national-insurance-record"));
		rows.addSpanningRow(checkLink);

		String deferHelp = "The whole years you will put off claiming it past "
				+ "State Pension age (0 = not deferred). It then rises by 1% for "
				+ "every 9 weeks deferred, which is just under 5.8% a year.";
		FormComponents.decorateField(form.statePensionDeferralYears, 3, true, null, "years");
		rows.addRow("Defer State Pension by", deferHelp, form.statePensionDeferralYears)
				.bindTier(DetailLevel.MEDIUM);

		String premiumHelp = "How much faster than inflation it rises each year, to "
				+ "allow for the triple lock (each year it rises by the highest of "
				+ "inflation, earnings growth and 2.5%). 0 = it rises with inflation. "
				+ "Since 2011 it has averaged roughly 1% a year above CPI.";
		FormComponents.decorateField(form.statePensionTripleLockPremium, 4, true, null, "%");
		rows.addRow("Rises each year by", premiumHelp,
				smallLabel("inflation +"), form.statePensionTripleLockPremium)
				.bindTier(DetailLevel.HIGH);

		// Rerun on each date-of-birth change and, deferred, on each deferral edit, so the
		// paid-from date and uplift stay current.
		Runnable syncAge = () -> stateAge.setText(stateAgeText(form));
		form.dob.addPropertyChangeListener("date", e -> syncAge.run());
		onTextChange(form.statePensionDeferralYears, syncAge);
		syncAge.run();

		// An amount of zero or less, including unparseable text, gives "None". A deferral of 2
		// adds " (deferred 2 yrs)", and a deferral of 1 adds " (deferred 1 yr)".
		return new ExpandableRow(group, "State pension", () -> {
			double amount = parseAmount(form.statePension);
			LocalDate start = pensionStartDate(form);
			if (amount <= 0) {
				return "None";
			}
			return CardListPanel.formatPounds(amount) + "/yr"
					+ (start == null ? "" : " from " + FormComponents.formatDate(start))
					+ (deferralYears(form) > 0 ? " (deferred " + deferralYears(form) + " yr"
							+ (deferralYears(form) > 1 ? "s" : "") + ")" : "");
		}, rows);
	}

	/** Hands a URL to the system browser; a replaceable field rather than a fixed call. */
	static Consumer<String> urlOpener = PlanForms::openUrl;

	/**
	 * Browses only where Desktop reports BROWSE support, and otherwise does nothing. A malformed
	 * URL, which makes URI.create throw IllegalArgumentException, is swallowed the same way as an
	 * IOException.
	 */
	static void openUrl(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(URI.create(url));
			}
		} catch (IOException | RuntimeException ignored) {
			// No browser available: nothing to open, nothing to break.
		}
	}

	/**
	 * Negative values count as 0. Blank text, or a decimal such as "1.5", fails parseInt and also
	 * counts as 0.
	 */
	private static int deferralYears(PlanForm form) {
		try {
			return Math.max(0, Integer.parseInt(form.statePensionDeferralYears.getText().trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The State Pension age date plus whole years of deferral; null without a date of birth.
	 */
	private static LocalDate pensionStartDate(PlanForm form) {
		LocalDate dob = dateOf(form.dob);
		return dob == null ? null
				: StatePension.pensionAgeFor(dob).plusYears(deferralYears(form));
	}

	/**
	 * Months are added only when non-zero, with "month" for one. A deferral of 2 years shows 2 ×
	 * 0.057777… × 100 = 11.56, printed as "11.6% higher"; Locale.UK fixes the decimal point.
	 */
	private static String stateAgeText(PlanForm form) {
		LocalDate dob = dateOf(form.dob);
		if (dob == null) {
			return "";
		}
		LocalDate age = StatePension.pensionAgeFor(dob);
		Period age2 = Period.between(dob, age);
		String statedAge = "State Pension age " + age2.getYears()
				+ (age2.getMonths() > 0
						? " and " + age2.getMonths() + (age2.getMonths() == 1 ? " month" : " months")
						: "")
				+ ", on " + FormComponents.formatDate(age);
		int deferred = deferralYears(form);
		if (deferred > 0) {
			// 1% for every 9 weeks deferred, per year.
			statedAge += "; deferred, paid from " + FormComponents.formatDate(age.plusYears(deferred))
					+ String.format(Locale.UK, ", %.1f%% higher",
							deferred * 0.057777777777777775 * 100.0);
		}
		return statedAge;
	}

	/** The PLSA Retirement Living Standards tier names, in widening order. */
	static final String[] tierNames = { "Minimum", "Moderate", "Comfortable" };

	/** PLSA Retirement Living Standards, after tax: {single, couple} in £/yr, one row per tier. */
	static final double[][] tierAmounts = {
			{ 13400, 21600 }, { 31700, 43900 }, { 43900, 60600 } };

	/**
	 * Indexed in step with tierNames and tierAmounts; used only in the preset buttons' tooltips.
	 */
	private static final String[] tierDescriptions = {
			"covers all your needs, with some left for fun",
			"more financial security and flexibility",
			"more financial freedom and some luxuries" };

	/** One tier's spend per person: the single figure, or half the couple figure for a couple. */
	static double tierAmount(int tier, boolean couple) {
		// For a couple, each person sets half the couple figure: Moderate gives 43900 / 2 = 21950
		// each, against 31700 for one person. The tier must be 0, 1 or 2.
		return couple ? tierAmounts[tier][1] / 2.0 : tierAmounts[tier][0];
	}

	/**
	 * Each button writes the per-person figure into target.targetIncome with no decimals, clears
	 * any error mark and runs onChange. Reading forms[0] and forms[1] needs at least two forms.
	 * Comfortable gives "30300" when both people are filled in, otherwise "43900".
	 */
	private static JComponent planPresetButtons(PlanForm target, PlanForm[] forms, Runnable onChange) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		row.setOpaque(false);
		for (int i = 0; i < tierNames.length; i++) {
			int tier = i;
			JButton button = PensionAccessUi.linkButton(tierNames[tier]);
			button.setName("plsa" + tierNames[tier]);
			button.setToolTipText(htmlWrap(
					tierNames[tier] + " (" + tierDescriptions[tier] + "): "
					+ CardListPanel.formatPounds(tierAmounts[tier][0]) + " a year for one person, "
					+ CardListPanel.formatPounds(tierAmounts[tier][1]) + " for a couple."));
			button.addActionListener(evt -> {
				// A couple only once both people are filled in.
				boolean bothFilled = forms[0].filled && forms[1].filled;
				target.targetIncome.setText(
						String.format(Locale.UK, "%.0f", tierAmount(tier, bothFilled)));
				FormComponents.markValid(target.targetIncome);
				onChange.run();
			});
			// A dot separator goes before every name after the first.
			if (i > 0) {
				row.add(smallLabel(" \u00B7 "));
			}
			row.add(button);
		}
		return row;
	}

	/**
	 * Builds the spending section. Spending edits run onChange on focus loss. On the second
	 * person's form, a checkbox can mirror the first person's after-death percentage, and a
	 * document listener copies it as it is typed.
	 */
	private static ExpandableRow spendingSection(ExpandableRow.RowGroup group, PlanForm form, PlanForm[] forms,
			int labelWidth, Runnable onChange, Runnable refreshSummary) {
		FormPanel rows = new FormPanel(labelWidth);
		rows.addSpanningRow(smallLabel("After tax, in today's money \u2014 it rises with inflation each year."));
		FormComponents.decorateField(form.preRetirementTargetSpend, 8, true, "\u00A3", "/yr");
		rows.addRow("While working",
				"What you spend each year before you retire. Any salary above this is invested "
						+ "(Strategy tab top-ups). If your salary is lower, the gap is drawn from "
						+ "your savings and investments. 0 = no spending target before retirement.",
				form.preRetirementTargetSpend);
		FormComponents.decorateField(form.targetIncome, 8, true, "\u00A3", "/yr");
		rows.addRow("In retirement", "What you spend each year once you've retired.", form.targetIncome);
		TieredRow presetRow = rows.addRow("Not sure?",
				"Fill in a typical retirement spend from the PLSA Retirement Living Standards "
						+ "(2025, after tax, outside London). For a couple, the figure is shared "
						+ "equally between you.",
				planPresetButtons(form, forms, onChange));
		// The presets show only below HIGH detail.
		TabListeners.register(presetRow.field, () -> {
			boolean show = !DetailLevel.isAtLeast(DetailLevel.HIGH);
			presetRow.label.setVisible(show);
			presetRow.field.setVisible(show);
		});
		// onChange runs on every focus loss, even a temporary one or one with no edit.
		form.targetIncome.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				onChange.run();
			}
		});
		FormComponents.decorateField(form.targetIncomeAfterFirstDeathPercent, 4, true, null, "%");
		// Kept on the form so other code can update this household figure later; it starts at
		// zero.
		form.targetIncomeAfterFirstDeathLabel = smallLabel("(household: \u00A30/yr)");
		TieredRow afterDeathRow = rows.addRow("After your partner passes", null,
				form.targetIncomeAfterFirstDeathPercent, form.targetIncomeAfterFirstDeathLabel).bindTier(DetailLevel.MEDIUM);
		form.targetIncomeAfterFirstDeathPercentRow = afterDeathRow;
		form.targetIncomeAfterFirstDeathPercent.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				onChange.run();
			}
		});
		// Compared by reference: only the second person's form gets the mirror checkbox and its
		// listeners.
		if (form == forms[1]) {
			form.syncAfterPartnerPassesToPartner.setFont(Theme.font(Font.PLAIN, 12));
			form.syncAfterPartnerPassesToPartner.setOpaque(false);
			form.afterPartnerSyncRow = rows.addUnlabelledRow(form.syncAfterPartnerPassesToPartner).bindTier(DetailLevel.MEDIUM);
			// Copies only while ticked, but refreshes the summary and runs onChange either way, so
			// unticking also takes effect.
			Runnable syncToPartner = () -> {
				if (form.syncAfterPartnerPassesToPartner.isSelected()) {
					form.targetIncomeAfterFirstDeathPercent.setText(
							forms[0].targetIncomeAfterFirstDeathPercent.getText());
					FormComponents.markValid(form.targetIncomeAfterFirstDeathPercent);
				}
				refreshSummary.run();
				onChange.run();
			};
			// Mirrors the first person's value as it is typed.
			forms[0].targetIncomeAfterFirstDeathPercent.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					syncToPartner.run();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					syncToPartner.run();
				}
				@Override
				public void changedUpdate(DocumentEvent e) {
					syncToPartner.run();
				}
			});
			// Ticking the box copies the current value at once rather than waiting for the next
			// keystroke.
			form.syncAfterPartnerPassesToPartner.addActionListener(evt -> {
				syncToPartner.run();
			});
		}

		FormComponents.decorateField(form.flexibleIncomeAmount, 8, true, "\u00A3", "/yr");
		String flexibleHelp = "The part of your retirement spending you could cut back in a "
				+ "bad year, such as holidays, treats and gifts. Falling short by no more than "
				+ "this shows as amber rather than red, and the Dynamic discretionary spending "
				+ "strategy (Strategy tab) trims it after a market fall. 0 = all of your "
				+ "spending is essential.";
		form.flexibleIncomeAmount.setToolTipText(htmlWrap(flexibleHelp));
		rows.addHelpRow("Flexible spending", flexibleHelp, form.flexibleIncomeAmount)
				.bindTier(DetailLevel.MEDIUM);

		// The retirement figure is always listed, even at 0. The after-death share is listed only
		// while its row is active; the row's tier visibility does not matter here.
		return new ExpandableRow(group, "Spending", () -> {
			List<String> parts = new ArrayList<>();
			double whileWorking = parseAmount(form.preRetirementTargetSpend);
			if (whileWorking > 0) {
				parts.add(CardListPanel.formatPounds(whileWorking) + "/yr while working");
			}
			parts.add(CardListPanel.formatPounds(parseAmount(form.targetIncome)) + "/yr in retirement");
			if (afterDeathRow.isActive()) {
				parts.add(CardListPanel.formatPercent(parsePercent(form.targetIncomeAfterFirstDeathPercent))
						+ " after your partner passes");
			}
			return String.join(" \u00B7 ", parts);
		}, rows);
	}

	/** Mirrors an auto-filled companion field's red border to the one the user edits. */
	private static void linkValidation(JTextField driver, JTextField mirrored) {
		// Reacts to the driver's "ValidationSupport.hasError" property change and copies its
		// current error state onto the mirrored field, in both directions.
		driver.addPropertyChangeListener("ValidationSupport.hasError", evt -> {
			if (FormComponents.hasValidationError(driver)) {
				FormComponents.markInvalid(mirrored);
			} else {
				FormComponents.markValid(mirrored);
			}
		});
	}

	/** Runs {@code action} later on the EDT after every change to the field's text. */
	private static void onTextChange(JTextField field, Runnable action) {
		// Deferring lets action change field text safely, since Swing does not allow a document to
		// be changed from within its own notification; a burst of edits queues one run per event.
		field.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { SwingUtilities.invokeLater(action); }
			@Override public void removeUpdate(DocumentEvent e) { SwingUtilities.invokeLater(action); }
			@Override public void changedUpdate(DocumentEvent e) { SwingUtilities.invokeLater(action); }
		});
	}

	/**
	 * Sizes a JDateChooser to hold a long date comfortably, measured in its own font,
	 * keeping its preferred height.
	 */
	private static JComponent fitDateChooser(JDateChooser chooser) {
		// The font is set first so the preferred height and the measurement both use it; the width
		// is the sample date's width plus 50 pixels.
		chooser.setFont(Theme.font(Font.PLAIN, 13));
		Dimension preferred = chooser.getPreferredSize();
		// A wide sample date plus room for the calendar button.
		int minWidth = Theme.maxStringWidth(Theme.font(Font.PLAIN, 13), new String[] { "30 Sep 2026" }) + 50;
		chooser.setPreferredSize(new Dimension(minWidth, preferred.height));
		return chooser;
	}

	/** Switches the tabbed pane that encloses {@code from} to the tab titled {@code title}. */
	private static void selectTab(Component from, String title) {
		// Nothing happens when from is not inside a tabbed pane, or when no tab has that title
		// (indexOfTab returns -1).
		JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(
				JTabbedPane.class, from);
		if (tabs == null) {
			return;
		}
		int index = tabs.indexOfTab(title);
		if (index >= 0) {
			tabs.setSelectedIndex(index);
		}
	}

	private static JRadioButton radioButton(String text) {
		JRadioButton button = new JRadioButton(text);
		button.setFont(Theme.font(Font.PLAIN, 12));
		button.setOpaque(false);
		return button;
	}

	private static JLabel smallLabel(String text) {
		JLabel label = new JLabel(text);
		label.setFont(Theme.font(Font.PLAIN, 12));
		label.setForeground(CardListPanel.SUBTLE_TEXT);
		return label;
	}

	/**
	 * Null when no date is picked; otherwise the instant is read in the system default time zone.
	 */
	static LocalDate dateOf(JDateChooser chooser) {
		Date date = chooser.getDate();
		return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/**
	 * Commas and pound signs are stripped, so "£1,250" reads as 1250. Blank or invalid text reads
	 * as 0, which summaries treat as none.
	 */
	private static double parseAmount(JTextField field) {
		try {
			return Double.parseDouble(field.getText().replace(",", "").replace("\u00A3", "").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Also strips a percent sign, so "5%" reads as 5; blank or invalid text reads as 0.
	 */
	private static double parsePercent(JTextField field) {
		try {
			return Double.parseDouble(field.getText().replace("%", "").replace(",", "").replace("\u00A3", "").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String htmlWrap(String text) {
		// A null input passes through, so setToolTipText(null) leaves no tooltip; the 300px body
		// width makes long help text wrap instead of spreading out as one line.
		return text == null ? null : "<html><body style='width:300px'>" + text + "</body></html>";
	}

}
