/*
 * Holds the stamp-duty rate table, shows on a link button whether it differs from the default
 * table, and edits it in a modal dialog. The dialog builds one table model per region and buyer
 * type from the current rates. Picking a region swaps which models the buyer-type tables show. On
 * OK every model is parsed into a RateTableBuilder, and the built table replaces the stored one,
 * running the change callback only when it differs. saveState and restoreState convert the rates
 * to and from nested maps keyed by enum names.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.StampDuty;
import com.zalreren.cashure.StampDuty.BuyerType;
import com.zalreren.cashure.StampDuty.RateTable;
import com.zalreren.cashure.StampDuty.RateTableBuilder;
import com.zalreren.cashure.StampDuty.Region;
import com.zalreren.cashure.StampDuty.TaxBand;
import com.zalreren.cashure.plan.PropertyParser;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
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
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Button and modal editor for the stamp-duty rates: bands per region and
 * buyer type, plus the first-time buyer relief limit for each region.
 */
final class DutyRatesEditor implements Stateful {
	/**
	 * Replaced only by resetDuty, restoreState or a changed OK in the editor; each of these calls
	 * refreshText afterwards so the button label matches.
	 */
	private StampDuty.RateTable duty = StampDuty.defaultRateTable();
	private final JButton button = PensionAccessUi.linkButton("");
	private Runnable onChange = () -> {};

	DutyRatesEditor() {
		button.putClientProperty("noAutoRecompute", Boolean.TRUE);
		button.addActionListener(e -> showEditor(button));
		// Sets the label and tooltip before the first edit, so the button never shows empty text.
		refreshText();
	}

	void setOnChange(Runnable onChange) {
		// A null callback becomes a no-op, so showEditor can call run without checking.
		this.onChange = onChange == null ? () -> {} : onChange;
	}

	StampDuty.RateTable getDuty() { return duty; }

	/**
	 * Unlike an OK in the editor, this does not run onChange.
	 */
	void resetDuty() {
		duty = StampDuty.defaultRateTable();
		refreshText();
	}

	JButton getButton() { return button; }

	private void refreshText() {
		// Compared by equals against a freshly built default table, so any changed band or limit
		// in any region shows "customised".
		boolean custom = !duty.equals(StampDuty.defaultRateTable());
		button.setText(custom ? "customised -- edit..." : "today's UK rates -- edit...");
		button.setToolTipText(
				"<html><body style='width:300px'>" +
				"Stamp duty (SDLT in England and Northern Ireland, LBTT in " +
				"Scotland, LTT in Wales) on a property bought in a future " +
				"year, and on the smaller home in a downsize. Click to see " +
				"or change the bands, the higher rates for second homes and " +
				"buy-to-lets, and first-time buyer relief." +
				"</body></html>");
	}

	static String[] regionNames() {
		Region[] values = Region.values();
		String[] names = new String[values.length];
		// Labels come out in Region.values() order, so the combo holds one entry per region in
		// enum order.
		for (int i = 0; i < values.length; i++) names[i] = values[i].label;
		return names;
	}

	static Region regionOf(Object selection) {
		return PropertyParser.parseRegion(selection);
	}

	@Override
	public Map<String, Object> saveState() {
		// Shape per region: {"<BuyerType name>": [[threshold, rate], ...] for each buyer type,
		// "firstTimeBuyerMaxPrice": limit}. Rates are saved as fractions, e.g. 0.05, not as
		// percentages.
		Map<String, Object> out = new LinkedHashMap<>();
		for (Region region : Region.values()) {
			Map<String, Object> entry = new LinkedHashMap<>();
			for (BuyerType type : BuyerType.values()) {
				List<List<Double>> bands = new ArrayList<>();
				for (TaxBand b : duty.bandsFor(region, type)) {
					bands.add(List.of(b.threshold(), b.rate()));
				}
				entry.put(type.name(), bands);
			}
			entry.put("firstTimeBuyerMaxPrice", duty.firstTimeLimit(region));
			out.put(region.name(), entry);
		}
		return out;
	}

	@Override
	public void restoreState(Map<String, Object> state, List<String> warnings) {
		duty = com.zalreren.cashure.plan.PlanRulesReader.parseStampDuty(state, warnings);
		refreshText();
	}

