package com.zalreren.cashure.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import com.zalreren.cashure.CellText;
import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.FilterLegend;
import com.zalreren.cashure.SwatchCache;
import com.zalreren.cashure.YearSummary;

/**
 * A Sankey-style flow chart for the whole year. Money flows from where it
 * came from on the left to where it went on the right, with a value-changes
 * section beneath. Hovering a node or a link highlights it and its
 * connections, fades the rest, and shows a tooltip next to the cursor.
 */
final class WaterfallPanel extends BubbleTooltip implements Scrollable {
	private static final NumberFormat integerFormat =
			NumberFormat.getIntegerInstance(Locale.UK);

	@Override TooltipSettings.TooltipKind getTabKind() {
		return TooltipSettings.TooltipKind.FLOW_WATERFALL;
	}

	/** A source or target box in the flow chart. */
	private static final class Node {
		boolean outflow;         // true = source column, false = target column
		String title;
		String note;             // optional target-side detail line
		YearSummary.Category kind;
		boolean tax;             // drawn with a hatched box
		boolean stampDuty;
		String colourKey;        // null = neutral / no hue
		int order;
		double total;            // total flow in pounds
		double linkSum;          // sum of shown link amounts (target side)
		double top;              // flow-band start
		double boxTop, boxHeight;
		double linkHeight;       // scaled total link width
		boolean muted;           // drawn in the neutral colour
		boolean settled;         // every link settled: settled colour, not hoverable
		String amountText;
		/** Grouped target-side rows (colourKey, label, combined amount, muted, allSettled). */
		final List<Object[]> subRows = new ArrayList<>();
		final List<Link> links = new ArrayList<>();
	}

	/** One flow from a source node to a target node. */
	private static final class Link {
		final Node source, target;
		final double amount;      // full amount of the line
		double shown;             // net amount shown for the link; 0 when settled
		boolean settledLink;      // settled: settled colour, not hoverable
		double width;             // scaled height
		double sourceY, targetY;  // stacking offsets
		Path2D.Double shape;
		Link(Node source, Node target, double amount) {
			this.source = source; this.target = target; this.amount = amount;
		}
	}

	/** A row in the value-changes section. */
	private static final class SummaryRow {
		String title, subtitle, amountText, percentText;
		String key;            // colour-dot key (a category name), null otherwise
		double value;          // signed; drives bar length and colour
		int rowHeight;
		boolean muted, summaryOnly, valueChange;
	}

	/** Computed geometry for the current width and data: everything the
	 *  paint and hit-test need. */
	private static final class Layout {
		int width, widthOfHeader, topY, bottomY, height;
		int leftX, sourceX, targetX;
		int sourceLabelWidth, targetLabelWidth;
		int summaryX, summaryRight, summaryTop;
		final List<Node> sourceNodes = new ArrayList<>();
		final List<Node> targetNodes = new ArrayList<>();
		final List<Link> links = new ArrayList<>();
		final List<SummaryRow> summaryRows = new ArrayList<>();
		double maxSummary, summaryTotal;
		boolean allSettled;
	}

	private static int categoryIndex(String name) {
		for (int i = 0; i < CATEGORY_NAMES.length; i++) {
			if (CATEGORY_NAMES[i].equals(name)) return i;
		}
		// Unknown names sort after every listed category, giving order 17 in createNode.
		return CATEGORY_NAMES.length;
	}

	private static Font bodyFont() { return Theme.font(Font.PLAIN, 12); }
	private static Font captionFont() { return Theme.font(Font.PLAIN, 11); }
	private static Font boldFont() { return Theme.font(Font.BOLD, 12); }

	// -- Display strings and pure mapping ------------------------------------

	/** Whole £ with thousands separators, e.g. £1,234. */
	private static String formatMoney(double amount) {
		// The sign is dropped here; callers add their own. Rounds to whole pounds with UK
		// grouping, e.g. 1234.5 gives "£1,235".
		return "\u00a3" + integerFormat.format(Math.round(Math.abs(amount)));
	}

	/** Plus/minus money, for summary rows. Amounts that round to zero take a plus sign. */
	private static String formatSignedMoney(double amount) {
		// Example: -0.4 rounds to £0 and reads "+£0", not "−£0"; -0.6 reads "−£1".
		boolean negative = amount < 0 && Math.round(Math.abs(amount)) > 0;
		return (negative ? "\u2212" : "+") + formatMoney(amount);
	}

	/** Category order for target nodes without a fixed slot. */
	private static final String[] CATEGORY_NAMES = {
		"DC pension", "ISA", "GIA", "Gilts", "Bonds", "Property", "Savings"
	};

	/** Canonical stock label (colour family) of a display name. */
	static String canonicalLabel(String name) {
		// Several display names fold into one group, so their links merge into one sub-row and
		// tooltip row under a target. Interest tax lines join "Interest" with the interest lines.
		return switch (name) {
			case "DC pension drawn" -> "DC pension";
			case "ISA withdrawn" -> "ISA";
			case "GIA sold" -> "GIA";
			case "Savings drawn" -> "Savings";
			case "Property sold", "Equity release" -> "Equity release";
			case "Gilts maturing", "Gilts sold" -> "Gilts";
			case "Bonds maturing", "Bonds sold" -> "Bonds";
			case "Gilt coupons" -> "Coupons";
			case "Bond interest", "Savings interest" -> "Interest";
			case "HMRC" -> "HMRC relief";
			case "Bond interest tax", "Savings interest tax" -> "Interest";
			default -> name;
		};
	}

	// -- State and interaction -----------------------------------------------

