/*
 * Holds the Vanguard spending band as two decimal text fields, a ceiling defaulting to 5 and a
 * floor defaulting to 2.5. parseSpendingBand turns their text into a Thresholds, while saveState,
 * restoreState and copyFrom move the raw text instead. addChangeListener lets callers react to
 * edits.
 */
package com.zalreren.cashure.ui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The two percentage fields bounding how far Vanguard dynamic spending may rise or fall from one
 * year to the next.
 */
class VanguardSpendingPanel extends DiffHighlighter.DiffPanel implements Stateful {

	/**
	 * These defaults must match the texts resetDefaults writes back and the values the tooltips
	 * quote.
	 */
	private final JTextField ceilingField = FormComponents.createDecimalField("5");
	private final JTextField floorField = FormComponents.createDecimalField("2.5");

	VanguardSpendingPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);

		LabeledRow ceilingRow = new LabeledRow("Ceiling (%):", ceilingField);
		ceilingRow.setRowToolTip("The most the withdrawal may rise from one year to the next "
				+ "(in real terms, on top of the normal inflation adjustment), even if the plain "
				+ "percentage-of-portfolio figure would be higher. The default of 5 matches "
				+ "Vanguard's own published example.");

		LabeledRow floorRow = new LabeledRow("Floor (%):", floorField);
		floorRow.setRowToolTip("The most the withdrawal may fall from one year to the next "
				+ "(in real terms), even if the plain percentage-of-portfolio figure would be "
				+ "lower. The default of 2.5 matches Vanguard's own published example.");

		add(ceilingRow);
		add(Box.createVerticalStrut(10));
		add(floorRow);
	}

	void resetDefaults() {
		ceilingField.setText("5");
		floorField.setText("2.5");
		// Marks both fields valid after the reset.
		FormComponents.markValid(ceilingField);
		FormComponents.markValid(floorField);
	}

	/**
	 * The label prefixes each field's error description, so "Plan A" yields "Plan A ceiling
	 * percentage". The ceiling is read first, so when both fields are bad only the ceiling's error
	 * is thrown. No range check happens here.
	 */
	com.zalreren.cashure.Thresholds parseSpendingBand(String label) throws FormComponents.FieldValidationException {
		double ceiling = FormComponents.readDoubleValue(ceilingField, label + " ceiling percentage");
		double floor = FormComponents.readDoubleValue(floorField, label + " floor percentage");
		return new com.zalreren.cashure.Thresholds(ceiling, floor);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Swing does not pass enabled state to children, so each field is set explicitly.
		super.setEnabled(enabled);
		ceilingField.setEnabled(enabled);
		floorField.setEnabled(enabled);
	}

	/** Copy the field text of another panel into this one. */
	void copyFrom(VanguardSpendingPanel source) {
		// setText fires document events, so listeners added by addChangeListener run during a
		// copy.
		ceilingField.setText(source.ceilingField.getText());
		floorField.setText(source.floorField.getText());
	}

	@Override
	public Map<String, Object> saveState() {
		Map<String, Object> out = new LinkedHashMap<>();
		// Raw text is stored, not parsed numbers, so even unparseable entries round-trip. The keys
		// must match those read in restoreState.
		out.put("ceilingPercent", ceilingField.getText());
		out.put("floorPercent", floorField.getText());
		return out;
	}

	@Override
	public void restoreState(Map<String, Object> state, List<String> warnings) {
		FormBinder.writeValue(ceilingField, state.get("ceilingPercent"),
				"Vanguard dynamic spending ceiling", warnings);
		FormBinder.writeValue(floorField, state.get("floorPercent"),
				"Vanguard dynamic spending floor", warnings);
	}

	/** Run {@code onChange} whenever either percentage field's text changes. */
	void addChangeListener(Runnable onChange) {
		// Each call adds new listeners. Replacing non-empty text with setText fires a remove and
		// then an insert, so onChange can run twice per change.
		for (JTextField field : new JTextField[]{ceilingField, floorField}) {
			field.getDocument().addDocumentListener(new DocumentListener() {
				@Override public void insertUpdate(DocumentEvent e) { onChange.run(); }
				@Override public void removeUpdate(DocumentEvent e) { onChange.run(); }
				@Override public void changedUpdate(DocumentEvent e) { onChange.run(); }
			});
		}
	}
}
