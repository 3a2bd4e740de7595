package com.zalreren.cashure.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;

/**
 * A pill-shaped checkbox painted by hand: filled with the accent colour when selected, a quiet
 * outline when not, and lighter while hovered.
 */
final class Colors extends JCheckBox {

	/** Outline for the unselected state. */
	static final Color borderColor = Theme.adaptiveColor(0xB8BEC7, 0x4A5360);

	/** The accent that fills a selected pill, also the outline of a primary button. */
	static final Color PRIMARY = Theme.themeColor(com.zalreren.cashure.Theme.TEAL);

	/** The preferred height of one of these, as {@link #getPreferredSize()} computes it. */
	static int barHeight() {
		// This must follow getPreferredSize's height formula (font height + 10). The two agree
		// only when the checkbox uses this 12pt plain font.
		return Theme.metricsOf(Theme.font(0, 12)).getHeight() + 10;
	}

	private boolean hovered;

	Colors(String label, boolean selected) {
		super(label, selected);
		setOpaque(false);
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		// A fully rounded focus ring to follow the pill.
		putClientProperty("FocusRing.arc", 100);
		putClientProperty("FocusRing.shapeTrim", 1);
		setBorder(null);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
			@Override public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
		});
	}

	void updateFocusRing() {
		FocusRing.focusLater(this);
	}

	/** The text plus fixed padding around it. */
	@Override
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		// 28px of horizontal padding gives 14px each side of the centred text, and the height adds
		// 10px.
		return new Dimension(fm.stringWidth(getText()) + 28, fm.getHeight() + 10);
	}

	/**
	 * The minimum equals the preferred size, so a layout never squeezes the pill narrower than its
	 * text.
	 */
	@Override
	public Dimension getMinimumSize() { return getPreferredSize(); }

	@Override protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			// One pixel is taken off so the 1px outline stays inside the bounds.
			int w = getWidth() - 1;
			int h = getHeight() - 1;
			Color accent = Theme.themeColor(com.zalreren.cashure.Theme.TEAL);
			if (isSelected()) {
				g2.setColor(hovered ? accent.brighter() : accent);
				// An arc equal to the height gives semicircular ends.
				g2.fillRoundRect(0, 0, w, h, h, h);
				g2.setColor(Theme.selectedIcon);
			} else {
				g2.setColor(hovered ? Theme.hoverFill : Theme.panelFill);
				g2.fillRoundRect(0, 0, w, h, h, h);
				g2.setColor(borderColor);
				g2.setStroke(new BasicStroke(1f));
				g2.drawRoundRect(0, 0, w, h, h, h);
				g2.setColor(Theme.idleIcon);
			}

			g2.setFont(getFont());
			FontMetrics fm = g2.getFontMetrics();
			// Centre the text in the pill.
			int textX = (getWidth() - fm.stringWidth(getText())) / 2;
			// The baseline is chosen to centre the line box. For example, a 26px pill with 16px
			// font height and 12px ascent gives a baseline of 5 + 12 = 17.
			int textY = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
			g2.drawString(getText(), textX, textY);
		} finally {
			g2.dispose();
		}
	}
}
