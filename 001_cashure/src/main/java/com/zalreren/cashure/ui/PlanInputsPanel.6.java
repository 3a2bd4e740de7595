package com.zalreren.cashure.ui;

import com.zalreren.cashure.Accounts;
import com.zalreren.cashure.PensionProjection2;
import com.zalreren.cashure.PensionProjection2.DrawOrderStep;
import com.zalreren.cashure.PensionProjection2.EarlySaleStep;
import com.zalreren.cashure.SpendingPlan;
import com.zalreren.cashure.SpendingPlan.Strategy;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Form collecting the inputs needed to run a projection, including each person's
 * withdrawal and reinvestment settings.
 */
class PlanInputsPanel extends JPanel {

	/** Background used for each inputs section. */
	static final Color BG_PANEL = Theme.panelFill;

	/**
	 * The live entry slots: taken from {@link #startingSlots} when it is set, otherwise a
	 * fresh default set.
	 */
	final PlanForm[] slots = startingSlots != null ? startingSlots.get() : createDefaultSlots();

	/** The second set of slots, compared against {@link #slots}. */
	PlanForm[] slotsB;

	/**
	 * Tax tab thresholds and rates, passed to the TaxBandPanel beside the pension draw percent.
	 */
	final javax.swing.JTextField taxBasicRateThreshold;
	final javax.swing.JTextField taxHigherRateThreshold;
	final javax.swing.JTextField taxBasicRatePercent;
	final javax.swing.JTextField taxHigherRatePercent;
	/** Net and gross pension contribution figures shown in the "Always first" pension row. */
	final javax.swing.JTextField taxPensionTopUpNetContribution;
	final javax.swing.JTextField taxPensionTopUpGrossContribution;

	/**
	 * The three drawer heights: shut, collapsed to just the header, and open.
	 */
	private enum DrawerState {
		CLOSED, COLLAPSED, EXPANDED
	}

	/**
	 * Font-size slider: one stop per size, each labelled with an "A" drawn at that size.
	 */
	static final class LabelledEnumSlider extends JSlider {

		LabelledEnumSlider(com.zalreren.cashure.FontSize[] values) {
			// Positions run from 0 to length-1 and start at the current size's ordinal. The labels
			// below are keyed by ordinal, so stops and labels line up only when the values'
			// ordinals run 0 to length-1 in order.
			super(0, values.length - 1, com.zalreren.cashure.FontSize.getLevel().ordinal());
			java.util.Hashtable<Integer, JLabel> labels = new java.util.Hashtable<>();
			java.awt.Font base = new JLabel().getFont();
			for (com.zalreren.cashure.FontSize value : values) {
				JLabel label = new JLabel("A");
				// Math.round returns a long, which widens to float, so this calls the size
				// overload of deriveFont, not the int style overload. For example, a scale of 1.25
				// gives 12 × 1.25 = 15-point text.
				label.setFont(base.deriveFont(Math.round(12.0 * value.getScale())));
				label.setForeground(Palette.SUBTLE_TEXT);
				label.getAccessibleContext().setAccessibleName(value.getDisplayName());
				labels.put(value.ordinal(), label);
			}
			setLabelTable(labels);
			setPaintLabels(true);
		}
	}

