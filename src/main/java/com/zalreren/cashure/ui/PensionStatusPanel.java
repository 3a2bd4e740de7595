package com.zalreren.cashure.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import com.zalreren.cashure.Inheritance;
import com.zalreren.cashure.YearProjection;

/**
 * A one-glance read of the plan: a green/amber/red status computed from the
 * current projection (the deterministic path and the Monte-Carlo success
 * rate together), plus a plain-English headline and detail explaining why.
 */
final class PensionStatusPanel extends JPanel {
    /**
     * The constants run from best to worst. The status merge compares ordinal(), so reordering
     * them changes which band wins.
     */
    private enum Status { GREEN, AMBER, RED }

    /**
     * Null when there is no Monte-Carlo rate. The rate band then counts as GREEN and the
     * deterministic path alone sets the status, with its failures weighing one band heavier. With
     * a rate, 92 gives GREEN, 80 AMBER and 74 RED.
     */
    private final Integer successPercent;

    private final TextComponents.WrapLabel detailText =
            new TextComponents.WrapLabel("", Theme.font(Font.PLAIN, 12), Theme.textColor);
    private final JLabel headline = new JLabel(" ");
    private final StatusIcon statusIcon = new StatusIcon();
    private Status status = Status.GREEN;
    /** Signature of what the panel last showed, so an unchanged update skips
     * the text rebuild and repaint. */
    private String lastContent;

    PensionStatusPanel(Integer successPercent) {
        super(new BorderLayout(12, 0));
        this.successPercent = successPercent;
        setOpaque(false);
        setBorder(new EmptyBorder(10, 12, 10, 14));

        headline.setFont(Theme.font(Font.BOLD, 14));
        headline.setForeground(Theme.textColor);

        JPanel text = new JPanel(new BorderLayout(0, 2));
        text.setOpaque(false);
        text.add(headline, BorderLayout.NORTH);
        text.add(detailText, BorderLayout.CENTER);

        JPanel iconBox = new JPanel(new GridBagLayout());
        iconBox.setOpaque(false);
        iconBox.add(statusIcon, new GridBagConstraints());

        add(iconBox, BorderLayout.WEST);
        add(text, BorderLayout.CENTER);
    }

    /** The English ordinal of a number: 1st, 2nd, 3rd, 11th, 22nd. */
    private static String ordinal(int n) {
        int mod100 = n % 100;
        String suffix;
        if (mod100 >= 11 && mod100 <= 13) suffix = "th";
        else suffix = switch (n % 10) {
            case 1 -> "st";
            case 2 -> "nd";
            case 3 -> "rd";
            default -> "th";
        };
        return n + suffix;
    }

    /** True when a projection year has no owner rows and a plausible age, so
     * it is labelled by age rather than calendar year. */
    static boolean isAgeOnly(YearProjection p) {
        // The age must be 1 to 2000 to count.
        return (p.ownerRows == null || p.ownerRows.isEmpty())
                && p.age > 0 && p.age <= 2000;
    }

    /** The label a projection year takes on screen: the age when
     * {@link #isAgeOnly} holds, the calendar year otherwise. */
    static String yearOrAgeLabel(YearProjection p) {
        return isAgeOnly(p) ? "age " + p.age : String.valueOf(p.year);
    }

