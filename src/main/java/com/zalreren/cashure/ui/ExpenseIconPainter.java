/*
 * Paints the expense icons as small vector glyphs centred on a point. drawIcon saves the antialias
 * hint, stroke and transform, moves the origin to the centre, hands the Graphics2D to one shape
 * helper chosen by the icon, then restores those three settings. Each helper draws in a unit space
 * of about seven units around the origin and sets its own colours and strokes. SelectableIcon is a
 * 28 by 28 Swing icon that draws a ring and a background disc, then calls drawIcon with scaling
 * already applied.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.ExpenseIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;

/**
 * Draws the small expense icons from vector shapes.
 */
final class ExpenseIconPainter {

    /**
     * The shapes have a fixed unit size, so a caller wanting a bigger glyph scales g2 first; cx
     * and cy are in the caller's current user space.
     */
    static void drawIcon(Graphics2D g2, ExpenseIcon icon, double cx, double cy, Color fill, Color accent) {
        Object savedAntialias = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Stroke savedStroke = g2.getStroke();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        java.awt.geom.AffineTransform saved = g2.getTransform();
        g2.translate(cx, cy);
        // Any constant without its own case, now or added later, falls to the price tag.
        switch (icon) {
            case CAR -> drawCar(g2, fill, accent);
            case HOLIDAY -> drawSun(g2, fill);
            case EDUCATION -> drawGraduation(g2, fill, accent);
            case LUXURY -> drawGem(g2, fill, accent);
            case DEPOSIT -> drawDeposit(g2, fill, accent);
            case HEALTH_CARE -> drawCross(g2, fill);
            case HOME_RENOVATION -> drawHammer(g2, fill, accent);
            case GIFT -> drawGift(g2, fill, accent);
            case INHERITANCE -> drawDocument(g2, fill, accent);
            case WINDFALL -> drawSparkle(g2, fill);
            default -> drawTag(g2, fill, accent);
        }
        g2.setTransform(saved);
        g2.setStroke(savedStroke);
        // When no antialias hint was stored, the default value is set instead of the saved one.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                savedAntialias != null ? savedAntialias : RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    }

    /** A price tag: drawn for every other expense icon. */
    private static void drawTag(Graphics2D g2, Color fill, Color accent) {
        Path2D.Double tag = new Path2D.Double();
        tag.moveTo(-5, -3);
        tag.lineTo(1, -3);
        tag.lineTo(5, 0);
        tag.lineTo(1, 3);
        tag.lineTo(-5, 3);
        tag.closePath();
        // Turning by minus 135 degrees moves the tip at (5, 0) to about (-3.5, -3.5), so the tag
        // points up and to the left on screen.
        java.awt.geom.AffineTransform corner = AffineTransform.getRotateInstance(-3 * Math.PI / 4);
        java.awt.Shape rotated = corner.createTransformedShape(tag);
        g2.setColor(fill);
        g2.fill(rotated);
        // Stroking the outline in the fill colour thickens the tag by 0.6 units per side and
        // rounds its corners.
        g2.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(rotated);
        g2.setColor(accent);
        // The hole takes the same rotation, so its centre at (2.4, 0) lands near the tip at about
        // (-1.7, -1.7).
        g2.fill(corner.createTransformedShape(new Ellipse2D.Double(1.2, -1.2, 2.4, 2.4)));
    }

    private static void drawGift(Graphics2D g2, Color fill, Color accent) {
        g2.setColor(fill);
        g2.fill(new RoundRectangle2D.Double(-4.6, -1.2, 9.2, 6.2, 1, 1));
        // The lid is 11.2 wide against the box's 9.2, so it overhangs by one unit on each side.
        g2.fill(new RoundRectangle2D.Double(-5.6, -3.6, 11.2, 3.0, 1, 1));
        g2.setColor(accent);
        g2.setStroke(new BasicStroke(1.3f));
        // The ribbon runs from the lid top at -3.6 down to the box bottom at 5.0 (-1.2 + 6.2).
        g2.draw(new Line2D.Double(0, -3.6, 0, 5.0));
        g2.setColor(fill);
        g2.setStroke(new BasicStroke(1.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The two bow loops sit side by side, their bottoms at -3.4, just below the lid top at
        // -3.6.
        g2.draw(new Ellipse2D.Double(-3.6, -6.2, 3.4, 2.8));
        g2.draw(new Ellipse2D.Double(0.2, -6.2, 3.4, 2.8));
    }

    /** A document with a corner fold: inheritance papers. */
    private static void drawDocument(Graphics2D g2, Color fill, Color accent) {
        Path2D.Double sheet = new Path2D.Double();
        sheet.moveTo(-4.2, -5.6);
        sheet.lineTo(1.6, -5.6);
        sheet.lineTo(4.6, -2.6);
        sheet.lineTo(4.6, 5.6);
        sheet.lineTo(-4.2, 5.6);
        sheet.closePath();
        g2.setColor(fill);
        g2.fill(sheet);
        g2.setColor(accent);
        g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Three text lines, the last shorter, sit below the folded corner.
        g2.draw(new Line2D.Double(-2.2, 0.0, 2.6, 0.0));
        g2.draw(new Line2D.Double(-2.2, 2.2, 2.6, 2.2));
        g2.draw(new Line2D.Double(-2.2, 4.2, 0.6, 4.2));
        // These two lines trace the fold from (1.6, -5.6) to (4.6, -2.6), along the corner cut off
        // the sheet.
        g2.draw(new Line2D.Double(1.6, -5.6, 1.6, -2.6));
        g2.draw(new Line2D.Double(1.6, -2.6, 4.6, -2.6));
    }

    /** A four-point sparkle: unexpected windfalls. */
    private static void drawSparkle(Graphics2D g2, Color fill) {
        Path2D.Double star = new Path2D.Double();
        star.moveTo(0, -6.2);
        // Control points close to the centre pinch each side inwards, leaving four sharp tips 6.2
        // units out.
        star.quadTo(0.7, -0.7, 6.2, 0);
        star.quadTo(0.7, 0.7, 0, 6.2);
        star.quadTo(-0.7, 0.7, -6.2, 0);
        star.quadTo(-0.7, -0.7, 0, -6.2);
        star.closePath();
        g2.setColor(fill);
        g2.fill(star);
    }

    /** A side view of a car. */
    private static void drawCar(Graphics2D g2, Color fill, Color accent) {
        g2.setColor(fill);
        g2.fill(new RoundRectangle2D.Double(-6, -0.6, 12, 4.2, 1.6, 1.6));
        // The cabin's base at -0.6 is the top edge of the body.
        Path2D.Double cabin = new Path2D.Double();
        cabin.moveTo(-3.7, -0.6);
        cabin.lineTo(-2.2, -3.6);
        cabin.lineTo(2.2, -3.6);
        cabin.lineTo(3.9, -0.6);
        cabin.closePath();
        g2.fill(cabin);
        g2.setColor(accent);
        g2.setStroke(new BasicStroke(0.8f));
        g2.draw(new Line2D.Double(0, -3.6, 0, -0.6));
        // Each wheel is an accent disc of radius 2.1 with a fill disc of radius 1.5 on top,
        // leaving a 0.6-wide tyre.
        for (double wx : new double[] { -3.1, 3.1 }) {
            g2.setColor(accent);
            g2.fill(new Ellipse2D.Double(wx - 2.1, 1.0, 4.2, 4.2));
            g2.setColor(fill);
            g2.fill(new Ellipse2D.Double(wx - 1.5, 1.6, 3.0, 3.0));
        }
    }

    /** A sun over the sea line: holidays. */
    private static void drawSun(Graphics2D g2, Color fill) {
        g2.setColor(fill);
        // The sun's centre is (0, -1.6) with radius 2.2, so -1.6 - 2.2 is its top edge.
        g2.fill(new Ellipse2D.Double(-2.2, -1.6 - 2.2, 4.4, 4.4));
        g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Eight rays, one every 45 degrees, run from radius 3.3 to 4.5, leaving a gap of 1.1 past
        // the disc's edge.
        for (int k = 0; k < 8; k++) {
            double angle = k * Math.PI / 4.0;
            g2.draw(new Line2D.Double(3.3 * Math.cos(angle), -1.6 + 3.3 * Math.sin(angle),
                    4.5 * Math.cos(angle), -1.6 + 4.5 * Math.sin(angle)));
        }
        // Three Bezier segments make a wave across -5.5 to 5.5 around y = 4.6, below the sun.
        Path2D.Double sea = new Path2D.Double();
        sea.moveTo(-5.5, 4.6);
        sea.curveTo(-4.2, 3.4, -2.8, 3.4, -1.8, 4.6);
        sea.curveTo(-0.8, 5.8, 0.6, 5.8, 1.8, 4.6);
        sea.curveTo(2.8, 3.4, 4.2, 3.4, 5.5, 4.6);
        g2.setStroke(new BasicStroke(1.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(sea);
    }

    /** A graduation cap: education spending. */
    private static void drawGraduation(Graphics2D g2, Color fill, Color accent) {
        Path2D.Double cap = new Path2D.Double();
        cap.moveTo(-3.3, -0.2);
        cap.lineTo(-3.3, 2.6);
        cap.curveTo(-1.8, 4.2, 1.8, 4.2, 3.3, 2.6);
        cap.lineTo(3.3, -0.2);
        cap.closePath();
        g2.setColor(fill);
        g2.fill(cap);
        Path2D.Double board = new Path2D.Double();
        board.moveTo(0, -4.6);
        board.lineTo(6.2, -1.6);
        board.lineTo(0, 1.4);
        board.lineTo(-6.2, -1.6);
        board.closePath();
        g2.setColor(accent);
        // The board is stroked 2 units wide in the accent and then filled over, so only the outer
        // half of the stroke, a 1-unit rim, stays visible.
        g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(board);
        g2.setColor(fill);
        g2.fill(board);
        g2.setStroke(new BasicStroke(0.9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // A tassel hangs from the board's right side at x = 5 and ends in a small ellipse.
        g2.draw(new Line2D.Double(5.0, -1.2, 5.0, 2.6));
        g2.fill(new Ellipse2D.Double(4.2, 2.2, 1.6, 2.0));
    }

    /** A faceted gem: luxury purchases. */
    private static void drawGem(Graphics2D g2, Color fill, Color accent) {
        Path2D.Double top = new Path2D.Double();
        top.moveTo(-3.2, -3.8);
        top.lineTo(3.2, -3.8);
        top.lineTo(5.8, -0.8);
        top.lineTo(0, 5.0);
        top.lineTo(-5.8, -0.8);
        top.closePath();
        g2.setColor(fill);
        g2.fill(top);
        g2.setColor(accent);
        g2.setStroke(new BasicStroke(0.7f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        // The girdle line at y = -0.8 and the lines down to the tip at (0, 5) split the stone into
        // facets.
        g2.draw(new Line2D.Double(-5.8, -0.8, 5.8, -0.8));
        g2.draw(new Line2D.Double(-1.7, -0.8, 0, 5.0));
        g2.draw(new Line2D.Double(1.7, -0.8, 0, 5.0));
        g2.draw(new Line2D.Double(-3.2, -3.8, -1.7, -0.8));
        g2.draw(new Line2D.Double(3.2, -3.8, 1.7, -0.8));
    }

    /** A house with a door: deposits. */
    private static void drawDeposit(Graphics2D g2, Color fill, Color accent) {
        Path2D.Double jar = new Path2D.Double();
        jar.moveTo(0, -5.6);
        jar.lineTo(6.0, -0.4);
        jar.lineTo(4.2, -0.4);
        jar.lineTo(4.2, 4.8);
        jar.lineTo(-4.2, 4.8);
        jar.lineTo(-4.2, -0.4);
        jar.lineTo(-6.0, -0.4);
        jar.closePath();
        g2.setColor(fill);
        g2.fill(jar);
        g2.setColor(accent);
        // The door is 2.2 wide and its bottom at 4.8 meets the bottom of the wall.
        g2.fill(new Rectangle2D.Double(-1.1, 1.8, 2.2, 3.0));
    }

    /** A house with a hammer laid over it: home renovation. */
    private static void drawHammer(Graphics2D g2, Color fill, Color accent) {
        Path2D.Double head = new Path2D.Double();
        head.moveTo(-1.8, -5.8);
        head.lineTo(3.8, -1.2);
        head.lineTo(2.4, -1.2);
        head.lineTo(2.4, 3.2);
        head.lineTo(-6.0, 3.2);
        head.lineTo(-6.0, -1.2);
        head.lineTo(-7.4, -1.2);
        head.closePath();
        g2.setColor(fill);
        g2.fill(head);
        // Saved so each 45-degree turn below can be undone before the next shape.
        java.awt.geom.AffineTransform saved = g2.getTransform();
        g2.setColor(accent);
        // The handle is drawn twice on the same line, 3.6 wide in the accent and then 1.5 wide in
        // the fill, leaving an accent edge of 1.05 per side.
        g2.setStroke(new BasicStroke(3.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(new Line2D.Double(-1.4, 5.2, 4.0, -0.6));
        g2.rotate(Math.toRadians(45), 4.2, -1.0);
        g2.fill(new RoundRectangle2D.Double(0.2, -3.2, 8.0, 4.4, 1.2, 1.2));
        g2.setTransform(saved);
        g2.setColor(fill);
        g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(new Line2D.Double(-1.4, 5.2, 4.0, -0.6));
        // The same pivot as before keeps the inner head aligned: it is inset 0.6 on every side of
        // the outer one (0.8 to 7.6 inside 0.2 to 8.2).
        g2.rotate(Math.toRadians(45), 4.2, -1.0);
        g2.fill(new RoundRectangle2D.Double(0.8, -2.6, 6.8, 3.2, 1.0, 1.0));
        g2.setTransform(saved);
    }

    /** A medical cross: health care expenses. */
    private static void drawCross(Graphics2D g2, Color fill) {
        g2.setColor(fill);
        // Two 3.4 by 10.4 bars, both centred on the origin, cross at right angles.
        g2.fill(new RoundRectangle2D.Double(-1.7, -5.2, 3.4, 10.4, 1, 1));
        g2.fill(new RoundRectangle2D.Double(-5.2, -1.7, 10.4, 3.4, 1, 1));
    }

    /**
     * A filled circle that hosts one of the expense icons, with a selection ring and a
     * hover colour.
     */
    static final class SelectableIcon implements Icon {
        private final ExpenseIcon icon;
        private boolean selected;
        private boolean hovered;

        SelectableIcon(ExpenseIcon icon) {
            this.icon = icon;
        }

        /**
         * Only stores the flags; the icon does not repaint itself, so the owner must repaint after
         * calling this.
         */
        void setState(boolean selected, boolean hovered) {
            this.selected = selected;
            this.hovered = hovered;
        }

        @Override
        public int getIconWidth() {
            // Wide enough for the 26-unit selection ring at offset 1 plus its stroke.
            return 28;
        }

        @Override
        public int getIconHeight() {
            return 28;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy, so the hints, strokes and transforms set here stay off the caller's
            // Graphics; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            double cx = x + 14;
            double cy = y + 14;
            if (selected) {
                g2.setColor(UiTheme.focusColor);
                g2.setStroke(new BasicStroke(2f));
                g2.draw(new Ellipse2D.Double(x + 1, y + 1, 26, 26));
            }
            // The hover colour is used only when the icon is not also selected. The same colour is
            // then passed as the accent, so accent parts of the glyph read as cut-outs in the
            // disc.
            Color circle = hovered && !selected ? UiTheme.highlightColor : UiTheme.hoverBackground;
            g2.setColor(circle);
            g2.fill(new Ellipse2D.Double(x + 4, y + 4, 20, 20));
            g2.scale(1, 1);
            g2.translate(cx, cy);
            // At 1.25 the hammer's widest point, -7.4, reaches -9.25, still inside the disc's
            // radius of 10.
            g2.scale(1.25, 1.25); // grow the shapes to fill the circle
            // The origin already sits at the centre, so the glyph is drawn at (0, 0), with the
            // surface colour as its fill.
            drawIcon(g2, icon, 0, 0, UiTheme.getSurfaceColor(), circle);
            g2.dispose();
        }
    }
}
