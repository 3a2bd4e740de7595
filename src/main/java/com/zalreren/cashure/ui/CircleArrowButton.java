/*
 * A round Swing button of fixed size that paints its own circle and a left- or right-pointing
 * arrow. flash shows the pressed colour without a mouse press, using one reused one-shot timer
 * that clears the flashing flag read by paintComponent. Size follows the font height, and all
 * three size getters return it, so layouts cannot stretch the button.
 */
package com.zalreren.cashure.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

import javax.swing.JButton;
import javax.swing.Timer;

final class CircleArrowButton extends JButton {
	private final boolean pointsRight;
	private boolean flashing;
	private Timer flashTimer;

	CircleArrowButton(boolean pointsRight) {
		this.pointsRight = pointsRight;
		FocusRing.focusQuietly(this);
		putClientProperty("FocusRing.arc", 100);
		// With the border, fill and opacity turned off, only the circle from paintComponent shows.
		setBorderPainted(false);
		setContentAreaFilled(false);
		setOpaque(false);
		setRolloverEnabled(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setMargin(new Insets(0, 0, 0, 0));
		setFont(Theme.font(Font.BOLD, 13));
	}

	/** Shows the pressed state for a moment. */
	void flash() {
		// A hidden or disabled button never starts the timer.
		if (!isEnabled() || !isShowing())
			return;
		flashing = true;
		repaint();
		if (flashTimer == null) {
			// Made on first use and reused. A second flash within 140 ms restarts it, which
			// lengthens the pressed look instead of adding a timer.
			flashTimer = new Timer(140, e -> { flashing = false; repaint(); });
			flashTimer.setRepeats(false);
		}
		flashTimer.restart();
	}

	@Override
	public Dimension getPreferredSize() {
		int font = getFontMetrics(getFont()).getHeight();
		// A font height of 16 gives a 24×24 button.
		int d = font + 8;
		return new Dimension(d, d);
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		// Painting on a copy keeps the hints, composite and stroke off the caller's Graphics; the
		// copy is disposed at the end.
		Graphics2D g2D = (Graphics2D) graphics.create();
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

		boolean enabled = isEnabled();
		boolean hover = enabled && getModel().isRollover();
		boolean pressed = enabled && (flashing || getModel().isPressed());
		int diameter = Math.min(getWidth(), getHeight());
		// Centres the circle in a non-square area: 40×24 gives diameter 24 and an x offset of 8.
		float x = (getWidth() - diameter) / 2f;
		float y = (getHeight() - diameter) / 2f;

		g2D.setColor(pressed ? Theme.activeColor : (hover ? Theme.hoverColor : Theme.idleColor));
		// This fade applies to the fill; the arrow sets its own opacity later.
		if (!enabled)
			g2D.setComposite(AlphaComposite.SrcOver.derive(0.45f));
		g2D.fill(new Ellipse2D.Float(x, y, diameter, diameter));

		if (hover || pressed) {
			g2D.setColor(Theme.activeColor);
			g2D.setStroke(new BasicStroke(1f));
			g2D.draw(new Ellipse2D.Float(x + 0.5f, y + 0.5f, diameter - 1, diameter - 1));
		}

		float dir = pointsRight ? 1f : -1f;
		float centerX = x + diameter / 2f;
		float centerY = y + diameter / 2f;
		// The shaft spans half the diameter across the centre. The head arms reach 17% back and
		// 17% up and down from the tip, and dir mirrors the arrow to point left.
		float arm = diameter * 0.25f;
		float head = diameter * 0.17f;
		float tip = centerX + dir * arm;
		float tail = centerX - dir * arm;

		Path2D.Float arrow = new Path2D.Float();
		arrow.moveTo(tail, centerY);
		arrow.lineTo(tip, centerY);
		arrow.moveTo(tip - dir * head, centerY - head);
		arrow.lineTo(tip, centerY);
		arrow.lineTo(tip - dir * head, centerY + head);

		g2D.setComposite(AlphaComposite.SrcOver.derive(enabled ? 1f : 0.4f));
		g2D.setColor(Theme.arrowColor);
		// The width never drops below 1.8, so small buttons keep a visible arrow; above a diameter
		// of 22.5 it grows with size.
		g2D.setStroke(new BasicStroke(Math.max(1.8f, diameter * 0.08f),
				BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2D.draw(arrow);

		g2D.dispose();
	}
}
