package com.zalreren.cashure.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * One labelled row that expands in place to reveal its detail component.
 *
 * <p>A row is constructed with a title, the detail component, and a supplier of the row's description; the chevron, the difference dot and the collapsed-row
 * tooltip follow from the detail.
 *
 * <p>Expanding one row collapses any sibling in the same {@link RowGroup}, so only one detail is open at a time.
 */
final class ExpandableRow extends CardListPanel.RoundedPanel {
	/** A group of {@link ExpandableRow rows} sharing one open slot. */
	static final class RowGroup {
		/**
		 * Rows are added on construction and never removed here, so the group keeps every row
		 * built with it for as long as the group lives.
		 */
		private final List<ExpandableRow> rows = new ArrayList<>();
	}

	private final RowGroup group;
	private final Supplier<String> textSupplier;
	private final JLabel titleLabel = new JLabel();
	private final FormComponents.WrappingLabel descriptionLabel = new FormComponents.WrappingLabel("");
	private final JLabel toggleIcon = new JLabel(new CardListPanel.ChevronIcon(false));
	private final JComponent detailPanel;
	private final JPanel headerPanel;
	private boolean expanded;
	private boolean differs;

	/**
	 * @param group where the row registers for mutual exclusion
	 * @param title the row's label
	 * @param textSupplier the description, re-read on every refresh
	 * @param detail the component revealed when the row expands
	 */
	ExpandableRow(RowGroup group, String title, Supplier<String> textSupplier, JComponent detail) {
		super(new java.awt.BorderLayout());
		this.group = group;
		this.textSupplier = textSupplier;
		this.detailPanel = detail;
		// The row joins the group before it is fully built, because setExpanded walks every
		// registered row, including this one.
		group.rows.add(this);

		setBorder(new EmptyBorder(10, 14, 10, 12));

		headerPanel = new JPanel(new java.awt.BorderLayout(10, 0)) {
			@Override
			public String getToolTipText(MouseEvent event) {
				// Recomputed on each hover. Returning null shows no tooltip, which happens while
				// the row is expanded or when nothing differs.
				return buildDifferenceTooltip();
			}
		};
		headerPanel.setOpaque(false);
		// Registration is required for the tooltip manager to ask getToolTipText(MouseEvent),
		// since no tooltip text is ever set on the header.
		javax.swing.ToolTipManager.sharedInstance().registerComponent(headerPanel);

		JPanel textColumn = new JPanel();
		textColumn.setOpaque(false);
		textColumn.setLayout(new javax.swing.BoxLayout(textColumn, javax.swing.BoxLayout.Y_AXIS));
		titleLabel.setText(title);
		titleLabel.setFont(Theme.font(Font.BOLD, 13));
		titleLabel.setForeground(Theme.titleColor);
		titleLabel.setAlignmentX(LEFT_ALIGNMENT);
		titleLabel.setBorder(new EmptyBorder(0, 0, 0, 12));
		descriptionLabel.setFont(Theme.font(Font.PLAIN, 12));
		descriptionLabel.setForeground(CardListPanel.SUBTLE_TEXT);
		descriptionLabel.setAlignmentX(LEFT_ALIGNMENT);
		textColumn.add(titleLabel);
		textColumn.add(Box.createVerticalStrut(2));
		textColumn.add(descriptionLabel);
		headerPanel.add(textColumn, java.awt.BorderLayout.CENTER);

		JPanel chevronHolder = new JPanel(new java.awt.GridBagLayout());
		chevronHolder.setOpaque(false);
		chevronHolder.add(toggleIcon);
		headerPanel.add(chevronHolder, java.awt.BorderLayout.EAST);
		headerPanel.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
		headerPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				// Only a left press toggles the row; right and middle presses do nothing.
				if (SwingUtilities.isLeftMouseButton(event))
					setExpanded(!expanded);
			}
		});
		FocusRing.bindActivation(headerPanel, () -> setExpanded(!expanded));
		headerPanel.putClientProperty("FocusRing.arc", 12);
		add(headerPanel, java.awt.BorderLayout.NORTH);

		detailPanel.setOpaque(false);
		detailPanel.setBorder(new EmptyBorder(12, 0, 2, 0));
		detailPanel.setVisible(false);
		add(detailPanel, java.awt.BorderLayout.CENTER);

		addHierarchyListener((HierarchyEvent event) -> {
			// The row refreshes only when it becomes showing, not when it is hidden.
			if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
				refresh();
		});
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent event) {
				adjustHeight();
			}
		});
		descriptionLabel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent event) {
				adjustHeight();
			}
		});
		// At this point the row is not yet showing, so this refresh fills the description and
		// requests one more refresh with lastHeight reset to -1.
		refresh();
	}

	/**
	 * -1 means no refresh is pending for a missing height.
	 */
	private int lastInvokedHeight = -1;

	private void adjustHeight() {
		if (!isShowing())
			return;
		int prefHeight = getPreferredSize().height;
		// The row is already tall enough. Resetting lets a later shortfall of the same height
		// request a refresh again.
		if (getHeight() >= prefHeight) {
			lastInvokedHeight = -1;
			return;
		}
		// Resize events keep arriving while the row stays short, so a request for the same height
		// is skipped to avoid a refresh loop.
		if (prefHeight == lastInvokedHeight)
			return;
		lastInvokedHeight = prefHeight; // request each missing height only once
		// Deferred so the description label has its new width first.
		SwingUtilities.invokeLater(() -> ScrollFitPanel.revalidateFor(this));
	}

	/**
	 * Expands this row or collapses it, collapsing any open sibling in its group.
	 *
	 * @param expanded the new state
	 */
	void setExpanded(boolean expanded) {
		// Open siblings are collapsed before this row expands, so at most one row in the group is
		// open at a time.
		if (expanded) {
			for (ExpandableRow peer : group.rows) {
				if (peer != this && peer.expanded)
					peer.applyExpanded(false);
			}
		}
		applyExpanded(expanded);
	}

	private void applyExpanded(boolean expanded) {
		this.expanded = expanded;
		detailPanel.setVisible(expanded);
		toggleIcon.setIcon(new CardListPanel.ChevronIcon(expanded));
		refresh();
		refreshComponent(this);
	}

	/** Revalidates, repaints and requests a refresh of the component. */
	static void refreshComponent(JComponent component) {
		component.revalidate();
		component.repaint();
		ScrollFitPanel.revalidateFor(component);
	}

	private String lastText = "";

	/**
	 * Refreshes the row's description, highlights it and expands the row when a text field in the detail has a validation error, and requests a refresh when
	 * the row's preferred height changed or the row is not showing.
	 */
	void refresh() {
		String text;
		// A failing supplier shows an empty description instead of throwing out of a layout or
		// event callback.
		try {
			text = textSupplier.get();
		} catch (RuntimeException ignored) {
			text = "";
		}
		if (text == null)
			text = "";
		// The label's HTML is reset only when the text changed, so unchanged text does not force a
		// re-layout.
		if (!text.equals(lastText)) {
			lastText = text;
			// The wrapping label renders HTML; escaping keeps the text literal.
			descriptionLabel.setHtmlText(text.replace("&", "&amp;").replace("<", "&lt;"));
		}
		boolean invalid = anyMatch(detailPanel, component -> component instanceof JTextField field && FormComponents.hasValidationError(field));
		descriptionLabel.setForeground(invalid ? Theme.errorTextColor : CardListPanel.SUBTLE_TEXT);

		// Open the collapsed row once when an error appears; the user may collapse it again.
		if (invalid && !differs && !expanded)
			setExpanded(true);
		// differs holds whether the previous refresh found a validation error, so the row
		// auto-opens only on the change from valid to invalid.
		differs = invalid;
		revalidate();
		repaint();
		// A hidden row cannot be measured, so it always requests a refresh and measures again
		// later.
		if (!isShowing()) {
			lastHeight = -1; // re-measure once the panel is shown again
			ScrollFitPanel.revalidateFor(this);
		} else {
			int prefHeight = getPreferredSize().height;
			// While showing, a refresh is requested only when the preferred height actually
			// changed.
			if (prefHeight != lastHeight) {
				lastHeight = prefHeight;
				ScrollFitPanel.revalidateFor(this);
			}
		}
	}

	private int lastHeight = -1;

	/** Refreshes every {@link ExpandableRow} anywhere in a component tree. */
	static void refreshTree(java.awt.Component component) {
		// The walk stops at a row, so rows nested inside its detail are not visited.
		if (component instanceof ExpandableRow row) {
			row.refresh();
			return;
		}
		if (component instanceof Container container) {
			for (java.awt.Component child : container.getComponents())
				refreshTree(child);
		}
	}

	@Override
	protected void paintChildren(Graphics graphics) {
		super.paintChildren(graphics);
		// Painted after the children so the dot lies on top of the title. It is drawn only while
		// the row is collapsed.
		if (!expanded && anyMatch(detailPanel, component -> component instanceof JComponent jComponent && DiffHighlighter.isDiffDotShowing(jComponent)))
			paintChevronDot(graphics);
	}

	/** Paints the difference dot at the top right end of the title. */
	private void paintChevronDot(Graphics graphics) {
		// The point is measured in title coordinates, then converted to row coordinates. For
		// example, a title of preferred width 120 (its 12 px right border included) puts the dot
		// at x 112, y 2.
		Point chevronPos = SwingUtilities.convertPoint(titleLabel, titleLabel.getPreferredSize().width - 6 - 2, 2, ExpandableRow.this);
		DiffHighlighter.paintDot(graphics, chevronPos.x, chevronPos.y);
	}

	/** The tooltip listing each differing setting, or {@code null} when the row is expanded or nothing differs. */
	private String buildDifferenceTooltip() {
		if (expanded)
			return null;
		List<String> differences = new ArrayList<>();
		collectDifferences(detailPanel, differences);
		if (differences.isEmpty())
			return null;
		return "<html>Differs from the other scenario:<br/>" + String.join("<br/>", differences) + "</html>";
	}

	private void collectDifferences(Component component, List<String> out) {
		// A component that shows a dot is listed itself, and its children are not searched.
		if (component instanceof JComponent jComponent && DiffHighlighter.isDiffDotShowing(jComponent)) {
			String tooltip = jComponent.getToolTipText() == null ? "" : jComponent.getToolTipText();
			// Only the text after the last marker is kept. For example, "<html>Rate<br/>Differs:
			// 5% vs 7%</html>" yields "5% vs 7%".
			int index = tooltip.lastIndexOf("Differs: ");
			String values = index >= 0 ? tooltip.substring(index + "Differs: ".length()).replace("</html>", "") : "";
			out.add("&bull; " + findSettingLabel(jComponent) + (values.isEmpty() ? "" : ": " + values));
		} else if (component instanceof Container container) {
			for (Component child : container.getComponents())
				collectDifferences(child, out);
		}
	}

	/** The label that names a setting, found by walking up to the detail panel and taking the last visible label text before the component at each level. */
	private String findSettingLabel(Component component) {
		Container parent = component.getParent();
		// The walk climbs one level at a time until it reaches the detail panel. At each level the
		// last visible, non-blank label before the child wins.
		for (Component child = component; parent != null && child != detailPanel; child = parent, parent = parent.getParent()) {
			String labelText = null;
			for (Component sibling : parent.getComponents()) {
				if (sibling == child)
					break;
				if (sibling instanceof JLabel label && label.getText() != null && !label.getText().isBlank() && label.isVisible())
					labelText = label.getText().replaceAll("<[^>]+>", "").trim(); // strip HTML tags
			}
			if (labelText != null && !labelText.isEmpty())
				return labelText.endsWith(":") ? labelText.substring(0, labelText.length() - 1) : labelText;
		}
		return "A setting";
	}

	/**
	 * The root is tested first, then its children depth-first. The walk stops at the first match.
	 */
	private static boolean anyMatch(Component component, Predicate<Component> condition) {
		if (condition.test(component))
			return true;
		if (component instanceof Container container) {
			for (Component child : container.getComponents()) {
				if (anyMatch(child, condition))
					return true;
			}
		}
		return false;
	}
}
