/*
 * Holds the text fields and checkbox for the four Guyton-Klinger percentages and the freeze rule,
 * and turns them into a GuardrailRules through toRules, which parses each field with a label built
 * from the caller's title. Every other path works on the same widgets: resetToDefaults writes the
 * classic values, copyFrom copies another panel's raw text, saveState and restoreState move them
 * to and from a map under fixed keys, and addChangeListener reports edits to a Runnable.
 */
package com.zalreren.cashure.ui;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import com.zalreren.cashure.GuardrailRules;

/**
 * Guyton-Klinger guardrail rules panel (configuration for
 * {@link com.zalreren.cashure.GuardrailRules}): two guardrails, a cut, a raise
 * and a freeze checkbox.
 */
class GuardrailPanel extends DiffHighlighter.DiffPanel implements Stateful {

	/**
	 * These defaults repeat those written by resetToDefaults and named in the tooltips, so a
	 * change to one belongs in all three; each field holds a percentage as typed, such as 20.
	 */
	private final JTextField upperGuardrail = FormComponents.createDecimalField("20");
	private final JTextField lowerGuardrail = FormComponents.createDecimalField("20");
	private final JTextField cutPercent = FormComponents.createDecimalField("10");
	private final JTextField raisePercent = FormComponents.createDecimalField("10");
	private final JCheckBox freezeBox =
			new ScalableCheckBox("Skip inflation increase after a negative return year", true);

	GuardrailPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);

		LabeledRow upperRow = new LabeledRow("Upper guardrail (%):", upperGuardrail);
		upperRow.setRowToolTip("How far above the initial withdrawal rate the current rate must rise before the Capital Preservation Rule cuts the withdrawal. The default of 20 matches the classic Guyton-Klinger method.");
		LabeledRow lowerRow = new LabeledRow("Lower guardrail (%):", lowerGuardrail);
		lowerRow.setRowToolTip("How far below the initial withdrawal rate the current rate must fall before the Prosperity Rule raises the withdrawal. The default of 20 matches the classic Guyton-Klinger method.");
		LabeledRow cutRow = new LabeledRow("Cut (%):", cutPercent);
		cutRow.setRowToolTip("The Capital Preservation Rule's cut to the withdrawal, applied when the upper guardrail is breached. The default of 10 matches the classic Guyton-Klinger method.");
		LabeledRow raiseRow = new LabeledRow("Raise (%):", raisePercent);
		raiseRow.setRowToolTip("The Prosperity Rule's raise to the withdrawal, applied when the lower guardrail is breached. The default of 10 matches the classic Guyton-Klinger method.");
		freezeBox.setToolTipText(
				"<html><body style='width:280px'>"
				+ "The Portfolio Management (\"freeze\") Rule. When ticked (the default), the year after a "
				+ "negative portfolio return doesn't get the normal inflation increase."
				+ "</body></html>");
		// Every row gets the same left alignment so BoxLayout's Y axis lines them up on one edge.
		for (JComponent c : new JComponent[] {
				upperRow, lowerRow, cutRow, raiseRow, freezeBox}) {
			c.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
		add(upperRow);
		add(Box.createVerticalStrut(10));
		add(lowerRow);
		add(Box.createVerticalStrut(10));
		add(cutRow);
		add(Box.createVerticalStrut(10));
		add(raiseRow);
		add(Box.createVerticalStrut(10));
		add(freezeBox);
	}

	/** Reset to defaults (classic Guyton-Klinger, freeze rule on). */
	void resetToDefaults() {
		upperGuardrail.setText("20");
		lowerGuardrail.setText("20");
		cutPercent.setText("10");
		raisePercent.setText("10");
		freezeBox.setSelected(true);
		FormComponents.markValid(upperGuardrail);
		FormComponents.markValid(lowerGuardrail);
		FormComponents.markValid(cutPercent);
		FormComponents.markValid(raisePercent);
	}

	/** Read a {@link GuardrailRules} from the fields, named for error messages. */
	GuardrailRules toRules(String title) throws FormComponents.FieldValidationException {
		// Fields are read top to bottom, so the first unreadable one throws
		// FieldValidationException before the rest are read; the label, such as title + " cut
		// percentage", names that field in the message.
		double upper = FormComponents.readDoubleValue(upperGuardrail, title + " upper guardrail");
		double lower = FormComponents.readDoubleValue(lowerGuardrail, title + " lower guardrail");
		double cut = FormComponents.readDoubleValue(cutPercent, title + " cut percentage");
		double raise = FormComponents.readDoubleValue(raisePercent, title + " raise percentage");
		return new GuardrailRules(upper, lower, cut, raise, freezeBox.isSelected());
	}

	/**
	 * Swing does not pass a container's enabled state on to its children, so each field and the
	 * checkbox is set here as well.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		upperGuardrail.setEnabled(enabled);
		lowerGuardrail.setEnabled(enabled);
		cutPercent.setEnabled(enabled);
		raisePercent.setEnabled(enabled);
		freezeBox.setEnabled(enabled);
	}

	/** Copy another guardrail panel's settings. */
	void copyFrom(GuardrailPanel other) {
		// Raw text is copied, not parsed numbers, so text that would fail toRules is copied as it
		// stands and fails there later.
		upperGuardrail.setText(other.upperGuardrail.getText());
		lowerGuardrail.setText(other.lowerGuardrail.getText());
		cutPercent.setText(other.cutPercent.getText());
		raisePercent.setText(other.raisePercent.getText());
		freezeBox.setSelected(other.freezeBox.isSelected());
	}

	@Override
	public java.util.Map<String, Object> saveState() {
		// Insertion order fixes the key order in the saved map; these keys must match the ones
		// restoreState reads.
		java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
		data.put("upperGuardrailPercent", upperGuardrail.getText());
		data.put("lowerGuardrailPercent", lowerGuardrail.getText());
		data.put("cutPercent", cutPercent.getText());
		data.put("raisePercent", raisePercent.getText());
		data.put("freezeAfterNegativeReturn", freezeBox.isSelected());
		return data;
	}

	@Override
	public void restoreState(java.util.Map<String, Object> data,
			java.util.List<String> warnings) {
		// Each key is read on its own with data.get, so an absent key passes null to
		// FormBinder.writeValue, along with a label for any warning it adds.
		FormBinder.writeValue(upperGuardrail, data.get("upperGuardrailPercent"),
				"Guyton-Klinger upper guardrail", warnings);
		FormBinder.writeValue(lowerGuardrail, data.get("lowerGuardrailPercent"),
				"Guyton-Klinger lower guardrail", warnings);
		FormBinder.writeValue(cutPercent, data.get("cutPercent"),
				"Guyton-Klinger cut", warnings);
		FormBinder.writeValue(raisePercent, data.get("raisePercent"),
				"Guyton-Klinger raise", warnings);
		FormBinder.writeValue(freezeBox, data.get("freezeAfterNegativeReturn"),
				"Guyton-Klinger freeze rule", warnings);
	}

	/** Fire {@code listener} whenever any field, or the freeze checkbox, changes. */
	void addChangeListener(Runnable listener) {
		for (JTextField field : new JTextField[] {
				upperGuardrail, lowerGuardrail, cutPercent, raisePercent}) {
			// One anonymous listener per field; insert, remove and attribute changes all run the
			// Runnable, so replacing a field's text with setText can run it more than once.
			field.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
				@Override
				public void insertUpdate(javax.swing.event.DocumentEvent event) { listener.run(); }
				@Override
				public void removeUpdate(javax.swing.event.DocumentEvent event) { listener.run(); }
				@Override
				public void changedUpdate(javax.swing.event.DocumentEvent event) { listener.run(); }
			});
		}
		// The checkbox reports through an ActionListener, which runs on a user click; setSelected
		// calls such as those in resetToDefaults and copyFrom do not fire it, while their setText
		// calls do fire the document listeners.
		freezeBox.addActionListener(event -> listener.run());
	}
}
