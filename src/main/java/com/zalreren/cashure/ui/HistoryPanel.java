/*
 * Draws yearly growth bars and an inflation line over a whole returns series, with a shaded window
 * the user drags or resizes to choose the years replayed onto the plan. The panel's window field
 * holds the current slice. The inner ChartCanvas paints from that field and replaces it during a
 * drag through applyWindow, which also refreshes the labels. Outside code sends slices through
 * setWindow, which is ignored mid-drag, and hears about changes through Listener.
 */
package com.zalreren.cashure.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import com.zalreren.cashure.MarketReturns;
import com.zalreren.cashure.YearSeries;

/**
 * The history chart: a drag-to-select window over the loaded returns series,
 * replayed onto the plan from its start date.
 */
final class HistoryPanel extends JPanel {

	/** Callbacks for the window being dragged or reset. */
	interface Listener {
		/**
		 * A press calls onDragStart, each change of start or length calls onWindowChanged, and the
		 * drag ends with onWindowCommitted or onDragCancelled; onResetRequested comes only from
		 * the reset button.
		 */
		void onDragStart();
		void onWindowChanged(int firstYear, int years);
		void onWindowCommitted();
		void onDragCancelled();
		void onResetRequested();
	}

	private final Listener listener;

	// Selected window
	private YearSeries.Slice window;

	private final JLabel periodLabel = new JLabel();
	private final JLabel noteLabel = new JLabel();
	private final JButton resetButton;
	private final ChartCanvas chart = new ChartCanvas();
	private final JPanel chartHolder = new JPanel(new BorderLayout());

	/** Holder between the period label and the note, for rows added by the caller. */
	JPanel getChartHolder() {
		return chartHolder;
	}

	HistoryPanel(Listener listener, JComponent whatIfPanel) {
		super(new BorderLayout(0, 2));
		chartHolder.setOpaque(false);
		// Gives window a value before anything reads it; setWindow at the end of the constructor
		// is what first fills the labels, as updateLabels runs only from setWindow and
		// applyWindow.
		this.window = MarketReturns.ftseAllShare.slice(Integer.MAX_VALUE, 0, 0);
		// One topic for the whole panel; every control here is this one subject.
		TooltipSettings.applyKind(this, TooltipSettings.TooltipKind.SETTINGS_CHARTS);
		this.listener = listener;
		setOpaque(false);
		setBorder(new EmptyBorder(4, 10, 6, 10));

		periodLabel.setFont(Theme.font(Font.BOLD, 12));
		periodLabel.setForeground(Theme.titleColor);
		noteLabel.setFont(Theme.font(Font.PLAIN, 11));
		noteLabel.setForeground(Theme.mutedText);

		resetButton = FormComponents.createSecondaryButton(
				"↺ Latest, full plan length");
		// The button only tells the listener; the window itself changes when a slice arrives
		// through setWindow.
		resetButton.addActionListener(e -> listener.onResetRequested());
		// A view control, not a plan parameter: it must not kick off a calculation.
		resetButton.putClientProperty("noAutoRecompute", Boolean.TRUE);

		JPanel labels = new JPanel(new BorderLayout(8, 0));
		labels.setOpaque(false);
		labels.add(periodLabel, BorderLayout.CENTER);
		labels.add(resetButton, BorderLayout.EAST);

		JPanel north = new JPanel();
		north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
		north.setOpaque(false);
		labels.setAlignmentX(Component.LEFT_ALIGNMENT);
		chartHolder.setAlignmentX(Component.LEFT_ALIGNMENT);
		noteLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		north.add(labels);
		north.add(chartHolder);
		north.add(Box.createVerticalStrut(1));
		north.add(noteLabel);
		add(north, BorderLayout.NORTH);

		add(chart, BorderLayout.CENTER);
		whatIfPanel.setBorder(new EmptyBorder(6, 0, 0, 0));
		add(whatIfPanel, BorderLayout.SOUTH);

		setWindow(window);
	}

	/** Show a new window; the chart re-points at whatever series it covers. */
	void setWindow(YearSeries.Slice window) {
		// During an active drag the drag owns the window.
		if (chart.dragging) {
			// A slice sent from outside mid-drag is dropped, not kept, so the drag's own press,
			// changes and release decide what is shown.
			return;
		}
		this.window = window;
		updateLabels();
		chart.repaint();
	}