	// Thresholds are shown as whole pounds, rates as percentages.
	private static String formatAmount(double value) {
		// For example, 250000.0 becomes "250,000"; pence are rounded away.
		return String.format(Locale.UK, "%,.0f", value);
	}

	private static String formatRate(double percent) {
		// Trailing zeros and then a bare point are removed: 5.0 gives "5.0000", then "5.", then
		// "5"; 2.5 gives "2.5". Zero strips to an empty string, which the next line turns back
		// into "0".
		String text = String.format(Locale.UK, "%.4f", percent).replaceAll("0+$", "").replaceAll("\\.$", "");
		return text.isEmpty() ? "0" : text;
	}

	private static DefaultTableModel buildTableModel(List<TaxBand> bands) {
		DefaultTableModel model = new DefaultTableModel(new Object[] {"From (£)", "Rate on the part above (%)"}, 0);
		for (TaxBand b : bands) {
			model.addRow(new Object[] {formatAmount(b.threshold()), formatRate(b.rate() * 100.0)});
		}
		return model;
	}

	// Strips thousands separators, pound and percent signs before parsing.
	private static double parseAmount(Object cell) {
		// "£1,500" parses as 1500. An empty cell, such as a newly added row, makes parseDouble
		// throw NumberFormatException, which the editor's retry loop catches.
		return Double.parseDouble(String.valueOf(cell).replace(",", "").replace("£", "").replace("%", "").trim());
	}

