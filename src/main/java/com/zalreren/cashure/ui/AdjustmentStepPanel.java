/*
 * A form panel holding one percentage field for the spending adjustment step, defaulting to 15.
 * Callers read it as a Percentage through toStep, persist it as raw text under the
 * "adjustmentPercent" key, and subscribe to edits through onChange.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.Percentage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel holding the dynamic discretionary spending adjustment step, as a
 * percentage of the full flexible amount.
 */
class AdjustmentStepPanel extends DiffHighlighter.DiffPanel implements Stateful {

    private final JTextField stepField;

    AdjustmentStepPanel() {
        super();
        // The initial text must match the default that resetStep writes back.
        stepField = FormComponents.createDecimalField("15");

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);

        LabeledRow row = new LabeledRow("Adjustment step (%):", stepField);
        row.setRowToolTip(
                "<html><body style='width:300px'>Each year that market growth falls "
                + "below inflation, this person's flexible spending (Spending section "
                + "on the Personal tab) is cut by this percentage of the full flexible "
                + "amount, which reduces target spending by the same \u00a3.<br><br>"
                + "In the first year growth recovers above inflation, the cut stays as "
                + "it is. From the second year in a row above inflation, it is restored "
                + "by the same step each year, up to the full flexible amount."
                + "<br><br>The default of 15 takes about seven qualifying years to cut "
                + "or restore it in full.</body></html>");
        add(row);
    }

    /** Resets the step to its default of 15 and marks the field valid. */
    void resetStep() {
        // Any earlier invalid marking is cleared along with the text.
        stepField.setText("15");
        FormComponents.markValid(stepField);
    }

    /**
     * Reads the adjustment-step field as a rate. Throws
     * {@link FormComponents.FieldValidationException} when the value is invalid.
     */
    Percentage toStep(String partyLabel) throws FormComponents.FieldValidationException {
        // The field name is built from the party label, so a label of "Partner" gives "Partner
        // adjustment step".
        double step = FormComponents.readDoubleValue(stepField, partyLabel + " adjustment step");
        // Only successfully parsed values reach here, so a Percentage is never built from invalid
        // text.
        return new Percentage(step);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The field is disabled explicitly, since disabling the panel alone leaves its child field
        // editable.
        stepField.setEnabled(enabled);
    }

    /** Copies the step text from another panel. */
    void copyFrom(AdjustmentStepPanel other) {
        // The raw text is copied without validation, so an invalid value carries over unchanged.
        stepField.setText(other.stepField.getText());
    }

    // --- Persistence -----------------------------------------------------

    @Override
    public Map<String, Object> saveState() {
        Map<String, Object> data = new LinkedHashMap<>();
        // The text is stored unparsed, and the key must match the one read in restoreState.
        data.put("adjustmentPercent", stepField.getText());
        return data;
    }

    @Override
    public void restoreState(Map<String, Object> data, List<String> errors) {
        // Problems are added to the caller's errors list, labelled with this name.
        FormBinder.writeValue(stepField, data.get("adjustmentPercent"),
                "Dynamic discretionary spending step", errors);
    }

    /** Runs {@code listener} on every edit of the step field. */
    void onChange(Runnable listener) {
        // setText can fire both a remove and an insert event, so one programmatic change may run
        // the listener twice.
        stepField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { listener.run(); }
            @Override public void removeUpdate(DocumentEvent e) { listener.run(); }
            @Override public void changedUpdate(DocumentEvent e) { listener.run(); }
        });
    }
}
