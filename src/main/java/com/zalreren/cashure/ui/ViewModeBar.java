package com.zalreren.cashure.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A rounded bar of toggle tiles choosing how a tab is shown: as a chart, as a table, or as every
 * Monte Carlo run. Which tiles are offered follows the detail level.
 */
final class ViewModeBar extends JPanel {

	/**
	 * update looks up every mode in this map, so each DisplayMode it uses must have a tile created
	 * in the constructor.
	 */
	private final Map<Grid.DisplayMode, ViewTile> buttons = new EnumMap<>(Grid.DisplayMode.class);
	private final ButtonGroup group = new ButtonGroup();
	/**
	 * A no-op until update installs the real callback, so a click before that is harmless.
	 */
	private Consumer<Grid.DisplayMode> onModeChange = m -> {};
	private Grid.DisplayMode mode = Grid.DisplayMode.CHART;

	/**
	 * One toggle per view, each a small tile showing that view's icon.
	 * The tiles share a ButtonGroup, so exactly one is pressed.
	 */
	private static final class ViewTile extends JToggleButton {
		private final Grid.DisplayMode view;
		private boolean hovered;

		ViewTile(Grid.DisplayMode view) {
			this.view = view;
			setContentAreaFilled(false);
			setBorderPainted(false);
			setBorder(null);
			FocusRing.prepareButton(this);
			// Rounded focus ring to match the tile.
			putClientProperty("FocusRing.arc", 10);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			addMouseListener(new MouseAdapter() {
				@Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
				@Override public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
			});
		}

		@Override public Dimension getPreferredSize() {
			// Square, sized from the font.
			int s = tileSize();
			return new Dimension(s, s);
		}
		@Override public Dimension getMinimumSize() { return getPreferredSize(); }
		@Override public Dimension getMaximumSize() { return getPreferredSize(); }

