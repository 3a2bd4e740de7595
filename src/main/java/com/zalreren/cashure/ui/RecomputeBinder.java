/*
 * Walks a Swing component tree and hooks each recognised control so that a user change runs one
 * shared callback. Text fields report only when focus leaves with content that differs after
 * normalisation, restore their starting text on Escape, and pass focus on with Enter. Other
 * controls are hooked through their own selection, action, change or refresh events. Any
 * Container, matched or not, is then descended, so its children are hooked as well.
 */
package com.zalreren.cashure.ui;

import com.toedter.calendar.JDateChooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Wires every recompute-triggering control found in a subtree -- text fields' focus/Esc
 * behaviour, combo boxes, date choosers, buttons, sliders, reorderable lists, and amount
 * fields -- to a change callback, recursing through Container children.
 */
final class RecomputeBinder {

    /**
     * At most one branch of the instanceof chain applies to a component, so the first matching
     * type decides how it is hooked.
     */
    static void attachListeners(Component component, Runnable onChange) {
        if (component instanceof JDateChooser chooser) {
            chooser.addPropertyChangeListener("date", event -> onChange.run());
        } else if (component instanceof JTextField field) {
            // One-element arrays give each field its own mutable state that the listener and the
            // Escape action both share: normalised text last committed, and raw text at focus
            // gain.
            String[] lastCommitted = {null};
            final String[] startText = {null};
            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    lastCommitted[0] = normalizeAmount(field.getText());
                    startText[0] = field.getText();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    String committed = normalizeAmount(field.getText());
                    // A null lastCommitted (focus lost with no recorded gain) counts as a change.
                    // Example: gained "1,000", left as "1000": both normalise to "1000", so no
                    // callback.
                    boolean unchanged = lastCommitted[0] != null
                            && lastCommitted[0].equals(committed);
                    lastCommitted[0] = committed;
                    if (unchanged) {
                        return;
                    }
                    // A failed range check returns focus to the field later via invokeLater, after
                    // the current focus change has finished, rather than running the callback.
                    if (FormComponents.checkSanityRange(field)) {
                        onChange.run();
                    } else {
                        SwingUtilities.invokeLater(field::requestFocusInWindow);
                    }
                }
            });
            field.getInputMap(JComponent.WHEN_FOCUSED)
                    .put(KeyStroke.getKeyStroke("ESCAPE"), "revertFieldEdit");
            field.getActionMap().put("revertFieldEdit", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The comparison uses raw text, so Escape after an edit only reverts it; a
                    // second Escape with nothing edited then runs the focus ring's escape action.
                    // With no escape action, focus is cleared after reverting.
                    boolean edited = startText[0] != null && !startText[0].equals(field.getText());
                    if (startText[0] != null) {
                        field.setText(startText[0]);
                    }
                    Runnable escapeAction = FocusRing.escapeAction(field);
                    if (escapeAction != null) {
                        if (!edited) {
                            escapeAction.run();
                        }
                    } else {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
                    }
                }
            });
            // Enter moves focus away, which goes through focusLost and its commit check.
            field.addActionListener(e -> field.transferFocus());
        } else if (component instanceof JComboBox<?> combo) {
            combo.addItemListener(event -> {
                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one; filtering keeps it to one callback.
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    onChange.run();
                }
            });
        } else if (component instanceof AbstractButton button) {
            // One-shot action buttons opt out via this marker
            // so clicking them doesn't re-run the main recompute.
            if (button.getClientProperty("noAutoRecompute") == null) {
                button.addActionListener(event -> onChange.run());
            }
        } else if (component instanceof JSlider slider && slider.getClientProperty("recomputeOnChange") != null) {
            // One continuous drag fires a burst of changes; recompute once on release instead.
            // Only opted-in sliders (marked "recomputeOnChange") use this.
            slider.addChangeListener(event -> {
                if (!slider.getValueIsAdjusting()) {
                    onChange.run();
                }
            });
        } else if (component instanceof ReorderableStepList<?> reorderable) {
            reorderable.addChangeListener(onChange);
        } else if (component instanceof AmountField amountField) {
            amountField.addRefreshListener(onChange);
        }

        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                attachListeners(child, onChange);
            }
        }
    }

    /** Strip the display-only formatting (grouping commas, symbols) to compare two field
     *  contents semantically -- re-typing text that formats to the same value isn't a change. */
    static String normalizeAmount(String text) {
        // Null and empty text both normalise to "", so they compare equal.
        if (text == null) {
            return "";
        }
        // Example: "£1,200 " becomes "1200" and "5%" becomes "5".
        return text.replace(",", "").replace("£", "").replace("%", "").trim();
    }
}
