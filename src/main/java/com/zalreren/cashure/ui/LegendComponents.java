/*
 * Builds legend rows for the charts: static swatch entries, toggle checkboxes with painted icons,
 * and category checkbox groups that report one boolean flag per category. Every swatch goes
 * through paintLegendSwatch, which either outlines a rounded rectangle or fills it and layers
 * dots, stripes or a grid clipped to it. Icon sizes live in static fields that a Theme scale
 * listener recomputes, and the Icon implementations read those fields on each call. The visibility
 * helpers decide which categories have data in a projection and fetch or create per-chart flag
 * arrays kept in a shared map.
 */
package com.zalreren.cashure.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.Cashflow;
import com.zalreren.cashure.CategoryMapper;
import com.zalreren.cashure.PlanCashflows;
import com.zalreren.cashure.YearProjection;

/**
 * Shared legend components: the swatch icons, the stripes/dots/grid fill
 * patterns, the category checkbox group, and the visibility-flag helpers.
 */
final class LegendComponents {

    /** Legend swatch size, recomputed whenever the UI scale changes. */
    static int iconHeight = fontAscent(),
               iconWidth = iconHeight;

    static {
        // Runs on each UI scale change; wideIconWidth is refreshed here as well, because its own
        // initializer runs only once at class load.
        Theme.addScaleListener(() -> {
            iconHeight = fontAscent();
            iconWidth = iconHeight;
            wideIconWidth = iconHeight * 5 / 3;
        });
    }

    /**
     * Ascent of the plain UI font from Theme.font(Font.PLAIN, 12), minus one and never below 12;
     * e.g. an ascent of 15 gives 14, and an ascent of 11 gives 12.
     */
    private static int fontAscent() {
        return Math.max(12, Theme.metricsOf(Theme.font(Font.PLAIN, 12)).getAscent() - 1);
    }

    /** Static swatches, no stripes/dots. */
    static JPanel createLegendPanel(String[] labels, Color[] colors, boolean[] shaded) {
        // A null dotted array means no entry gets the grid pattern.
        return createLegendPanel(labels, colors, shaded, null);
    }