	private YearSummary report;
	private boolean detailed;
	WaterfallPanel() {
		setOpaque(false);
		MouseAdapter mouse = new MouseAdapter() {
			@Override public void mouseMoved(MouseEvent event) {
				// The bubble is anchored 14 px right of and below the cursor; these two fields are
				// the position passed to paintBubble.
				WaterfallPanel.this.setSelected(hitTest(event.getX(), event.getY()));
				tipText = (selected == null) ? null : tooltipHtml(selected);
				tipX = event.getX() + 14;
				tipY = event.getY() + 14;
				scheduleHide();
				repaint();
			}
			@Override public void mouseExited(MouseEvent event) {
				setSelected(null);
				tipText = null;
				if (hideTimer != null) hideTimer.stop();
				repaint();
			}
		};
		addMouseMotionListener(mouse);
		addMouseListener(mouse);
		addComponentListener(new ComponentAdapter() {
			// Preferred height depends on width, so a resize must relayout.
			@Override public void componentResized(ComponentEvent event) { revalidate(); }
		});
	}

	/** Bind the report and drop the cached layout and hover state. */
	void setReport(YearSummary newReport) {
		// Labels are bound before the report is stored, so the next layout sees them.
		if (newReport != null) FilterLegend.bindLabels(newReport, DetailLevel.current());
		this.report = newReport;
		// Clearing the layout forces a rebuild; the old hover target belongs to the discarded
		// geometry.
		this.layout = null;
		this.selected = null;
		this.tipText = null;
		revalidate();
		repaint();
	}

	/** Toggle minimum (default) or detailed (per-category sub-rows under targets). */
	void setDetailed(boolean detailedMode) {
		if (this.detailed == detailedMode) return;
		this.detailed = detailedMode;
		this.layout = null;
		revalidate();
		repaint();
	}

	// -- Geometry -------------------------------------------------------------

	/** Layout for this exact width and scrollbar state, rebuilt on change. */
	private Layout layoutFor(int width) {
		// The cache key includes the header width because a scrollbar appearing or vanishing
		// changes the scale without changing width.
		int widthOfHeader = visibleWidth(width);
		if (layout != null && layout.width == width && layout.widthOfHeader == widthOfHeader) {
			return layout;
		}
		layout = buildLayout(width, widthOfHeader);
		return layout;
	}

	/** The width plus the vertical scrollbar's width when one shows. */
	private int visibleWidth(int width) {
		// Only the current width inside a scroll pane's viewport is widened. The vertical
		// scrollbar's width is added back, so the channel height in buildLayout stays the same
		// whether or not the scrollbar shows.
		if (width != getWidth() || !(getParent() instanceof JViewport vp)) return width;
		if (!(vp.getParent() instanceof JScrollPane scroller)) return width;
		JScrollBar bar = scroller.getVerticalScrollBar();
		// A scrollbar that has not been laid out yet reports width 0, so its preferred width is
		// used instead.
		return (bar == null || !bar.isVisible())
				? width
				: width + (bar.getWidth() > 0 ? bar.getWidth() : bar.getPreferredSize().width);
	}

