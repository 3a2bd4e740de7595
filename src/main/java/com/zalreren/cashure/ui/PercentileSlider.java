package com.zalreren.cashure.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.RankedOutcome;
import com.zalreren.cashure.ScenarioRanking;

class PercentileSlider extends JPanel {

	void setUnitSupplier(Supplier<ScenarioRanking> unitSupplier) {
		this.unitSupplier = unitSupplier;
	}

	boolean isDragging() {
		return dragging;
	}

	private PlanSlot scenario;

	void setScenario(PlanSlot scenario) {
		this.scenario = scenario;
		repaint();
		refreshFocusRing();
	}

	/** The lock icon drawn at the top of the bar. */
	private final LockManager.LockIcon lockIcon = new LockManager.LockIcon(() -> scenario);

	/** Draws the lines at the largest font step whose last line still fits above bottom. */
	static void drawTooltipLines(Graphics2D g, int x, int y, int bottom, List<String> lines) {
		// The scales are tried from largest to smallest. The last one is used even when it does
		// not fit.
		int[][] scales = {{11, 2}, {11, 0}, {10, 0}, {9, 0}}; // font size, extra leading
		for (int i = 0; i < scales.length; i++) {
			g.setFont(Theme.font(Font.BOLD, scales[i][0]));
			FontMetrics fm = g.getFontMetrics();
			int line = fm.getHeight() + scales[i][1];
			// The fit test uses the last line's baseline plus its descent. For example, four lines
			// with height 14 and leading 2 need y + 48 + descent <= bottom.
			boolean fits = y + (lines.size() - 1) * line + fm.getDescent() <= bottom;
			if (fits || i == scales.length - 1) {
				int ly = y;
				for (String s : lines) {
					g.drawString(s, x, ly);
					ly += line;
				}
				return;
			}
		}
	}

	/** The selected-value marker: a broad ring behind a compact accent disc. */
	static void drawMarker(Graphics2D g, double cx, double cy) {
		double radius = 7.5;
		g.setColor(Theme.SURFACE);
		g.fill(new Ellipse2D.Double(cx - radius, cy - radius, radius * 2, radius * 2));
		g.setColor(UiTheme.accentColor);
		g.fill(new Ellipse2D.Double(cx - 6, cy - 6, 12, 12));
	}

	// Recomputed when the UI scale changes.
	static int labelWidth = computeLabelWidth();
	/**
	 * The scale listener below repeats this formula, so keep the two in step. Sliders that already
	 * exist keep the preferred size set in their constructor.
	 */
	private static int preferredWidth = 22 + 22 + labelWidth + 4;

	private static int computeLabelWidth() {
		return Theme.maxStringWidth(Theme.font(Font.BOLD, 11), "Percentile 100", "2099, age 100", "Income not met");
	}
	static {
		com.zalreren.cashure.ui.Theme.addScaleListener(() -> {
			labelWidth = computeLabelWidth();
			preferredWidth = 22 + 22 + labelWidth + 4;
		});
	}

	/** Time until which a remembered focus ring may be moved back onto a slider of the
	 * same scenario. */
	private static long focusRingExpiry; // 0 = nothing to follow
	private static PlanSlot focusRingScenario; // which scenario's ring it was
	/** Whether that ring was hidden, so a follow keeps it hidden. */
	private static boolean focusRingHidden;

	// Set when a keyboard step changed the value and it has not been committed yet.
	private boolean keyboardChanged;

	/**
	 * Remembers the focus ring for 3 seconds. A slider of the same scenario that becomes showing
	 * within that time takes the focus back.
	 */
	private void startFocusRing() {
		focusRingScenario = scenario;
		focusRingHidden = Boolean.TRUE.equals(getClientProperty("FocusRing.hideRing"));
		focusRingExpiry = System.currentTimeMillis() + 3000;
	}

	/**
	 * The remembered ring is followed at most once, because expiry is reset to 0 on success and
	 * once the time has passed.
	 */
	private void refreshFocusRing() {
		if (focusRingExpiry == 0 || !isShowing())
			return;
		if (System.currentTimeMillis() > focusRingExpiry) {
			focusRingExpiry = 0;
			return;
		}
		// Only follow a ring that belongs to this slider's scenario.
		if (!Objects.equals(scenario, focusRingScenario))
			return;
		focusRingExpiry = 0;
		if (focusRingHidden)
			putClientProperty("FocusRing.hideRing", Boolean.TRUE);
		// The focus request is deferred, and showing is checked again because the component may
		// have been hidden by then.
		SwingUtilities.invokeLater(() -> {
			if (isShowing())
				FocusRing.focusQuietly(PercentileSlider.this);
		});
	}