    /** Static swatches with stripe/dot fills. */
    static JPanel createLegendPanel(String[] labels, Color[] colors, boolean[] shaded,
            boolean[] dotted) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 2));
        panel.setBorder(new EmptyBorder(2, 15, 2, 0));
        panel.setBackground(UiTheme.surfaceColor);
        // labels sets the count, so colors must be at least as long; shaded and dotted may be null
        // or shorter, and missing entries count as false.
        for (int i = 0; i < labels.length; i++) {
            addLegendItem(panel, labels[i], colors[i],
                    shaded != null && i < shaded.length && shaded[i],
                    dotted != null && i < dotted.length && dotted[i]);
        }
        return panel;
    }

    static void addLegendItem(JPanel panel, String label, Color color,
            boolean shaded, boolean dotted) {
        addLegendItemWithTip(panel, label, color, shaded, dotted, null);
    }

    /** Add a legend entry with a small filled icon swatch. */
    static void addLegendItemWithTip(JPanel panel, String label, Color color,
            boolean shaded, boolean dotted, String tooltip) {
        // The preferred size is read once here, so the swatch keeps the size it had when the entry
        // was built.
        JComponent icon = new JComponent() {
            {
                setPreferredSize(new Dimension(iconWidth, iconHeight));
            }
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                // Always painted as selected, so static legend swatches are filled rather than
                // outlined.
                paintLegendSwatch(g2, 0, 0, getWidth(), getHeight(), color, true,
                        shaded, dotted, null);
                g2.dispose();
            }
        };
        addLabeledComponent(panel, label, icon, tooltip);
    }

    /** Shared swatch body: an outline when not selected, otherwise a
     *  full fill with any dot texture / stripes / grid pattern over it. */
    static void paintLegendSwatch(Graphics2D g2, int x, int y, int w, int h,
            Color color, boolean selected, boolean shaded, boolean dotted,
            Color dotColor) {
        // The caller's hint is captured before antialiasing is forced on for the rounded shape.
        Object aa = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        if (!selected) {
            // Stroke inset by half its width so the ring stays inside the bounds.
            g2.setStroke(new BasicStroke(1.5f));
            // With a 1.5 stroke, insetting by 0.75 and shrinking by 1.5 puts the outer stroke edge
            // exactly on x..x+w and y..y+h; the corner arc is reduced by the same inset.
            float s = 0.75f;
            g2.draw(new RoundRectangle2D.Float(x + s, y + s,
                    w - 1.5f, h - 1.5f, 4 - s, 4 - s));
        } else {
            RoundRectangle2D.Float rr =
                    new RoundRectangle2D.Float(x, y, w, h, 4, 4);
            g2.fill(rr);
            // Restore the caller's antialiasing before drawing the textures.
            if (aa != null) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
            }
            // The clip stays on g2 after return; both callers in this class pass a copy from
            // g.create() and dispose it.
            g2.clip(rr);
            // Patterns are layered dots first, then stripes, then grid, so each later pattern
            // draws over the earlier ones.
            if (dotColor != null) {
                paintDots(g2, dotColor, x, y, w, h);
            }
            if (shaded) {
                paintStripes(g2, color, x, y, w, h);
            }
            if (dotted) {
                paintGrid(g2, color, x, y, w, h);
            }
        }
    }

    /** "Moved (faded)" legend item with toggle checkbox. */
    static void addMovedToggle(JPanel panel, Color shadeColor,
            String shadeTooltip, boolean shadeVisible,
            Consumer<Boolean> onShade,
            Consumer<Boolean> flashAffected) {

        // The swatch is drawn without stripes; shadeVisible only sets the checked state.
        addToggleCheckBox(panel, "Moved (faded)", shadeColor, false,
            shadeTooltip, shadeVisible, onShade, flashAffected);
    }

    /** Legend toggle checkbox with a swatch icon. */
    static void addToggleCheckBox(JPanel panel, String label, Color baseColor,
            boolean shaded, String tooltip, boolean initial,
            Consumer<Boolean> onChange, Consumer<Boolean> flashAffected) {
        // setSelected does not raise an action event, so onChange is not called at construction,
        // unlike addToggleWithLineIcon.
        JCheckBox cb = createStyledCheckBox(label, baseColor, shaded, false);
        cb.setSelected(initial);
        updateTooltip(cb, tooltip);

        // Notify flashAffected first, then onChange.
        cb.addActionListener(e -> {
            boolean sel = cb.isSelected();
            // Rebuilt so the hint flips between hide and show after the click.
            updateTooltip(cb, tooltip);
            flashAffected.accept(sel);
            onChange.accept(sel);
        });
        panel.add(cb);
    }

    /**
     * Dashed-line icons are five thirds of the swatch height wide with integer division, e.g. a
     * height of 12 gives 20 and a height of 14 gives 23.
     */
    static int wideIconWidth = iconHeight * 5 / 3;

    /**
     * Legend toggle with a dashed-line icon. Like {@link #addToggleCheckBox}
     * it notifies {@code flashAffected} then {@code onChange} on each click,
     * and additionally fires {@code onChange} once with the initial state.
     */
    static void addToggleWithLineIcon(JPanel panel, String label,
            Color lineColor, String tooltip, boolean initial,
            Consumer<Boolean> onChange, Consumer<Boolean> flashAffected) {
        JCheckBox cb = createStyledCheckBox(label, lineColor,
            false, false);
        // Reads cb's selection on every paint, so the dash colour and thickness change on toggle
        // without replacing the icon.
        Icon lineIcon = new Icon() {
            @Override public int getIconWidth() { return wideIconWidth; }
            @Override public int getIconHeight() { return iconHeight; }
            @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_OFF);
                boolean sel = cb.isSelected();
                g2.setColor(sel ? lineColor : Theme.mutedColor);
                g2.setStroke(new BasicStroke(sel ? 2f : 1f, BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_ROUND, 1f,
                    new float[]{ 3f, 2f }, 0f));
                // The line sits at the vertical middle of the icon and spans its full width.
                int midY = y + getIconHeight() / 2;
                g2.drawLine(x, midY, x + getIconWidth(), midY);
                g2.dispose();
            }
        };
        // Replaces the swatch icon that createStyledCheckBox installed.
        cb.setIcon(lineIcon);
        cb.setSelected(initial);
        updateTooltip(cb, tooltip);

        cb.addActionListener(e -> {
            boolean sel = cb.isSelected();
            updateTooltip(cb, tooltip);
            flashAffected.accept(sel);
            onChange.accept(sel);
        });
        panel.add(cb);
        // Called directly because setSelected raises no action event; flashAffected is not told
        // about this initial state.
        onChange.accept(initial);
    }

    /** Legend entry: component + gap + label, with tooltip wiring. */
    static void addLabeledComponent(JPanel panel, String text, JComponent comp,
            String tooltip) {
        // Swatch and label share their own panel, so the outer flow layout treats them as one item
        // and never splits them across lines.
        JPanel legendComp = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        legendComp.setOpaque(false);
        JLabel label = new JLabel(text);
        label.setFont(Theme.font(Font.PLAIN, 12));
        label.setForeground(UiTheme.textColor);
        legendComp.add(comp);
        legendComp.add(label);
        panel.add(legendComp);
        // Each child gets the tooltip too, because a component shows only its own tooltip when the
        // pointer is over it.
        if (tooltip != null) {
            legendComp.setToolTipText(tooltip);
            comp.setToolTipText(tooltip);
            label.setToolTipText(tooltip);
        }
    }

    /** Build a legend where each category is a toggle checkbox.
     *  @param shaded parallel array marking categories to render with stripes */
    static JPanel createCheckBoxGroup(String[] labels, Color[] colors,
            boolean[] shaded, boolean[] dotted, boolean[] selectedIn, Consumer<boolean[]> onChange) {
        return createCheckBoxGroup(labels, colors, shaded, dotted, selectedIn, null, onChange);
    }

    /** Category checkbox group. visibleIn hides rows flagged false;
     *  selectedIn carries their last state across rebuilds. */
    static JPanel createCheckBoxGroup(String[] labels, Color[] colors,
            boolean[] shaded, boolean[] dotted, boolean[] selectedIn,
            boolean[] visibleIn, Consumer<boolean[]> onChange) {
        return createCheckBoxGroup(labels, colors, shaded, dotted,
            selectedIn, visibleIn, null, onChange);
    }

    /** Category checkbox group with optional per-row tooltips. tooltipOf is
     *  queried with the unmerged category labels of each row. */
    static JPanel createCheckBoxGroup(String[] labels, Color[] colors,
            boolean[] shaded, boolean[] dotted, boolean[] selectedIn,
            boolean[] visibleIn, Function<String, String> tooltipOf,
            Consumer<boolean[]> onChange) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
        panel.setBorder(new EmptyBorder(7, 18, 7, 0));
        panel.setBackground(UiTheme.surfaceColor);
        // A given selectedIn is used and mutated in place, so the caller's array keeps each row's
        // state across rebuilds; without it every row starts selected.
        boolean[] selected = selectedIn != null ? selectedIn : new boolean[labels.length];
        if (selectedIn == null) {
            Arrays.fill(selected, true);
        }
        // Fold grouped rows into one. The merged row takes its group's colour
        // while keeping its toggle state; its checkbox drives every member
        // through the translator below.
        CategoryMapper.ReportKind grouping = CategoryMapper.classify(labels);
        String[] fullLabels = labels;
        if (grouping != null && CategoryMapper.isNotHigh(DetailLevel.current())) {
            // alias maps each row to the index of the row that stands for its group; a row with
            // alias[i] == i is a group head and keeps its own slot.
            int[] alias = CategoryMapper.groupIndexes(labels, grouping, DetailLevel.current());
            String[] merged = CategoryMapper.labelsFor(labels, grouping, DetailLevel.current());
            Color[] mergedColors = colors.clone();
            // A group is visible if any of its members is, e.g. rows 3 and 5 aliased to 2 make row
            // 2 visible when either is visible.
            boolean[] mergedVisible = new boolean[labels.length];
            for (int i = 0; i < labels.length; i++) {
                if (visibleIn == null || i >= visibleIn.length || visibleIn[i]) {
                    mergedVisible[alias[i]] = true;
                }
                // Each row copies its head's stored state, so the merged row's checkbox decides
                // every member.
                selected[i] = selected[alias[i]];
                if (alias[i] == i) {
                    // Only head rows are recoloured, to the category matching their merged label;
                    // without a match the original colour stays.
                    com.zalreren.cashure.Theme.IncomeType mc = com.zalreren.cashure.Theme.findCategory(merged[i]);
                    if (mc != null) mergedColors[i] = UiTheme.colorOf(mc);
                }
            }
            // inner captures the caller's callback before onChange is reassigned, so the wrapper
            // calls the original and not itself.
            var inner = onChange;
            // Before each report every member copies its head's flag, so the caller still gets one
            // flag per original category; the array passed is selected itself.
            onChange = flags -> {
                for (int i = 0; i < flags.length && i < alias.length; i++) {
                    flags[i] = flags[alias[i]];
                }
                inner.accept(flags);
            };
            // Keep the full (unmerged) labels for tooltip lookups.
            fullLabels = new String[labels.length];
            for (int i = 0; i < labels.length; i++) {
                if (alias[i] != i) continue;
                // Every member of this group feeds the row's tooltip, joined
                // with a unit separator.
                StringBuilder members = new StringBuilder(labels[i]);
                for (int j = i + 1; j < labels.length; j++) {
                    if (alias[j] == i) members.append('\u001f').append(labels[j]);
                }
                fullLabels[i] = members.toString();
            }
            // After the swap, only head rows can be visible, because mergedVisible is set only at
            // alias targets; merged rows are drawn without stripes or grid.
            labels = merged;
            colors = mergedColors;
            visibleIn = mergedVisible;
            shaded = null;
            dotted = null;
        }
        Consumer<boolean[]> fire = onChange;
        // Rows are added in Theme.sortOrder order, while i stays the original index into labels,
        // colors, selected and fullLabels.
        for (int i : com.zalreren.cashure.Theme.sortOrder(labels)) {
            if (visibleIn != null && i < visibleIn.length && !visibleIn[i]) {
                continue;
            }
            boolean shade = shaded != null && i < shaded.length && shaded[i];
            boolean dot = dotted != null && i < dotted.length && dotted[i];
            JCheckBox cb = createStyledCheckBox(labels[i], colors[i], shade, dot);
            cb.setSelected(selected[i]);
            // tooltipOf gets the row's own label, or for a merged head all member labels joined by
            // the separator; non-head entries of fullLabels stay null, but those rows are skipped
            // above.
            String tip = tooltipOf != null ? tooltipOf.apply(fullLabels[i]) : null;
            updateTooltip(cb, tip);

            cb.addActionListener(e -> {
                // Writes into the shared selected array and reports the whole array, not just this
                // row.
                selected[i] = cb.isSelected();
                updateTooltip(cb, tip);
                fire.accept(selected);
            });
            panel.add(cb);
        }
        // Reports the starting flags once at build time, so listeners can apply them before any
        // click.
        fire.accept(selected);
        return panel;
    }

    /** Tooltip helper for toggle checkboxes: the click hint, with the
     *  original tooltip (if any) on the line below it. */
    static void updateTooltip(JCheckBox cb, String original) {
        String action = cb.isSelected() ? "Click to hide" : "Click to show";
        if (original == null) {
            cb.setToolTipText(action);
            return;
        }
        // An original starting with <html> loses its first six and last seven characters before
        // being nested under the click hint, e.g. <html>Rent</html> becomes Rent.
        String body = original.startsWith("<html>")
            ? original.substring("<html>".length(), original.length() - "</html>".length())
            : original;
        cb.setToolTipText("<html>" + action + "<br/>" + localizeMarkup(body) + "</html>");
    }

    // Wraps text runs that lie outside any font tag in the UI font style,
    // leaving existing markup untouched.
    private static String localizeMarkup(String html) {
        String family = UiTheme.getFontStyle();
        StringBuilder out = new StringBuilder(html.length() + 64);
        // open counts font tags currently open; text is wrapped only at depth zero, so runs
        // already inside a font tag keep their own styling.
        int open = 0;
        int i = 0, n = html.length();
        while (i < n) {
            if (html.charAt(i) == '<') {
                int close = html.indexOf('>', i);
                // An unclosed < takes the rest of the string as its tag, which also ends the loop.
                if (close < 0) { close = n - 1; }
                String tag = html.substring(i, close + 1);
                String lc = tag.toLowerCase(java.util.Locale.ROOT);
                if (lc.startsWith("<font")) { open++; }
                else if (lc.startsWith("</font") && open > 0) { open--; }
                out.append(tag);
                i = close + 1;
            } else {
                int next = html.indexOf('<', i);
                if (next < 0) { next = n; }
                String text = html.substring(i, next);
                // Blank runs are copied unchanged; e.g. a<b>x</b> becomes wrapped a, then <b>,
                // wrapped x, then </b>.
                out.append(open == 0 && !text.isBlank()
                        ? UiTheme.fontColored(text, family) : text);
                i = next;
            }
        }
        return out.toString();
    }

    /** Build a styled legend checkbox with icon. */
    static JCheckBox createStyledCheckBox(String label, Color color,
            boolean shaded, boolean dotted) {
        // HoverCheckBox supplies the hover background and selection-dependent text colour; the box
        // starts selected and callers set the real state.
        JCheckBox cb = new HoverCheckBox(label, true);
        cb.setFont(Theme.font(Font.PLAIN, 12));
        cb.setOpaque(false);
        cb.setFocusPainted(false);
        // The arc of 14 matches the corner arc of HoverCheckBox's hover fill.
        cb.putClientProperty("FocusRing.arc", 14);
        TooltipSettings.applyKind(cb, TooltipSettings.TooltipKind.LEGENDS);
        cb.setIconTextGap(6);
        cb.setBorder(new EmptyBorder(1, 3, 1, 3));
        cb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        cb.setIcon(new Icon() {
            @Override public int getIconWidth() { return iconWidth; }
            @Override public int getIconHeight() { return iconHeight; }

            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                // Categories with a sort rank get a dot texture in that rank's colour.
                com.zalreren.cashure.Theme.IncomeType ic = com.zalreren.cashure.Theme.findCategory(label);
                java.awt.Color swatch = ic != null && ic.hasSortRank()
                        ? Theme.colorOf(ic.getSortRank()) : null;
                // Selection decides outline or fill, so an unchecked box shows only the coloured
                // border.
                paintLegendSwatch(g2, x, y, getIconWidth(), getIconHeight(),
                        color, cb.isSelected(), shaded, dotted, swatch);
                g2.dispose();
            }
        });
        return cb;
    }

    /** Get a boolean value from a map, or the given default. */
    static boolean getBoolean(Map<String, Object> data, String key,
            boolean defaultValue) {
        // Anything other than a Boolean, including a missing key or a null map, yields the
        // default.
        Object val = data != null ? data.get(key) : null;
        return val instanceof Boolean ? (Boolean) val : defaultValue;
    }

    /** Get a boolean[] from a map, auto-sized to match expected count. */
    static boolean[] getBooleanArray(Map<String, Object> data, String key, int size) {
        // At detail levels passing isNotHigh, these three keys are stored under the key plus @ and
        // the level name, so grouped and ungrouped checkbox states are kept apart.
        if (CategoryMapper.isNotHigh(DetailLevel.current())
                && ("incomeVisibility".equals(key)
                    || "balancesVisibility".equals(key)
                    || "dcChartVisibility".equals(key))) {
            key = key + "@" + DetailLevel.current().name();
        }
        // A null map gets a fresh all-true array that is not stored anywhere.
        if (data == null) {
            boolean[] all = new boolean[size];
            Arrays.fill(all, true);
            return all;
        }
        Object val = data.get(key);
        // A stored array of the wrong length or type is replaced by a new all-true array written
        // back under the same key, so later toggles on it update the map.
        if (val instanceof boolean[] arr && arr.length == size) {
            return arr;
        }
        boolean[] result = new boolean[size];
        Arrays.fill(result, true);
        data.put(key, result);
        return result;
    }

    /** Check whether the projection data has any non-zero values for a chart
     *  category. Unknown categories always count as having data. */
    static boolean hasCategoryData(List<YearProjection> years, String cat) {
        // Returns true at the first year that shows data, so an empty list gives false even for
        // unknown categories.
        for (YearProjection ys : years) {
            switch (cat) {
                case "Salary":
                    if (isSignificant(ys.salaryIncome) || isSignificant(ys.salaryWithdrawn)) return true;
                    break;
                case "Rental":
                    if (isSignificant(ys.rentalIncome)) return true;
                    // A planned rental flow also counts.
                    if (ys.plan != null) for (Cashflow f : ys.plan.getEntries()) {
                        if (f.kind == Cashflow.FlowType.RENTAL) return true;
                    }
                    break;
                case "Property":
                    if (isSignificant(ys.propertyBalance) || isSignificant(ys.equityReleaseIncome)
                            || isSignificant(ys.propertyGrowth)) return true;
                    break;
                case "DB/Annuity":
                    if (isSignificant(ys.dbPensionIncome) || isSignificant(ys.dbPensionWithdrawn)) return true;
                    break;
                case "State Pension":
                    if (isSignificant(ys.statePensionIncome) || isSignificant(ys.statePensionWithdrawn)) return true;
                    break;
                case "DC pension":
                    if (isSignificant(ys.privatePensionBalance) || isSignificant(ys.privatePensionWithdrawn)
                        || isSignificant(ys.privatePensionGrowth)
                        || isSignificant(ys.privatePensionIncome)) return true;
                    break;
                case "ISA":
                    if (isSignificant(ys.isaBalance) || isSignificant(ys.isaWithdrawn) || isSignificant(ys.isaGrowth) || isSignificant(ys.isaIncome)) return true;
                    break;
                case "GIA":
                    if (isSignificant(ys.giaBalance) || isSignificant(ys.giaWithdrawn) || isSignificant(ys.giaGrowth) || isSignificant(ys.giaIncome)) return true;
                    break;
                case "Savings":
                    if (isSignificant(ys.savingsBalance) || isSignificant(ys.savingsWithdrawn) || isSignificant(ys.savingsGrowth) || isSignificant(ys.savingsIncome)) return true;
                    break;
                case "Bonds":
                // Both bond labels read the same fields.
                case "Fixed Rate Bonds":
                    if (isSignificant(ys.bondsBalance) || isSignificant(ys.bondsWithdrawn) || isSignificant(ys.bondsGrowth) || isSignificant(ys.bondsIncome)) return true;
                    break;
                case "Gilts":
                    if (isSignificant(ys.giltsBalance) || isSignificant(ys.giltsWithdrawn) || isSignificant(ys.giltsGrowth) || isSignificant(ys.giltsIncome)) return true;
                    break;
                case "Debts":
                    if (isSignificant(ys.debtBalance) || isSignificant(ys.debtPayments)
                        || isSignificant(ys.debtInterest) || isSignificant(ys.debtBorrowed)) return true;
                    break;
                case "Loans":
                    if (isSignificant(ys.loanBalance) || isSignificant(ys.loanRepaymentsReceived)
                        || isSignificant(ys.loanInterest) || isSignificant(ys.loanLent)) return true;
                    break;
                case "Inflation":
                    if (Math.abs(ys.inflationLoss) > 0.5) return true;
                    break;
                case "Equity release":
                    if (isSignificant(ys.equityReleaseIncome)) return true;
                    break;
                case "Inheritance":
                    if (isSignificant(ys.inheritanceIncome)) return true;
                    // A planned inheritance flow also counts.
                    if (ys.plan != null) for (Cashflow f : ys.plan.getEntries()) {
                        if (f.kind == Cashflow.FlowType.INHERITANCE) return true;
                    }
                    break;
                default:
                    // An unknown category returns true as soon as there is at least one year.
                    return true;
            }
        }
        return false;
    }

    /**
     * Magnitudes up to and including 0.5 count as zero, e.g. 0.5 is not significant but -0.51 is;
     * the Inflation case uses the same test inline.
     */
    static boolean isSignificant(double v) {
        return Math.abs(v) > 0.5;
    }

    /** Compute per-category hasData visibility, hiding the inheritance
     *  category unless the projection has owner rows. */
    static boolean[] computeVisibility(List<YearProjection> years, String[] cats) {
        boolean[] vis = computeHasData(years, cats);
        // hasOwnerRows is checked once for the whole projection; without owner rows, Inheritance
        // is hidden even if hasCategoryData found data.
        if (!PlanCashflows.hasOwnerRows(years))
            for (int i = 0; i < cats.length; i++)
                if ("Inheritance".equals(cats[i])) vis[i] = false;
        return vis;
    }

    /** Compute per-category hasData visibility without further filtering. */
    static boolean[] computeHasData(List<YearProjection> years, String[] cats) {
        boolean[] hasData = new boolean[cats.length];
        for (int i = 0; i < cats.length; i++) {
            hasData[i] = hasCategoryData(years, cats[i]);
        }
        return hasData;
    }

    // --- Shared fill patterns (stripes, dots, grid) --------

    static void paintStripes(Graphics2D g2, Color c, int x, int y, int w, int h) {
        g2.setColor(UiTheme.shadowColor());
        g2.setStroke(new java.awt.BasicStroke(1.2f));
        // Lines run from bottom-left to top-right every 4 pixels, starting at -h so the corners
        // are covered; parts outside the swatch are cut off by the clip set in paintLegendSwatch.
        // E.g. w = h = 12 gives sx = -12, -8, …, 20, nine lines.
        for (int sx = -h; sx < w + h; sx += 4) {
            g2.drawLine(x + sx, y + h, x + sx + h, y);
        }
    }

    static void paintDots(Graphics2D g2, Color c, int x, int y, int w, int h) {
        // Staggered 2px dots, every other row shifted by half the spacing.
        Object aa = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(c);
        int spacing = 4;
        int row = 0;
        // Rows start one pixel in and odd rows shift by 2, e.g. with x = 0 and w = 12, row 0 has
        // dots at 1, 5, 9 and row 1 at 3, 7, 11.
        for (int dy = y + 1; dy < y + h; dy += spacing) {
            int offset = (row % 2 == 0) ? 0 : spacing / 2;
            for (int dx = x + 1 + offset; dx < x + w; dx += spacing) {
                g2.fill(new java.awt.geom.Ellipse2D.Float(dx, dy, 2, 2));
            }
            row++;
        }
        if (aa != null) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
        }
    }

    /** Grid pattern: regular dot grid on a 5px pitch, distinct from the
     *  stripes. */
    static void paintGrid(Graphics2D g2, Color panel, int x, int y, int w, int h) {
        g2.setColor(UiTheme.overlayColor(140));
        // Each dot is a 3-pixel circle centred 2 + 5k pixels from the top-left, e.g. a 12-pixel
        // swatch gets centres at 2 and 7 on each axis, since 12 is excluded.
        for (int dy = y + 2; dy < y + h; dy += 5) {
            for (int dx = x + 2; dx < x + w; dx += 5) {
                g2.fillOval(dx - 1, dy - 1, 3, 3);
            }
        }
    }
}
