package com.zalreren.cashure.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The base renderer for read-only table cells: draws the text via {@link TabularFigures} when the cell is plain text that fits, and defers to
 * {@link DefaultTableCellRenderer} otherwise—icon cells, HTML strings, or text wider than the cell. Fitting cells draw with the component's foreground color.
 */
class PlainTextCellRenderer extends DefaultTableCellRenderer {
	private boolean isPlainText(String text) {
		// Empty text, icon cells and HTML strings fall back to the default painting.
		return text != null && !text.isEmpty() && getIcon() == null && !BasicHTML.isHTMLString(text);
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		String text = getText();
		if (!isPlainText(text)) {
			super.paintComponent(graphics);
			return;
		}
		FontMetrics fontMetrics = getFontMetrics(getFont());
		Insets insets = getInsets();
		int availableWidth = getWidth() - insets.left - insets.right;
		int textWidth = TabularFigures.measureWidth(fontMetrics, text);
		if (textWidth > availableWidth) {
			super.paintComponent(graphics); // would clip; let the default painting handle it
			return;
		}

		// The default painting is bypassed, so an opaque cell must fill its own background.
		if (isOpaque()) {
			graphics.setColor(getBackground());
			graphics.fillRect(0, 0, getWidth(), getHeight());
		}

		// Horizontal alignment; LEADING and TRAILING are resolved against the component orientation.
		int alignment = getHorizontalAlignment();
		boolean leftToRight = getComponentOrientation().isLeftToRight();
		// For example, with 100 px available and text 40 px wide, center starts at left inset + 30
		// and right-aligned text starts at left inset + 60.
		int x = alignment == SwingConstants.CENTER ? insets.left + (availableWidth - textWidth) / 2
				: (alignment == SwingConstants.RIGHT || alignment == SwingConstants.TRAILING && leftToRight || alignment == SwingConstants.LEADING && !leftToRight)
						? insets.left + availableWidth - textWidth
						: insets.left;

		// Baseline of the vertically centered text.
		int baseline = insets.top + (getHeight() - insets.top - insets.bottom - fontMetrics.getHeight()) / 2 + fontMetrics.getAscent();
		graphics.setColor(getForeground());
		TabularFigures.drawTabular(this, graphics, fontMetrics, text, x, baseline);
	}

	@Override
	public Dimension getPreferredSize() {
		// Adds the difference between the custom text width and the plain string width.
		Dimension size = super.getPreferredSize();
		String text = getText();
		if (isPlainText(text)) {
			FontMetrics fontMetrics = getFontMetrics(getFont());
			// The width is corrected by the tabular-versus-plain difference so sizing sees the
			// drawn width. For example, 64 measured against 60 plain adds 4 px.
			size.width += TabularFigures.measureWidth(fontMetrics, text) - fontMetrics.stringWidth(text);
		}
		return size;
	}
}