	private Layout buildLayout(int width, int widthOfHeader) {
		Layout layout = new Layout();
		layout.width = width;
		layout.widthOfHeader = widthOfHeader;
		FontMetrics metrics = getFontMetrics(bodyFont());
		FontMetrics tiny = getFontMetrics(captionFont());
		int lineHeight = metrics.getHeight(), smallHeight = tiny.getHeight();
		// The bar width of 9 is repeated in hitTest (sourceX + 9) and paintChart (linkWidth = 9);
		// all three must change together.
		int linkWidth = 9, linkGap = 6, nodeGap = 8;
		layout.topY = 26;
		if (report == null) {
			layout.height = 40;
			layout.bottomY = layout.topY;
			return layout;
		}

		// Label column widths; the target column is wider in detailed mode.
		int leftLabels = clamp((int) (width * 0.28), 84, 150);
		int rightLabels = detailed ? clamp((int) (width * 0.38), 130, 230) : clamp((int) (width * 0.27), 96, 170);
		int channelWidth = width - 20 - leftLabels - rightLabels - 2 * linkWidth - 2 * linkGap;
		// Too narrow: shrink the target labels first (down to 90), then the source labels (down to 56).
		if (channelWidth < 60) {
			int shortfall = 60 - channelWidth;
			int rightCut = Math.max(0, Math.min(shortfall, rightLabels - 90));
			rightLabels -= rightCut;
			leftLabels -= Math.max(0, Math.min(shortfall - rightCut, leftLabels - 56));
		}
		layout.sourceLabelWidth = leftLabels;
		layout.targetLabelWidth = rightLabels;
		layout.leftX = 10;
		layout.sourceX = 10 + leftLabels + linkGap;
		layout.targetX = width - 10 - rightLabels - linkGap - linkWidth;

		// Source nodes in display order; targets aggregate by category
		// (and by name for pots and stamp duty).
		Map<String, Node> targets = new LinkedHashMap<>();
		double grossIncome = 0.0;
		for (YearSummary.Holding holding : ListOrder.sortForDisplay(report.holdings)) {
			if (holding.total() < 0.5) continue;
			Node source = new Node();
			source.outflow = true;
			// This rename matches canonicalLabel, which maps both "Property sold" and "Equity
			// release" to "Equity release".
			String name = "Property sold".equals(holding.name) ? "Equity release" : holding.name;
			source.title = name;
			source.colourKey = holding.isReceipt ? null : holding.group;
			source.muted = holding.isReceipt || holding.group == null;
			source.settled = holding.isSettled();
			source.total = holding.total();
			source.amountText = formatMoney(source.total);
			grossIncome += source.total;
			layout.sourceNodes.add(source);
			for (YearSummary.Line line : holding.visibleLines()) {
				// Key is "category:" for most lines, so all lines of a category share one target.
				// POT lines and stamp duty add their name, e.g. "TAX:" and "TAX:stamp duty" are
				// separate nodes.
				String key = line.category + ":"
						+ (line.category != YearSummary.Category.POT && !isStampDuty(line) ? "" : line.name);
				// The first line seen for a key creates the node, so a default-category node takes
				// that line's name as title and colour key.
				Node target = targets.computeIfAbsent(key, unused -> createNode(line));
				Link link = new Link(source, target, line.amount);
				// Settled links show no net amount.
				link.settledLink = source.settled || line.isCleared();
				link.shown = link.settledLink ? 0.0 : line.netAmount();
				source.links.add(link);
				target.links.add(link);
				// The total counts the full line amount; linkSum counts only the shown net amount,
				// which is 0 for settled links.
				target.total += line.amount;
				target.linkSum += link.shown;
				layout.links.add(link);
			}
		}
		layout.targetNodes.addAll(targets.values());
		// List.sort is stable, so in amount order ties keep the slot order from this first sort.
		layout.targetNodes.sort(Comparator.comparingInt(node -> node.order));
		if (ListOrder.isAmountOrder()) layout.targetNodes.sort(Comparator.comparingDouble(node -> -node.total));
		// No income to cash: close cleanly rather than dividing by zero.
		if (grossIncome <= 0.0) {
			layout.height = 40;
			layout.bottomY = layout.topY;
			return layout;
		}
		// Target labels depend on the settled state, known only now.
		for (Node target : layout.targetNodes) {
			// A target is created from a line, so it always has at least one link here; it is
			// settled only when every link is.
			target.settled = target.links.stream().allMatch(link -> link.settledLink);
			target.amountText = formatMoney(amountOf(target));
			// HMRC node shows the income-tax rate.
			if (target.kind == YearSummary.Category.TAX && !target.stampDuty) {
				double rate = report.incomeTaxRate();
				// The rate is a fraction: 0.2 gives "· 20% of income". Rates that round below 1%,
				// and NaN, give no note.
				if (!Double.isNaN(rate) && Math.round(rate * 100.0) >= 1) {
					target.note = "\u00b7 " + Math.round(rate * 100.0) + "% of income";
				}
			}
			// Contributors grouped by canonical source name; amount order
			// puts the biggest first.
			Map<String, Object[]> groups = new LinkedHashMap<>();
			for (Link link : target.links) {
				String groupKey = canonicalLabel(link.source.title);
				// Row layout is {colourKey, label, amount, muted, allSettled}; the first link in a
				// group fixes its colour and muted flag.
				Object[] entry = groups.computeIfAbsent(groupKey,
						unused -> new Object[] { link.source.colourKey, groupKey, 0.0, link.source.muted, true });
				// Settled links count their full amount, others their shown net amount; the
				// tooltip grouping uses the same rule.
				entry[2] = (double) entry[2] + (link.settledLink ? link.amount : link.shown);
				entry[4] = (boolean) entry[4] && link.settledLink;
			}
			List<Object[]> rows = new ArrayList<>(groups.values());
			if (ListOrder.isAmountOrder()) rows.sort(Comparator.comparingDouble(row -> -(double) row[2]));
			target.subRows.addAll(rows);
		}

		// Scale link widths so the gross income spans a clamped height.
		int channel = clamp((int) (widthOfHeader * 0.8), 220, 400);
		double scale = channel / grossIncome;
		for (Link link : layout.links) {
			// The 1 px floor keeps tiny flows visible, so a node's linkHeight can exceed its total
			// times scale.
			link.width = Math.max(1.0, link.amount * scale);
		}
		for (Node node : layout.sourceNodes) {
			node.linkHeight = node.links.stream().mapToDouble(link -> link.width).sum();
		}
		for (Node node : layout.targetNodes) {
			node.linkHeight = node.links.stream().mapToDouble(link -> link.width).sum();
		}

		// Source column, stacked from the top; flow bands centred in each box.
		double y = layout.topY;
		for (Node node : layout.sourceNodes) {
			// Each box is at least two text lines tall (title and amount), with the flow band
			// centred in it.
			node.boxHeight = Math.max(node.linkHeight, 2 * lineHeight);
			node.boxTop = y;
			node.top = y + (node.boxHeight - node.linkHeight) / 2.0;
			y += node.boxHeight + nodeGap;
		}
		double sourceEndY = y - nodeGap;

		// Target column; detailed mode adds room for the grouped rows.
		double ty = layout.topY;
		for (Node node : layout.targetNodes) {
			int rows = detailed ? node.subRows.size() : 0;
			int subBlockHeight = rows > 0 ? 4 + rows * (smallHeight + 1) : 0;
			// Target bands are top-aligned with the labels. The sub-row block (4 px plus one
			// caption line plus 1 px per row) must match the drawing step in paintChart.
			node.boxHeight = Math.max(node.linkHeight, 2 * lineHeight + subBlockHeight);
			node.boxTop = ty;
			node.top = ty;
			ty += node.boxHeight + nodeGap + (detailed ? 4 : 0);
		}
		layout.bottomY = (int) Math.ceil(Math.max(sourceEndY, ty - nodeGap));

		/* Stack links in matching order: each side follows the other side's
		 * column order so bands don't cross. */
		for (Node node : layout.sourceNodes) {
			// Each source stacks its bands in target-column order, and each target in
			// source-column order, so ribbons leave and arrive in matching sequence and don't
			// cross.
			node.links.sort(Comparator.comparingInt(part -> layout.targetNodes.indexOf(part.target)));
			double y2 = node.top;
			for (Link link : node.links) {
				link.sourceY = y2;
				y2 += link.width;
			}
		}
		for (Node node : layout.targetNodes) {
			node.links.sort(Comparator.comparingInt(part -> layout.sourceNodes.indexOf(part.source)));
			double y2 = node.top;
			for (Link link : node.links) {
				link.targetY = y2;
				y2 += link.width;
			}
		}

		// Cubic Bezier ribbon paths for hit-testing and painting.
		double sx = layout.sourceX + linkWidth, tx = layout.targetX;
		double cx = (sx + tx) / 2.0;
		for (Link link : layout.links) {
			Path2D.Double path = new Path2D.Double();
			path.moveTo(sx, link.sourceY);
			path.curveTo(cx, link.sourceY, cx, link.targetY, tx, link.targetY);
			// Closed ribbon: the top edge runs forward, steps down by the link width, and the
			// bottom edge runs back.
			path.lineTo(tx, link.targetY + link.width);
			path.curveTo(cx, link.targetY + link.width, cx, link.sourceY + link.width, sx, link.sourceY + link.width);
			path.closePath();
			link.shape = path;
		}

		// Value changes below a rule: one row per return item, then debts,
		// inflation and anything else not explained.
		for (YearSummary.ReturnItem item : report.returns) {
			if (Math.abs(item.amount) < 0.5) continue;
			SummaryRow row = new SummaryRow();
			row.title = ReportHtml.toDisplayLabel(item.name);
			// This needs a non-empty display label, since substring(0, 1) throws on an empty
			// string.
			row.title = row.title.substring(0, 1).toUpperCase(Locale.UK) + row.title.substring(1)
					+ (item.isDerived ? " interest" : "");
			row.key = item.name; // dot takes the category's chart colour
			row.muted = item.isIncluded;
			// The rate is already a percentage, shown to one decimal with a true minus sign, e.g.
			// -4.56 gives "−4.6%".
			if (!Double.isNaN(item.rate)) row.percentText = (item.rate < 0 ? "\u2212" : "")
					+ String.format(Locale.UK, "%.1f", Math.abs(item.rate)) + "%";
			// Charges take precedence; the tax subtitle shows only when charges are under 50p.
			if (item.charge >= 0.5) row.subtitle = "after \u00a3"
					+ integerFormat.format(Math.round(item.charge)) + " charges";
			else if (item.taxDeducted >= 0.5) row.subtitle = "after \u00a3"
					+ integerFormat.format(Math.round(item.taxDeducted)) + " tax";
			row.value = item.amount;
			row.amountText = formatSignedMoney(item.amount);
			layout.summaryRows.add(row);
		}
		if (Math.abs(report.netInterest()) >= 0.5) {
			SummaryRow row = new SummaryRow();
			row.title = "Debts and loans";
			row.subtitle = "interest";
			row.value = report.netInterest();
			row.amountText = formatSignedMoney(row.value);
			row.muted = !report.policy.isDebtShown();
			row.summaryOnly = true;
			layout.summaryRows.add(row);
		}
		if (Math.abs(report.inflation) >= 0.5) {
			SummaryRow row = new SummaryRow();
			row.title = "Inflation";
			row.subtitle = report.inTodaysMoney ? "purchasing power lost" : "not counted in nominal \u00a3";
			row.valueChange = true;
			row.value = report.inflation;
			row.amountText = formatSignedMoney(row.value);
			row.muted = !report.inTodaysMoney || report.inflationIncluded;
			row.summaryOnly = true;
			layout.summaryRows.add(row);
		}
		if (Math.abs(report.other) >= 0.5) {
			SummaryRow row = new SummaryRow();
			row.title = "Other";
			row.subtitle = "not explained above";
			row.value = report.other;
			row.amountText = formatSignedMoney(row.value);
			row.summaryOnly = true;
			layout.summaryRows.add(row);
		}
		// The largest magnitude sets the full bar length; the other bars scale against it.
		for (SummaryRow row : layout.summaryRows) layout.maxSummary = Math.max(layout.maxSummary, Math.abs(row.value));
		// If every row is muted, total them all; otherwise total only the unmuted rows.
		layout.allSettled = layout.summaryRows.stream().allMatch(summary -> summary.muted);
		for (SummaryRow row : layout.summaryRows) if (layout.allSettled || !row.muted) layout.summaryTotal += row.value;

		// Amount column right-aligned; bars fill the space before it.
		int amountWidth = Math.max(tiny.stringWidth("\u2212\u00a3000,000"),
				metrics.stringWidth("\u2212\u00a3000,000")) + 4;
		layout.summaryX = 10 + clamp((int) (width * 0.4), 112, 190);
		layout.summaryRight = width - 10 - amountWidth - 6;
		layout.summaryTop = layout.bottomY + 14;
		int summaryBlockHeight = 0;
		for (SummaryRow row : layout.summaryRows) {
			// A subtitle line is only reserved in detailed mode or for the inflation row;
			// paintChart uses the same test when drawing it.
			row.rowHeight = (detailed || row.valueChange) && row.subtitle != null ? lineHeight + smallHeight : lineHeight;
			summaryBlockHeight += row.rowHeight;
		}
		layout.height = layout.summaryRows.isEmpty() ? layout.bottomY + 10
				: layout.summaryTop + 24 + summaryBlockHeight + 10;
		return layout;
	}

