/*
 * Draws a tax-band bar scaled so that the higher-rate threshold sits three quarters of the way
 * across, leaving the last quarter for the tax-free extra. A slider is laid over the basic-rate
 * band. The amount field holds a percentage of that band, and it and the slider are kept in step
 * both ways, with the updating flag stopping each from echoing the other. Each paint works out the
 * draw from the supplied thresholds, or their defaults, and draws the bar, the labels and the
 * status line. Paint also records the area that getToolTipText checks.
 */
package com.zalreren.cashure.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Bar showing the personal allowance and the basic-rate band, with a slider
 * that sets how far up the band a drawdown step reaches. The tax-free extra is
 * hatched beyond the drawn amount, and a status line above gives the draw, the
 * tax on it and the net amount.
 */
final class TaxBandPanel extends JPanel {
	private static final NumberFormat currencyFormat = NumberFormat.getIntegerInstance(Locale.UK);
	private final JTextField amountField;
	private final Supplier<double[]> thresholdsSupplier;

	// Taxable amount drawn plus the tax-free extra taken on top of it (a
	// quarter of the total).
	record TaxDraw(double amount, double extra) {
		/**
		 * The total is what is shown as the draw. Because extra is a third of amount, extra makes
		 * up a quarter of the total.
		 */
		double total() {
			return amount + extra;
		}

		/**
		 * Only the part above the allowance is taxed, and only at the basic rate. Amounts from
		 * drawForPercent never pass the higher-rate threshold.
		 */
		double taxDue(double personalAllowance, double basicRatePercent) {
			return Math.max(0, amount - personalAllowance) * basicRatePercent / 100;
		}

		double netIncome(double personalAllowance, double basicRatePercent) {
			return total() - taxDue(personalAllowance, basicRatePercent);
		}
	}

	/**
	 * The percent is clamped to 0–100 before it is applied to the band. Example: allowance 12570,
	 * threshold 50270, 50% gives 12570 + 37700 × 0.5 = 31420, extra 31420 / 3 ≈ 10473, total ≈
	 * 41893. Tax at 20% is 3770, so net ≈ 38123.
	 */
	static TaxDraw drawForPercent(double allowance, double higherThreshold,
			double percent) {
		double band = higherThreshold - allowance;
		double amount = allowance + band * Math.max(0, Math.min(100, percent)) / 100;
		return new TaxDraw(amount, amount * 0.25 / 0.75);
	}

	final JSlider slider = new JSlider(0, 100, 100);
	/**
	 * Set while one side of the field–slider pair writes to the other, so the resulting change
	 * event does not write back.
	 */
	private boolean updating;
	/**
	 * Area of the status line from "tax" to its end, set by the last paint. It is null before the
	 * first paint.
	 */
	private Rectangle tooltipArea;