	/**
	 * Builds one person's withdrawal panel: the strategy, the order of withdrawals and the
	 * order of reinvestment. For the second person, each section can follow the first
	 * person's settings.
	 */
	private JPanel createWithdrawalPanel(PlanForm perPerson, AmountField giaSale, AmountField giltsSkim, AmountField bondsSkim, JTextField bufferField, JTextField pensionPercentField, DrawInputPanel giaCgtExemptDraw, ReorderableStepList<PensionProjection2.DrawOrderStep> drawOrderList, ReorderableStepList<PensionProjection2.EarlySaleStep> lastResortDrawOrder, ReorderableStepList<PensionProjection2.TopUpTarget> topUpOrderList, JComboBox<SpendingPlan.Strategy> withdrawalMode, GuardrailPanel guardrailPanel, VanguardPanel vanguardPanel, AdjustmentStepPanel dynamicDiscretionarySpendingPanel, PlanForm[] mirrorAll) {
		// The side padding is wider than the top and bottom padding.
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(BG_PANEL);
		panel.setBorder(new EmptyBorder(10, 16, 10, 16));

		// One constraints object is reused for every row. Any field changed for one row (width,
		// weight, insets) must be put back before the next row is added.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 4, 5, 4);
		c.anchor = GridBagConstraints.WEST;
		int row = 0;

		// This is a reference comparison, so only the exact form object at index 1 counts as the
		// partner. Only that form gets the follow ticks and the copying block at the end.
		boolean partnerSlot = perPerson == mirrorAll[1];

		// For the second person, a tick copies the first person's strategy.
		if (partnerSlot) {
			perPerson.syncWithdrawalStrategyToPartner
					.setFont(Theme.font(Font.PLAIN, 12));
			perPerson.syncWithdrawalStrategyToPartner.setToolTipText(
					"""
							<html><body style='width:300px'>Copies this section's withdrawal mode, and its Guyton-Klinger, Vanguard and dynamic discretionary spending settings where they apply, from the first person. Untick to set this person's own.</body></html>""");
		}
		// The tick is passed only for the second person. null leaves the first person's heading
		// without one.
		addFullWidth(panel, c, row++, ThemeSwatches.spacedLabelRow("Withdrawal strategy", true,
				partnerSlot ? perPerson.syncWithdrawalStrategyToPartner : null));
		InputFieldFactory.styleComboBox(withdrawalMode);
		withdrawalMode.setToolTipText(
				"""
						<html><body style='width:340px'><b>Always take target income</b> (default): each year in retirement, draw whatever is needed to meet your spending target (Personal tab).<br><br><b>% of liquid funds</b>: in the first retirement year, work out a fixed percentage (target income ÷ liquid funds: Savings, ISA, GIA, Gilts and Bonds). Each later year, draw that same percentage of that year's liquid funds, so spending rises and falls with the market.<br><br><b>Guyton-Klinger guardrails</b>: start from the same initial percentage, then raise the withdrawal with inflation each year, cutting or raising it when the withdrawal rate drifts too far from the starting rate.<br><br><b>Vanguard dynamic spending</b>: apply the same percentage to each year's liquid funds, but keep the result within a ceiling and floor set against the previous year's inflation-adjusted withdrawal, which smooths the changes.<br><br><b>Dynamic discretionary spending</b>: always draw your full spending, except that your flexible spending (Personal tab) is cut by a set step in each year that market growth falls below inflation, and restored in steps when growth recovers. It doesn't work out a liquid-funds percentage.<br><br>Once a percentage has been worked out for one of the three percentage-based modes, it is shown beside that mode's options above.</body></html>""");

		// The selector runs full-width.
		c.gridx = 0;
		c.gridy = row++;
		c.gridwidth = 2;
		c.weightx = 1;
		panel.add(withdrawalMode, c);
		// Restore single-column defaults for the rows that follow.
		c.gridwidth = 1;
		c.weightx = 0;

		// Explanation of the selected strategy, refreshed as the selection changes.
		FormComponents.WrappingLabel strategyExplanation = new FormComponents.WrappingLabel("");
		strategyExplanation.setFont(Theme.font(Font.PLAIN, 12));
		strategyExplanation.setForeground(Palette.LABEL_TEXT);
		Runnable refreshStrategyExplanation = () -> strategyExplanation
				.setWrappedText(describeWithdrawalStrategy(
						(SpendingPlan.Strategy) withdrawalMode.getSelectedItem()));
		refreshStrategyExplanation.run();
		withdrawalMode.addItemListener(e -> {
			// Each change of selection also fires a DESELECTED event for the old item. Filtering
			// on SELECTED refreshes once per change.
			if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED)
				refreshStrategyExplanation.run();
		});
		// A smaller top gap keeps the explanation close under the selector. The usual insets are
		// restored straight after.
		c.insets = new Insets(0, 4, 5, 4);
		addFullWidth(panel, c, row++, strategyExplanation);
		c.insets = new Insets(5, 4, 5, 4);

		// Shows only the selected strategy's settings, and only at high detail.
		Runnable refreshStrategyPanels = () -> {
			SpendingPlan.Strategy mode = (SpendingPlan.Strategy) withdrawalMode.getSelectedItem();
			boolean withDetail = com.zalreren.cashure.DetailLevel.isAtLeast(
					com.zalreren.cashure.DetailLevel.HIGH);
			guardrailPanel.setVisible(withDetail && mode == Strategy.GUYTON_KLINGER);
			vanguardPanel.setVisible(withDetail && mode == Strategy.VANGUARD_DYNAMIC_SPENDING);
			dynamicDiscretionarySpendingPanel.setVisible(withDetail && mode == Strategy.DYNAMIC_DISCRETIONARY_SPENDING);
			// The essential-spending floor is offered for every strategy except always
			// taking the target income and dynamic discretionary spending.
			perPerson.essentialSpendingFloor.setVisible(withDetail && mode != Strategy.ALWAYS_TARGET_INCOME
					&& mode != Strategy.DYNAMIC_DISCRETIONARY_SPENDING);
		};