	private static Node createNode(YearSummary.Line line) {
		Node node = new Node();
		node.kind = line.category;
		switch (line.category) {
		case SPENDING -> { node.title = "Spending"; node.order = 0; }
		// Stamp duty sits directly after the income-tax node.
		case TAX -> { node.title = "HMRC"; node.order = isStampDuty(line) ? 2 : 1; node.tax = true; node.stampDuty = isStampDuty(line); }
		case ANNUITY -> { node.title = "Annuity bought"; node.order = 3; }
		case DEBT -> { node.title = "Debts and loans"; node.order = 4; }
		case ELSEWHERE -> { node.title = "Spent elsewhere"; node.order = 5; }
		default -> {
			node.title = line.name;
			node.colourKey = line.name;
			// The fixed-slot categories use orders 0 to 5, so offsetting by 10 keeps every pot
			// after them.
			node.order = 10 + categoryIndex(line.name);
		}
		}
		return node;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private void updateTaxLabels(Layout layout) {
		for (Node node : layout.targetNodes) {
			if (node.kind == YearSummary.Category.TAX) {
				// Titles are rewritten on every paint from the current report's tax label.
				node.title = "HMRC (" + (node.stampDuty ? "stamp duty" : report.taxLabel().toLowerCase(Locale.UK)) + ")";
			}
		}
	}

	private static boolean isStampDuty(YearSummary.Line line) {
		return line.category == YearSummary.Category.TAX && "stamp duty".equals(line.name);
	}

	private static Color colourFor(String key) {
		com.zalreren.cashure.Theme.IncomeType category = key == null ? null : com.zalreren.cashure.Theme.findCategory(key);
		return category == null ? Theme.themeColor(com.zalreren.cashure.Theme.PLUM) : new Color(category.currentColor());
	}

	private static Color nodeColour(Node node) {
		if (node.kind == YearSummary.Category.SPENDING || node.kind == YearSummary.Category.ELSEWHERE)
			return withAlpha(Theme.themeColor(com.zalreren.cashure.Theme.ROSE), 0.55F);
		if (node.kind == YearSummary.Category.TAX) return Theme.themeColor(com.zalreren.cashure.Theme.ASH);
		return node.colourKey != null ? colourFor(node.colourKey) : Theme.themeColor(com.zalreren.cashure.Theme.PLUM);
	}

	private static Color nodeLabelColour(Node node) {
		return node.muted ? Theme.themeColor(com.zalreren.cashure.Theme.PLUM) : colourFor(node.colourKey);
	}

	/** Copy of a colour at an alpha fraction. */
	private static Color withAlpha(Color colour, float a) {
		return new Color(colour.getRed(), colour.getGreen(), colour.getBlue(), Math.round(255 * a));
	}

	// -- Interaction ----------------------------------------------------------

	private Object hitTest(int x, int y) {
		// Hit-testing uses the layout last built by paint or sizing; before that nothing is
		// hoverable.
		if (layout == null) return null;
		for (Node node : layout.sourceNodes) {
			if (node.settled) continue; // settled nodes are not hoverable
			// The source hit area spans the label block from leftX to the bar's right edge.
			if (x >= layout.leftX && x <= layout.sourceX + 9
					&& y >= node.boxTop && y <= node.boxTop + node.boxHeight)
				return node;
		}
		for (Node node : layout.targetNodes) {
			if (node.settled) continue;
			if (x >= layout.targetX && x <= layout.width - 10
					&& y >= node.boxTop && y <= node.boxTop + node.boxHeight)
				return node;
		}
		// last drawn first, so the topmost ribbon wins the hit
		for (int i = layout.links.size() - 1; i >= 0; i--)
			if (!layout.links.get(i).settledLink && layout.links.get(i).shape.contains(x, y))
				return layout.links.get(i);
		return null;
	}

	/** Share of a total, e.g. "34%"; sub-percent flows read "<1%" not "0%". */
	private static String percentOf(double part, double total) {
		// Returns "" for a non-positive total, which dotSeparated then drops entirely.
		if (total <= 0) return "";
		double share = part / total * 100.0;
		// Example: 0.4% reads "<1%", 99.6% reads "100%".
		return share < 1.0 ? "<1%" : Math.round(share) + "%";
	}
	/** Headline amount: the total for sources and settled targets, otherwise
	 *  the sum of the shown link amounts. */
	private static double amountOf(Node node) {
		// A settled target's linkSum is 0, so it shows its full total instead.
		return (node.outflow || node.settled) ? node.total : node.linkSum;
	}

	private static String nodeLabel(Node node) {
		return nodeLabelFor(node, false);
	}

	/** Swatch HTML for a node; {@code forTooltip} selects the faded tax swatch. */
	private static String nodeLabelFor(Node node, boolean forTooltip) {
		if (node.outflow)
			return (node.muted || node.colourKey == null)
				? SwatchCache.neutralSwatch()
				: SwatchCache.swatchHtml(node.colourKey);
		// tax uses its own markers, faded when settled
		if (node.kind == YearSummary.Category.TAX)
			return (forTooltip || node.settled) ? SwatchCache.taxFadedSwatch() : SwatchCache.taxSwatch();
		return node.colourKey == null ? SwatchCache.neutralSwatch() : SwatchCache.swatchHtml(node.colourKey);
	}

	/** " · 34%" for appended detail, or "" for no detail, so the fragment
	 *  can be concatenated unconditionally. */
	private static String dotSeparated(String text, String style) {
		return text.isEmpty() ? "" : " " + UiTheme.fontColored("\u00b7 " + text, style);
	}

	/** Swing's HTML collapses consecutive spaces, so spaces outside tags
	 *  become &nbsp;. */
	private static String escapeSpaces(String text) {
		StringBuilder out = new StringBuilder(text.length() + 32);
		boolean inTag = false;
		// Spaces inside tags are kept, so attribute lists still parse.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '<') inTag = true;
			if (c == ' ' && !inTag) out.append("&nbsp;");
			else out.append(c);
			if (c == '>') inTag = false;
		}
		return out.toString();
	}

