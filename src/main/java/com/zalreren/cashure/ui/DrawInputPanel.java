package com.zalreren.cashure.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.zalreren.cashure.CgtExemption;
import com.zalreren.cashure.plan.AllowanceParser;
import com.zalreren.cashure.plan.PlanValidationException;

/**
 * Input for a GIA CGT-exempt draw: a mode dropdown plus a value field that is
 * only shown for the modes that take a percentage or a £ amount.
 */
class DrawInputPanel extends DiffHighlighter.DiffPanel implements UiScaler.Rescalable, Stateful {

    private final JComboBox<String> modeCombo;
    private final JTextField valueField;

    @Override
    public void rescale() {
        // Forces the next getPreferredSize call to measure again instead of returning the cached
        // size.
        cachedWidth = -1;
        revalidate();
    }

    // Width and height of the last preferred-size measurement; a width of -1 forces a new one.
    private int cachedWidth = -1, cachedHeight;

    DrawInputPanel() {
        super(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        setOpaque(false);

        // Passes the combo a copy of the shared label array. The label order fixes the indexes
        // that hasValueInput and isPoundMode test.
        modeCombo = new JComboBox<>(AllowanceParser.modeLabels.clone());
        valueField = new JTextField("0");
        FormComponents.styleMoneyField(valueField);
        // Hidden until a mode that needs a value is chosen.
        valueField.setVisible(false);
        // The strut is hidden with the field so that no 5-pixel gap trails the combo in modes
        // without a value.
        gapStrut.setVisible(false);

        InputFieldFactory.styleComboBox(modeCombo);
        modeCombo.addActionListener(event -> {
            if (hasValueInput()) {
                // Restyles before the field is shown: 6 columns with a £ prefix for amounts, 3
                // columns with a % suffix for percentages.
                FormComponents.decorateCompactField(valueField, isPoundMode() ? 6 : 3, true,
                    isPoundMode() ? "£" : null, isPoundMode() ? null : "%");
            }
            valueField.setVisible(hasValueInput());
            gapStrut.setVisible(hasValueInput());
            // Switching into £ mode regroups whatever text is already in the field. In other modes
            // this call does nothing.
            formatValueField();
            revalidate();
            repaint();
            // Move focus to the value field if switching to a mode that shows it.
            if (hasValueInput() && modeCombo.isFocusOwner()) {
                // Queued so the request runs after this event has finished and the newly shown
                // field has been laid out.
                SwingUtilities.invokeLater(valueField::requestFocusInWindow);
            }
        });

        valueField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                formatValueField();
            }

            @Override
            public void focusGained(FocusEvent event) {
                if (isPoundMode()) {
                    // Strips the grouping commas and £ so the bare number is edited. focusLost
                    // puts the commas back.
                    String raw = valueField.getText().replace(",", "").replace("£", "").trim();
                    valueField.setText(raw);
                }
            }
        });

        add(modeCombo);
        add(gapStrut);
        add(valueField);
    }

    /**
     * Field initialisers run before the constructor body, so this is set before the constructor
     * uses it, despite being declared later.
     */
    private final Component gapStrut = Box.createHorizontalStrut(5);

    /** {@code true} when the first mode is selected. */
    boolean isDefaultMode() {
        return modeCombo.getSelectedIndex() == 0;
    }

    @Override
    public Dimension getPreferredSize() {
        // FlowLayout reports a single row height even when its children wrap. Lay the
        // panel out at its current width with unbounded height and measure the bottom
        // edge of the visible children instead.
        int w = getWidth();
        if (w > 0) {
            // The cache is only reused while the width is unchanged and nothing has invalidated
            // the layout.
            if (w == cachedWidth && isValid()) return new Dimension(w, cachedHeight);
            setSize(w, Short.MAX_VALUE);
            invalidate();
            // setSize really changes this panel's height until its parent lays it out again.
            validate();
            int bottom = 0;
            for (Component c : getComponents()) {
                if (c.isVisible()) bottom = Math.max(bottom, c.getY() + c.getHeight());
            }
            Insets in = getInsets();
            // FlowLayout leaves its vgap under the last row too. The vgap is 0 as built in the
            // constructor.
            int vgap = getLayout() instanceof FlowLayout fl ? fl.getVgap() : 0;
            cachedWidth = w;
            cachedHeight = bottom + in.bottom + vgap;
            return new Dimension(w, cachedHeight);
        }
        // Before the first layout the width is 0, so there is nothing to wrap against.
        return super.getPreferredSize();
    }

    private boolean hasValueInput() {
        int idx = modeCombo.getSelectedIndex();
        return idx == 2 || idx == 3; // percentage or £ amount
    }

    private boolean isPoundMode() {
        return modeCombo.getSelectedIndex() == 3;
    }

    /** Formats the value field with comma separators when in £ mode. */
    private void formatValueField() {
        if (!isPoundMode()) return;
        String raw = valueField.getText().replace(",", "").replace("£", "").trim();
        try {
            // Rounds to whole pounds, e.g. "1234.6" becomes "1,235". Unparseable text is left
            // exactly as typed.
            long whole = Math.round(Double.parseDouble(raw));
            valueField.setText(NumberFormat.getIntegerInstance(Locale.UK).format(whole));
        } catch (NumberFormatException ignored) {}
    }

    /** Propagates the tooltip to the child inputs. */
    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        // The fields are still null if this runs during the superclass constructor.
        if (modeCombo != null) modeCombo.setToolTipText(text);
        if (valueField != null) valueField.setToolTipText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        modeCombo.setEnabled(enabled);
        valueField.setEnabled(enabled);
    }

    /** Copies the mode selection and value text from another input panel. */
    void copyFrom(DrawInputPanel other) {
        // Text is copied before the mode so that the mode's action listener formats the copied
        // text.
        valueField.setText(other.valueField.getText());
        modeCombo.setSelectedIndex(other.modeCombo.getSelectedIndex());
    }

    @Override
    public Map<String, Object> saveState() {
        Map<String, Object> m = new LinkedHashMap<>();
        // The mode is saved by its label, not its index.
        m.put("mode", String.valueOf(modeCombo.getSelectedItem()));
        m.put("value", valueField.getText());
        return m;
    }

    @Override
    public void restoreState(Map<String, Object> m, List<String> issues) {
        // The value is restored before the mode, so the listener fired by setSelectedIndex formats
        // the restored text.
        if (m.get("value") != null) {
            valueField.setText(String.valueOf(m.get("value")));
            FormComponents.markValid(valueField);
        }
        Object saved = m.get("mode");
        for (int i = 0; i < modeCombo.getItemCount(); i++) {
            if (modeCombo.getItemAt(i).equals(saved)) {
                modeCombo.setSelectedIndex(i); // the action listener updates visibility
                return;
            }
        }
        // A missing mode key adds no issue. An unknown label keeps the current selection and adds
        // one issue.
        if (saved != null)
            issues.add("GIA CGT-exempt draw: the choice '" + saved
                + "' no longer exists, so it was left as it was");
    }

    /** Invokes {@code action} whenever the mode or the value changes. */
    void addChangeListener(Runnable action) {
        modeCombo.addActionListener(event -> action.run());
        valueField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                // setText on non-empty text fires a removal and then an insertion, so action can
                // run twice for one change, including the reformatting done on focus changes.
                action.run();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                action.run();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                action.run();
            }
        });
    }

    /** Selects the first mode and sets the value back to 0. */
    void reset() {
        modeCombo.setSelectedIndex(0);
        valueField.setText("0");
        FormComponents.markValid(valueField);
    }

    /** Parses this row's mode and value into a {@link CgtExemption}. */
    CgtExemption createDraw(String label) throws PlanValidationException {
        // The raw index and unparsed text are passed on. Validation and its errors come from the
        // parser.
        return AllowanceParser.parseAllowanceOption(modeCombo.getSelectedIndex(), valueField.getText(), label);
    }
}