	private void updateLabels() {
		resetButton.setToolTipText("Go back to the longest period your plan allows,"
				+ " ending at the most recent annual figure ("
				+ window.source().getLastYear() + ").");
		int count = window.count();
		// For a slice from 1990 to 1999 this reads "Period tested: 1990–1999  (10 years)"; a count
		// of 1 reads "1 year".
		periodLabel.setText("Period tested: " + window.start() + "–" + window.end()
				+ "  (" + count + (count == 1 ? " year" : " years") + ")");
		periodLabel.setToolTipText("<html><div style='width:300px'>History is laid over "
				+ "your plan from its start date, with each year's return spread evenly "
				+ "through that year. So the rest of this calendar year gets the first "
				+ "months of " + window.start() + ", the next simulated year gets the "
				+ "rest of " + window.start() + " and the first months of "
				+ (window.start() + 1) + ", and so on.</div></html>");
		noteLabel.setText("Drag the shaded area to move it, or an edge to resize it"
				+ " (up to " + window.anchor() + " years, your plan). Plan years after"
				+ " it use the rates below.");
	}

	/** The chart: growth and inflation over the whole loaded series. */
	private final class ChartCanvas extends BubbleTooltip {

		@Override TooltipSettings.TooltipKind getTabKind() { return TooltipSettings.TooltipKind.SETTINGS_CHARTS; }

		private int dragMode; // 0=none, 1=move, 2=left edge, 3=right edge
		/** True from press to release; guards the series-changed path against
		 * fighting the drag. */
		boolean dragging;
		/**
		 * For a move, the pixel distance from the window's left edge to the pointer at press time,
		 * so the window follows the grab point; a press outside the window uses half the window
		 * width, centring it on the pointer. Edge drags ignore it.
		 */
		private double dragOffset;
		/**
		 * Together with startLength, the slice at press time, compared on release to tell a commit
		 * from a cancel, and put back by endDrag.
		 */
		private int startFirstYear;
		private int startLength;
		/** Run before a new drag starts and when a drag is released. */
		private Runnable dragUpdate = () -> {};