	/** A two-cell row: label on the left, right-aligned amount. */
	private static String tableRow(String left, String right) {
		return "<tr><td nowrap>" + left + "</td>"
				+ "<td align=\"right\" nowrap style=\"padding-left:16px\">" + right + "</td></tr>";
	}

	/** Tooltip HTML for a hovered node or link, with each row's share of
	 *  the node's total. */
	private String tooltipHtml(Object item) {
		String style = UiTheme.getFontStyle();
		StringBuilder html = new StringBuilder(
				"<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		if (item instanceof Link link) {
			String main = "<b>" + formatMoney(link.shown) + "</b>  "
					+ nodeLabel(link.source) + link.source.title
					+ dotSeparated(percentOf(link.shown, link.source.total), style)
					+ "  \u2192  " + nodeLabel(link.target) + link.target.title
					+ dotSeparated(percentOf(link.shown, amountOf(link.target)), style);
			html.append("<tr><td colspan=\"2\" nowrap>").append(escapeSpaces(main)).append("</td></tr>");
		} else if (item instanceof Node node) {
			html.append(UiTheme.spanRow(nodeLabel(node) + "<b>" + node.title + "</b>  " + formatMoney(amountOf(node))));
			html.append(UiTheme.spanRow(UiTheme.fontColored(node.outflow ? "Where it went" : "Where it came from", style)));
			List<Link> links = new ArrayList<>(node.links);
			if (ListOrder.isAmountOrder()) {
				links.sort(Comparator.comparingDouble(part -> -part.amount));
			} else {
				// follow the opposite column, as the paint does
				List<Node> order = node.outflow ? layout.targetNodes : layout.sourceNodes;
				links.sort(Comparator.comparingInt(part ->
						order.indexOf(node.outflow ? part.target : part.source)));
			}
			// Incoming side: one row per canonical source name.
			if (!node.outflow) {
				Map<String, Object[]> grouped = new LinkedHashMap<>();
				for (Link link : links) {
					Object[] row = grouped.computeIfAbsent(canonicalLabel(link.source.title),
							unused -> new Object[] { link.source, 0.0, true });
					row[1] = (double) row[1] + (link.settledLink ? link.amount : link.shown);
					row[2] = (boolean) row[2] && link.settledLink;
				}
				List<Map.Entry<String, Object[]>> entries = new ArrayList<>(grouped.entrySet());
				if (ListOrder.isAmountOrder()) entries.sort(Comparator.comparingDouble(
						entry -> -(double) entry.getValue()[1]));
				for (Map.Entry<String, Object[]> entry : entries) {
					Node source = (Node) entry.getValue()[0];
					double shown = (double) entry.getValue()[1];
					if ((boolean) entry.getValue()[2]) {
						String note = CellText.noteStyle();
						html.append(tableRow(nodeLabelFor(source, true)
								+ UiTheme.fontColored(entry.getKey(), note),
								UiTheme.fontColored(formatMoney(shown) + " \u00b7 " + percentOf(shown, node.total),
										note)));
					} else
						html.append(tableRow(nodeLabel(source) + entry.getKey(),
								formatMoney(shown) + " " + UiTheme.fontColored(
										"\u00b7 " + percentOf(shown, amountOf(node)), style)));
				}
				return "<html>" + html + "</table></html>";
			}
			for (Link link : links) {
				Node other = node.outflow ? link.target : link.source;
				if (link.settledLink) {
					String note = CellText.noteStyle();
					html.append(tableRow(nodeLabelFor(other, true)
							+ UiTheme.fontColored(other.title, note),
							UiTheme.fontColored(formatMoney(link.amount) + " \u00b7 " + percentOf(link.amount, node.total),
									note)));
				} else {
						// Outgoing rows show the full amount; incoming rows show the net shown
						// amount.
						double shown = node.outflow ? link.amount : link.shown;
						html.append(tableRow(nodeLabel(other) + other.title,
								formatMoney(shown) + " " + UiTheme.fontColored(
										"\u00b7 " + percentOf(shown, amountOf(node)), style)));
					}
			}
		}
		return "<html>" + html + "</table></html>";
	}

