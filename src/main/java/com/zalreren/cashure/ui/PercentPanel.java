package com.zalreren.cashure.ui;

import java.awt.Color;

import javax.swing.JPanel;

/** Shows the survival percentage, coloured by how it compares to fixed thresholds. */
final class PercentPanel extends JPanel {

    private static final Color MIDDLE_COLOR = Theme.FAIR;

    private final SummaryCard bar = new SummaryCard("Success rate", true);

    PercentPanel() {
        add(bar);
    }

    /** Shows predicted survival as a percentage value in the probability card. */
    void showPercent(SimulationSummary s) {
        // A null summary or a missing percentage hides the card entirely.
        boolean show = s != null && s.survivalPercent() != null;
        bar.setVisible(show);
        if (!show) { revalidate(); repaint(); return; }
        int pct = s.survivalPercent();
        // Depletion overrides the thresholds. Otherwise 90 and above shows good, 75 to 89 the
        // middle colour, and below 75 poor.
        Color f = s.isDepleted()
                ? Theme.SECONDARY_TEXT
                : pct >= 90 ? Theme.GOOD
                : pct >= 75 ? MIDDLE_COLOR : Theme.POOR;
        bar.setValue(pct + "%", f);
        revalidate();
        repaint();
    }

}
