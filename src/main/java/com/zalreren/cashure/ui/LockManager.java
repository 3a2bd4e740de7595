package com.zalreren.cashure.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;

/**
 * Shared scenario-lock state for the chart panels, the lock cursor, and
 * LockIcon, the click-only lock-icon delegate a chart panel composes.
 */
final class LockManager {
	/** Lock flag per scenario. */
	private static final Map<PlanSlot, Boolean> lockedScenarios = new EnumMap<>(PlanSlot.class);

	/** Whether locking is allowed for the currently-active panel. */
	private static BooleanSupplier lockAllowed = () -> false;
	/**
	 * Registered by the currently-active panel; called with the clicked scenario.
	 */
	private static Consumer<PlanSlot> lockClickHandler = (scenario) -> {
	};
	/** The panel that registered the currently-active handlers. */
	private static Object owner = null;

	/** Registers the active panel's lock handlers and clears all locks. */
	static void activate(Object owner, BooleanSupplier allowed, Consumer<PlanSlot> clickHandler) {
		// Locks set under the previous owner are dropped, not carried over to the new panel.
		lockedScenarios.clear();
		LockManager.owner = owner;
		lockAllowed = allowed;
		lockClickHandler = clickHandler;
	}

	/**
	 * Clears the active panel's handlers, but only if it is still the registered
	 * owner.
	 */
	static void deactivate(Object owner) {
		// Identity check: a panel deactivating after another has activated leaves the newer
		// registration in place. Lock flags survive deactivation but read as unlocked, because the
		// allowance then returns false.
		if (LockManager.owner != owner)
			return;
		LockManager.owner = null;
		lockAllowed = () -> false;
		lockClickHandler = (scenario) -> {
		};
	}

	/** Whether locking is allowed for the currently-active panel. */
	static boolean isAllowed() {
		return lockAllowed.getAsBoolean();
	}

	/**
	 * Whether a scenario is currently locked (honouring the active panel's lock
	 * availability).
	 */
	static boolean isEffectivelyLocked(PlanSlot scenario) {
		return scenario != null && isAllowed() && lockedScenarios.getOrDefault(scenario, false);
	}

	/** Whether a scenario's lock flag is set, regardless of availability. */
	static boolean isScenarioLocked(PlanSlot scenario) {
		return scenario != null && lockedScenarios.getOrDefault(scenario, false);
	}

	static void setScenarioLocked(PlanSlot scenario, boolean locked) {
		// The scenario must not be null, because EnumMap rejects null keys.
		lockedScenarios.put(scenario, locked);
	}

	static void clearLocks() {
		lockedScenarios.clear();
	}

	// Cached lock cursor, null until first built.
	private static Cursor lockCursor;

