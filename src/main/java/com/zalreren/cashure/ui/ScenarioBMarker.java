package com.zalreren.cashure.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Fixed-size cell at the right-hand end of a form row that hosts the shared view-mode bar when
 * its mode is the current one.
 */
final class ScenarioBMarker extends JPanel {

	/** Every live marker, so a mode change can find the one to adopt the bar into. */
	private static final Set<ScenarioBMarker> INSTANCES = Collections.newSetFromMap(new WeakHashMap<>());

	/** The current bar, or null when there is none. */
	private static ViewModeBar currentBar;
	/** The mode the current bar belongs to. */
	private static PlanSlot currentMode = PlanSlot.A;
	/** The mode this marker belongs to. */
	private PlanSlot mode = PlanSlot.A;

	/** Record the mode of every marker in the component tree rooted at {@code c}. */
	static void setMode(Component c, PlanSlot m) {
		// Only markers already in the tree are reached, so call this after the rows have been
		// added.
		if (c instanceof ScenarioBMarker marker) {
			marker.mode = m;
		}
		if (c instanceof Container container) {
			for (Component child : container.getComponents()) {
				setMode(child, m);
			}
		}
	}

	ScenarioBMarker() {
		super(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
		INSTANCES.add(this);
		// Adopt the bar once the marker comes on screen.
		addHierarchyListener(e -> {
			// setCurrentBar skips markers that are not showing, so a marker that comes on screen
			// later picks up the bar here.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
				refreshBar();
			}
		});
	}

	/** Top inset that centres a row of pill controls against the bar's height. */
	static int topPadding() {
		// For example, a 32px bar and 26px pills give 3px of padding. The floor of 0 covers pills
		// taller than the bar.
		return Math.max(0, (ViewModeBar.barHeight() - Colors.barHeight()) / 2);
	}

	/** A left-aligned row of components, padded to line up with rows holding the bar. */
	static JPanel wrapInRow(Component... components) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, topPadding()));
		row.setOpaque(false);
		row.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
		for (Component c : components) {
			row.add(c);
		}
		return row;
	}

	/** A row with the component in the centre and a marker at its right-hand end. */
	static JPanel wrapWithSlot(JComponent component) {
		JPanel row = new JPanel(new BorderLayout());
		row.setOpaque(false);
		row.add(component, BorderLayout.CENTER);
		row.add(new ScenarioBMarker(), BorderLayout.EAST);
		return row;
	}

	/** Set the current bar and its mode, and let every showing marker adopt it. */
	static void setCurrentBar(PlanSlot mode, ViewModeBar bar) {
		// Only one bar exists at a time. Adding it to a marker takes it out of its previous
		// parent, so the old marker is emptied without an explicit removal.
		currentMode = mode;
		currentBar = bar;
		// Iterate over a copy of the weak set.
		for (ScenarioBMarker m : new ArrayList<>(INSTANCES)) {
			if (m.isShowing()) {
				m.refreshBar();
			}
		}
	}

	/** Show the current bar if it is this marker's and the marker lacks it. */
	private void refreshBar() {
		// Skips markers of another mode, and the marker that already holds the bar, so a repeated
		// refresh does no layout work.
		if (mode != currentMode || currentBar == null || currentBar.getParent() == this) {
			return;
		}
		removeAll();
		add(currentBar);
		revalidate();
		repaint();
	}

	/** A fixed size, room for a three-tile bar, whether or not the bar is inside. */
	@Override
	public Dimension getPreferredSize() {
		// The extra 8 is the right-hand empty border set in the constructor. The fixed size keeps
		// rows aligned whether or not the bar is present.
		return new Dimension(ViewModeBar.buttonsWidth(3) + 8, ViewModeBar.barHeight());
	}

	@Override
	public Dimension getMinimumSize() { return getPreferredSize(); }

	@Override
	public Dimension getMaximumSize() { return getPreferredSize(); }
}
