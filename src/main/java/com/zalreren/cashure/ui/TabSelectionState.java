package com.zalreren.cashure.ui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

/**
 * Captures and restores the selected tab of every {@link JTabbedPane} in a component tree.
 *
 * <p>Tabs are matched by position in a depth-first walk.
 */
final class TabSelectionState {
	/**
	 * Captures the selected tab of every pane in the tree, in walk order.
	 *
	 * @param root the root of the tree to scan
	 * @return the selected tab indices, positionally
	 */
	static List<Integer> captureTabs(Container root) {
		List<Integer> indices = new ArrayList<>();
		collectTabs(root, indices);
		return indices;
	}

	/**
	 * A pane is recorded before its children, so nested panes follow their parent. applyTabsFrom
	 * must walk in the same order.
	 */
	static void collectTabs(Component component, List<Integer> out) {
		if (component instanceof JTabbedPane tabbedPane)
			out.add(tabbedPane.getSelectedIndex());
		if (component instanceof Container container) {
			for (Component child : container.getComponents())
				collectTabs(child, out);
		}
	}

	/**
	 * Restores captured tab selections onto the tree.
	 *
	 * @param root the root of the tree holding the panes
	 * @param tabs the captured indices; extra panes or indices are ignored, as are indices out of a pane's range
	 */
	static void applyTabs(Container root, List<Integer> tabs) {
		// The one-element array is a position counter shared by every level of the recursion.
		applyTabsFrom(root, tabs, new int[] { 0 });
	}

	static void applyTabsFrom(Component component, List<Integer> tabs, int[] next) {
		if (component instanceof JTabbedPane tabbedPane) {
			if (next[0] < tabs.size()) {
				int selected = tabs.get(next[0]);
				// A captured -1 (no selection) or an index beyond the pane's current tabs is
				// skipped.
				if (selected >= 0 && selected < tabbedPane.getTabCount())
					tabbedPane.setSelectedIndex(selected);
			}
			// The counter advances even when nothing is applied, so later panes stay aligned with
			// their captured indices.
			next[0]++;
		}
		if (component instanceof Container container) {
			for (Component child : container.getComponents())
				applyTabsFrom(child, tabs, next);
		}
	}
}