	/**
	 * Builds (once) a cursor showing a closed lock, or falls back to the default
	 * cursor if that is not possible.
	 */
	static Cursor buildLockCursor() {
		// A fallback default cursor is cached too, so a failed build is never retried.
		if (lockCursor != null)
			return lockCursor;
		try {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension bestSize = toolkit.getBestCursorSize(32, 32);
			// getBestCursorSize reports 0×0 when custom cursors are unsupported.
			if (bestSize.width <= 0 || bestSize.height <= 0)
				return lockCursor = Cursor.getDefaultCursor();
			BufferedImage image = new BufferedImage(bestSize.width, bestSize.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics2d = image.createGraphics();
			// Half the cursor height, kept within 8..16: a 32×32 cursor gives 16.
			int baseHeight = Math.max(8, Math.min(16, bestSize.height / 2));
			int baseWidth = ChartUtil.scaleSize(baseHeight);
			int left = (bestSize.width - baseWidth) / 2;
			int top = (bestSize.height - baseHeight) / 2;
			// 8-direction white outline around the icon.
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					if (dx != 0 || dy != 0)
						ChartUtil.drawLockIcon(graphics2d, left + dx, top + dy, baseWidth, baseHeight, true,
								Color.WHITE);
			// Closed lock in the light-mode colour.
			ChartUtil.drawLockIcon(graphics2d, left, top, baseWidth, baseHeight, true,
					new Color(com.zalreren.cashure.Theme.ROSE.forMode(com.zalreren.cashure.Theme.ThemeMode.LIGHT)));
			graphics2d.dispose();
			// Hot spot at the centre of the image.
			lockCursor = toolkit.createCustomCursor(image, new Point(bestSize.width / 2, bestSize.height / 2),
					"Percentile locked");
		} catch (RuntimeException e) {
			// No custom cursor available; use the default one.
			lockCursor = Cursor.getDefaultCursor();
		}
		return lockCursor;
	}

	/**
	 * The cursor shared by the percentile thumbs and the lock icon: default when
	 * locking is unavailable, a north-resize cursor when unlocked, and the lock
	 * cursor when locked.
	 */
	static Cursor cursorFor(boolean lockAvailable, boolean locked) {
		if (!lockAvailable)
			return Cursor.getDefaultCursor();
		return locked ? LockManager.buildLockCursor() : Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
	}

	/**
	 * Click-only lock-icon delegate for a chart panel. It paints the lock and
	 * supplies its click region, tooltip text and cursor.
	 */
	static final class LockIcon {
		private final Supplier<PlanSlot> scenarioSupplier;

		LockIcon(Supplier<PlanSlot> scenarioSupplier) {
			this.scenarioSupplier = scenarioSupplier;
		}

		/** The hit area recorded by the last paint; null when no icon is drawn. */
		private Rectangle hitArea;

		/**
		 * True when locking is allowed and the supplied scenario is locked.
		 */
		boolean isLockedNow() {
			return LockManager.isEffectivelyLocked(scenarioSupplier.get());
		}

		/**
		 * Paints the closed/open lock icon centred at {@code centerX}, within the
		 * {@code topMargin}, and records its hit area.
		 */
		void paintLockIcon(Graphics2D graphics2d, int centerX, int topMargin, FontMetrics metrics) {
			// Cleared first so that when no icon is drawn, stale hit areas cannot catch clicks or
			// hover.
			hitArea = null;
			if (scenarioSupplier.get() == null || !LockManager.isAllowed())
				return;
			int lockHeight = ChartUtil.computeFontSize(topMargin, metrics);
			if (lockHeight < 6)
				return;
			int lockWidth = ChartUtil.scaleSize(lockHeight);
			int left = centerX - lockWidth / 2;
			// The hit area pads the icon by 3px on each side and 2px below, starting at the panel
			// top.
			hitArea = new Rectangle(left - 3, 0, lockWidth + 6, lockHeight + 2);
			boolean locked = isLockedNow();
			ChartUtil.drawLockIcon(graphics2d, left, 0, lockWidth, lockHeight, locked,
					locked ? UiTheme.textColor : UiTheme.borderColor);
		}

		/** True when the point falls on the lock icon, for tooltip/cursor routing. */
		boolean hitTest(Point point) {
			return hitArea != null && hitArea.contains(point);
		}

		/** Click-only: toggles the selected scenario's lock. */
		void onClick() {
			PlanSlot scenario = scenarioSupplier.get();
			// Rechecks availability at click time, since it can change after the last paint. The
			// click goes to the active owner's handler.
			if (scenario != null && LockManager.isAllowed())
				LockManager.lockClickHandler.accept(scenario);
		}

		/**
		 * Tooltip text for the lock state and what clicking will do.
		 */
		String tooltipText() {
			// Only A maps to "B", and every other value, including null, maps to "A".
			String peer = scenarioSupplier.get() == PlanSlot.A ? "B" : "A";
			return isLockedNow()
					? "<html><body style='width:260px'>Percentile locked. It stays on this run whatever the other sliders do. Click to unlock it and move to scenario "
							+ peer + "'s run.</body></html>"
					: "<html><body style='width:260px'>Lock this scenario's percentile so that it no longer follows scenario "
							+ peer + ".</body></html>";
		}

		/**
		 * Sets the hover cursor + tooltip for the panel when the point is over the
		 * lock icon; returns whether it was on it.
		 */
		boolean updateHover(JComponent panel, Point point) {
			// Off the icon, returns false without touching cursor or tooltip, leaving those to the
			// caller.
			if (!hitTest(point))
				return false;
			String text = tooltipText();
			if (!text.equals(panel.getToolTipText()))
				panel.setToolTipText(text);
			panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			return true;
		}
	}
}