	/**
	 * Ends a drag without keeping its moves. The value goes back to where the drag started, and
	 * that start value is committed.
	 */
	private void endDrag() {
		if (!dragging)
			return;
		dragging = false;
		DragLock.setHoverLocked(false);
		dragValue = null;
		setCursor(Cursor.getDefaultCursor());
		// Restore the value the drag started from.
		if (currentValue != anchorValue) {
			currentValue = anchorValue;
			valueListener.accept(anchorValue);
		}
		if (isFocusOwner())
			startFocusRing();
		commitListener.accept(anchorValue);
		repaint();
	}

	/** The marker's percentile: the live drag or keyboard percentile, else a restored one,
	 * else the rank of the current value. */
	private int currentPercentile() {
		if (dragValue != null)
			return dragValue;
		return pendingValue != null ? pendingValue.intValue() : distribution.rankOf(currentValue);
	}

	/** The selected run's label as the marker shows it: "Percentile 50", with its market years when known. */
	String runLabel() {
		String rangeText = distribution.yearRangeOf(currentValue);
		return "Percentile " + currentPercentile() + (rangeText != null ? " (" + rangeText + ")" : "");
	}

	private final int topMargin;
	private final int bottomMargin;
	private final IntConsumer valueListener;
	private final IntConsumer commitListener;
	private ScenarioRanking distribution;
	private final boolean showAge;
	private int currentValue;
	private boolean dragging = false;
	private int anchorValue = -1;
	/** Percentile taken from a restored state; cleared when a drag or keyboard run starts. */
	private Integer pendingValue;

	/** Percentile of a drag or keyboard run in progress; null otherwise. */
	private Integer dragValue;
	/** Supplies a fresh distribution when a drag or keyboard run starts. */
	private Supplier<ScenarioRanking> unitSupplier;

