package com.zalreren.cashure.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;

/**
 * JCheckBox whose label wraps to the box's current width, using an HTML body of a set width.
 */
class ScalableCheckBox extends JCheckBox implements UiScaler.Rescalable {
	private final String text;
	private int cachedWidth = -1;
	private Dimension cachedSize;
	private Integer longestWordWidth;

	ScalableCheckBox(String text, boolean selected) {
		super(text, selected);
		this.text = text;
	}

	/** Point-size change: drop cached metrics and revalidate so getPreferredSize re-measures line wrap at the new widths. */
	@Override
	public void rescale() {
		cachedWidth = -1;
		revalidate();
	}

	@Override
	public Dimension getPreferredSize() {
		int laidOutWidth = getWidth();
		// The wrapped size is cached per laid-out width; a width of 0, before layout, falls
		// through to the plain size.
		if (laidOutWidth > 0 && laidOutWidth == cachedWidth) return cachedSize;
		if (laidOutWidth > 0) {
			// Wrap the label at the width left after the icon, gap and insets, then narrow it
			// while the result still overshoots the box - never below the longest word.
			Icon icon = getIcon();
			// 18 is the assumed width when no custom icon is set.
			int iconWidth = icon != null ? icon.getIconWidth() : 18;

			Insets i = getInsets();
			// For example, an 18px icon, a 4px gap and 2px insets each side give 30, so a 200px
			// box wraps at 170.
			int textIndent = iconWidth + getIconTextGap() + i.left + i.right + 4;
			int ownMin = measureLongestWord();
			int wrapAt = Math.max(laidOutWidth - textIndent, ownMin);
			// Stops at the longest word, because HTML cannot break a word and a narrower width
			// would not help. At most six tries.
			for (int attempt = 0; attempt < 6 && wrapAt > ownMin; attempt++) {
				String wrapped = "<html><body style='width:" + wrapAt + "px'>" + text + "</body></html>";
				if (!wrapped.equals(getText())) setText(wrapped);

				int overshoot = super.getPreferredSize().width - laidOutWidth;
				if (overshoot <= 0) break;
				// Narrow by the overshoot plus a little slack before the next try.
				wrapAt = Math.max(ownMin, wrapAt - overshoot - 2);
			}
			// Applied again after the loop, because the loop may not run at all when wrapAt
			// already equals the longest word.
			String wrapped = "<html><body style='width:" + wrapAt + "px'>" + text + "</body></html>";
			if (!wrapped.equals(getText())) setText(wrapped);
			cachedWidth = laidOutWidth;
			cachedSize = super.getPreferredSize();
			return cachedSize;
		}
		return super.getPreferredSize();
	}

	/** The width of the longest whitespace-separated word, in pixels; computed once. */
	private int measureLongestWord() {
		if (longestWordWidth != null) {
			return longestWordWidth;
		}

		FontMetrics fm = getFontMetrics(getFont());
		int longest = 0;
		for (String word : text.split("\\s+")) {
			longest = Math.max(longest, fm.stringWidth(word));
		}
		return longestWordWidth = longest;
	}

	/** Restore the plain, unwrapped label and return its preferred size. */
	Dimension naturalSize() {
		// Clearing the cache makes the next getPreferredSize wrap the label again.
		if (!text.equals(getText())) setText(text);
		cachedWidth = -1;
		return super.getPreferredSize();
	}
}
