package com.zalreren.cashure.ui;

import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.FontSize;
import com.zalreren.cashure.YearSeries;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * The growth scenario section of the Plan Inputs panel: the scenario combo and
 * the rate, backtest and Monte Carlo rows that depend on it.
 */
class PlanInputsPanel extends JPanel {
	final JComboBox<String> growthScenario;
	final JTextField customGrowthRate;
	final JTextField customInflationRate;
	final JTextField customGrowthStddev;
	final JComboBox<Integer> monteCarloIterations;
	final JComboBox<Integer> gbmMonteCarloIterations;
	final JTextField gbmRealDriftPercent;
	final JTextField gbmVolatilityPercent;
	final JButton monteCarloReshuffleBtn;
	LabeledRow growthRateRow;
	LabeledRow inflationRateRow;
	LabeledRow stddevRateRow;
	LabeledRow ftseBacktestFromRow;
	LabeledRow jstBacktestFromRow;
	LabeledRow monteCarloIterationsRow;
	LabeledRow gbmMonteCarloIterationsRow;
	LabeledRow gbmDriftRow;
	LabeledRow gbmVolatilityRow;
	private enum DrawerState { CLOSED, COLLAPSED, EXPANDED }

	/**
	 * Slider whose stops are the {@link FontSize} values, each labelled with an
	 * "A" painted at that level's size.
	 */
	static final class LabelledEnumSlider extends JSlider {
		LabelledEnumSlider(FontSize[] levels) {
			// The range runs over array positions while the start value and the label keys use
			// ordinals, so this only lines up when levels is the full FontSize set in ordinal
			// order.
			super(0, levels.length - 1, FontSize.getLevel().ordinal());
			Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
			Font base = new JLabel().getFont();
			for (FontSize level : levels) {
				JLabel marker = new JLabel("A");
				// Math.round returns a long, which widens to float but not int, so this calls
				// deriveFont(float) and sets the point size rather than the style. For example, a
				// scale of 1.25 gives 15.
				marker.setFont(base.deriveFont(Math.round(12.0 * level.getScale())));
				marker.setForeground(Palette.labelForeground);
				// Every marker reads "A", so the level name is what tells the stops apart for
				// assistive tools.
				marker.getAccessibleContext().setAccessibleName(level.getDisplayName());
				labels.put(level.ordinal(), marker);
			}
			setLabelTable(labels);
			setPaintLabels(true);
		}

	}
	private String scenarioDescription;

	/**
	 * Shows the rows that apply to the selected scenario and updates the rate
	 * tooltips and the scenario description.
	 */
	private void refreshControls() {
		// The checks below rely on fixed combo positions: 2 Custom, 3 Monte Carlo, 4 GBM, 5 to 7
		// replays, 8 and 9 backtests. Reordering the items breaks them.
		int idx = growthScenario.getSelectedIndex();
		boolean custom = idx == 2;
		boolean monteCarlo = idx == 3;
		boolean gbm = idx == 4;
		boolean history = ScenarioCatalog.isHistory(idx);
		boolean stochastic = monteCarlo || gbm;
		updateHistoricRatesLayout(history);
		// Fading happens only when leaving the history scenarios. It is not reversed here when a
		// history scenario is chosen.
		if (!history) {
			fadeHistoricRates(true);
		}
		// The growth rate is shown for Custom, Monte Carlo and the history
		// scenarios; inflation also for GBM.
		boolean showGrowthRate = custom || monteCarlo || history;
		boolean showInflationRate = showGrowthRate || gbm;
		growthRateRow.setVisible(showGrowthRate);
		inflationRateRow.setVisible(showInflationRate);
		// The stochastic tuning rows and the reshuffle button appear only at HIGH detail or above,
		// whatever the scenario.
		boolean advanced = DetailLevel.isAtLeast(DetailLevel.HIGH);
		ftseBacktestFromRow.setVisible(idx == 8);
		jstBacktestFromRow.setVisible(idx == 9);
		stddevRateRow.setVisible(monteCarlo && advanced);
		gbmDriftRow.setVisible(gbm && advanced);
		gbmVolatilityRow.setVisible(gbm && advanced);
		monteCarloIterationsRow.setVisible(monteCarlo && advanced);
		gbmMonteCarloIterationsRow.setVisible(gbm && advanced);
		monteCarloReshuffleBtn.setVisible(stochastic && advanced);
		// Tooltips spelling out what each rate field means for the active scenario.
		String custom2 = gbm
			? " Inflation is fixed, not randomised. The equity real return and volatility (below) are a single equity assumption, with no equity/bond split for ISAs and GIAs (use the DC pension's own Equity/bond split fields on the Assets tab if you want the pension to hold bonds). They are converted to a rate before inflation internally."
			: monteCarlo
			? " Used as the average of each run's randomly drawn yearly growth (see Growth std. dev. below). Inflation stays fixed and isn't randomised."
			: custom
			? " Used for the whole simulation. As a guide: conservative about 5%, average about 6% growth with about 3% inflation, high 8% or more growth."
			: " Used for any years of your plan after the chosen historic period (when the period is shorter than your plan).";
		// The same scenario note is appended to both the growth and inflation tooltips.
		growthRateRow.setRowToolTip("The yearly growth rate before inflation, as a percentage (for example, 6.27)." + custom2);
		inflationRateRow.setRowToolTip("The yearly inflation rate, as a percentage (for example, 2.83)." + custom2);
		// A plain-language note of what the selected scenario does.
		String description;
		switch (idx) {
			case 0: description = "Flat 5% growth (before inflation) and 3% inflation every year."; break;
			case 2: description = "Uses your own growth and inflation rates below, flat for the whole simulation."; break;
			case 3: description = "Runs the chosen number of simulations (Iterations, below), each with its own randomly drawn yearly growth. Inflation stays fixed. The results are ranked into percentiles."; break;
			case 4: description = "Runs the chosen number of simulations (Iterations, below) using Geometric Brownian Motion with fat-tailed (Student's t) shocks, based on the equity real return and volatility below (a single equity figure, with no equity/bond split). The results are ranked into percentiles."; break;
			case 5:
			case 6:
			case 7: description = "Replays real " + ScenarioCatalog.seriesFor(idx).getName() + " returns and UK inflation, year by year from today, to see whether your plan would have survived that period. Pick the period with the \"...\" button. Any years of your plan after it use the flat rates below."; break;
			case 8:
			case 9: description = "Replays every period of " + ScenarioCatalog.seriesFor(idx).getName() + " returns and UK inflation that is as long as your plan, starting in each year of history up to the one that ends at the latest annual figure. The results are ranked into percentiles, as in Monte Carlo. Pick a percentile to see which period it was."; break;
			// Index 1 and any unlisted index, including -1 with nothing selected, fall here.
			default: description = "Flat 6% growth (before inflation) and 3% inflation every year."; break;
		}
		// buildSummaryHtml reads this field, so refreshControls must run first. Otherwise the
		// field is null and the escaping throws.
		scenarioDescription = description;
		growthScenario.setToolTipText(description);
	}