	TaxBandPanel(JTextField amountField, Supplier<double[]> thresholdsSupplier,
			JTextField... percentAndPcls) {
		// A null layout, so doLayout alone places the slider over the bar.
		super(null);
		this.amountField = amountField;
		this.thresholdsSupplier = thresholdsSupplier;
		setOpaque(false);
		setVisible(false);
		// Registered so getToolTipText(MouseEvent) is consulted although no
		// tooltip text is set on the panel.
		ToolTipManager.sharedInstance().registerComponent(this);
		slider.setUI(new ThumbSliderUI(slider));
		slider.setOpaque(false);
		slider.setFocusable(true);
		slider.setToolTipText("Drag to choose how far up the basic-rate band this step draws your taxable income to. It edits the percentage above.");
		slider.putClientProperty("recomputeOnChange", Boolean.TRUE);
		add(slider);
		// Initial sync from the field. The change listener is not added yet, so this cannot write
		// back to the field.
		syncSlider();
		slider.addChangeListener(event -> {
			if (updating)
				return;
			updating = true;
			try {
				// Writes the whole-number slider value as the new percentage. The field's document
				// listener then runs refresh, whose syncSlider returns early because updating is
				// set.
				amountField.setText(String.valueOf(slider.getValue()));
				FormComponents.markValid(amountField);
			} finally {
				updating = false;
			}
			repaint();
		});
		DocumentListener tracker = new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent event) { refresh(); }
			@Override public void removeUpdate(DocumentEvent event) { refresh(); }
			@Override public void changedUpdate(DocumentEvent event) { refresh(); }
		};
		amountField.getDocument().addDocumentListener(tracker);
		// Changes in these extra fields only cause a slider sync and a repaint. They feed the
		// thresholds supplier's inputs, not this panel's own state.
		for (JTextField field : percentAndPcls)
			field.getDocument().addDocumentListener(tracker);
	}

	private void refresh() {
		syncSlider();
		repaint();
	}

	/**
	 * Clamps to 0–100 and rounds. Because updating is set, the change listener ignores the move,
	 * so typed text such as 37.5 is not replaced by 38.
	 */
	private void syncSlider() {
		if (updating)
			return;
		double percent = currentPercent();
		updating = true;
		try {
			slider.setValue((int) Math.round(Math.max(0, Math.min(100, percent))));
		} finally {
			updating = false;
		}
	}

	/**
	 * Unparseable or empty text falls back to the slider's value. Values outside 0–100 pass
	 * through here and are clamped by the callers.
	 */
	private double currentPercent() {
		Double value = InputFieldFactory.parseNumberOrNull(InputFieldFactory.cleanNumberText(amountField.getText()));
		return value == null ? slider.getValue() : value;
	}

	// The personal allowance, the higher-rate threshold, and the basic and
	// higher rates, with defaults for missing or invalid values.
	private double[] thresholds() {
		// Any missing or invalid entry falls back separately. If the supplier gives only an
		// allowance of 60000, the threshold becomes 60001, so the band is always at least one
		// pound wide.
		double[] settings = thresholdsSupplier.get();
		double allowance = settings != null && settings.length > 0 && settings[0] > 0
				? settings[0] : 12570;
		double higherThreshold = settings != null && settings.length > 1 && settings[1] > allowance
				? settings[1] : Math.max(50270, allowance + 1);
		double basicRate = settings != null && settings.length > 2 && settings[2] >= 0 ? settings[2] : 20;
		double higherRate = settings != null && settings.length > 3 && settings[3] >= 0 ? settings[3] : 40;
		return new double[] { allowance, higherThreshold, basicRate, higherRate };
	}

	private Font headerFont() {
		return ThemeSwatches.smallFont();
	}

	private Font plainFont() {
		return Theme.font(Font.PLAIN, 12);
	}

	private Font boldFont() {
		return Theme.font(Font.BOLD, 12);
	}

	private record LayoutRows(int bandTop, int barTop, int labelTop, int height) {
	}

	private LayoutRows layoutRows() {
		FontMetrics header = getFontMetrics(headerFont());
		FontMetrics bold = getFontMetrics(boldFont());
		int bandTop = 0;
		// The bar starts below the bold status line plus a 10px gap. Labels start 26px under the
		// bar top: the 18px bar plus 8px for the boundary ticks.
		int barTop = bandTop + bold.getHeight() + 6 + 4;
		int labelTop = barTop + 18 + 4 + 4;
		int height = labelTop + header.getHeight() + 2;
		return new LayoutRows(bandTop, barTop, labelTop, height);
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(300, layoutRows().height());
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(0, layoutRows().height());
	}

	// An amount plus the tax-free extra that goes with it.
	private static double grossUp(double amount) {
		// Adds a third, so the amount is three quarters of the result. For example, 50270 becomes
		// about 67027.
		return amount + amount * 0.25 / 0.75;
	}

	// Pixel x of an amount on the bar, clamped to [0, width] (pure).
	static private int barX(double amount, double higherThreshold, int width) {
		// The full width stands for the grossed-up threshold. With width 300 and the default
		// thresholds, the allowance lands at 12570 / 67027 × 300 ≈ 56 and the threshold at exactly
		// 225.
		return (int) Math.round(Math.max(0, Math.min(1, amount / grossUp(higherThreshold))) * width);
	}

	@Override
	public void doLayout() {
		double[] thresholds = thresholds();
		LayoutRows rows = layoutRows();
		int width = getWidth();
		int allowanceX = barX(thresholds[0], thresholds[1], width);
		int thresholdX = barX(thresholds[1], thresholds[1], width);
		// The 10px thumb needs 5px of overhang on each side, so its centre can reach both
		// boundaries. The box is 4px taller than the 18px bar above and below. The width never
		// drops below 14 even when the band is very narrow.
		slider.setBounds(allowanceX - 5, rows.barTop() - 4,
				Math.max(14, thresholdX - allowanceX + 10), 26);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Passes the state on so the slider cannot be dragged while the panel looks disabled.
		slider.setEnabled(enabled);
		repaint();
	}

	static private String formatMoney(double amount) {
		return "£" + currencyFormat.format(Math.round(amount));
	}

	static private String formatPercent(double percent) {
		// Whole rates print with no decimals, such as 20, and others with one decimal place, such
		// as 20.5.
		return percent == Math.rint(percent)
				? String.valueOf((long) percent)
				: String.format(Locale.UK, "%.1f", percent);
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		// Works on a copy so the rendering hints and alpha changes do not leak into the caller's
		// graphics.
		Graphics2D graphics2d = (Graphics2D) graphics.create();
		graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		if (!isEnabled())
			graphics2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.55f));
		double[] thresholds = thresholds();
		LayoutRows rows = layoutRows();
		int width = getWidth();
		Color pinned = Theme.textColor;
		Color muted = Theme.mutedColor;
		Color fill = UiTheme.colorOf(com.zalreren.cashure.Theme.IncomeType.PRIVATE_PENSION);

		TaxDraw draw = drawForPercent(thresholds[0], thresholds[1], currentPercent());
		FontMetrics small = graphics2d.getFontMetrics(headerFont());

		// Track, with the drawn amount filled and the tax-free extra hatched.
		int barTop = rows.barTop();
		RoundRectangle2D.Double track = new RoundRectangle2D.Double(0, barTop, width, 18, 8, 8);
		graphics2d.setColor(ChartUtils.blendColor(pinned, Theme.backgroundColor, 0.85));
		graphics2d.fill(track);
		int amountX = barX(draw.amount(), thresholds[1], width);
		int totalX = barX(draw.total(), thresholds[1], width);
		Shape clip = graphics2d.getClip();
		// Clipping to the rounded track keeps the square fill and the hatching inside its rounded
		// ends.
		graphics2d.clip(track);
		graphics2d.setColor(fill);
		graphics2d.fillRect(0, barTop, amountX, 18);
		fillHatched(graphics2d, new Rectangle(amountX, barTop, Math.max(0, totalX - amountX), 18), fill);
		graphics2d.setClip(clip);
		String taxFree = "+ " + formatMoney(draw.extra()) + " tax-free";
		int pillPadding = 5;
		int pillWidth = small.stringWidth(taxFree) + pillPadding * 2;
		// Centre the pill in the hatched span when it fits, else place it just
		// right of the span.
		int spanWidth = totalX - amountX;
		int pillX = spanWidth >= pillWidth + 4
				? amountX + (spanWidth - pillWidth) / 2
				: totalX + 6;
		// The pill is skipped when it would run past the right edge, as happens at high
		// percentages when the hatched span is narrow and near the end.
		if (pillX + pillWidth <= width) {
			graphics2d.setColor(ChartUtils.blendColor(Theme.backgroundColor, fill, 0.15));
			graphics2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, isEnabled() ? 0.85f : 0.45f));
			int pillHeight = small.getHeight() + 2;
			graphics2d.fill(new RoundRectangle2D.Double(pillX, barTop + (18 - pillHeight) / 2.0, pillWidth, pillHeight, 6, 6));
			// Restores the panel-wide alpha after the pill's own translucency, so the text after
			// it matches the enabled state.
			graphics2d.setComposite(isEnabled() ? AlphaComposite.SrcOver : AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.55f));
			graphics2d.setFont(headerFont());
			graphics2d.setColor(muted);
			graphics2d.drawString(taxFree, pillX + pillPadding, barTop + (18 - small.getHeight()) / 2 + small.getAscent());
		}

		// Boundaries, drawn on top of the fill.
		int allowanceX = barX(thresholds[0], thresholds[1], width);
		int thresholdX = barX(thresholds[1], thresholds[1], width);
		graphics2d.setColor(ChartUtils.blendColor(pinned, Theme.backgroundColor, 0.4));
		graphics2d.drawLine(allowanceX, barTop + 18, allowanceX, rows.labelTop() - 1);
		graphics2d.drawLine(thresholdX, barTop + 18, thresholdX, rows.labelTop() - 1);

		// Boundary labels under the boundaries, kept within the panel.
		graphics2d.setFont(headerFont());
		graphics2d.setColor(pinned);
		int labelBaseline = rows.labelTop() + small.getAscent();
		String allowanceLabel = formatMoney(thresholds[0]);
		String thresholdLabel = formatMoney(thresholds[1]);
		String basicLabel = "Basic rate · " + formatPercent(thresholds[2]) + "%";
		// Each label is centred on its boundary, then shifted back inside 0 to width minus the
		// label width.
		int allowanceLabelX = Math.max(0, Math.min(width - small.stringWidth(allowanceLabel),
				allowanceX - small.stringWidth(allowanceLabel) / 2));
		int thresholdLabelX = Math.max(0, Math.min(width - small.stringWidth(thresholdLabel),
				thresholdX - small.stringWidth(thresholdLabel) / 2));
		graphics2d.drawString(allowanceLabel, allowanceLabelX, labelBaseline);
		graphics2d.drawString(thresholdLabel, thresholdLabelX, labelBaseline);

		// Band label centred between the two boundary labels, shortened if
		// needed, dropped entirely if even that will not fit the gap.
		int gapStart = allowanceLabelX + small.stringWidth(allowanceLabel) + 8;
		int gapEnd = thresholdLabelX - 8;
		if (small.stringWidth(basicLabel) > gapEnd - gapStart)
			basicLabel = "Basic · " + formatPercent(thresholds[2]) + "%";
		if (small.stringWidth(basicLabel) <= gapEnd - gapStart)
			graphics2d.drawString(basicLabel,
					gapStart + (gapEnd - gapStart - small.stringWidth(basicLabel)) / 2, labelBaseline);

		// Status line with the net amount in bold: the first variant that fits
		// the width is used, else the shortest.
		double tax = draw.taxDue(thresholds[0], thresholds[2]);
		String[][] joinVariants = {
			{ "Draw ", formatMoney(draw.total()), " a year · tax ", formatMoney(tax),
				" · you receive ", formatMoney(draw.netIncome(thresholds[0], thresholds[2])), "*" },
			{ "Draw ", formatMoney(draw.total()), " · tax ", formatMoney(tax),
				" · you receive ", formatMoney(draw.netIncome(thresholds[0], thresholds[2])), "*" },
			{ "", formatMoney(draw.total()),
				" · tax ", formatMoney(tax),
				" · net ", formatMoney(draw.netIncome(thresholds[0], thresholds[2])), "*" } };
		FontMetrics plain = graphics2d.getFontMetrics(plainFont());
		FontMetrics bold = graphics2d.getFontMetrics(boldFont());
		// The shortest variant is used if none of them fits.
		String[] segments = joinVariants[joinVariants.length - 1];
		for (String[] variant : joinVariants) {
			int variantWidth = 0;
			for (int i = 0; i < variant.length; i++)
				variantWidth += (i == 5 ? bold : plain).stringWidth(variant[i]);
			if (variantWidth <= width) {
				segments = variant;
				break;
			}
		}
		int segmentX = 0;
		int labelTop = rows.bandTop() + bold.getAscent();
		tooltipArea = null;
		int taxSegmentX = -1;
		for (int i = 0; i < segments.length; i++) {
			// Odd-index segments are the money amounts, drawn in the muted colour. Words and the
			// trailing asterisk use the text colour.
			boolean asterisk = i % 2 == 1;
			graphics2d.setFont(i == 5 ? boldFont() : plainFont());
			graphics2d.setColor(asterisk ? muted : pinned);
			graphics2d.drawString(segments[i], segmentX, labelTop);
			if (i == 2) {
				// The tooltip area starts at the word "tax".
				int keywordAt = segments[i].indexOf("tax");
				// Measures only the text before "tax", so the tooltip area begins at the word
				// itself and not at the separator. In all three variants segment 2 contains "tax".
				taxSegmentX = segmentX + plain.stringWidth(segments[i].substring(0, Math.max(0, keywordAt)));
			}
			segmentX += (i == 5 ? bold : plain).stringWidth(segments[i]);
		}
		if (taxSegmentX >= 0)
			tooltipArea = new Rectangle(taxSegmentX - 3, rows.bandTop(),
					segmentX - taxSegmentX + 8, bold.getHeight());
		graphics2d.dispose();
	}

	// Tooltip over the tax part of the status line; none elsewhere.
	@Override
	public String getToolTipText(MouseEvent event) {
		// Only this method supplies tooltip text, so the panel shows a tooltip only over the area
		// recorded by the last paint.
		return tooltipArea != null && tooltipArea.contains(event.getPoint())
				? "<html><body style='width:260px'>This assumes you have retired and have no salary income. With other taxable income, the step draws only what is needed to reach the same point, so less.</body></html>"
				: null;
	}

	static private void fillHatched(Graphics2D graphics2d, Rectangle area, Color color) {
		if (area.width <= 0)
			return;
		Shape clip = graphics2d.getClip();
		graphics2d.clipRect(area.x, area.y, area.width, area.height);
		graphics2d.setColor(ChartUtils.blendColor(color, Theme.backgroundColor, 0.7));
		graphics2d.fillRect(area.x, area.y, area.width, area.height);
		graphics2d.setColor(color);
		graphics2d.setStroke(new BasicStroke(1.4f));
		// Diagonal lines every 4px across the area.
		for (int startX = area.x - area.height; startX < area.x + area.width; startX += 4)
			graphics2d.drawLine(startX, area.y + area.height, startX + area.height, area.y);
		graphics2d.setClip(clip);
	}

	/** Slider UI with no track and a rounded white thumb, outlined in the accent colour while focused. */
	static private final class ThumbSliderUI extends BasicSliderUI {
		ThumbSliderUI(JSlider slider) {
			super(slider);
		}

		@Override
		protected void installDefaults(JSlider slider) {
			super.installDefaults(slider);
			// Without focus insets, the slider's track spans its whole bounds, so the thumb's
			// range lines up with the band boundaries set in doLayout.
			focusInsets = new Insets(0, 0, 0, 0);
		}

		@Override
		protected Dimension getThumbSize() {
			// The thumb fills the slider's full height so it covers the bar from above it to below
			// it.
			return new Dimension(10, Math.max(12, slider.getHeight()));
		}

		@Override
		public void paintTrack(Graphics graphics) {
			// No visible track: the bar beneath is the track.
		}

		@Override
		public void paintFocus(Graphics graphics) {
		}

		@Override
		public void paintThumb(Graphics graphics) {
			Graphics2D graphics2d = (Graphics2D) graphics.create();
			graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			RoundRectangle2D.Double thumb = new RoundRectangle2D.Double(
					thumbRect.x, 0.5, 10, slider.getHeight() - 1, 5, 5);
			graphics2d.setColor(slider.isEnabled() ? Color.WHITE : new Color(0xdddddd));
			graphics2d.fill(thumb);
			graphics2d.setColor(slider.hasFocus() ? Theme.accentBlue
					: ChartUtils.blendColor(Theme.mutedColor, Theme.backgroundColor, 0.45));
			graphics2d.setStroke(new BasicStroke(slider.hasFocus() ? 2f : 1f));
			graphics2d.draw(thumb);
			graphics2d.dispose();
		}

		@Override
		protected TrackListener createTrackListener(JSlider slider) {
			return new TrackListener() {
				private void moveThumbTo(MouseEvent event) {
					// A press or drag moves the thumb straight to the pointer, instead of the
					// default behaviour of stepping towards it one block at a time.
					ThumbSliderUI.this.slider.setValue(valueForXPosition(event.getX()));
				}

				@Override
				public void mousePressed(MouseEvent event) {
					if (!ThumbSliderUI.this.slider.isEnabled())
						return;
					ThumbSliderUI.this.slider.requestFocusInWindow();
					ThumbSliderUI.this.slider.setValueIsAdjusting(true);
					moveThumbTo(event);
				}

				@Override
				public void mouseDragged(MouseEvent event) {
					// Drags count only after a press on an enabled slider, since only mousePressed
					// sets valueIsAdjusting.
					if (!ThumbSliderUI.this.slider.isEnabled() || !ThumbSliderUI.this.slider.getValueIsAdjusting())
						return;
					moveThumbTo(event);
				}

				@Override
				public void mouseReleased(MouseEvent event) {
					if (!ThumbSliderUI.this.slider.isEnabled())
						return;
					ThumbSliderUI.this.slider.setValueIsAdjusting(false);
				}
			};
		}
	}
}