	/** Apply a highlight change, repainting only when it actually moved. */
	private void setSelected(Object node) {
		if (node == selected) return;
		selected = node;
		repaint();
	}

	private Object selected; // hovered Node or Link
	private Layout layout;

	private boolean isHighlighted(Link link) {
		if (selected == null) return true;
		if (selected instanceof Link hovered) return hovered == link;
		return selected == link.source || selected == link.target;
	}

	// -- Painting -------------------------------------------------------------

	@Override protected void paintComponent(Graphics canvas) {
		super.paintComponent(canvas);
		Layout layout = layoutFor(getWidth());
		updateTaxLabels(layout);
		// Work on a copy so the hints and stroke don't carry over to the caller's Graphics; it is
		// disposed in finally.
		Graphics2D g = (Graphics2D) canvas.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			paintChart(g, layout);
			if (tipText != null) {
				Rectangle visible = getVisibleRect();
				// The visible rectangle's right and bottom edges are passed as the bubble's
				// limits.
				paintBubble(g, tipText, tipX, tipY,
						visible.x + visible.width, visible.y + visible.height);
			}
		} finally {
			g.dispose();
		}
	}

	private void paintChart(Graphics2D g, Layout layout) {
		Color ink = Theme.themeColor(com.zalreren.cashure.Theme.ROSE);
		Color muted = Theme.themeColor(com.zalreren.cashure.Theme.PLUM);
		Color gold = Theme.themeColor(com.zalreren.cashure.Theme.MAUVE);
		Font body = bodyFont(), tiny = captionFont(), bold = boldFont();
		FontMetrics metrics = g.getFontMetrics(body);
		FontMetrics smallMetrics = g.getFontMetrics(tiny);
		FontMetrics boldMetrics = g.getFontMetrics(bold);
		int width = layout.width;
		int linkWidth = 9;

		if (report == null || layout.sourceNodes.isEmpty()) {
			g.setFont(tiny);
			g.setColor(muted);
			g.drawString("No money moved this year", 10, 24);
			return;
		}

		// Column headers above each label block; fall back to a short form
		// when the block is too narrow to fit the full phrase.
		g.setFont(tiny);
		g.setColor(muted);
		String whereLeft = smallMetrics.stringWidth("Where it came from") <= layout.sourceLabelWidth
				? "Where it came from" : "From";
		String whereRight = smallMetrics.stringWidth("Where it went") <= layout.targetLabelWidth
				? "Where it went" : "To";
		g.drawString(whereLeft, layout.sourceX - 6 - smallMetrics.stringWidth(whereLeft), 14);
		g.drawString(whereRight, layout.targetX + linkWidth + 6, 14);

		// Links first (under the boxes): faded ribbons, stronger on highlight.
		for (Link link : layout.links) {
			if (link.settledLink) {
				// settled ribbons take the settled colour
				g.setColor(gold);
				g.fill(link.shape);
				continue;
			}
			// Alpha is 0.42 with no hover, 0.7 for highlighted links and 0.1 for faded ones.
			g.setColor(withAlpha(nodeLabelColour(link.source), isHighlighted(link) ? (selected == null ? 0.42F : 0.7F) : 0.1F));
			g.fill(link.shape);
		}
		// Source boxes.
		for (Node node : layout.sourceNodes) {
				boolean lit = selected == null || selected == node
						|| (selected instanceof Link hovered && hovered.source == node);
				Color colour = node.settled ? gold : nodeLabelColour(node);
				g.setColor(node.settled || lit ? colour : withAlpha(colour, 0.3F));
				g.fill(new Rectangle2D.Double(layout.sourceX, node.top, linkWidth, node.linkHeight));
				int labelRight = layout.sourceX - 6;
				// The title is centred on the box middle, with the amount one line below it.
				int baseline = (int) Math.round(node.boxTop + node.boxHeight / 2.0 - metrics.getHeight() / 2.0 + metrics.getAscent());
				g.setFont(body);
				g.setColor(node.settled ? gold : (lit ? ink : withAlpha(ink, 0.4F)));
				String name = ellipsize(node.title, metrics, layout.sourceLabelWidth);
				g.drawString(name, labelRight - metrics.stringWidth(name), baseline);
				g.setFont(tiny);
				g.setColor(node.settled ? gold : (lit ? muted : withAlpha(muted, 0.4F)));
				g.drawString(node.amountText, labelRight - smallMetrics.stringWidth(node.amountText), baseline + metrics.getHeight() - 1);
		}
		// Target boxes.
		int labelLeft = layout.targetX + linkWidth + 6;
		for (Node node : layout.targetNodes) {
				boolean lit = selected == null || selected == node
						|| (selected instanceof Link hovered && hovered.target == node);
				Color colour = node.settled ? gold : nodeColour(node);
				Rectangle2D.Double box = new Rectangle2D.Double(layout.targetX, node.top, linkWidth, node.linkHeight);
				if (node.tax) {
					fillHatched(g, box, colour, node.settled || lit);
				} else {
					g.setColor(node.settled || lit ? colour : withAlpha(colour, 0.3F));
					g.fill(box);
				}
				int baseline = (int) Math.round(node.boxTop) + metrics.getAscent();
				g.setFont(body);
				g.setColor(node.settled ? gold : (lit ? ink : withAlpha(ink, 0.4F)));
				g.drawString(ellipsize(node.title, metrics, layout.targetLabelWidth), labelLeft, baseline);
				int next = baseline + metrics.getHeight();
				g.setFont(bold);
				g.setColor(node.settled ? gold : (lit ? ink : withAlpha(ink, 0.4F)));
				g.drawString(node.amountText, labelLeft, next);
				if (node.note != null) {
					g.setFont(tiny);
					g.setColor(node.settled ? gold : (lit ? muted : withAlpha(muted, 0.4F)));
					int notePos = labelLeft + boldMetrics.stringWidth(node.amountText) + 6;
					// only draw the note when it fits in full
					if (notePos + smallMetrics.stringWidth(node.note) <= labelLeft + layout.targetLabelWidth) {
						g.drawString(node.note, notePos, next);
					}
				}
				if (detailed) {
					next += 4;
					g.setFont(tiny);
					for (Object[] row : node.subRows) {
						next += smallMetrics.getHeight() + 1;
						// fully settled rows take the settled colour
						boolean allSettled = Boolean.TRUE.equals(row[4]);
						Color rowColor = allSettled ? gold
								: Boolean.TRUE.equals(row[3]) ? Theme.themeColor(com.zalreren.cashure.Theme.PLUM) : colourFor((String) row[0]);
						g.setColor(allSettled || lit ? rowColor : withAlpha(rowColor, 0.3F));
						int dot = 9;
						g.fill(new java.awt.geom.RoundRectangle2D.Double(labelLeft, next - dot, dot, dot, 3, 3));
						g.setColor(allSettled ? gold : (lit ? muted : withAlpha(muted, 0.4F)));
						String text = row[1] + " " + formatMoney((double) row[2]);
						g.drawString(ellipsize(text, smallMetrics, layout.targetLabelWidth - dot - 5), labelLeft + dot + 5, next - 1);
					}
				}
		}

		// Value-changes section beneath the chart.
		if (!layout.summaryRows.isEmpty()) {
			g.setColor(withAlpha(muted, 0.35F));
			g.drawLine(10, layout.summaryTop - 6, width - 10, layout.summaryTop - 6);
			Color summarySubject = Theme.themeColor(com.zalreren.cashure.Theme.MAUVE);
			g.setFont(bold);
			g.setColor(layout.allSettled ? summarySubject : ink);
			g.drawString("Value changes", 10, layout.summaryTop + 12);
			g.setFont(tiny);
			g.setColor(layout.allSettled ? summarySubject : muted);
			g.drawString("\u00b7 no money moved", 10 + boldMetrics.stringWidth("Value changes") + 6, layout.summaryTop + 12);
			String net = formatSignedMoney(layout.summaryTotal);
			g.setFont(bold);
			g.setColor(layout.allSettled ? summarySubject
					: (layout.summaryTotal >= 0 ? Theme.themeColor(com.zalreren.cashure.Theme.INK) : Theme.themeColor(com.zalreren.cashure.Theme.CLOUD)));
			g.drawString(net, width - 10 - boldMetrics.stringWidth(net), layout.summaryTop + 12);
			int y = layout.summaryTop + 24;
			// bar colours by sign
			Color positive = Theme.themeColor(com.zalreren.cashure.Theme.NAVY);
			Color negative = Theme.themeColor(com.zalreren.cashure.Theme.SKY);
			int scaleWidth = layout.summaryRight - layout.summaryX;
			int rh = metrics.getHeight();
			for (SummaryRow row : layout.summaryRows) {
				// dot colour: muted, summary-only, or the category's colour
				g.setColor(row.muted ? summarySubject : row.summaryOnly ? muted : colourFor(row.key));
				g.fill(new java.awt.geom.RoundRectangle2D.Double(10, y + (rh - 11) / 2.0, 11, 11, 3, 3));
				int nameWidth = layout.summaryX - 10 - 20;
				String pctText = row.percentText == null ? "" : " \u00b7 " + row.percentText;
				int pctWidth = metrics.stringWidth(pctText);
				g.setFont(body);
				g.setColor(row.muted ? summarySubject : ink);
				String name = ellipsize(row.title, metrics, nameWidth - pctWidth);
				g.drawString(name, 27, y + metrics.getAscent());
				if (row.percentText != null && metrics.stringWidth(name) + pctWidth <= nameWidth) {
					g.setColor(row.muted ? summarySubject : muted);
					g.drawString(pctText, 27 + metrics.stringWidth(name), y + metrics.getAscent());
				}
				if ((detailed || row.valueChange) && row.subtitle != null) {
					g.setFont(tiny);
					g.setColor(row.muted ? summarySubject : muted);
					g.drawString(ellipsize(row.subtitle, smallMetrics, layout.summaryX - 10 - 20), 27, y + rh + smallMetrics.getAscent());
				}
				Color fill = row.muted ? summarySubject : (row.value >= 0 ? positive : negative);
				// Bars are at least 2 px. Example: maxSummary 1000, scaleWidth 200 and value -250
				// give 50 px.
				int barWidth = layout.maxSummary <= 0 ? 0 : (int) Math.max(2, Math.round(Math.abs(row.value) / layout.maxSummary * scaleWidth));
				g.setColor(fill);
				g.fill(new java.awt.geom.RoundRectangle2D.Double(layout.summaryX, y + (rh - 7) / 2.0, barWidth, 7, 3, 3));
				g.setFont(body);
				g.setColor(fill);
				g.drawString(row.amountText, width - 10 - metrics.stringWidth(row.amountText), y + metrics.getAscent());
				y += row.rowHeight;
			}
		}
	}

	/** Diagonally hatched fill, clipped to its box; {@code lit} draws it
	 *  at full strength. */
	private static void fillHatched(Graphics2D g, Rectangle2D.Double box, Color base, boolean lit) {
		// The clip is saved and restored so later drawing is not confined to this box.
		Shape oldClip = g.getClip();
		// a translucent plate first, then the hatch on top
		g.setColor(withAlpha(base, lit ? 0.35F : 0.12F));
		g.fill(box);
		g.clip(box);
		g.setColor(lit ? base : withAlpha(base, 0.3F));
		g.setStroke(new BasicStroke(1.2F));
		int step = 4;
		// Diagonals run across a 9 px square every 4 px. Starting 9 px above and ending 9 px below
		// covers the box corners, and the clip trims the overhang.
		for (double offset = box.y - 9.0; offset < box.y + box.height + 9.0; offset += step) {
			g.draw(new Line2D.Double(box.x, offset + 9.0, box.x + 9.0, offset));
		}
		g.setClip(oldClip);
	}

	/** Trims a label with an ellipsis to fit the text column. */
	private static String ellipsize(String text, FontMetrics metrics, int maxWidth) {
		if (metrics.stringWidth(text) <= maxWidth) return text;
		String suffix = "\u2026";
		int limit = text.length();
		// At least one character plus the ellipsis is kept, even if that still overflows.
		while (limit > 1 && metrics.stringWidth(text.substring(0, limit) + suffix) > maxWidth) {
			limit--;
		}
		// Trimming drops a trailing space before the ellipsis.
		return text.substring(0, limit).trim() + suffix;
	}

	// -- Sizing ---------------------------------------------------------------

	@Override public Dimension getPreferredSize() {
		// Before the first sizing, width 0 falls back to 400 so a height can still be computed.
		int width = getWidth() > 0 ? getWidth() : 400;
		return new Dimension(width, layoutFor(width).height);
	}

	// -- Scrollable (fills the viewport width, scrolls vertically) -----------

	@Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

	@Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 16;
	}

	@Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	/**
	 * Width follows the viewport; only the height scrolls.
	 */
	@Override public boolean getScrollableTracksViewportWidth() { return true; }

	@Override public boolean getScrollableTracksViewportHeight() { return false; }
}