	/**
	 * Builds the tooltip's HTML: the scenario description plus the settings of
	 * the current selection, one per line, each HTML-escaped.
	 */
	private String buildSummaryHtml() {
		int idx = growthScenario.getSelectedIndex();
		List<String> detail = new ArrayList<String>();
		// An index with no case adds no detail lines, leaving just the description and heading.
		switch (idx) {
			case 0: detail.add("Growth: 5%/yr"); detail.add("Inflation: 3%/yr"); break;
			case 1: detail.add("Growth: 6%/yr"); detail.add("Inflation: 3%/yr"); break;
			case 2:
				detail.add("Growth: " + customGrowthRate.getText().trim() + "%/yr");
				detail.add("Inflation: " + customInflationRate.getText().trim() + "%/yr");
				break;
			case 3:
				detail.add("Growth (mean): " + customGrowthRate.getText().trim() + "%/yr");
				detail.add("Growth std. dev.: " + customGrowthStddev.getText().trim() + "%/yr");
				detail.add("Inflation: " + customInflationRate.getText().trim() + "%/yr");
				detail.add("Iterations: " + monteCarloIterations.getSelectedItem());
				break;
			case 4:
				detail.add("Equity real return: " + gbmRealDriftPercent.getText().trim() + "%/yr");
				detail.add("Equity volatility: " + gbmVolatilityPercent.getText().trim() + "%/yr");
				detail.add("Inflation: " + customInflationRate.getText().trim() + "%/yr");
				detail.add("Iterations: " + gbmMonteCarloIterations.getSelectedItem());
				break;
			case 5:
			case 6:
			case 7: {
				YearSeries series = ScenarioCatalog.seriesFor(idx);
				int replayFrom = getPeriodStartYear(series);
				int periodLen = getPeriodYears(series);
				// For example, a start of 1970 and a length of 30 gives "1970-1999 (30 years)". If
				// either value is zero or less, the plan-length wording is used instead.
				detail.add(replayFrom > 0 && periodLen > 0
					? "Period: " + replayFrom + "-" + (replayFrom + periodLen - 1) + " (" + periodLen + " years)"
					: "Period: your plan length, ending " + series.getLastYear());
				detail.add("Growth after the period: " + customGrowthRate.getText().trim() + "%/yr");
				detail.add("Inflation after the period: " + customInflationRate.getText().trim() + "%/yr");
				break;
			}
			case 8:
			case 9: {
				YearSeries series = ScenarioCatalog.seriesFor(idx);
				// When a start year is set, the earliest replayed year is that year,
				// not the series' first year.
				int historyStart = getBacktestStartYear(series);
				// A start year of zero or less means unset.
				int earliest = historyStart > 0 ? historyStart : series.getFirstYear();
				detail.add("Every period of history as long as your plan, " + earliest + "-" + series.getLastYear());
				break;
			}
		}
		// The ampersand is replaced first so the entities added for "<" are not escaped a second
		// time. The fixed width makes long text wrap in the tooltip.
		StringBuilder html = new StringBuilder("<html><div style='width:320px'>")
			.append(scenarioDescription.replace("&", "&amp;").replace("<", "&lt;"))
			.append("<br><br><b>Current settings</b>");
		for (String line : detail) {
			html.append("<br>").append(line.replace("&", "&amp;").replace("<", "&lt;"));
		}
		return html.append("</div></html>").toString();
	}

}
