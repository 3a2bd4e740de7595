/*
 * Shows one plan's summary as a row made of a scenario header, income, net-worth and success-rate
 * cards and a status line, with optional buttons kept at the bottom of the east side. setSummary
 * fills the cards and status from a SimulationSummary and shows or hides each one. StatsLayout
 * then drops lower-priority items when the row is too narrow. updatePerson switches the slot: with
 * a keep action it prefixes the button labels with the slot code and shows the insights button,
 * and it rebuilds the header only when the slot or actions change. updatePerson touches the
 * insights button only after setInsightsListener has created it.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.DetailLevel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

final class PersonSummaryPanel extends JPanel {
    /**
     * Caution colour for a success rate or status from 75 up to, but not including, 90.
     */
    private static final Color accentColor = Theme.duskColor;
    private final SummaryCard successRateCard;
    private final SummaryCard totalIncomeCard;
    private final SummaryCard netWorthCard;
    private final JLabel statusLabel;
    private final JPanel contentPanel;
    /**
     * Not final because updatePerson swaps in a new ScenarioPanel; StatsLayout reads this field
     * for the minimum width.
     */
    private ScenarioPanel personHeader;

    /**
     * Null when no onEdit callback was given. buttonPanel is null when neither onEdit nor an
     * additional button was given, and in that case no insights button is ever created.
     */
    private JButton editButton;
    private String editButtonText = "Edit people";
    /**
     * Set by updatePerson to the slot code plus ": " in grouped mode; the edit label is this
     * prefix followed by editButtonText.
     */
    private String textPrefix = "";
    private JPanel buttonPanel;
    private JButton insightsButton;
    private Component insightsSpacer;
    private InsightsPanel insightsListener;

    PersonSummaryPanel(SimulationSummary summary, Runnable onEdit, boolean showSimulationDetails, JButton additionalButton, int rightInset) {
        // Defaults to plan slot A.
        this(summary, onEdit, showSimulationDetails, additionalButton, rightInset, PlanSlot.A);
    }

    PersonSummaryPanel(SimulationSummary summary, Runnable onEdit, boolean showSimulationDetails, JButton additionalButton, int rightInset, PlanSlot slot) {
        super(new BorderLayout());
        this.successRateCard = new SummaryCard("Success rate", true);
        this.totalIncomeCard = new SummaryCard("Total income", true);
        this.netWorthCard = new SummaryCard("Final net worth", true);
        this.statusLabel = new JLabel();
        setOpaque(false);
        setRightInset(rightInset);

        contentPanel = new JPanel(new StatsLayout(10));
        contentPanel.setOpaque(false);
        personHeader = new ScenarioPanel(slot);
        contentPanel.add(personHeader);
        contentPanel.add(totalIncomeCard);
        contentPanel.add(netWorthCard);
        contentPanel.add(successRateCard);
        statusLabel.setFont(Theme.font(Font.PLAIN, 12));
        contentPanel.add(statusLabel);
        // The money note comes after the status label and is not in StatsLayout's drop order, so
        // it is never dropped for width.
        if (showSimulationDetails) {
            contentPanel.add(LabeledPanel.createMoneyNoteLabel());
        }
        add(contentPanel, BorderLayout.CENTER);

        if (onEdit != null || additionalButton != null) {
            buttonPanel = new JPanel() {
                // Caps the height at the preferred height so the vertical glue above it in the
                // south panel takes the spare space and keeps the buttons at the bottom.
                @Override public Dimension getMaximumSize() {
                    Dimension pref = getPreferredSize();
                    return new Dimension(super.getMaximumSize().width, pref.height);
                }
            };
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            buttonPanel.setOpaque(false);
            if (additionalButton != null) {
                additionalButton.setAlignmentY(Component.BOTTOM_ALIGNMENT);
                buttonPanel.add(additionalButton);
                if (onEdit != null) {
                    buttonPanel.add(Box.createHorizontalStrut(8));
                }
            }
            if (onEdit != null) {
                editButton = FormComponents.createPrimaryButton("Edit people");
                editButton.addActionListener(event -> onEdit.run());
                editButton.setAlignmentY(Component.BOTTOM_ALIGNMENT);
                buttonPanel.add(editButton);
            }
            JPanel southPanel = new JPanel();
            southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.Y_AXIS));
            southPanel.setOpaque(false);
            southPanel.add(Box.createVerticalGlue());
            southPanel.add(buttonPanel);
            add(southPanel, BorderLayout.EAST);
        }

        // Runs last because it uses the cards and status label created above.
        setSummary(summary);
    }

    /**
     * Lays visible children out left to right in one row at their preferred sizes, each vertically
     * centred. A gap goes before the first child, between each pair and after the last.
     */
    private final class StatsLayout implements LayoutManager {
        private final int gap;

        StatsLayout(int gap) {
            this.gap = gap;
        }

        @Override public void addLayoutComponent(String name, Component comp) {
        }

        @Override public void removeLayoutComponent(Component comp) {
        }

        private List<Component> visibleChildren(Container parent) {
            List<Component> visible = new ArrayList<>();
            for (Component child : parent.getComponents()) {
                if (child.isVisible()) {
                    visible.add(child);
                }
            }
            return visible;
        }

        private int totalWidth(List<Component> children) {
            // Example with gap 10 and widths 100 and 80: 10 + 110 + 90 = 210.
            int width = gap;
            for (Component child : children) {
                width += child.getPreferredSize().width + gap;
            }
            return width;
        }

        @Override public Dimension preferredLayoutSize(Container parent) {
            List<Component> children = visibleChildren(parent);
            int height = 0;
            for (Component child : children) {
                height = Math.max(height, child.getPreferredSize().height);
            }
            return new Dimension(totalWidth(children), height);
        }

        @Override public Dimension minimumLayoutSize(Container parent) {
            int height = 0;
            for (Component child : visibleChildren(parent)) {
                height = Math.max(height, child.getPreferredSize().height);
            }
            // Only the header and two gaps count toward the minimum width, because every other
            // item can be dropped; the height still covers the tallest visible child.
            return new Dimension(personHeader.getPreferredSize().width + 2 * gap, height);
        }

        @Override public void layoutContainer(Container parent) {
            List<Component> children = visibleChildren(parent);
            Component[] all = parent.getComponents();
            for (Component child : all) {
                // Zeroes every child first, hidden ones included, so an item dropped below keeps
                // no stale bounds from an earlier, wider layout.
                child.setBounds(0, 0, 0, 0);
            }
            // Drop items in this order until the row fits the available width.
            List<Component> order = new ArrayList<>(List.of(statusLabel, successRateCard, netWorthCard, totalIncomeCard));
            // The header and the money note are never dropped, so the row can still overflow when
            // they alone are wider than the parent. Removing an item that is already hidden
            // changes nothing.
            for (Component hide : order) {
                if (totalWidth(children) <= parent.getWidth()) {
                    break;
                }
                children.remove(hide);
            }
            int x = gap;
            for (Component child : children) {
                Dimension preferred = child.getPreferredSize();
                // Example: a parent height of 40 and a child 24 high give y = 8.
                int y = (parent.getHeight() - preferred.height) / 2;
                child.setBounds(x, y, preferred.width, preferred.height);
                x += preferred.width + gap;
            }
        }
    }

    /**
     * Always stores the listener, but adds the insights button only once, and only when there is a
     * button panel.
     */
    void setInsightsListener(InsightsPanel listener) {
        this.insightsListener = listener;
        if (buttonPanel == null || insightsButton != null) {
            return;
        }
        insightsButton = FormComponents.createPrimaryButton("Stats/Insights...");
        insightsButton.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        // Reads the field at click time, so a later setInsightsListener call redirects the button.
        insightsButton.addActionListener(event -> insightsListener.attachTo(SwingUtilities.getWindowAncestor(insightsButton)));
        insightsSpacer = Box.createHorizontalStrut(8);
        // Stays hidden until updatePerson is called with a keep action.
        insightsButton.setVisible(false);
        insightsSpacer.setVisible(false);
        // Inserts the button and its spacer just before the edit button, giving the order
        // additional button, strut, insights, spacer, edit. With no edit button they go at the
        // end.
        int index = editButton == null ? buttonPanel.getComponentCount()
                : Arrays.asList(buttonPanel.getComponents()).indexOf(editButton);
        buttonPanel.add(insightsButton, index);
        buttonPanel.add(insightsSpacer, index + 1);
    }

    void setEditText(String text) {
        editButtonText = text;
        updateEditButton();
    }

    private void updateEditButton() {
        String label = textPrefix + editButtonText;
        // The button is updated and a revalidate triggered only when the label actually changes.
        if (editButton != null && !label.equals(editButton.getText())) {
            editButton.setText(label);
            revalidate();
        }
    }

    void updatePerson(PlanSlot slot, Runnable onKeep, Runnable onRename, Runnable onCompare) {
        // A non-null onKeep marks the grouped mode, which labels the buttons with the slot code.
        textPrefix = onKeep != null ? slot.code + ": " : "";
        updateEditButton();

        if (insightsListener != null && insightsButton != null) {
            boolean grouped = onKeep != null;
            String text = (grouped ? slot.code + ": " : "") + "Stats/Insights...";
            if (!text.equals(insightsButton.getText())) {
                insightsButton.setText(text);
                revalidate();
            }
            if (insightsButton.isVisible() != grouped) {
                insightsButton.setVisible(grouped);
                insightsSpacer.setVisible(grouped);
                revalidate();
            }
            // The listener is told the slot and mode on every call, even when the button did not
            // change.
            insightsListener.show(slot, grouped);
        }

        // Rebuilding is skipped when the slot and the presence of the keep and compare actions are
        // unchanged; onRename is not part of this check.
        if (personHeader.getSlot() == slot
                && personHeader.hasKeepAction() == (onKeep != null)
                && personHeader.hasCompareAction() == (onCompare != null)) {
            return;
        }
        // Reinserts the new header at the old one's index so the row order is kept.
        int index = Arrays.asList(contentPanel.getComponents()).indexOf(personHeader);
        contentPanel.remove(personHeader);
        personHeader = new ScenarioPanel(slot, onKeep, onRename, onCompare);
        contentPanel.add(personHeader, index);
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    void setRightInset(int inset) {
        // The top inset is fixed at 6; only the right inset varies.
        setBorder(new EmptyBorder(6, 0, 0, inset));
    }

    void setEditButtonEnabled(boolean enabled) {
        if (editButton == null) {
            return;
        }
        // Does nothing when the panel has no edit button.
        FormComponents.setEmphasized(editButton, enabled);
    }

    void setSummary(SimulationSummary summary) {
        boolean hasSummary = summary != null;
        // StatsLayout skips hidden cards, so a null summary leaves only the header and any money
        // note in the row.
        totalIncomeCard.setVisible(hasSummary);
        netWorthCard.setVisible(hasSummary);

        // survivalPercent() may be null. The status line shows only below DetailLevel.HIGH.
        boolean hasSurvival = hasSummary && summary.survivalPercent() != null;
        String status = hasSummary && !DetailLevel.isAtLeast(DetailLevel.HIGH) ? summary.summary() : null;
        // The label is also hidden when summary() itself returns null.
        statusLabel.setVisible(status != null);
        if (status != null) {
            // Without a survival figure, a shortfall age alone marks a warning. Colours go by
            // precedence: depleted, then warning, then caution, then the normal ink. For example,
            // 80% is a caution and gets accentColor.
            boolean warning = summary.survivalPercent() != null ? summary.survivalPercent() < 75 : summary.shortfallAge() != null;
            boolean caution = summary.survivalPercent() != null && summary.survivalPercent() < 90;
            statusLabel.setText(status);
            statusLabel.setForeground(summary.isDepleted() ? Theme.plumColor
                    : warning ? Theme.cloudColor : caution ? accentColor : Theme.inkColor);
        }

        successRateCard.setVisible(hasSurvival);
        if (hasSurvival) {
            // Unboxing cannot fail here because hasSurvival already checked survivalPercent() for
            // null. Example: 92 gives inkColor, 80 gives accentColor and 60 gives skyColor, unless
            // the summary is depleted.
            int successRate = summary.survivalPercent();
            Color successAccent = summary.isDepleted() ? Theme.plumColor
                    : successRate >= 90 ? Theme.inkColor
                    : successRate >= 75 ? accentColor : Theme.skyColor;
            successRateCard.setValue(successRate + "%", successAccent);
        }

        if (!hasSummary) {
            // With no summary, the hidden income and net-worth cards keep their last values.
            return;
        }

        Color incomeAccent = Theme.roseColor;
        // Both cards use the same accent, and both amounts go through SummaryCard.formatPounds.
        totalIncomeCard.setValue(SummaryCard.formatPounds(summary.annualSpending()), incomeAccent);
        netWorthCard.setValue(SummaryCard.formatPounds(summary.remaining()), incomeAccent);
    }
}