		/**
		 * The selected tile is filled with the accent colour (brighter when hovered); an unselected
		 * tile is filled only while hovered. The view's icon is drawn on top.
		 */
		@Override protected void paintComponent(Graphics g) {
			// Works on a copy that is disposed in finally, so the hints and stroke never leak into
			// the caller's Graphics.
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

				int w = getWidth();
				int h = getHeight();
				Color accent = Theme.themeColor(com.zalreren.cashure.Theme.TEAL);
				Color icon;
				if (isSelected()) {
					g2.setColor(hovered ? accent.brighter() : accent);
					g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 10, 10));
					icon = Theme.selectedIcon;
				} else {
					if (hovered) {
						g2.setColor(Theme.hoverFill);
						g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 10, 10));
					}
					icon = Theme.idleIcon;
				}
				g2.setColor(icon);

				// For example, a 28px tile gives a 15.4px icon and a stroke of max(1.5, 1.54) =
				// 1.54.
				float side = Math.min(w, h) * 0.55f;
				float x = (w - side) / 2f;
				float y = (h - side) / 2f;
				g2.setStroke(new BasicStroke(Math.max(1.5f, side / 10f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

				// A DisplayMode with no case here gets a tile with no icon.
				switch (view) {
					case CHART -> drawChartIcon(g2, x, y, side);
					case DATA -> drawDataIcon(g2, x, y, side);
					case ALL_RUNS -> drawRunsIcon(g2, x, y, side);
				}
			} finally {
				g2.dispose();
			}
		}

		/** Three ascending bars - the chart view. */
		private static void drawChartIcon(Graphics2D g, float x, float y, float s) {
			// Three bars take 78% of the side, which leaves two gaps of 11% each.
			float bar = s * 0.26f;
			float gap = (s - 3 * bar) / 2f;
			float[] heights = {0.45f, 0.75f, 1.00f};
			for (int i = 0; i < heights.length; i++) {
				float h = s * heights[i];
				// Each bar starts at y + s - h, so all three share a bottom edge.
				g.fill(new RoundRectangle2D.Float(x + i * (bar + gap), y + s - h, bar, h, 2, 2));
			}
		}

		/** A bordered grid with a header band and a column divide - the table view. */
		private static void drawDataIcon(Graphics2D g, float x, float y, float s) {
			g.draw(new RoundRectangle2D.Float(x, y, s, s, 3, 3));
			// The filled header band.
			g.fill(new RoundRectangle2D.Float(x, y, s, s * 0.30f, 3, 3));
			g.draw(new Line2D.Float(x, y + s * 0.65f, x + s, y + s * 0.65f));
			g.draw(new Line2D.Float(x + s * 0.5f, y + s * 0.30f, x + s * 0.5f, y + s));
		}

		/** Axes with a line climbing across them - the all-runs view. */
		private static void drawRunsIcon(Graphics2D g, float x, float y, float s) {
			Path2D axes = new Path2D.Float();
			axes.moveTo(x, y);
			axes.lineTo(x, y + s);
			axes.lineTo(x + s, y + s);
			g.draw(axes);

			Path2D line = new Path2D.Float();
			line.moveTo(x + s * 0.20f, y + s * 0.75f);
			line.lineTo(x + s * 0.45f, y + s * 0.40f);
			line.lineTo(x + s * 0.65f, y + s * 0.60f);
			line.lineTo(x + s * 0.95f, y + s * 0.15f);
			g.draw(line);
		}
	}

	ViewModeBar() {
		setOpaque(false);
		// The 2px horizontal and 4px vertical gaps are the numbers buttonsWidth and barHeight
		// assume; change them together.
		setLayout(new FlowLayout(FlowLayout.CENTER, 2, 4));
		add(createButton(Grid.DisplayMode.CHART, "Chart view"));
		add(createButton(Grid.DisplayMode.DATA, "Table view"));
		add(createButton(Grid.DisplayMode.ALL_RUNS, "All runs view (every Monte Carlo run)"));
		setToolTipText("Choose how this tab is shown. Income, Balances, Debits & Credits and "
				+ "Inheritance Tax each remember their own setting.");
	}

	private ViewTile createButton(Grid.DisplayMode view, String tooltip) {
		ViewTile tile = new ViewTile(view);
		tile.setToolTipText(tooltip);
		tile.addActionListener(e -> {
			// Pressing the tile that is already selected still fires an action. This check stops
			// that press from reaching onModeChange.
			if (view == mode) return;
			mode = view;
			// Only move focus back if the tile had it; a mouse press needn't move focus at all.
			boolean focused = tile.isFocusOwner();
			onModeChange.accept(view);
			if (focused) {
				// Deferred until the callback's changes have been processed, and skipped if the
				// tile has since left the screen.
				SwingUtilities.invokeLater(() -> {
					if (tile.isShowing()) FocusRing.focusQuietly(tile);
				});
			}
		});
		// The tile handles the arrow keys itself, moving focus along the bar.
		tile.putClientProperty("FocusRing.ownsArrows", Boolean.TRUE);
		InputMap inputMap = tile.getInputMap(JComponent.WHEN_FOCUSED);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "tile.prev");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "tile.prev");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "tile.next");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "tile.next");
		tile.getActionMap().put("tile.prev", new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) { moveFocus(tile, -1); }
		});
		tile.getActionMap().put("tile.next", new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) { moveFocus(tile, 1); }
		});

		group.add(tile);
		buttons.put(view, tile);
		return tile;
	}

	/** Move keyboard focus along the bar, only onto a tile that is visible. */
	private void moveFocus(ViewTile from, int step) {
		List<ViewTile> shown = new ArrayList<>();
		for (Component c : getComponents()) {
			// Hidden tiles are skipped, and focus stops at either end rather than wrapping.
			if (c instanceof ViewTile t && t.isVisible()) shown.add(t);
		}
		// If from is not among the shown tiles, indexOf gives -1, so a forward step lands on the
		// first tile and a backward step does nothing.
		int next = shown.indexOf(from) + step;
		if (next >= 0 && next < shown.size()) {
			FocusRing.focusQuietly(shown.get(next));
		}
	}

	/**
	 * Show the tiles the detail level allows and select {@code mode}.
	 *
	 * @param hasAllRuns whether the tab has all-runs data; the all-runs tile also needs HIGH detail.
	 */
	void update(boolean hasAllRuns, Grid.DisplayMode mode, Consumer<Grid.DisplayMode> onModeChange) {
		this.onModeChange = onModeChange;

		boolean showChart = com.zalreren.cashure.DetailLevel.isAtLeast(com.zalreren.cashure.DetailLevel.MEDIUM);
		boolean showAllRuns = hasAllRuns
				& com.zalreren.cashure.DetailLevel.isAtLeast(com.zalreren.cashure.DetailLevel.HIGH);
		buttons.get(Grid.DisplayMode.ALL_RUNS).setVisible(showAllRuns);
		buttons.get(Grid.DisplayMode.DATA).setVisible(showChart);
		// The chart tile is shown whenever any other tile is, because it is the mode everything
		// falls back to.
		buttons.get(Grid.DisplayMode.CHART).setVisible(showChart || showAllRuns);
		// With no tile to offer, the whole bar is hidden.
		setVisible(showChart || showAllRuns);

		// A mode that is no longer offered falls back to the chart, rather than sitting selected on a hidden button.
		Grid.DisplayMode effective =
				(mode == Grid.DisplayMode.ALL_RUNS && !showAllRuns)
						|| (mode == Grid.DisplayMode.DATA && !showChart)
						? Grid.DisplayMode.CHART : mode;
		this.mode = effective;
		// setSelected does not fire an action event, so onModeChange is not called here, even when
		// the mode falls back to the chart.
		buttons.get(effective).setSelected(true);

		revalidate();
		repaint();
	}

	/** Sized to the tiles currently shown. */
	@Override public Dimension getPreferredSize() {
		// For example, with 24px tiles and three shown: 72 + 4 × 2 + 2 × 4 = 88px wide.
		int shown = 0;
		for (ViewTile b : buttons.values()) {
			if (b.isVisible()) shown++;
		}
		return new Dimension(buttonsWidth(shown), barHeight());
	}

	@Override public Dimension getMinimumSize() { return getPreferredSize(); }
	@Override public Dimension getMaximumSize() { return getPreferredSize(); }

	/** The width of a bar holding the given number of tiles. */
	static int buttonsWidth(int shown) {
		/* Tiles plus the FlowLayout's 2px gap before, between and after them, and the bar's inset on either side. */
		return shown * tileSize() + (shown + 1) * 2 + BAR_INSET * 2;
	}

	/** The bar's height: one tile plus the inset above and below. */
	static int barHeight() {
		// For example, a 24px tile gives a 32px bar.
		return tileSize() + BAR_INSET * 2;
	}

	/** A tile's side, measured from a label in the 12pt plain font. */
	private static int tileSize() {
		// Measured on every call rather than cached, so it follows whatever Theme.font returns at
		// the time. For example, a 16px label gives a 24px tile.
		JLabel label = new JLabel("X");
		label.setFont(Theme.font(java.awt.Font.PLAIN, 12));
		return label.getPreferredSize().height + 8;
	}

	private static final int BAR_INSET = 4;

	@Override protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Theme.panelFill);
		// The width and height are reduced by one so the outline stroke stays inside the bounds.
		g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
		g2.setColor(Theme.panelBorder);
		g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
		g2.dispose();
		// The panel is not opaque, so super does not paint over the rounded fill drawn above.
		super.paintComponent(g);
	}
}
