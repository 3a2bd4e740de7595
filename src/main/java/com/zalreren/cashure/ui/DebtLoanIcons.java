/*
 * Draws chart markers for a year's debt taken or loan lent, and builds their HTML tooltips.
 * drawIcon chooses a debt-type symbol, or the shared note-and-arrow symbol for loans. Each runs
 * inside ChartPainter.withScaledTransform over a marker from ChartPainter.drawMarker. The symbol
 * painters change antialiasing, stroke and transform on the caller's Graphics2D and restore them
 * before returning. buildTooltip lists each record with its amount and falls back to the
 * projection's totals. The small helpers decide whether a marker exists, where it is offset and
 * whether a point hits it.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.ExpenseIcon;
import com.zalreren.cashure.YearProjection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

final class DebtLoanIcons {
    enum DebtOrLoan { DEBT, LOAN }

    static int toPixels(double value) {
        // The value is scaled by 18 and rounded; for example 0.5 gives 9 pixels.
        return (int) Math.round(18.0 * value);
    }

    static boolean hasAmount(YearProjection projection, DebtOrLoan kind) {
        // The 0.5 threshold treats amounts that would round to zero pounds as absent.
        return kind == DebtOrLoan.DEBT ? projection.debtBorrowed > 0.5 : projection.loanLent > 0.5;
    }

    static int offsetForDebt(YearProjection projection, DebtOrLoan kind, int base) {
        // The loan offset is one more than base only when the same year also has a debt marker.
        int boost = (kind == DebtOrLoan.LOAN && hasAmount(projection, DebtOrLoan.DEBT)) ? 1 : 0;
        return base + boost;
    }

    /**
     * Takes the first field of every record. One shared type is returned as is; mixed types or no
     * records give "Other". For example, two "Mortgage" records give "Mortgage", while "Mortgage"
     * and "Credit card" give "Other".
     */
    static String primaryType(String typeText) {
        String primary = null;
        for (String record : YearProjection.splitRecords(typeText)) {
            String type = YearProjection.firstField(record);
            if (primary == null) {
                primary = type;
            } else if (!primary.equals(type)) {
                return "Other";
            }
        }
        return primary == null ? "Other" : primary;
    }

    static void drawIcon(Graphics2D g, int cx, int cy, boolean highlight, DebtOrLoan kind, YearProjection projection) {
        if (kind == DebtOrLoan.DEBT) {
            drawTypeIcon(g, cx, cy, highlight, primaryType(projection.debtTypesTaken), false);
        } else {
            drawKindIcon(g, cx, cy, highlight, kind);
        }
    }

    static void drawTypeIcon(Graphics2D g, int cx, int cy, boolean highlight, String type, boolean repaid) {
        ChartPainter.withScaledTransform(g, cx, cy, () -> {
            // The marker colour that is returned is reused to cut shapes out of the symbol.
            Color marker = ChartPainter.drawMarker(g, cx, cy, highlight);
            drawSymbol(g, cx, cy, type, repaid, UiTheme.getSurfaceColor(), marker);
        });
    }

    static void drawSymbol(Graphics2D g, double cx, double cy, String type, boolean repaid, Color symbol, Color marker) {
        Object previousAa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Stroke previousStroke = g.getStroke();
        AffineTransform previousTransform = g.getTransform();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // "Loan given" is drawn at full size at the centre with its own arrow. Every other type is
        // shrunk to 0.78 and moved 1.4 up and left, which leaves room for the small down arrow
        // drawn at the lower right.
        boolean loanGivenOpposite = "Loan given".equals(type);
        if (loanGivenOpposite) {
            g.translate(cx, cy);
            g.setColor(symbol);
            drawLoanGiven(g);
            g.setTransform(previousTransform);
        } else {
            g.translate(cx - 1.4, cy - 1.4);
            g.scale(0.78, 0.78);
            g.setColor(symbol);
        }
        if (!loanGivenOpposite) {
        // A null type falls to the default shape.
        switch (type == null ? "Other" : type) {
            case "Mortgage" -> {
                Path2D.Double house = new Path2D.Double();
                house.moveTo(0, -5.8);
                house.lineTo(6.2, -0.4);
                house.lineTo(4.4, -0.4);
                house.lineTo(4.4, 5.0);
                house.lineTo(-4.4, 5.0);
                house.lineTo(-4.4, -0.4);
                house.lineTo(-6.2, -0.4);
                house.closePath();
                g.fill(house);
                // The door is filled in the marker colour so it reads as a cut-out in the house.
                g.setColor(marker);
                g.fill(new Rectangle2D.Double(-1.3, 1.6, 2.6, 3.4));
            }
            case "Personal loan" -> drawPersonalLoan(g, symbol, marker);
            case "Credit card" -> {
                g.fill(new RoundRectangle2D.Double(-6.4, -4.4, 12.8, 8.8, 1.8, 1.8));
                g.setColor(marker);
                g.fill(new Rectangle2D.Double(-6.4, -2.4, 12.8, 1.9));
                g.fill(new Rectangle2D.Double(-4.6, 1.2, 3.0, 1.8));
            }
            case "Student loan" -> ExpenseIconPainter.drawIcon(g, ExpenseIcon.EDUCATION, 0, 0, symbol, marker);
            case "Car finance" -> ExpenseIconPainter.drawIcon(g, ExpenseIcon.CAR, 0, 0, symbol, marker);
            case "Household loan" -> {
                // Two figures sit at x = -3 and x = 3. Each gets a marker-coloured ring, then a
                // head and a half-ellipse body in the symbol colour.
                for (double x : new double[] {-3.0, 3.0}) {
                    g.setColor(marker);
                    g.fill(new Ellipse2D.Double(x - 3.0, -5.2, 6.0, 6.0));
                    g.setColor(symbol);
                    g.fill(new Ellipse2D.Double(x - 2.2, -4.6, 4.4, 4.4));
                    g.fill(new Arc2D.Double(x - 3.6, 0.6, 7.2, 8.0, 0, 180, Arc2D.PIE));
                }
            }
            default -> {
                for (int i = 0; i < 3; i++) {
                    // The ellipses are drawn at y = 3, 0 and -3, bottom up. Each has a
                    // marker-coloured rim so the overlapping layers stay distinct.
                    double y = 3.0 - i * 3.0;
                    g.setColor(marker);
                    g.fill(new Ellipse2D.Double(-5.0, y - 2.4, 10.0, 4.8));
                    g.setColor(symbol);
                    g.fill(new Ellipse2D.Double(-4.4, y - 1.8, 8.8, 3.6));
                }
            }
        }
        }
        // Returns to the caller's transform and translates to the centre only, so the check or
        // arrow is drawn unscaled.
        g.setTransform(previousTransform);
        g.translate(cx, cy);
        // The check is drawn in two passes: a wide underlay in the marker colour, then a narrower
        // stroke in the check colour on top.
        if (repaid) {
            Path2D.Double check = new Path2D.Double();
            check.moveTo(-3.4, 0.8);
            check.lineTo(-0.9, 3.4);
            check.lineTo(3.8, -2.6);
            g.setStroke(new BasicStroke(3.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(marker);
            g.draw(check);
            g.setStroke(new BasicStroke(1.9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(UiTheme.checkMarkColor);
            g.draw(check);
        } else if (!loanGivenOpposite) {
            g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(symbol);
            g.draw(new Line2D.Double(4.4, 1.0, 4.4, 3.4));
            Path2D.Double arrow = new Path2D.Double();
            arrow.moveTo(4.4, 5.6);
            arrow.lineTo(6.2, 3.2);
            arrow.lineTo(2.6, 3.2);
            arrow.closePath();
            g.fill(arrow);
        }

        g.setTransform(previousTransform);
        g.setStroke(previousStroke);
        // A null previous hint is replaced by VALUE_ANTIALIAS_DEFAULT rather than set back as
        // null.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousAa != null ? previousAa : RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    }

    private static void drawPersonalLoan(Graphics2D g, Color symbol, Color background) {
        g.setColor(symbol);
        g.fill(new RoundRectangle2D.Double(-6.2, -3.6, 12.4, 7.4, 1.6, 1.6));
        g.setColor(background);
        g.fill(new Ellipse2D.Double(-1.6, -1.6, 3.2, 3.2));
    }

    /**
     * Expects the caller to have translated to the centre and set the colour already; the shapes
     * match the loan branch of paintKindIcon.
     */
    private static void drawLoanGiven(Graphics2D g) {
        g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(new RoundRectangle2D.Double(-5.0, 0.7, 10.0, 5.0, 1.4, 1.4));
        g.fill(new Ellipse2D.Double(-1.0, 2.2, 2.0, 2.0));
        g.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(new Line2D.Double(0, 0.2, 0, -2.4));
        drawArrow(g, -6.0, -1, 3.2);
    }

    static void drawKindIcon(Graphics2D g, int cx, int cy, boolean highlight, DebtOrLoan kind) {
        ChartPainter.withScaledTransform(g, cx, cy, () -> paintKindIcon(g, cx, cy, highlight, kind));
    }

    private static void paintKindIcon(Graphics2D g, int cx, int cy, boolean highlight, DebtOrLoan kind) {
        // The marker is painted before the graphics state is saved, so only the symbol strokes
        // below are restored.
        ChartPainter.drawMarker(g, cx, cy, highlight);

        Object previousAa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Stroke previousStroke = g.getStroke();
        AffineTransform previousTransform = g.getTransform();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(UiTheme.getSurfaceColor());
        g.translate(cx, cy);
        g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(new RoundRectangle2D.Double(-5.0, 0.7, 10.0, 5.0, 1.4, 1.4));
        g.fill(new Ellipse2D.Double(-1.0, 2.2, 2.0, 2.0));
        g.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // For debt, the tip is at y 0.3 with the base at 0.3 - 3.0 = -2.7, so the arrow points
        // down into the note. For a loan, the tip is at -6.0 with the base at -2.8, so it points
        // up, away from the note.
        if (kind == DebtOrLoan.DEBT) {
            g.draw(new Line2D.Double(0, -5.8, 0, -2.2));
            drawArrow(g, 0.3, 1, 3.0);
        } else {
            g.draw(new Line2D.Double(0, 0.2, 0, -2.4));
            drawArrow(g, -6.0, -1, 3.2);
        }

        g.setTransform(previousTransform);
        g.setStroke(previousStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousAa != null ? previousAa : RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    }

    private static void drawArrow(Graphics2D g, double baseY, int sign, double length) {
        // The tip is at (0, baseY) and the 5.2-wide base is at baseY - sign * length. A sign of 1
        // points the arrow down; -1 points it up.
        Path2D.Double arrow = new Path2D.Double();
        arrow.moveTo(0, baseY);
        arrow.lineTo(2.6, baseY - sign * length);
        arrow.lineTo(-2.6, baseY - sign * length);
        arrow.closePath();
        g.fill(arrow);
    }

    private static String htmlTypeLabel(String record) {
        // The second field is used when it is not blank; otherwise the first field is used, with
        // "Loan given" shown as "Loan". Both are escaped because the text goes into HTML.
        String type = YearProjection.extractSecondField(record);
        if (!type.isBlank()) {
            return escapeHtml(type);
        }
        String fallback = YearProjection.firstField(record);
        return escapeHtml("Loan given".equals(fallback) ? "Loan" : fallback);
    }

    // A single record without its own positive amount takes the given total.
    private static double amountFor(String record, int count, double fallback) {
        double value = YearProjection.parseAmount(record);
        // For example, a single record with no amount and a total of 5000 shows 5000, while two
        // records with no amounts each show 0.
        return (value > 0 || count != 1) ? value : fallback;
    }

    private static String escapeHtml(String text) {
        // "&" must be replaced first, or the ampersand in "&lt;" would itself become "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String buildTooltip(YearProjection projection, DebtOrLoan kind) {
        // Uses whole pounds with UK grouping, so 12345.6 rounds to 12346 and prints as "12,346".
        NumberFormat currency = NumberFormat.getIntegerInstance(Locale.UK);
        StringBuilder out = new StringBuilder();
        if (kind == DebtOrLoan.DEBT) {
            out.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
            List<String> takes = YearProjection.splitRecords(projection.debtTypesTaken);
            for (String take : takes) {
                out.append(UiTheme.tableRow(htmlTypeLabel(take), "£" + currency.format(Math.round(amountFor(take, takes.size(), projection.debtBorrowed)))));
            }
            // With no records at all, a single row shows the year's total.
            if (takes.isEmpty()) {
                out.append(UiTheme.tableRow("Debt", "£" + currency.format(Math.round(projection.debtBorrowed))));
            }
            // This row is shown only when some cash was received and it differs from the amount
            // borrowed after rounding. For example, 200000 borrowed and 200000 received leaves it
            // out.
            if (projection.debtCashReceived > 0.5 && Math.round(projection.debtBorrowed - projection.debtCashReceived) != 0) {
                out.append(UiTheme.tableRow("Received as cash", "£" + currency.format(Math.round(projection.debtCashReceived))));
            }
            if (projection.debtToPurchase > 0.5) {
                out.append(UiTheme.tableRow("Paid towards the property purchase", "£" + currency.format(Math.round(projection.debtToPurchase))));
            }
            out.append("</table>")
                    .append(UiTheme.formatValueLabel(PlanEventPanels.describeDebt(PlanEventPanels.EventKind.DEBT_TAKEN, primaryType(projection.debtTypesTaken)), projection.year));
        } else {
            out.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
            List<String> lent = YearProjection.splitRecords(projection.loansLentNames);
            for (String loan : lent) {
                out.append(UiTheme.tableRow(htmlTypeLabel(loan), "£" + currency.format(Math.round(amountFor(loan, lent.size(), projection.loanLent)))));
            }
            if (lent.isEmpty()) {
                out.append(UiTheme.tableRow("Loan", "£" + currency.format(Math.round(projection.loanLent))));
            }
            out.append("</table>")
                    .append(UiTheme.formatValueLabel("Loan given", projection.year));
        }
        return out.toString();
    }

    static boolean isNear(int x1, int y1, int x2, int y2, double distance) {
        // The distance is scaled like the layout, and both axes are checked on their own, so the
        // hit area is a square, not a circle.
        int layoutDistance = ChartPainter.scaledSizeSmall(distance);
        return Math.abs(x1 - x2) <= layoutDistance && Math.abs(y1 - y2) <= layoutDistance;
    }
}