    /**
     * Recompute the status from the current projection. Only the years up to
     * the index derived from {@code chosenCount} are examined. Hides the panel
     * when there is no projection.
     */
    void updateFrom(List<YearProjection> selected,
                    int chosenCount,
                    Integer percentile) {
        if (selected == null || selected.isEmpty()) {
            setVisible(false);
            return;
        }
        setVisible(true);

        // This is the last index examined, inclusive. It is also read below as the plan's final
        // year, so it must be a valid index into selected.
        int first = Inheritance.planEndRow(selected, chosenCount);
        // -1 means no such year was found.
        int shortfallYear = -1, forcedYear = -1, phaseCutYear = -1;
        double worstPhaseCut = 0;
        for (int i = 0; i <= first; i++) {
            YearProjection y = selected.get(i);
            // A year after death counts neither as a failure nor as a trim.
            if (y.deceased) continue;
            // This is tested before the essential-shortfall case. A year the spending phase cuts
            // below essentials is reported as a chosen cut and never stops the scan as a failure.
            if (y.canApplyPhaseCut()) {
                if (phaseCutYear < 0) phaseCutYear = i;
                worstPhaseCut = Math.max(worstPhaseCut, y.getShortfallAmount());
            } else if (y.severeShortfall) {
                // Essential spending not covered: a failure, so stop at the first.
                shortfallYear = i;
                break;
            } else if (forcedYear < 0 && y.isFlexibleShortfall()) {
                // A discretionary trim: essentials are met. Flagged as a tight
                // year, not a failure, and not a spending-phase cut.
                forcedYear = i;
            }
        }
        // 1. Monte-Carlo success-rate band.
        Status mcBand = successPercent == null ? Status.GREEN
                : successPercent >= 90 ? Status.GREEN
                : successPercent >= 75 ? Status.AMBER : Status.RED;

        // 2. The deterministic path's band, from its failures.
        Status path = shortfallYear < 0 && phaseCutYear < 0
                ? (forcedYear >= 0 ? (successPercent != null ? Status.GREEN : Status.AMBER)
                                   : Status.GREEN)
                : (successPercent != null ? Status.AMBER : Status.RED);

        // The worse of the two wins.
        status = mcBand.ordinal() >= path.ordinal() ? mcBand : path;

        // The gloss is given only when a rate exists and a percentile is named: a percentile of 50
        // gives " at the 50th percentile".
        String pctGloss = successPercent != null && percentile != null
                ? " at the " + ordinal(percentile) + " percentile" : "";
        String headlineText;
        // The checks run from most to least severe, so a shortfall headline wins over a phase cut.
        // A low success rate alone can still reach the RED headline at the end.
        if (shortfallYear >= 0) {
            headlineText = "Your plan runs short" + pctGloss;
        } else if (phaseCutYear >= 0) {
            headlineText = "Your plan works, but your spending phase cuts below essentials" + pctGloss;
        } else if (status == Status.GREEN) {
            headlineText = "Your plan works" + pctGloss;
        } else if (status == Status.AMBER) {
            headlineText = (forcedYear >= 0 ? "Your plan works, with some tight years"
                                            : "Your plan works, but not in every market scenario") + pctGloss;
        } else {
            headlineText = "Your plan works on this path, but often falls short" + pctGloss;
        }

        // The reason: a shortfall names its first year; otherwise lead with how
        // the plan ends (net worth left) and add the caveats.
        YearProjection last = selected.get(first);
        // An age label reads "at age 95", a calendar year "in 2060".
        String whenEnds = isAgeOnly(last)
                ? "at " + yearOrAgeLabel(last)
                : "in " + yearOrAgeLabel(last);
        StringBuilder detail = new StringBuilder();
        if (shortfallYear >= 0) {
            YearProjection p = selected.get(shortfallYear);
            detail.append("Your essential spending isn't covered from ")
                    .append(yearOrAgeLabel(p)).append(".");
        } else {
            // A negative final net worth is shown as zero left.
            detail.append("Money lasts to the end of the plan ").append(whenEnds)
                    .append(", with ").append(SummaryCard.formatPounds(Math.max(0, last.netWorth)))
                    .append(" left.");
            // Explain the trimming phase, so the year is not read as the money
            // running out.
            if (phaseCutYear >= 0) {
                detail.append(" From ").append(yearOrAgeLabel(selected.get(phaseCutYear)))
                        .append(" your spending phase takes your spending below your essential spending, by up to ")
                        .append(SummaryCard.formatPounds(worstPhaseCut))
                        .append(" a year. The money isn't running out: this is the cut you chose.");
            }
            if (forcedYear >= 0) {
                detail.append(" From ").append(yearOrAgeLabel(selected.get(forcedYear)))
                        .append(" your spending target is short, but within your flexible spending, so essentials are still met.");
            }
        }
        if (successPercent != null) {
            detail.append(" Across all simulated market paths, it lasts in ")
                    .append(successPercent).append("% of them.");
        }

        // The theme mode is part of the signature, so a light/dark switch with unchanged text
        // still repaints in the new colours.
        String content = headlineText + '|' + detail + '|' + status + '|'
                + com.zalreren.cashure.Theme.getMode();
        if (content.equals(lastContent)) return;
        lastContent = content;

        headline.setText(headlineText);
        detailText.setWrappedText(detail.toString());
        // The icon reads status at paint time, so it must repaint whenever the status may have
        // changed.
        statusIcon.repaint();
        repaint();
    }

    private Color statusColor() {
        return switch (status) {
            case GREEN -> Theme.themeColor(com.zalreren.cashure.Theme.NAVY);
            case AMBER -> Theme.amberColor;
            case RED -> Theme.themeColor(com.zalreren.cashure.Theme.SKY);
        };
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A copy, so the antialiasing hint and colours don't carry into the graphics handed to
        // super.paintComponent.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c = statusColor();
        g2.setColor(ChartUtils.blendColor(c, Theme.backgroundColor, 0.88));
        // Width and height less one keep the 1px border inside the bounds. The fill and the border
        // use the same shape.
        g2.fill(new RoundRectangle2D.Double(0, 0, getWidth() - 1, getHeight() - 1, 10, 10));
        g2.setColor(ChartUtils.blendColor(c, Theme.backgroundColor, 0.5));
        g2.setStroke(new BasicStroke(1f));
        g2.draw(new RoundRectangle2D.Double(0, 0, getWidth() - 1, getHeight() - 1, 10, 10));
        g2.dispose();
        // The panel is not opaque, so the superclass paints no background over the card.
        super.paintComponent(g);
    }

    /** The status drawn as a symbol on the status colour: a check, an
     * exclamation mark or a cross. */
    private final class StatusIcon extends JComponent {
        StatusIcon() { setPreferredSize(new Dimension(30, 30)); }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(statusColor());
            // A 28px circle inset by 1 inside the 30x30 preferred size.
            g2.fill(new Ellipse2D.Double(1, 1, 28, 28));
            // A fixed white, so the symbol reads on the status colour in both themes.
            g2.setColor(Color.WHITE);
            // This moves the origin to the circle's centre, so the symbol coordinates below are
            // offsets from it.
            g2.translate(15, 15);
            g2.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            switch (status) {
                case GREEN -> {
                    Path2D.Double check = new Path2D.Double();
                    check.moveTo(-6, 0.5);
                    check.lineTo(-1.8, 4.8);
                    check.lineTo(6.5, -4.6);
                    g2.draw(check);
                }
                case AMBER -> {
                    g2.draw(new Line2D.Double(0, -6.5, 0, 1.5));
                    g2.fill(new Ellipse2D.Double(-1.6, 4.2, 3.2, 3.2));
                }
                case RED -> {
                    g2.draw(new Line2D.Double(-5, -5, 5, 5));
                    g2.draw(new Line2D.Double(5, -5, -5, 5));
                }
            }
            g2.dispose();
        }
    }
}