		ChartCanvas() {
			setBackground(Theme.canvasBackground);
			setOpaque(true);
			setPreferredSize(new Dimension(400, Theme.scaledDimension(400, 150).height));

			MouseAdapter mouse = new MouseAdapter() {
				@Override public void mousePressed(MouseEvent e) {
					// Runs the handle left from any earlier drag before a new one is registered
					// with EscapeStack below.
					dragUpdate.run();
					int hit = hitTest(e.getX());
					// Example: a window from x=100 to x=160 and a press at x=40 gives offset 30,
					// so the first dragTo centres the window on the pointer; a press inside at
					// x=120 gives 20.
					dragOffset = hit == 0
							? (windowRightX() - windowLeftX()) / 2.0
							: e.getX() - windowLeftX();
					dragMode = hit == 0 ? 1 : hit;
					dragging = true;
					startFirstYear = window.start();
					startLength = window.count();
					listener.onDragStart();
					// endDrag stays registered for the drag; it returns at once if dragging is
					// already false, so a call after release does nothing.
					dragUpdate = EscapeStack.push(ChartCanvas.this::endDrag);
					tipText = null;
					dragTo(e.getX());
				}
				@Override public void mouseDragged(MouseEvent e) {
					if (dragging) {
						dragTo(e.getX());
					}
				}
				@Override public void mouseReleased(MouseEvent e) {
					if (!dragging) {
						return;
					}
					dragUpdate.run();
					dragging = false;
					dragMode = 0;
					// Judged against the press-time slice, not on whether onWindowChanged fired: a
					// drag that ends back where it started reports onDragCancelled.
					if (window.start() != startFirstYear || window.count() != startLength) {
						listener.onWindowCommitted();
					} else {
						// A click without movement: nothing changed.
						listener.onDragCancelled();
					}
					updateCursor(e.getX());
					repaint();
				}
				@Override public void mouseMoved(MouseEvent e) {
					updateCursor(e.getX());
					updateTooltip(e.getX(), e.getY());
				}
				@Override public void mouseExited(MouseEvent e) {
					if (!dragging) {
						setCursor(Cursor.getDefaultCursor());
					}
					tipText = null;
					repaint();
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		/**
		 * Cancel path registered with EscapeStack: puts back the press-time slice through
		 * applyWindow, which calls onWindowChanged if the slice had moved, then reports
		 * onDragCancelled.
		 */
		private void endDrag() {
			if (!dragging) {
				return;
			}
			dragging = false;
			dragMode = 0;
			// Restore the window the drag started from.
			applyWindow(startFirstYear, startLength);
			listener.onDragCancelled();
			repaint();
		}

		private YearSeries currentSeries() {
			// Always the window's own series.
			return window.source();
		}

		private FontMetrics fontMetrics() {
			return Theme.metricsOf(Theme.font(Font.PLAIN, 11));
		}

		/**
		 * Room for the widest axis label, measured on "-60%" plus 14 px of padding; the labels
		 * drawn run from -50% to 50%.
		 */
		private int labelWidth() {
			return fontMetrics().stringWidth("-60%") + 14;
		}

		private int marginRight() { return 10; }
		private int marginTop() { return 8; }
		private int axisHeight() { return fontMetrics().getAscent() + fontMetrics().getDescent() + 8; }

		/**
		 * Example: width 600, labelWidth 44 and margin 10 leave 546 px, so 100 years get 5.46 px
		 * each. The max of 1 keeps the plot width positive before layout sizes the canvas.
		 */
		private double yearWidth() {
			int plotWidth = Math.max(1, getWidth() - labelWidth() - marginRight());
			return (double) plotWidth / currentSeries().getYearCount();
		}

		private double yearToX(int year) {
			return labelWidth() + (year - currentSeries().getFirstYear()) * yearWidth();
		}

		private double windowLeftX() {
			return yearToX(window.start());
		}

		/**
		 * end()+1 gives the right side of the last year's column, so the window covers every year
		 * it includes.
		 */
		private double windowRightX() {
			return yearToX(window.end() + 1);
		}

		/**
		 * Maps -60% to 60% linearly from the axis top up to marginTop, clamping anything beyond.
		 * Example with top 8 and bottom 130: 0% gives 69, 60% gives 8, and 90% is clamped to 8.
		 */
		private double rateToY(double percent) {
			double top = marginTop();
			double bottom = getHeight() - axisHeight();
			double clamped = Math.max(-60, Math.min(60, percent));
			return bottom - ((clamped + 60) / 120.0) * (bottom - top);
		}

		/**
		 * Returns 2 or 3 within 6 px of the left or right edge, 1 strictly inside, 0 elsewhere;
		 * these match dragMode's codes. The left edge is tested first, so when both edges are
		 * within 6 px a press resizes from the left.
		 */
		private int hitTest(int x) {
			final double grab = 6;
			if (Math.abs(x - windowLeftX()) <= grab) {
				return 2;
			}
			if (Math.abs(x - windowRightX()) <= grab) {
				return 3;
			}
			return (x > windowLeftX() && x < windowRightX()) ? 1 : 0;
		}

		private void updateCursor(int x) {
			int hit = hitTest(x);
			setCursor(hit == 2 ? Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR)
					: hit == 3 ? Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)
					: hit == 1 ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
					: Cursor.getDefaultCursor());
		}

		private void dragTo(int x) {
			int firstDataYear = currentSeries().getFirstYear();
			int lastDataYear = currentSeries().getLastYear();
			int maxLength = window.anchor();
			int newFirst = window.start();
			int newLast = window.end();

			// The year where the window's left edge would sit for a move; Math.round returns a
			// long, narrowed only after clamping.
			long cursorYear = firstDataYear + Math.round((x - dragOffset - labelWidth()) / yearWidth());
			switch (dragMode) {
			// Keeps the length and clamps the start so the whole window stays in the data.
			// Example: data 1900–2020 and a 30-year window allow starts from 1900 to 1991.
			case 1 -> { // move
				int length = window.count();
				newFirst = (int) Math.max(firstDataYear,
						Math.min(lastDataYear - length + 1, cursorYear));
				newLast = newFirst + length - 1;
			}
			case 2 -> { // left edge
				// Uses the pointer itself, not dragOffset. The start is held between the later of
				// the first data year and newLast - anchor + 1, and newLast, so the length stays
				// from 1 to anchor(). Example: end 2000, anchor 40 allow starts from 1961 to 2000.
				long raw = firstDataYear + Math.round((x - labelWidth()) / yearWidth());
				newFirst = (int) Math.max(Math.max(firstDataYear, newLast - maxLength + 1),
						Math.min(newLast, raw));
			}
			case 3 -> { // right edge
				// The 1 is subtracted because the right edge sits at yearToX(end + 1). The end is
				// held from newFirst to the earlier of the last data year and newFirst + anchor -
				// 1.
				long raw = firstDataYear + Math.round((x - labelWidth()) / yearWidth()) - 1;
				newLast = (int) Math.max(newFirst,
						Math.min(Math.min(lastDataYear, newFirst + maxLength - 1), raw));
			}
			default -> {
				return;
			}
			}
			applyWindow(newFirst, newLast - newFirst + 1);
		}

		/** Set the window from a drag: redraw and notify the listener. */
		private void applyWindow(int firstYear, int length) {
			// Drag events inside the same year column stop here, so the listener hears only real
			// changes.
			if (firstYear == window.start() && length == window.count()) {
				return;
			}
			window = new YearSeries.Slice(window.source(), firstYear, length,
					window.anchor(), window.requested());
			updateLabels();
			repaint();
			listener.onWindowChanged(firstYear, length);
		}

		private void updateTooltip(int mouseX, int mouseY) {
			// floor, not a cast alone, so a pointer left of the plot gives a negative index and no
			// tooltip.
			int year = (int) Math.floor((mouseX - labelWidth()) / yearWidth());
			boolean insideYear =
					year >= 0 && year < currentSeries().getYearCount();
			boolean insideHeight = mouseY >= marginTop() && mouseY <= getHeight() - axisHeight();
			if (insideYear && insideHeight) {
				int calendarYear = currentSeries().getFirstYear() + year;
				tipText = "<html><b>" + calendarYear + "</b><br>"
						+ currentSeries().getName() + ": "
						+ formatPercent(currentSeries().growthIn(calendarYear)) + "<br>"
						+ "Inflation: "
						+ formatPercent(currentSeries().inflationIn(calendarYear))
						+ "</html>";
				tipX = mouseX + 14;
				tipY = mouseY + 14;
			} else {
				tipText = null;
			}
			scheduleHide();
			repaint();
		}

		private String formatPercent(double fraction) {
			// Locale.UK fixes the decimal point; a growth of 0.0523 shows as 5.2%.
			return String.format(Locale.UK, "%.1f%%", fraction * 100.0);
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			// A copy, so the hints, composites and strokes set below stay off other painting;
			// finally disposes it.
			Graphics2D g = (Graphics2D) graphics.create();
			try {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setFont(Theme.font(Font.PLAIN, 11));
				FontMetrics fontMetrics = g.getFontMetrics();

				double yearWidth = yearWidth();
				int leftX = labelWidth();
				int rightX = getWidth() - marginRight();

				// Percentage gridlines, labelled down the left.
				for (int percent = -50; percent <= 50; percent += 50) {
					int y = (int) Math.round(rateToY(percent));
					g.setColor(percent == 0 ? Theme.zeroLine : Theme.gridLine);
					g.drawLine(leftX, y, rightX, y);
					g.setColor(Theme.mutedText);
					String label = percent + "%";
					g.drawString(label, leftX - 6 - fontMetrics.stringWidth(label),
							y + fontMetrics.getAscent() / 2 - 1);
				}

				// Growth bars.  Years outside the window are drawn fainter, not
				// blanked: the chart keeps its shape over the whole series.
				Composite fullAlpha = g.getComposite();
				double yZero = rateToY(0);
				for (int i = 0; i < currentSeries().getYearCount(); i++) {
					int year = currentSeries().getFirstYear() + i;
					boolean inWindow = year >= window.start() && year <= window.end();
					// Years outside the window are drawn at 40% opacity over the composite saved
					// above.
					g.setComposite(inWindow ? fullAlpha
							: AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
					g.setColor(ScenarioCatalog.barColor);
					double yVal = rateToY(currentSeries().growthIn(year) * 100.0);
					// Each bar fills the middle 70% of its column, 15% in from the left; width and
					// height are at least 1 px, so a zero-return year still shows.
					double barX = leftX + i * yearWidth + yearWidth * 0.15;
					double barWidth = Math.max(1, yearWidth * 0.70);
					g.fill(new Rectangle2D.Double(barX, Math.min(yVal, yZero),
							barWidth, Math.max(1, Math.abs(yZero - yVal))));
				}

				// Inflation line between consecutive years.
				g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND,
						BasicStroke.JOIN_ROUND));
				for (int i = 1; i < currentSeries().getYearCount(); i++) {
					int year = currentSeries().getFirstYear() + i;
					// A segment links year-1 to year, so it is full strength only when both ends
					// lie in the window.
					boolean inWindow = year - 1 >= window.start() && year <= window.end();
					g.setComposite(inWindow ? fullAlpha
							: AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
					g.setColor(ScenarioCatalog.lineColor);
					g.draw(new Line2D.Double(
							leftX + (i - 1) * yearWidth + yearWidth / 2,
							rateToY(currentSeries().inflationIn(year - 1) * 100.0),
							leftX + i * yearWidth + yearWidth / 2,
							rateToY(currentSeries().inflationIn(year) * 100.0)));
				}
				g.setComposite(fullAlpha);
				g.setStroke(new BasicStroke(1f));

				// Year labels at a step wide enough to read.
				int labelStep = 1;
				// Takes the first step whose spacing fits "0000" plus 10 px, or 200 if none does.
				// Example: at 5.46 px per year, a 28 px "0000" needs 38 px; steps 1, 2 and 5 give
				// 5.46, 10.9 and 27.3, so 10 is chosen and only years divisible by 10 are
				// labelled.
				for (int step : new int[] {1, 2, 5, 10, 20, 25, 50, 100, 200}) {
					labelStep = step;
					if (step * yearWidth >= fontMetrics.stringWidth("0000") + 10) {
						break;
					}
				}
				g.setColor(Theme.mutedText);
				int axisY = getHeight() - axisHeight() + 4 + fontMetrics.getAscent();
				for (int i = 0; i < currentSeries().getYearCount(); i++) {
					int year = currentSeries().getFirstYear() + i;
					if (year % labelStep == 0 || labelStep == 1) {
						String text = String.valueOf(year);
						g.drawString(text, (float) (leftX + i * yearWidth + yearWidth / 2
								- fontMetrics.stringWidth(text) / 2.0), axisY);
					}
				}

				// The draggable window: translucent fill, highlight border and a
				// grip on each edge.  The draw area stops at the axis top, so the
				// year labels stay legible beneath it.
				double drawLeft = windowLeftX();
				double drawRight = windowRightX();
				Color accent = Theme.edgeColor;
				g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 45));
				g.fill(new Rectangle2D.Double(drawLeft, marginTop(), drawRight - drawLeft,
						getHeight() - axisHeight() - marginTop()));
				g.setColor(accent);
				g.setStroke(new BasicStroke(2f));
				g.draw(new Rectangle2D.Double(drawLeft, marginTop(), drawRight - drawLeft,
						getHeight() - axisHeight() - marginTop()));
				int gripY = (marginTop() + getHeight() - axisHeight()) / 2;
				g.setStroke(new BasicStroke(1f));
				for (double edgeX : new double[] {drawLeft, drawRight}) {
					g.setColor(Theme.canvasBackground);
					g.fill(new RoundRectangle2D.Double(edgeX - 3.5, gripY - 11, 7, 22, 4, 4));
					g.setColor(accent);
					g.draw(new RoundRectangle2D.Double(edgeX - 3.5, gripY - 11, 7, 22, 4, 4));
				}

				// No bubble while dragging, so it does not cover the window being moved.
				if (tipText != null && !dragging) {
					paintBubble(g, tipText, tipX, tipY, getWidth(), getHeight());
				}
			} finally {
				g.dispose();
			}
		}

	}
}
