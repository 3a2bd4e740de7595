/*
 * Builds a person's summary-row header as a left-flowing row: a bold scenario title, then one
 * button for each callback given, in the order Keep, Rename, Compare. Callers can later ask
 * whether the keep and compare buttons were made.
 */
package com.zalreren.cashure.ui;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The header of a person's summary row: which scenario the row shows and, when the results stand
 * grouped as scenarios, the buttons to keep the scenario, rename it and compare it with the other.
 * Without actions the header is empty.
 */
final class ScenarioPanel extends JPanel {
    private final PlanSlot slot;
    private final boolean keepAction;
    private final boolean compareAction;

    ScenarioPanel(PlanSlot slot) {
        this(slot, null, null, null);
    }

    ScenarioPanel(PlanSlot slot, Runnable onKeep, Runnable onRename, Runnable onCompare) {
        super(new FlowLayout(FlowLayout.LEFT, 6, 0));
        this.slot = slot;
        this.keepAction = onKeep != null;
        this.compareAction = onCompare != null;
        setOpaque(false);
        // With no callbacks the panel stays empty and transparent, with no title either, which is
        // all the one-argument constructor ever gives.
        if (onKeep == null && onRename == null && onCompare == null) return;
        JLabel title = new JLabel("Scenario " + slot.code);
        title.setFont(Theme.font(Font.BOLD, 13));
        add(title);
        addAction("Keep", onKeep);
        addAction("Rename...", onRename);
        addAction("Compare", onCompare);
    }

    private void addAction(String text, Runnable action) {
        // A null callback adds no button, so the title can stand with any subset of the three.
        if (action == null) return;
        JButton button = new JButton(text);
        button.setFont(Theme.font(Font.PLAIN, 11));
        button.addActionListener(e -> action.run());
        add(button);
    }

    PlanSlot getSlot() {
        return slot;
    }

    boolean hasKeepAction() {
        return keepAction;
    }

    boolean hasCompareAction() {
        return compareAction;
    }
}