	/** The percentile bar; the marker and its readout are placed along it. */
	PercentileSlider(ScenarioRanking distribution, int initialValue, boolean showAge,
			int topMargin, int bottomMargin, IntConsumer onLiveValue, IntConsumer onSettle) {
		this.distribution = distribution;
		this.currentValue = initialValue;
		this.showAge = showAge;
		this.topMargin = topMargin;
		this.bottomMargin = bottomMargin;
		this.valueListener = onLiveValue;
		this.commitListener = onSettle;
		setOpaque(false);
		setPreferredSize(new Dimension(preferredWidth, 10));

		setFocusable(true);
		putClientProperty("FocusRing.arc", 6);
		// Up and down arrows step the percentile.
		InputMap inputMap = getInputMap(WHEN_FOCUSED);
		inputMap.put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_UP, 0), "percentile.up");
		inputMap.put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DOWN, 0), "percentile.down");
		getActionMap().put("percentile.up", new AbstractAction() { public void actionPerformed(ActionEvent e) { stepValue(1); } });
		getActionMap().put("percentile.down", new AbstractAction() { public void actionPerformed(ActionEvent e) { stepValue(-1); } });
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent focusEvent) {
				putClientProperty("FocusRing.hideRing", null);
			}
		});
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
				refreshFocusRing();
		});

		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A click on the lock icon toggles the lock; while locked the bar takes
				// no drags.
				if (SwingUtilities.isLeftMouseButton(e) && lockIcon.hitTest(e.getPoint())) {
					lockIcon.onClick();
					return;
				}
				if (lockIcon.isLockedNow())
					return;
				if (isNearHandle(e.getX(), e.getY())) {
					if (unitSupplier != null) {
						ScenarioRanking fresh = unitSupplier.get();
						// A fresh distribution is adopted only if it has the same size, so
						// currentValue stays a valid index into it.
						if (fresh != null && fresh.size() == PercentileSlider.this.distribution.size())
							PercentileSlider.this.distribution = fresh;
					}
					dragging = true;
					anchorValue = currentValue;
					// End any drag still in progress before registering this one.
					dragEndAction.run();
					dragEndAction = EscapeStack.push(PercentileSlider.this::endDrag);
					DragLock.setHoverLocked(true);
					// This must run before pendingValue is cleared so that a restored percentile
					// carries into the drag.
					dragValue = currentPercentile();
					pendingValue = null;
					// Hide the ring for the drag and take the keyboard focus.
					putClientProperty("FocusRing.hideRing", Boolean.TRUE);
					FocusRing.clearOverlayFor((Component) PercentileSlider.this);
					requestFocusInWindow();
					valueListener.accept(currentValue);
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (!dragging) return;
				double exact = yToPercentile(e.getY());
				// Hysteresis: ignore moves that stay close to the current percentile.
				if (dragValue != null && Math.abs(exact - dragValue) < 0.65)
					return;
				// yToPercentile is not clamped, so a pointer above or below the bar is held to
				// 1..100 here.
				int pick = Math.max(1, Math.min(100, (int) Math.round(exact)));
				dragValue = Integer.valueOf(pick);
				// Several percentiles can map to the same value, so the marker repaints on every
				// step while the listener fires only when the value changes.
				int temp = PercentileSlider.this.distribution.getOrdered(pick).index();
				repaint(); // the marker moves on percentile changes, not just value changes
				if (temp != currentValue) {
					currentValue = temp;
					valueListener.accept(currentValue);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				dragEndAction.run();
				if (dragging) {
					dragging = false;
					dragValue = null;
					DragLock.setHoverLocked(false);
					if (isFocusOwner())
						startFocusRing();
					commitListener.accept(currentValue);
					repaint();
				}
				setCursor(Cursor.getDefaultCursor());
			}
			@Override
			public void mouseMoved(MouseEvent e) {
				if (lockIcon.updateHover(PercentileSlider.this, e.getPoint()))
					return;
				if (getToolTipText() != null)
					setToolTipText(null);
				setCursor(LockManager.cursorFor(isNearHandle(e.getX(), e.getY()), lockIcon.isLockedNow()));
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	// Commits a keyboard run once the keys have been idle for 350 ms.
	private final Timer commitTimer = new Timer(350, e -> commitKeyboardChange());
	{ commitTimer.setRepeats(false); }
	// Cleanup for the drag in progress; a no-op when none is.
	private Runnable dragEndAction = () -> {};

	/** Steps the percentile by the given amount, committing once the steps stop. */
	private void stepValue(int delta) {
		if (lockIcon.isLockedNow() || dragging)
			return;
		// With an empty distribution there is nothing to step to.
		if (distribution.size() == 0)
			return;
		// The first step of a run picks up the fresh distribution, like a drag does.
		if (dragValue == null) {
			if (unitSupplier != null) {
				ScenarioRanking fresh = unitSupplier.get();
				if (fresh != null && fresh.size() == distribution.size())
					distribution = fresh;
			}
			dragValue = currentPercentile();
			pendingValue = null;
		}
		// At 1 or 100 a further step in the same direction does nothing and does not restart the
		// commit timer.
		int pick = Math.max(1, Math.min(100, dragValue + delta));
		if (pick == dragValue)
			return;
		dragValue = pick;
		int temp = distribution.getOrdered(pick).index();
		repaint();
		if (temp != currentValue) {
			currentValue = temp;
			// The commit runs only when the run actually changed the value.
			keyboardChanged = true;
			valueListener.accept(currentValue);
		}
		commitTimer.restart();
	}

	/**
	 * Clearing dragValue ends the keyboard run, so the next key step fetches a fresh distribution
	 * again.
	 */
	private void commitKeyboardChange() {
		dragValue = null;
		if (keyboardChanged) {
			keyboardChanged = false;
			if (isFocusOwner())
				startFocusRing();
			commitListener.accept(currentValue);
		}
		repaint();
	}

	int getPercentile() {
		return currentPercentile();
	}

	int getValueAtPercentile() {
		return distribution.getOrdered(currentPercentile()).index();
	}

	ScenarioRanking getDistribution() {
		return distribution;
	}

	/** Restores a saved distribution, value and percentile; ignored during a drag. */
	void setDistribution(IndexedEntry state) {
		// A restored percentile overrides the value's own rank until the next drag or keyboard run
		// starts.
		if (dragging || state == null)
			return;
		distribution = state.e;
		currentValue = state.state;
		pendingValue = state.row;
		repaint();
	}

	private int getTopY() {
		return topMargin;
	}

	private int getBottomY() {
		int height = getHeight();
		// The bottom is kept at least 20 px below the top so the bar has a span even in a short
		// component.
		return Math.max(getTopY() + 20, height - bottomMargin);
	}

	private int percentileToY(int percentile) {
		int top = getTopY();
		int bottom = getBottomY();
		int span = Math.max(1, bottom - top);
		// Percentile 1 sits at the bottom and 100 at the top. With top 10 and bottom 210,
		// percentile 50 gives 210 - round(200 * 49 / 99) = 111.
		return bottom - (int) Math.round(span * ((percentile - 1) / 99.0));
	}

	private double yToPercentile(int y) {
		int top = getTopY();
		int bottom = getBottomY();
		int span = Math.max(1, bottom - top);
		// This inverts percentileToY without clamping, so y outside the bar gives values below 1
		// or above 100.
		return 1 + (bottom - y) / (double) span * 99;
	}

	private static final int[] PERCENTILE_MARKS = { 90, 70, 50, 30, 10 };
	private static final String[] markLabels = { "good", "above average", "average", "below average", "poor" };
	/** Marks shown only when the 70 and 90 marks are at least a line height apart. */
	private static final boolean[] optionalMarks = { false, true, false, true, false };

	private boolean isNearHandle(int x, int y) {
		int markerY = percentileToY(currentPercentile());
		// The handle hit zone is within 20 px horizontally of the bar centre (x 13) and within 14
		// px vertically of the marker.
		return Math.abs(x - 13) <= 20 && Math.abs(y - markerY) <= 14;
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		if (distribution.size() == 0)
			return;
		// The drawing works on a copy so the hints and fonts set here do not leak to other
		// painting.
		Graphics2D g2D = (Graphics2D) graphics.create();
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int sepX = 13;
		int medianRank = distribution.medianRank();

		g2D.setColor(UiTheme.gridLineColor);
		g2D.fillRect(11, getTopY(), 4, getBottomY() - getTopY());
		// Shades the stretch from the median rank down to percentile 1. A median rank of 0 or less
		// draws no shading.
		if (medianRank > 0) {
			int topY = percentileToY(medianRank);
			int bottomY = percentileToY(1);
			g2D.setColor(rangeColor);
			g2D.fillRect(11, topY, 4, bottomY - topY);
		}

		g2D.setFont(Theme.font(Font.PLAIN, 10));
		for (int tick : PagingUtil.pageSteps(getBottomY() - getTopY(), g2D.getFontMetrics())) {
			int y = percentileToY(tick);
			g2D.setColor(UiTheme.borderColor);
			g2D.drawString(String.valueOf(tick), 14 + 8, y + 4);
		}

		if (!DetailLevel.isAtLeast(DetailLevel.HIGH)) {
			int labelX = 14 + 8 + g2D.getFontMetrics().stringWidth("100") + 6;
			// The optional marks are dropped when 70 and 90 are closer than a line height, so
			// their labels do not overlap.
			boolean tallEnough = Math.abs(percentileToY(70) - percentileToY(90))
					>= g2D.getFontMetrics().getHeight();

			for (int i = 0; i < PERCENTILE_MARKS.length; i++) {
				if (optionalMarks[i] && !tallEnough)
					continue;
				int y = percentileToY(PERCENTILE_MARKS[i]);
				g2D.setColor(UiTheme.borderColor);
				g2D.drawLine(sepX + 2, y, sepX + 7, y);
				g2D.drawString(markLabels[i], labelX, y + 4);
			}
		}

		// The lock icon is centred over the column of tick numbers.
		lockIcon.paintLockIcon(g2D, 14 + 8 + g2D.getFontMetrics().stringWidth("100") / 2,
				getTopY(), g2D.getFontMetrics());

		RankedOutcome current = distribution.get(currentValue);
		int markerY = percentileToY(currentPercentile());
		int markerX = sepX;

		String rangeText = distribution.yearRangeOf(currentValue);
		g2D.setColor(UiTheme.accentColor);
		drawMarker(g2D, markerX, markerY);
		int textX = 44;
		g2D.setFont(Theme.font(Font.BOLD, 11));
		g2D.setColor(current.ranOut() ? UiTheme.panelColor : UiTheme.labelColor);
		FontMetrics fm = g2D.getFontMetrics();
		if (current.ranOut()) {
			List<String> lines = new ArrayList<>();
			lines.add("Percentile " + currentPercentile());
			if (rangeText != null)
				lines.add(rangeText);
			lines.add(current.depletionYear()
					+ (showAge ? ", age " + current.depletionAge() : ""));
			lines.add("Income not met");
			drawTooltipLines(g2D, textX, markerY - 1, getHeight() - 1, lines);
		} else {
			g2D.drawString("Percentile " + currentPercentile(), textX, markerY + 4);
			if (rangeText != null)
				g2D.drawString(rangeText, textX, markerY + 4 + fm.getHeight() + 2);
		}

		g2D.dispose();
	}

	private static final Color rangeColor = UiTheme.axisColor;
}