	/**
	 * Modal editor: a region pick, then the bands per buyer type plus the
	 * first-time limit for that region. Cancel leaves the stored value
	 * untouched; an invalid row shows an inline error and reopens the dialog.
	 */
	private void showEditor(Component anchor) {
		// Models for every region are built up front, so edits made in one region survive
		// switching to another; nothing is parsed until OK.
		Map<Region, Map<BuyerType, DefaultTableModel>> models = new EnumMap<>(Region.class);
		Map<Region, JTextField> limits = new EnumMap<>(Region.class);
		for (Region region : Region.values()) {
			Map<BuyerType, DefaultTableModel> byType = new EnumMap<>(BuyerType.class);
			for (BuyerType type : BuyerType.values()) {
				byType.put(type, buildTableModel(duty.bandsFor(region, type)));
			}
			models.put(region, byType);
			limits.put(region, new JTextField(formatAmount(duty.firstTimeLimit(region)), 9));
		}
		JComboBox<String> regionPick = new JComboBox<>(regionNames());
		JTable[] tables = new JTable[BuyerType.values().length];
		JTabbedPane tabs = new JTabbedPane();
		for (BuyerType type : BuyerType.values()) {
			// Tables start on the England and Northern Ireland models; refreshRegion swaps in
			// other regions' models later.
			JTable table = new JTable((TableModel) models.get(Region.ENGLAND_NI).get(type));
			table.setRowHeight(Theme.font(Font.PLAIN, 12).getSize() + 10);
			tables[type.ordinal()] = table;
			JButton add = new JButton("Add band");
			JButton remove = new JButton("Remove band");
			add.addActionListener(e -> {
				// Ending an open edit first writes the typed value into the model before the row
				// count changes.
				if (table.isEditing()) table.getCellEditor().stopCellEditing();
				((DefaultTableModel) table.getModel()).addRow(new Object[] {"", ""});
			});
			remove.addActionListener(e -> {
				if (table.isEditing()) table.getCellEditor().stopCellEditing();
				int row = table.getSelectedRow();
				// With no row selected getSelectedRow returns -1 and nothing is removed.
				if (row >= 0) ((DefaultTableModel) table.getModel()).removeRow(row);
			});
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
			buttons.add(add);
			buttons.add(remove);
			JPanel tabPanel = new JPanel(new BorderLayout());
			JScrollPane scroller = new JScrollPane(table);
			scroller.setPreferredSize(new Dimension(420, 150));
			tabPanel.add(scroller, BorderLayout.CENTER);
			tabPanel.add(buttons, BorderLayout.SOUTH);
			tabs.addTab(type.label, tabPanel);
		}
		// One card per region, keyed by region.name(), so the relief field shown always belongs to
		// the selected region.
		JPanel relief = new JPanel(new CardLayout());
		for (Region region : Region.values()) {
			JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
			row.add(new JLabel("First-time buyer relief is lost above (£, 0 = no limit):"));
			row.add(limits.get(region));
			relief.add(row, region.name());
		}
		JLabel error = new JLabel(" ");
		error.setForeground(Theme.adaptiveColor(0xB42828, 0xE47B71));
		JLabel hint = new JLabel("<html>Each row: from that price up, this rate is charged on every £ until the next row. A first-time buyer table that is empty (Wales has none) means first-time buyers pay the standard rates. Thresholds are applied to the price in the year of purchase and don't rise with inflation.</html>");
		hint.setPreferredSize(new Dimension(420, 60));
		Runnable refreshRegion = () -> {
			Region region = regionOf(regionPick.getSelectedItem());
			for (BuyerType type : BuyerType.values()) {
				JTable table = tables[type.ordinal()];
				// Ending the edit before setModel writes the pending value into the old region's
				// model instead of dropping it.
				if (table.isEditing()) table.getCellEditor().stopCellEditing();
				table.setModel(models.get(region).get(type));
			}
			((CardLayout) relief.getLayout()).show(relief, region.name());
		};
		regionPick.addActionListener(e -> refreshRegion.run());
		JPanel form = new JPanel(new BorderLayout(0, 6));
		JPanel regionLine = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		regionLine.add(new JLabel("Where the property is:"));
		regionLine.add(regionPick);
		form.add(regionLine, BorderLayout.NORTH);
		JPanel middle = new JPanel(new BorderLayout());
		middle.add(tabs, BorderLayout.CENTER);
		middle.add(relief, BorderLayout.SOUTH);
		form.add(middle, BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		south.add(hint, BorderLayout.CENTER);
		south.add(error, BorderLayout.SOUTH);
		form.add(south, BorderLayout.SOUTH);
		// The same form and models are reshown after a parse error, so the user's entries are kept
		// while they correct a row.
		while (true) {
			int choice = JOptionPane.showConfirmDialog(anchor, form, "Stamp duty rates",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			// Cancel or closing the dialog returns without touching duty; the edited models are
			// local to this call and are discarded.
			if (choice != JOptionPane.OK_OPTION) return;
			// Commit a cell edit still open when OK was clicked, so the typed value is parsed and
			// a reshown dialog starts with no edit open.
			for (JTable table : tables) {
				if (table.isEditing()) table.getCellEditor().stopCellEditing();
			}
			try {
				RateTableBuilder builder = new RateTableBuilder();
				for (Region region : Region.values()) {
					for (BuyerType type : BuyerType.values()) {
						DefaultTableModel model = models.get(region).get(type);
						List<TaxBand> parsed = new ArrayList<>();
						for (int row = 0; row < model.getRowCount(); row++) {
							double threshold = parseAmount(model.getValueAt(row, 0));
							double percent = parseAmount(model.getValueAt(row, 1));
							// Range failures are thrown as NumberFormatException so they share the
							// single catch below; a rate of 120 or a threshold of -1 is rejected.
							if (threshold < 0 || percent < 0 || percent > 100) throw new NumberFormatException("range");
							// Percent becomes a fraction: an entered "5" is stored as 0.05.
							parsed.add(new TaxBand(threshold, percent / 100.0));
						}
						builder.withBands(region, type, parsed);
					}
					String limitText = limits.get(region).getText().replace(",", "").replace("£", "").trim();
					// An empty limit field means 0, which the label describes as no limit. Text
					// that is not a number throws here and is caught like a bad band.
					builder.withFirstTimeLimit(region, limitText.isEmpty() ? 0.0 : Double.parseDouble(limitText));
				}
				RateTable next = builder.build();
				// Only store and notify when the rates actually changed.
				if (!next.equals(duty)) {
					duty = next;
					refreshText();
					onChange.run();
				}
				return;
			} catch (NumberFormatException badRow) {
				// The message stays on the form, and the loop shows the dialog again.
				error.setText("Each band needs a price (£0 or more) and a rate between 0 and 100.");
			}
		}
	}
}