		// Ties the strategy panel refresh to guardrailPanel's registration, as the detail-level
		// rows elsewhere are tied to theirs.
		ComponentVisibility.register(guardrailPanel, refreshStrategyPanels);
		withdrawalMode.addItemListener(e -> {
			if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
				refreshStrategyPanels.run();
				ExpandableRow.refreshTree(panel);
				// If this control is focused (keyboard selection), move focus into
				// the newly-revealed panel.
				if (withdrawalMode.isFocusOwner()) {
					SpendingPlan.Strategy mode = (SpendingPlan.Strategy) withdrawalMode.getSelectedItem();
					// Only these three strategies have a settings panel. For the other modes,
					// focus stays on the selector.
					DiffHighlighter.Section active = (mode == Strategy.GUYTON_KLINGER) ? guardrailPanel
							: (mode == Strategy.VANGUARD_DYNAMIC_SPENDING) ? vanguardPanel
							: (mode == Strategy.DYNAMIC_DISCRETIONARY_SPENDING) ? dynamicDiscretionarySpendingPanel : null;
					if (active != null)
						javax.swing.SwingUtilities.invokeLater(() -> focusFirstEditableField(active));
				}
			}
		});
		c.gridx = 0;
		c.gridy = row++;
		c.gridwidth = 2;
		c.weightx = 1;
		panel.add(guardrailPanel, c);
		c.gridy = row++;
		panel.add(vanguardPanel, c);
		c.gridy = row++;
		panel.add(dynamicDiscretionarySpendingPanel, c);

		// The essential-spending floor switch.
		perPerson.essentialSpendingFloor.setFont(Theme.font(Font.PLAIN, 12));
		perPerson.essentialSpendingFloor.setOpaque(false);
		perPerson.essentialSpendingFloor.setToolTipText(
				"""
						<html><body style='width:320px'>When on, the strategy never takes less than your essential spending: your target spending minus the flexible spending (Personal tab, Spending section). If the strategy would take less in some year, the essential spending is taken instead. If its figure is higher, that is used as normal. With no flexible spending set, the whole target counts as essential, so the strategy can only take more than your target, never less.</body></html>""");
		c.gridy = row++;
		panel.add(perPerson.essentialSpendingFloor, c);
		c.gridwidth = 1;
		c.weightx = 0;

		// For the second person, a tick copies the first person's order of withdrawals.
		if (partnerSlot) {
			perPerson.syncIncomeDrawOrderToPartner
					.setFont(Theme.font(Font.PLAIN, 12));
			perPerson.syncIncomeDrawOrderToPartner.setToolTipText(
					"""
							<html><body style='width:280px'>Copies this list's order and settings (steps 1-3) from the first person. Untick to set this person's own.</body></html>""");
		}
		// The reset sits in the heading row and is hidden while nothing differs from the defaults.
		JButton resetDrawButton = ThemeSwatches.textButton("Reset to default");
		resetDrawButton.setToolTipText("Restores this list's order and settings to how they started.");
		resetDrawButton.addActionListener(e -> {
			// These defaults must match what drawingOrderResetVisibility compares against: both
			// enum orders, 100, 50000 and the default CGT mode. Otherwise the button would stay
			// shown straight after a reset.
			drawOrderList.replaceItems(
					java.util.List.of(DrawOrderStep.values()));
			lastResortDrawOrder.replaceItems(
					java.util.List.of(EarlySaleStep.values()));
			pensionPercentField.setText("100");
			FormComponents.markValid(pensionPercentField);
			// Fifty thousand pounds, matching the default named in the buffer tooltip.
			bufferField.setText("50000");
			FormComponents.markValid(bufferField);
			giaCgtExemptDraw.reset();
			// Re-compare both slot sets now and again once pending events have run.
			DiffHighlighter.compareTables(slots, slotsB);
			javax.swing.SwingUtilities.invokeLater(() -> DiffHighlighter.compareTables(slots, slotsB));
		});
		c.insets = new Insets(0, 4, 0, 4);
		// Plain-language summary, shown only below medium detail.
		FormComponents.WrappingLabel drawOrderIntro = new FormComponents.WrappingLabel("We'll draw your money in a tax-efficient order: your regular income first, then your pension up to the basic-rate band, savings above a buffer, and your other savings and investments. Anything you don't spend is saved or invested for you.");
		drawOrderIntro.setFont(Theme.font(Font.PLAIN, 12));
		drawOrderIntro.setForeground(com.zalreren.cashure.ui.Palette.LABEL_TEXT);
		ComponentVisibility.register(drawOrderIntro, () -> drawOrderIntro.setVisible(!com.zalreren.cashure.DetailLevel.isAtLeast(com.zalreren.cashure.DetailLevel.MEDIUM)));
		addFullWidth(panel, c, row++, drawOrderIntro);
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(
				ThemeSwatches.labelWithControl("Order of withdrawals", resetDrawButton,
						partnerSlot ? perPerson.syncIncomeDrawOrderToPartner : null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(
				createNoteLabel(
						"Your regular income is always used first: salary, State Pension, DB pensions, gilt coupons and rental income. Money from a property sale or an inheritance comes in just after step 1."),
				com.zalreren.cashure.DetailLevel.MEDIUM));

		// Tax-efficient-first controls.
		pensionPercentField.setToolTipText(
				"""
						<html><body style='width:320px'>How far up the basic-rate band this step draws your taxable income to (0-100%). It is a fixed point between the bottom and top of the band, not a share of the headroom left after your other income.<br><br><b>0%</b>: the bottom of the band (the £12,570 Personal Allowance with UK defaults), so this step draws nothing once your other income already covers that much.<br><b>100%</b> (default): the top of the band (£50,270 with UK defaults), using all the basic-rate headroom.<br>In between, for example, 10% targets £16,340 (£12,570 plus 10% of the £37,700-wide band).<br><br>Either way, it only draws what is needed to reach that level.</body></html>""");
		FormComponents.decorateCompactField(pensionPercentField, 3, true, null, "%");
		bufferField.setToolTipText(
				"The minimum savings balance to keep before drawing on other sources, in today's money"
						+ " (raised with inflation each year). Defaults to £50,000.");
		FormComponents.decorateCompactField(bufferField, 6, true, "£", null);
		giaCgtExemptDraw.setToolTipText(
				"""
						<html><body style='width:300px'>How much of the GIA's CGT allowance to use at this step. "Up to target" (default) only draws what is still needed to meet your spending target. The other three options draw their amount every year whatever you need, and put any surplus into savings.</body></html>""");

		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(
				ThemeSwatches.checkedLabel("Tax-efficient first", null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		TaxBandPanel taxBandPanel = new TaxBandPanel(pensionPercentField, this::readTaxValues,
				taxBasicRateThreshold, taxHigherRateThreshold,
				taxBasicRatePercent, taxHigherRatePercent);
		// Numbering starts at 1, so these three rows are the "steps 1-3" that the follow tick
		// copies. The savings top-up row also refers to step 2 here.
		ThemeSwatches.StepList drawSteps = ThemeSwatches.numberedStepList(
				1,
				new ThemeSwatches.StepSpec[] {
				new ThemeSwatches.StepSpec("DC pension", Accounts.IncomeType.PRIVATE_PENSION,
						"Draws from your pension after you retire, up to the point you choose in the basic-rate band",
						null,
						ThemeSwatches.labelWithControl("up to", pensionPercentField,
								"of basic-rate band",
								ThemeSwatches.helpLabel(
										"""
												<html><body style='width:260px'>The basic-rate band is the slice of taxable income taxed at 20%, from £12,571 to £50,270 with the default UK rates on the Tax tab.</body></html>""")),
						taxBandPanel),
				new ThemeSwatches.StepSpec("Savings above buffer", Accounts.IncomeType.SAVINGS,
						"Uses savings above the buffer you keep back", null,
						ThemeSwatches.labelWithControl("buffer", ThemeSwatches.helpLabel(
								"""
										<html><body style='width:260px'>Savings you keep back as a cash reserve (in today's money, raised with inflation each year). Only savings above it are drawn at this step. The rest is a last resort.</body></html>"""),
								bufferField)),
				new ThemeSwatches.StepSpec("GIA, within CGT allowance", Accounts.IncomeType.GIA,
						"Sells GIA shares without going over this year's CGT allowance, so no tax is due",
						"""
								<html><body style='width:260px'>The CGT allowance (annual exempt amount) is how much gain you can make each year on investments outside an ISA or pension before Capital Gains Tax is due. It is £3,000 with the default UK rates.</body></html>""",
						giaCgtExemptDraw)});
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(drawSteps,
				com.zalreren.cashure.DetailLevel.MEDIUM));

		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(
				ThemeSwatches.checkedLabel("Then, in this order", null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(drawOrderList,
				com.zalreren.cashure.DetailLevel.MEDIUM));
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(
				ThemeSwatches.checkedLabel("Last resort", null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(lastResortDrawOrder,
				com.zalreren.cashure.DetailLevel.MEDIUM));

		// Reset is offered iff this person sets their own order and anything the reset
		// restores differs from default: the list orders, the three draw settings.
		Runnable drawingOrderResetVisibility = () -> resetDrawButton.setVisible(
				!(partnerSlot && perPerson.syncIncomeDrawOrderToPartner.isSelected())
						&& (!drawOrderList.copyItems().equals(
								java.util.List.of(DrawOrderStep.values()))
								|| !lastResortDrawOrder.copyItems().equals(
										java.util.List.of(EarlySaleStep.values()))
								|| !matchesValue(pensionPercentField, 100.0)
								|| !matchesValue(bufferField, 50000.0)
								|| !giaCgtExemptDraw.isDefaultMode()));
		drawOrderList.addChangeListener(drawingOrderResetVisibility);
		lastResortDrawOrder.addChangeListener(drawingOrderResetVisibility);
		addChangeListener(pensionPercentField, drawingOrderResetVisibility);
		addChangeListener(bufferField, drawingOrderResetVisibility);
		giaCgtExemptDraw.addChangeListener(drawingOrderResetVisibility);
		if (partnerSlot) {
			perPerson.syncIncomeDrawOrderToPartner.addActionListener(e -> drawingOrderResetVisibility.run());
		}
		// Run once now so the button starts in the right state before any change.
		drawingOrderResetVisibility.run();

		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(
				ThemeSwatches.spacedLabelRow("Reinvesting in retirement", false, null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		FormComponents.WrappingLabel reinvestIntro = new FormComponents.WrappingLabel("Each year after you retire, surplus income plus any money released below is invested in this order.");
		reinvestIntro.setFont(Theme.font(Font.PLAIN, 12));
		reinvestIntro.setForeground(Palette.LABEL_TEXT);
		reinvestIntro.setToolTipText(
				"<html><body style='width:300px'><b>Where your spare money goes.</b> Spare money is whatever you don't need to spend that year, plus anything released from the accounts listed below. It is invested in the order shown in \"Order of investments\".<br><br>This starts when you retire. Before then, spare salary is invested too, using the four steps under \"Then, in this order\". Spare salary is what is left of your take-home pay after the \"While working\" spending on the Personal tab. If that is left at £0, Cashure has no spending figure to work from before you retire, so it doesn't invest any of your salary until then.</body></html>");
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(reinvestIntro,
				com.zalreren.cashure.DetailLevel.MEDIUM));
		if (partnerSlot) {
			perPerson.syncAnnualSalesToPartner
					.setFont(Theme.font(Font.PLAIN, 12));
			perPerson.syncAnnualSalesToPartner.setToolTipText(
					"""
							<html><body style='width:280px'>Copies these amounts from the first person. Untick to set this person's own.</body></html>""");
		}
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(
				ThemeSwatches.checkedLabel("Money released each year", partnerSlot
						? perPerson.syncAnnualSalesToPartner : null),
				com.zalreren.cashure.DetailLevel.HIGH));
		giaSale.setToolTipText("The most GIA to sell each year, to invest in the order below (0 = none).");
		giltsSkim.setToolTipText("The most maturing gilt money to release each year instead of reinvesting it"
				+ " in new gilts (0 = none).");
		bondsSkim.setToolTipText("The most maturing bond money to release each year instead of reinvesting it"
				+ " in new bonds (0 = none).");
		ThemeSwatches.StepList releaseSteps = ThemeSwatches.stepList(
				new ThemeSwatches.StepSpec[] {
				new ThemeSwatches.StepSpec("Sell from GIA", Accounts.IncomeType.GIA, null,
						"""
								<html><body style='width:300px'>Each year, sell up to this amount from your GIA so it can be invested in the order below, for example moved into your ISA. "CGT-free amount" sells only as much as this year's CGT allowance covers.</body></html>""",
						giaSale),
				new ThemeSwatches.StepSpec("From maturing gilts", Accounts.IncomeType.GILTS, null,
						"""
								<html><body style='width:300px'>Each year, take up to this amount from gilts that mature and are set to be reinvested, and invest it in the order below instead of in new gilts. (Gilts that aren't set to be reinvested release all their money anyway.)</body></html>""",
						giltsSkim),
				new ThemeSwatches.StepSpec("From maturing fixed-rate bonds", Accounts.IncomeType.BONDS, null,
						"""
								<html><body style='width:300px'>Each year, take up to this amount from fixed-rate bonds that mature and are set to be reinvested, and invest it in the order below instead of in new bonds. "Interest only" takes just the interest earned since each bond was bought.</body></html>""",
						bondsSkim)});
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(releaseSteps,
				com.zalreren.cashure.DetailLevel.HIGH));

		if (partnerSlot) {
			perPerson.syncTopUpsToPartner
					.setFont(Theme.font(Font.PLAIN, 12));
			perPerson.syncTopUpsToPartner.setToolTipText(
					"""
							<html><body style='width:280px'>Copies this list's order and amounts from the first person. Untick to set this person's own.</body></html>""");
		}
		JButton resetTopUpsButton = ThemeSwatches.textButton("Reset to default");
		resetTopUpsButton.setToolTipText("Restores this list's order and amounts to how they started.");
		// This must write the same defaults that topUpOrderResetVisibility checks: the enum order,
		// this person's own defaultTopUps, and "5" for both maturity years. Otherwise the button
		// stays shown after a reset.
		resetTopUpsButton.addActionListener(e -> {
			topUpOrderList.replaceItems(
					java.util.List.of(PensionProjection2.TopUpTarget.values()));
			for (PensionProjection2.TopUpTarget t : PensionProjection2.TopUpTarget.values())
				perPerson.topUpFor(t).setValue(perPerson.defaultTopUps.get(t));
			// Written as the text "5" so that the trimmed-text default check matches it.
			perPerson.bondsTopUpMaturityYears.setText("5");
			FormComponents.markValid(perPerson.bondsTopUpMaturityYears);
			perPerson.giltsTopUpMaturityYears.setText("5");
			FormComponents.markValid(perPerson.giltsTopUpMaturityYears);
			DiffHighlighter.compareTables(slots, slotsB);
			javax.swing.SwingUtilities.invokeLater(() -> DiffHighlighter.compareTables(slots, slotsB));
		});
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(
				ThemeSwatches.labelWithControl("Order of investments", resetTopUpsButton,
						partnerSlot ? perPerson.syncTopUpsToPartner : null),
				com.zalreren.cashure.DetailLevel.MEDIUM));

		// Amounts shown beside the two always-first rows.
		JLabel pensionRowAmounts = ThemeSwatches.smallLabel("");
		JLabel savingsRowAmounts = ThemeSwatches.smallLabel("");
		Runnable refreshSurplusRowAmounts = () -> {
			// Shows the Tax tab contribution fields as typed, refreshed on every edit of either
			// field.
			pensionRowAmounts.setText(
					formatPounds(taxPensionTopUpNetContribution.getText()) + " net · "
							+ formatPounds(taxPensionTopUpGrossContribution.getText()) + " gross /yr");
			savingsRowAmounts.setText("top up to " + formatPounds(bufferField.getText()) + " buffer");
		};
		refreshSurplusRowAmounts.run();
		addChangeListener(taxPensionTopUpNetContribution, refreshSurplusRowAmounts);
		addChangeListener(taxPensionTopUpGrossContribution, refreshSurplusRowAmounts);
		// The buffer field is the same one used in withdrawal step 2. Editing it there also
		// updates the savings top-up row.
		addChangeListener(bufferField, refreshSurplusRowAmounts);
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(
				ThemeSwatches.checkedLabel("Always first", null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		// Always first: the pension contribution, then the savings buffer.
		ThemeSwatches.StepList alwaysFirstSteps = ThemeSwatches.numberedStepList(
				1,
				new ThemeSwatches.StepSpec[] {
				new ThemeSwatches.StepSpec("DC pension", Accounts.IncomeType.PRIVATE_PENSION,
						"""
								<html><body style='width:300px'>The pension contribution set on the Tax tab. It is paid in first whenever there is a surplus, whatever the order below, and only for the part not already covered by your own pension contributions that year.</body></html>""",
						null, pensionRowAmounts),
				new ThemeSwatches.StepSpec("Savings", Accounts.IncomeType.SAVINGS,
						"Tops your savings back up to the buffer (step 2 of the order of withdrawals)",
						null, savingsRowAmounts)});
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(alwaysFirstSteps,
				com.zalreren.cashure.DetailLevel.MEDIUM));
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(
				ThemeSwatches.checkedLabel("Then, in this order", null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(topUpOrderList,
				com.zalreren.cashure.DetailLevel.MEDIUM));
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(
				ThemeSwatches.checkedLabel("Anything left", null),
				com.zalreren.cashure.DetailLevel.MEDIUM));
		// Anything left stays in savings, numbered after all the steps above.
		ThemeSwatches.StepList anythingLeftSteps = ThemeSwatches.numberedStepList(
				2 + PensionProjection2.TopUpTarget.values().length + 1,
				new ThemeSwatches.StepSpec[] {
				new ThemeSwatches.StepSpec("Savings", Accounts.IncomeType.SAVINGS,
						"Whatever surplus is left after the steps above stays in savings",
						null, ThemeSwatches.smallLabel("remaining surplus"))});
		addFullWidth(panel, c, row++, ComponentVisibility.bindVisibility(anythingLeftSteps,
				com.zalreren.cashure.DetailLevel.MEDIUM));

		c.insets = new Insets(5, 4, 5, 4);

		// Reset is offered iff this person sets their own list and anything the reset
		// restores differs from default: the order, the amounts or the maturity years.
		Runnable topUpOrderResetVisibility = () -> resetTopUpsButton.setVisible(
				!(partnerSlot && perPerson.syncTopUpsToPartner.isSelected())
						&& (!topUpOrderList.copyItems().equals(
								java.util.List.of(PensionProjection2.TopUpTarget.values()))
								|| !java.util.Arrays.stream(PensionProjection2.TopUpTarget.values()).allMatch(
										t -> perPerson.topUpFor(t).matchesValue(perPerson.defaultTopUps.get(t)))
								|| !perPerson.bondsTopUpMaturityYears.getText().trim().equals("5")
								|| !perPerson.giltsTopUpMaturityYears.getText().trim().equals("5")));
		// Maturity years count as default only when their trimmed text is exactly "5", so "05" or
		// "5.0" keeps the reset shown. The default check covers every TopUpTarget, so each
		// target's field needs its own listener here.
		topUpOrderList.addChangeListener(topUpOrderResetVisibility);
		perPerson.isaTopUp.addChangeListener(topUpOrderResetVisibility);
		perPerson.giaTopUp.addChangeListener(topUpOrderResetVisibility);
		perPerson.bondsTopUp.addChangeListener(topUpOrderResetVisibility);
		perPerson.giltsTopUp.addChangeListener(topUpOrderResetVisibility);
		addChangeListener(perPerson.bondsTopUpMaturityYears, topUpOrderResetVisibility);
		addChangeListener(perPerson.giltsTopUpMaturityYears, topUpOrderResetVisibility);
		if (partnerSlot) {
			perPerson.syncTopUpsToPartner.addActionListener(e -> topUpOrderResetVisibility.run());
		}
		topUpOrderResetVisibility.run();

		if (partnerSlot) {
			// The second person can follow the first person's settings, section by section;
			// a followed section shows the first person's values and is locked.
			final PlanForm p1 = mirrorAll[0];


			// Values are copied only while the tick is on. Unticking leaves the copied values in
			// place and just unlocks them for editing.
			Runnable applyMode = () -> {
				boolean on = perPerson.syncWithdrawalStrategyToPartner.isSelected();
				if (on) {
					// Changing the selection fires this combo box's own item listeners, so the
					// explanation and the visible settings panel follow the copied mode.
					withdrawalMode.setSelectedItem(p1.withdrawalMode.getSelectedItem());
					// All three strategies' settings are copied, not just the selected one's.
					guardrailPanel.copyFrom(p1.guytonKlingerSettings);
					vanguardPanel.copyFrom(p1.vanguardDynamicSpendingSettings);
					dynamicDiscretionarySpendingPanel.copyFrom(
							p1.dynamicDiscretionarySpendingSettings);
					perPerson.essentialSpendingFloor
							.setSelected(p1.essentialSpendingFloor.isSelected());
				}
				// The enabled states are set on every run, ticked or not, so the lock always
				// matches the tick.
				perPerson.essentialSpendingFloor.setEnabled(!on);
				withdrawalMode.setEnabled(!on);
				guardrailPanel.setEnabled(!on);
				vanguardPanel.setEnabled(!on);
				dynamicDiscretionarySpendingPanel.setEnabled(!on);
			};
			// Item listeners fire for the deselection as well as the selection. Each run copies
			// the first person's current state, so the repeat gives the same result.
			p1.withdrawalMode.addItemListener(e -> applyMode.run());
			p1.guytonKlingerSettings.addChangeListener(applyMode);
			p1.vanguardDynamicSpendingSettings.addChangeListener(applyMode);
			p1.dynamicDiscretionarySpendingSettings.addChangeListener(applyMode);
			p1.essentialSpendingFloor.addActionListener(e -> applyMode.run());
			bindCheckBoxToCommit(perPerson, perPerson.syncWithdrawalStrategyToPartner, applyMode);
			// Run once now so the copy and the lock match the tick's state when the panel is
			// built.
			applyMode.run();

			// Following copies the three draw settings and both lists, and locks them.
			Runnable applyDrawOrder = () -> {
				boolean on = perPerson.syncIncomeDrawOrderToPartner.isSelected();
				if (on) {
					// Writing these text fields fires their document listeners. That reruns the
					// reset check and the savings top-up row amount.
					pensionPercentField.setText(p1.privatePensionBasicRateDrawPercent.getText());
					bufferField.setText(p1.savingsBufferTarget.getText());
					giaCgtExemptDraw.copyFrom(p1.giaCgtExemptDraw);
					drawOrderList.replaceItems(p1.middleDrawOrder.copyItems());
					lastResortDrawOrder.replaceItems(p1.lastResortDrawOrder.copyItems());
				}
				pensionPercentField.setEnabled(!on);
				bufferField.setEnabled(!on);
				giaCgtExemptDraw.setEnabled(!on);
				// The whole numbered steps block is locked, not just its individual fields.
				drawSteps.setEnabled(!on);
				drawOrderList.setEnabled(!on);
				lastResortDrawOrder.setEnabled(!on);
				// Following hides the reset button, so its visibility is rechecked after every
				// copy and after the tick changes.
				drawingOrderResetVisibility.run();
			};
			// Setting the first person's text with setText replaces the whole document, which
			// fires a removal and then an insertion. Each edit therefore runs the copy twice, and
			// only the second run sees the final text.
			DocumentListener followOrderSettings = new DocumentListener() {

				@Override
				public void insertUpdate(DocumentEvent e) {
					applyDrawOrder.run();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					applyDrawOrder.run();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					applyDrawOrder.run();
				}
			};
			// The first person's percent and buffer are plain text fields. Their document
			// listeners follow every edit as it is typed.
			p1.privatePensionBasicRateDrawPercent.getDocument().addDocumentListener(followOrderSettings);
			p1.savingsBufferTarget.getDocument().addDocumentListener(followOrderSettings);
			p1.giaCgtExemptDraw.addChangeListener(applyDrawOrder);
			p1.middleDrawOrder.addChangeListener(applyDrawOrder);
			p1.lastResortDrawOrder.addChangeListener(applyDrawOrder);
			bindCheckBoxToCommit(perPerson, perPerson.syncIncomeDrawOrderToPartner, applyDrawOrder);
			// Apply the current follow state at build time, as for the strategy section.
			applyDrawOrder.run();

			// Following copies the three release amounts.
			Runnable applyAnnualSales = () -> {
				boolean on = perPerson.syncAnnualSalesToPartner.isSelected();
				if (on) {
					giaSale.copyFrom(p1.giaSale);
					giltsSkim.copyFrom(p1.giltsSkim);
					bondsSkim.copyFrom(p1.bondsSkim);
				}
				// This section has no reset button, so only the steps block needs locking.
				releaseSteps.setEnabled(!on);
			};
			p1.giaSale.addChangeListener(applyAnnualSales);
			p1.giltsSkim.addChangeListener(applyAnnualSales);
			p1.bondsSkim.addChangeListener(applyAnnualSales);
			bindCheckBoxToCommit(perPerson, perPerson.syncAnnualSalesToPartner, applyAnnualSales);
			// Run once so the release amounts match the tick at build time.
			applyAnnualSales.run();

			Runnable applyTopUps = () -> {
				boolean on = perPerson.syncTopUpsToPartner.isSelected();
				if (on) {
					topUpOrderList.replaceItems(p1.topUpOrder.copyItems());
					perPerson.giaTopUp.copyFrom(p1.giaTopUp);
					perPerson.bondsTopUp.copyFrom(p1.bondsTopUp);
					perPerson.giltsTopUp.copyFrom(p1.giltsTopUp);
					perPerson.isaTopUp.copyFrom(p1.isaTopUp);
					perPerson.bondsTopUpMaturityYears.setText(p1.bondsTopUpMaturityYears.getText());
					perPerson.giltsTopUpMaturityYears.setText(p1.giltsTopUpMaturityYears.getText());
				}
				// The always-first and anything-left rows are locked together with the list, so
				// the whole investment section reads as followed.
				topUpOrderList.setEnabled(!on);
				alwaysFirstSteps.setEnabled(!on);
				anythingLeftSteps.setEnabled(!on);
				// Following hides this reset button too, so it is rechecked after each copy.
				topUpOrderResetVisibility.run();
			};
			p1.topUpOrder.addChangeListener(applyTopUps);
			p1.giaTopUp.addChangeListener(applyTopUps);
			p1.bondsTopUp.addChangeListener(applyTopUps);
			p1.giltsTopUp.addChangeListener(applyTopUps);
			p1.isaTopUp.addChangeListener(applyTopUps);
			addChangeListener(p1.bondsTopUpMaturityYears, applyTopUps);
			addChangeListener(p1.giltsTopUpMaturityYears, applyTopUps);
			bindCheckBoxToCommit(perPerson, perPerson.syncTopUpsToPartner, applyTopUps);
			// Run once so the investment list matches the tick at build time.
			applyTopUps.run();
		}

		// Take the slack.
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		panel.add(Box.createVerticalGlue(), c);

		return panel;
	}

}
