package com.zalreren.cashure.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * Viewport-tracking panel that reports its content's height at the viewport's current width,
 * so the content reflows on resize and scrolls only vertically.
 */
class ScrollFitPanel extends JPanel implements UiScaler.Rescalable, Scrollable {
	/**
	 * -1 means nothing is cached. Only positive viewport widths are ever stored.
	 */
	private int cachedWidth = -1;
	private int cachedHeight;
	private final JComponent content;

	ScrollFitPanel(JComponent content) {
		super(new BorderLayout());
		setOpaque(false);
		this.content = content;
		add(content, BorderLayout.CENTER);
	}

	/** Point-size change: invalidate measurement cache and recompute at the current width. */
	@Override
	public void rescale() {
		cachedWidth = -1;
		revalidate();
	}

	/**
	 * The viewport's width and the content's height at that width, cached per width. Outside a
	 * viewport, or before it has a width, the ordinary preferred size.
	 */
	@Override
	public Dimension getPreferredSize() {
		if (getParent() instanceof JViewport viewport) {
			int width = viewport.getWidth();
			if (width > 0) {
				// The cache is used only while the layout is still valid.
				if (width == cachedWidth && isValid()) {
					return new Dimension(width, cachedHeight);
				}
				// Lay the content out at this width and re-measure until its height settles.
				int prev = -1;
				int last = -1;
				// At most six passes: stop once the height repeats. If six passes are used up, the
				// last height measured is kept.
				for (int i = 0; i < 6; i++) {
					// The very tall height keeps the content from being squeezed vertically while
					// it is measured.
					content.setSize(width, Short.MAX_VALUE);
					content.invalidate();
					content.validate();
					int wanted = content.getPreferredSize().height;
					if (wanted == last) {
						break;
					}
					// A repeat of the height from two passes back means the content is
					// alternating, as in A, B, A.
					if (wanted == prev) {
						// Oscillating between two heights: take the taller.
						last = Math.max(wanted, last);
						break;
					}
					prev = last;
					last = wanted;
				}
				cachedWidth = width;
				cachedHeight = last;
				validate();
				return new Dimension(width, cachedHeight);
			}
		}
		return super.getPreferredSize();
	}

	/**
	 * Re-measure the panel that is or encloses {@code component} and refit its viewport, for
	 * content that changes height while shown. Does nothing when there is no such panel.
	 */
	static void revalidateFor(Component component) {
		ScrollFitPanel fitting = component instanceof ScrollFitPanel sp ? sp
				: SwingUtilities.getAncestorOfClass(ScrollFitPanel.class, component) instanceof ScrollFitPanel sp2 ? sp2 : null;
		if (fitting == null) {
			return;
		}
		// The cache is cleared even when there is no viewport, so the next measurement starts
		// fresh.
		fitting.cachedWidth = -1;
		if (!(fitting.getParent() instanceof JViewport vp)) {
			return;
		}
		if (!fitting.isShowing()) {
			// Not on screen: just mark the viewport invalid for the next layout.
			vp.invalidate();
			return;
		}
		vp.revalidate();
		JScrollPane scroll = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, vp);
		if (scroll != null) {
			scroll.validate();
			// A second pass, re-measuring at the width the first pass settled on.
			fitting.cachedWidth = -1;
			vp.invalidate();
			scroll.validate();
		}
		vp.repaint();
	}

	@Override
	public boolean isValidateRoot() {
		// A revalidate from inside stops here. That is why content that changes height must go
		// through revalidateFor to refit the viewport.
		return true;
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 16;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 100;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		// Tracking the width and not the height gives vertical scrolling only.
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
}
