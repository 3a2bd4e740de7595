package com.zalreren.cashure.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * Keeps registered scroll panes in step: scrolling any of them moves the others to the same relative position (by fraction of scrollable range, so panes of
 * different lengths line up sensibly).
 *
 * <p>Panes that belong to the same scenario slot are not synced—see {@link #syncScrollBars}.
 */
final class ScrollSync {

	/**
	 * Weak keys let discarded panes drop out without an explicit unregister.
	 */
	private static final Set<JScrollPane> syncedPanes = Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * Setting another bar's value fires that pane's own listener. This flag stops that re-entry,
	 * so one scroll does not echo back and forth.
	 */
	private static boolean syncing;

	/**
	 * Adds a pane to the synchronized set.
	 *
	 * @param scrollPane the pane to keep in step
	 */
	static void track(JScrollPane scrollPane) {
		// Tracking the same pane twice adds no second pair of listeners.
		if (!syncedPanes.add(scrollPane))
			return;
		scrollPane.getVerticalScrollBar().addAdjustmentListener(event -> syncScrollBars(scrollPane, true));
		scrollPane.getHorizontalScrollBar().addAdjustmentListener(event -> syncScrollBars(scrollPane, false));
	}

	/**
	 * Updates the scroll bars of panes belonging to other scenario slots to the same relative position as this changed scroll pane. Panes that are not currently
	 * showing or belong to the same slot are skipped.
	 */
	private static void syncScrollBars(JScrollPane source, boolean vertical) {
		if (syncing || !source.isShowing())
			return;

		PlanSlot slot = DragLock.sectionOf(source);
		syncing = true;
		try {
			// Iterate over a copy, as the set may change during the loop.
			JScrollBar sourceBar = vertical ? source.getVerticalScrollBar() : source.getHorizontalScrollBar();
			// The copy is iterated because weak entries may vanish during the loop.
			for (JScrollPane sp : new ArrayList<>(syncedPanes)) {
				if (sp == source || !sp.isShowing() || DragLock.sectionOf(sp) == slot)
					continue;

				JScrollBar sb = vertical ? sp.getVerticalScrollBar() : sp.getHorizontalScrollBar();
				int sourceRange = sourceBar.getMaximum() - sourceBar.getVisibleAmount();
				int targetRange = sb.getMaximum() - sb.getVisibleAmount();
				// Positions map by fraction of the scrollable range (maximum minus visible
				// amount). For example, value 50 of range 100 becomes 150 on a range of 300. With
				// equal ranges, or a source range of 0 or less, the raw value is copied, which
				// also avoids dividing by zero.
				int targetValue = sourceRange == targetRange || sourceRange <= 0
						? sourceBar.getValue()
						: (int) Math.round((double) sourceBar.getValue() / sourceRange * targetRange);
				if (sb.getValue() != targetValue)
					sb.setValue(targetValue);
			}
		} finally {
			// Cleared in finally so a throwing listener cannot leave syncing stuck on.
			syncing = false;
		}
	}
}
