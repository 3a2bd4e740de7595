package com.zalreren.cashure.ui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * Marks input fields whose value differs between two plans by painting a
 * coloured dot at the field's top-right corner and putting the difference in
 * the field's tooltip.
 */
final class DiffHighlighter
{
    static boolean isDiffDotShowing(JComponent component)
    {
        // Only Boolean.TRUE counts; an absent property reads as not showing.
        return Boolean.TRUE.equals(component.getClientProperty("diffDot.showing"));
    }

    /**
     * One paint routine for every case — bordered components, scroll panes
     * and panels.
     */
    static void paintDot(Graphics g, int x, int y)
    {
        // Works on a copy so the antialiasing hint and colour do not leak into the caller's
        // Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(DiffDotBorder.dotColor);
        g2.fillOval(x, y, 6, 6);
        g2.dispose();
    }

    /**
     * A panel that draws the diff dot over its children while the dot is
     * showing.
     */
    static class DiffPanel extends JPanel
    {
        DiffPanel() { super(); }
        DiffPanel(LayoutManager layout) { super(layout); }

        @Override
        protected void paintChildren(Graphics g)
        {
            // Painting after the children keeps the dot on top of them.
            super.paintChildren(g);
            if (Boolean.TRUE.equals(getClientProperty("diffDot.showing")))
            {
                paintDot(g, getWidth() - 6 - 3, 3);
            }
        }
    }

    /**
     * Text summarising the visible state of a component and its children:
     * text fields, combo selections, buttons, labels and spinners.
     */
    static String describeComponent(Component component)
    {
        StringBuilder text = new StringBuilder();
        // A DescribableComponent supplies its whole description, and its children are not walked.
        if (component instanceof DescribableComponent described)
        {
            return text.append(described.describe()).toString();
        }
        appendDescription(component, text);
        return text.toString();
    }

    private static void appendDescription(Component component, StringBuilder text)
    {
        if (component instanceof JTextComponent textComponent)
        {
            text.append('[').append(textComponent.getText()).append(']');
        }
        else if (component instanceof JComboBox combo)
        {
            text.append('<').append(combo.getSelectedItem()).append('>');
        }
        else if (component instanceof AbstractButton button)
        {
            text.append(button.getText()).append(button.isSelected() ? "=on;" : "=off;");
        }
        else if (component instanceof JLabel label)
        {
            text.append(label.getText()).append(';');
        }
        else if (component instanceof JSpinner spinner)
        {
            text.append('{').append(spinner.getValue()).append('}');
        }
        // This is checked independently of the branch above. Combo boxes and spinners are
        // containers too, so their internal children are appended after their value.
        if (component instanceof Container container)
        {
            for (Component child : container.getComponents())
            {
                appendDescription(child, text);
            }
        }
    }

    /**
     * A scroll pane that paints the diff dot over its top-right corner while
     * the dot is showing.
     */
    static final class DiffScrollPane extends JScrollPane
    {
        @Override
        public void paint(Graphics g)
        {
            // super.paint covers the viewport, scroll bars and border, so the dot drawn afterwards
            // sits on top of all of them.
            super.paint(g);
            if (Boolean.TRUE.equals(getClientProperty("diffDot.showing")))
            {
                paintDot(g, getWidth() - 6 - 3, 3);
            }
        }
    }

    /**
     * Compares two sets of plan forms and marks every differing field and
     * section on both sides.
     */
    static void compareTables(PlanForm[] forms, PlanForm[] otherForms)
    {
        // A null partner set leaves existing dots untouched; clearing them is clearDots' job.
        if (otherForms == null)
        {
            return;
        }
        // Pairs must be linked before any marking, since describeRowDiff and markCells read
        // modelPairs. The refreshDotsFor calls come last so CardListPanel re-layouts run with the
        // new pairs in place.
        linkModels(forms, otherForms);
        // Each side's tooltips show the other side's values: forms are labelled against B and
        // otherForms against A.
        markTextDiffs(forms, otherForms, PlanSlot.B);
        markTextDiffs(otherForms, forms, PlanSlot.A);
        markSections(forms, otherForms, PlanSlot.B);
        markSections(otherForms, forms, PlanSlot.A);
        refreshDotsFor(forms);
        refreshDotsFor(otherForms);
    }

    /**
     * Re-applies {@link CardListPanel#applyRowLayout} to every CardListPanel
     * section anchor of the given forms.
     */
    private static void refreshDotsFor(PlanForm[] forms)
    {
        for (PlanForm awaitedForm : forms)
        {
            // sectionAnchors may hold nulls, which the instanceof check skips.
            for (JComponent anchor : sectionAnchors(awaitedForm))
            {
                if (anchor instanceof CardListPanel cardList)
                {
                    cardList.applyRowLayout();
                }
            }
        }
    }

    static void clearDots(PlanForm[] all)
    {
        // Dropping the pairs first makes describeRowDiff and markCells find nothing to compare, so
        // any row they are asked about is cleared.
        modelPairs = Map.of();
        for (PlanForm form : all)
        {
            for (String key : form.getDifferingValues().keySet())
            {
                JComponent component = form.getControlFor(key);
                if (component != null)
                {
                    applyDiffState(component, false, null);
                }
            }
            for (JComponent anchor : sectionAnchors(form))
            {
                if (anchor != null)
                {
                    applyDiffState(anchor, false, null);
                    if (anchor instanceof CardListPanel cardList)
                    {
                        cardList.applyRowLayout();
                    }
                }
            }
        }
    }

    /**
     * True if two stored input values are the same: equal as given, equal
     * once normalised, or both numbers denoting the same value within a
     * relative tolerance.
     */
    static boolean valuesMatch(String first, String second)
    {
        // Both values must be non-null. Exact equality is tried first, then normalised text, and
        // only then a numeric parse. Text that still is not numeric after normalising is a
        // difference.
        if (first.equals(second))
        {
            return true;
        }
        String normalizedFirst = RecomputeBinder.normalizeAmount(first);
        String normalizedSecond = RecomputeBinder.normalizeAmount(second);
        if (normalizedFirst.equals(normalizedSecond))
        {
            return true;
        }
        try
        {
            double x = Double.parseDouble(normalizedFirst), y = Double.parseDouble(normalizedSecond);
            // The tolerance is relative above 1 and absolute below it. 1000000 and 1000000.0005
            // differ by 0.0005, within 1e-9 x 1000000 = 0.001, so they match. 0.1 and 0.1000000001
            // match because 1e-10 is under the floor of 1e-9.
            return Math.abs(x - y) <= 1e-9 * Math.max(1.0, Math.max(Math.abs(x), Math.abs(y)));
        }
        catch (NumberFormatException notNumeric)
        {
            return false;
        }
    }

    private static void markTextDiffs(PlanForm[] forms, PlanForm[] otherForms, PlanSlot slot)
    {
        for (int i = 0; i < forms.length && i < otherForms.length; i++)
        {
            // Only this side's filled flag is checked, and forms beyond the shorter array are not
            // compared.
            if (!forms[i].filled)
            {
                continue;
            }
            Map<String, String> ours = forms[i].getDifferingValues();
            Map<String, String> theirs = otherForms[i].getDifferingValues();
            for (var e : ours.entrySet())
            {
                JComponent control = forms[i].getControlFor(e.getKey());
                if (control == null)
                {
                    continue;
                }
                String theirValue = theirs.get(e.getKey());
                // A key absent on the other side clears the dot rather than marking it.
                boolean differs = theirValue != null && !valuesMatch(theirValue, e.getValue());
                applyDiffState(control, differs,
                        differs ? slot.code + ": " + displayText(theirValue) : null);
            }
        }
    }

    /**
     * Maps a form's table model to its other-side twin. Rebuilt per
     * comparison and cleared by {@link #clearModelPairs}.
     */
    private record ModelPair(TableModel other, PlanSlot side) {}

    private static Map<TableModel, ModelPair> modelPairs = Map.of();

    private static boolean awtListenerInstalled;

    /** The component currently showing a borrowed "Differs" tooltip. */
    private static JComponent hoveredComponent;

    /** The tooltip {@link #hoveredComponent} had before it was swapped. */
    private static String savedTooltip;

    static void clearModelPairs()
    {
        modelPairs = Map.of();
    }

    private static void linkModels(PlanForm[] forms, PlanForm[] otherForms)
    {
        // Keyed by instance, so two models with equal content stay separate entries. The map is
        // built locally and published in one assignment that replaces all earlier pairs.
        Map<TableModel, ModelPair> pairs = new IdentityHashMap<>();
        for (int i = 0; i < forms.length && i < otherForms.length; i++)
        {
            // Every TableModel-typed field declared on PlanForm is paired with the same field on
            // the partner form. A new table field is therefore linked without changes here. A null
            // on either side skips that field.
            for (Field f : PlanForm.class.getDeclaredFields())
            {
                if (!TableModel.class.isAssignableFrom(f.getType()))
                {
                    continue;
                }
                try
                {
                    f.setAccessible(true);
                    TableModel modelA = (TableModel) f.get(forms[i]);
                    TableModel modelB = (TableModel) f.get(otherForms[i]);
                    if (modelA != null && modelB != null)
                    {
                        pairs.put(modelA, new ModelPair(modelB, PlanSlot.B));
                        // Both directions are stored. The side names where the partner lives, as
                        // used in "not in" and "here vs".
                        pairs.put(modelB, new ModelPair(modelA, PlanSlot.A));
                    }
                }
                catch (IllegalAccessException ignored)
                {
                    // Inaccessible fields are skipped.
                }
            }
        }
        modelPairs = pairs;
    }

    /**
     * The partner-table row that plays the same role as {@code row} of
     * {@code model}, identified by the first column's name when both tables
     * have a name column and the row has a name. Falls back to the same
     * position otherwise.
     */
    private static int findMatchingRow(TableModel model, int row, TableModel other)
    {
        if (row < 0 || row >= model.getRowCount())
        {
            return -1;
        }
        int nameIndexSelf = nameColumnIndex(model);
        int nameIndexOther = nameColumnIndex(other);
        if (nameIndexSelf < 0 || nameIndexOther < 0)
        {
            // The positional fallback does not skip excluded rows in the partner.
            return row < other.getRowCount() ? row : -1;
        }
        // Column 0 is read directly because nameColumnIndex only ever returns 0. String.valueOf
        // turns a null cell into "null", so a null cell, like a literal "null" name, falls back to
        // matching by position.
        String name = String.valueOf(model.getValueAt(row, 0)).trim();
        if (name.isEmpty() || name.equals("null"))
        {
            return row < other.getRowCount() ? row : -1;
        }
        // The first non-excluded row with the same name, ignoring case, wins. Later duplicates in
        // the partner are never matched. Finding no partner by name gives -1 even when a row
        // exists at the same position.
        for (int oi = 0; oi < other.getRowCount(); oi++)
        {
            if (!isExcludedRow(other, oi)
                    && name.equalsIgnoreCase(String.valueOf(other.getValueAt(oi, 0)).trim()))
            {
                return oi;
            }
        }
        return -1;
    }

    /**
     * Cell-by-cell differences between {@code rowIndex} of {@code model} and
     * its partner row (see {@link #findMatchingRow}). Returns null when the
     * row is not comparable (no linked model, out of range, or excluded),
     * and stores the partner's side in {@code sideOut[0]} otherwise. The
     * name column is skipped when names key the match.
     */
    private static List<String> describeRowDiff(TableModel model, int rowIndex, PlanSlot[] sideOut)
    {
        ModelPair pair = model == null ? null : modelPairs.get(model);
        if (pair == null || rowIndex < 0 || rowIndex >= model.getRowCount()
                || isExcludedRow(model, rowIndex))
        {
            return null;
        }
        // Set before the partner lookup so that a "not in" result still carries a side for the
        // tooltip header.
        sideOut[0] = pair.side();
        int partnerRow = findMatchingRow(model, rowIndex, pair.other());
        if (partnerRow < 0)
        {
            return List.of("not in " + pair.side().code);
        }
        // The name column is skipped only when it keyed the match; otherwise a differing name is
        // reported like any other column.
        boolean keyedByName = nameColumnIndex(model) >= 0
                && !String.valueOf(model.getValueAt(rowIndex, 0)).isBlank();
        return diffRow(model, rowIndex, pair.other(), partnerRow, keyedByName ? 1 : 0);
    }

    /** Marks or clears a row component according to its table row's differences. */
    static void markRow(JComponent component, TableModel model, int row)
    {
        // A one-element array serves as an out parameter for the partner side.
        PlanSlot[] side = {null};
        List<String> lines = describeRowDiff(model, row, side);
        // A null result (row not comparable) and an empty list both clear the dot.
        boolean differs = lines != null && !lines.isEmpty();
        applyDiffState(component, differs, differs ? formatTooltip(lines, side[0]) : null);
    }

    /** HTML tooltip body listing at most ten differences. */
    private static String formatTooltip(List<String> lines, PlanSlot side)
    {
        StringBuilder text = new StringBuilder("here vs ").append(side.code);
        // Caps the list at ten lines; twelve show ten, then "… and 2 more". There is no html
        // wrapper here, since applyDiffState adds it.
        for (int i = 0; i < lines.size() && i < 10; i++)
        {
            text.append("<br/>&bull; ").append(escapeHtml(lines.get(i)));
        }
        if (lines.size() > 10)
        {
            text.append("<br/>&hellip; and ").append(lines.size() - 10).append(" more");
        }
        return text.toString();
    }

    private static String escapeHtml(String text)
    {
        // The ampersand is replaced first so the entities added for < and > are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Marks each cell component whose row differs from its partner row in any
     * of the cell's columns, with the first differing partner value.
     */
    static void markCells(List<CardListPanel.FocusTarget> cells)
    {
        for (CardListPanel.FocusTarget cell : cells)
        {
            // Excluded rows are cleared explicitly so that a dot left from an earlier comparison
            // does not linger.
            if (isExcludedRow(cell.model(), cell.row()))
            {
                applyDiffState(cell.component(), false, null);
                continue;
            }
            ModelPair pair = modelPairs.get(cell.model());
            String label = null;
            if (pair != null)
            {
                int partnerRow = findMatchingRow(cell.model(), cell.row(), pair.other());
                if (partnerRow >= 0)
                {
                    // Only the first differing column's partner value goes into the label. A cell
                    // with no pair or no partner row is cleared.
                    for (int column : cell.columns())
                    {
                        Object theirs = pair.other().getValueAt(partnerRow, column);
                        if (!valuesEqual(cell.model().getValueAt(cell.row(), column), theirs))
                        {
                            label = pair.side().code + ": " + displayValue(theirs);
                            break;
                        }
                    }
                }
            }
            applyDiffState(cell.component(), label != null, label);
        }
    }

    private static JComponent[] sectionAnchors(PlanForm form)
    {
        return new JComponent[]{form.giltsSectionAnchor, form.bondsSectionAnchor, form.secondPropertySectionAnchor,
                form.dbPensionSectionAnchor, form.dcPotSectionAnchor, form.isaSectionAnchor, form.giaSectionAnchor,
                form.savingsSectionAnchor, form.debtSectionAnchor, form.loanSectionAnchor};
    }

    private static void markSections(PlanForm[] forms, PlanForm[] otherForms, PlanSlot slot)
    {
        for (int i = 0; i < forms.length && i < otherForms.length; i++)
        {
            if (!forms[i].filled)
            {
                continue;
            }
            PlanForm form = forms[i];
            PlanForm other = otherForms[i];
            markSection(form.giltsSectionAnchor, form.giltsModel, other.giltsModel, slot);
            markSection(form.bondsSectionAnchor, form.bondsModel, other.bondsModel, slot);
            // The property section covers both the main residence and the second property.
            List<String> propertyLines = new ArrayList<>(diffTables(form.mainResidenceModel, other.mainResidenceModel));
            propertyLines.addAll(diffTables(form.secondPropertyModel, other.secondPropertyModel));
            // Main-residence differences are listed before second-property ones.
            markSection(form.secondPropertySectionAnchor, propertyLines, slot);
            markSection(form.dbPensionSectionAnchor, form.dbPensionModel, other.dbPensionModel, slot);
            markSection(form.dcPotSectionAnchor, form.dcPotModel, other.dcPotModel, slot);
            markSection(form.isaSectionAnchor, form.isaModel, other.isaModel, slot);
            markSection(form.giaSectionAnchor, form.giaModel, other.giaModel, slot);
            markSection(form.savingsSectionAnchor, form.savingsModel, other.savingsModel, slot);
            markSection(form.debtSectionAnchor, form.debtModel, other.debtModel, slot);
            markSection(form.loanSectionAnchor, form.loanModel, other.loanModel, slot);
        }
    }

    private static void markSection(JComponent anchor, TableModel model, TableModel other, PlanSlot slot)
    {
        // The null check comes before diffTables, so a missing anchor costs no comparison.
        if (anchor == null)
        {
            return;
        }
        markSection(anchor, diffTables(model, other), slot);
    }

    private static void markSection(JComponent anchor, List<String> lines, PlanSlot slot)
    {
        if (anchor == null)
        {
            return;
        }
        boolean differs = !lines.isEmpty();
        applyDiffState(anchor, differs, differs ? formatTooltip(lines, slot) : null);
    }

    /**
     * Differences between two whole tables. Tables keyed by unique names are
     * matched by name, reporting rows missing on either side; other tables
     * are compared row by row over their active rows.
     */
    static List<String> diffTables(TableModel model, TableModel other)
    {
        List<String> lines = new ArrayList<>();
        // Name matching needs unique names on both sides. Otherwise rows are compared by position
        // over active rows, with the name column compared like any other.
        if (hasUniqueKeys(model) && hasUniqueKeys(other))
        {
            for (int row = 0; row < model.getRowCount(); row++)
            {
                if (isExcludedRow(model, row))
                {
                    continue;
                }
                String name = String.valueOf(model.getValueAt(row, 0)).trim();
                int partnerRow = findMatchingRow(model, row, other);
                if (partnerRow < 0)
                {
                    lines.add(name + " is not in the other");
                }
                else
                {
                    String summary = summarize(diffRow(model, row, other, partnerRow, 1));
                    if (!summary.isEmpty())
                    {
                        lines.add(name + ": " + summary);
                    }
                }
            }
            // This second pass reports partner rows with no match here. Rows already matched in
            // the first pass are not repeated.
            for (int row = 0; row < other.getRowCount(); row++)
            {
                if (!isExcludedRow(other, row) && findMatchingRow(other, row, model) < 0)
                {
                    lines.add(String.valueOf(other.getValueAt(row, 0)).trim() + " is only in the other");
                }
            }
            return lines;
        }
        List<Integer> rows = activeRows(model);
        List<Integer> otherRows = activeRows(other);
        if (rows.size() != otherRows.size())
        {
            // One row against three reads "1 item vs 3"; the rows they share by position are still
            // compared.
            lines.add(rows.size() + (rows.size() == 1 ? " item" : " items") + " vs " + otherRows.size());
        }
        for (int i = 0; i < Math.min(rows.size(), otherRows.size()); i++)
        {
            int row = rows.get(i);
            String summary = summarize(diffRow(model, row, other, otherRows.get(i), 0));
            if (!summary.isEmpty())
            {
                // Rows are labelled by name when they have one, else by 1-based position among
                // active rows, e.g. "item 2".
                lines.add((nameColumnIndex(model) >= 0 && !String.valueOf(model.getValueAt(row, 0)).isBlank()
                        ? String.valueOf(model.getValueAt(row, 0)).trim() : "item " + (i + 1)) + ": " + summary);
            }
        }
        return lines;
    }

    /** Per-column comparison: one "Column: here vs there" line per differing column. */
    private static List<String> diffRow(TableModel model, int rowIndex, TableModel other, int otherRow,
                                        int startColumn)
    {
        List<String> lines = new ArrayList<>();
        for (int col = startColumn; col < model.getColumnCount(); col++)
        {
            Object here = model.getValueAt(rowIndex, col);
            Object there = other.getValueAt(otherRow, col);
            if (!valuesEqual(here, there))
            {
                lines.add(model.getColumnName(col) + ": " + displayValue(here) + " vs " + displayValue(there));
            }
        }
        return lines;
    }

    private static String summarize(List<String> lines)
    {
        // At most four differences per row: six give the first four, then "; and 2 more".
        if (lines.size() <= 4)
        {
            return String.join("; ", lines);
        }
        return String.join("; ", lines.subList(0, 4)) + "; and " + (lines.size() - 4) + " more";
    }

    /**
     * A table can be matched by its first column only when it has a Name
     * column whose values are present and distinct (ignoring case) on every
     * active row.
     */
    private static boolean hasUniqueKeys(TableModel model)
    {
        if (nameColumnIndex(model) < 0)
        {
            return false;
        }
        Set<String> keys = new HashSet<>();
        for (int row = 0; row < model.getRowCount(); row++)
        {
            if (isExcludedRow(model, row))
            {
                continue;
            }
            Object key = model.getValueAt(row, 0);
            // Lower-casing makes "ISA" and "isa" duplicates, in line with the case-insensitive
            // lookup in findMatchingRow. One blank or duplicate name disables name matching for
            // the whole table. A table with no active rows counts as unique.
            String text = key == null ? "" : key.toString().trim().toLowerCase();
            if (text.isEmpty() || !keys.add(text))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Cell-level equality: equal objects, blanks alike, numbers compared by
     * value within a relative tolerance, and other values compared as
     * trimmed text, exactly or ignoring case.
     */
    static boolean valuesEqual(Object first, Object second)
    {
        if (Objects.equals(first, second))
        {
            return true;
        }
        // Null and blank or whitespace-only text count as the same. A null against any non-blank
        // value is a difference.
        if (isBlankValue(first) && isBlankValue(second))
        {
            return true;
        }
        if (first == null || second == null)
        {
            return false;
        }
        Double na = toNumber(first), nb = toNumber(second);
        if (na != null && nb != null)
        {
            // Same tolerance as valuesMatch. An Integer 5 and a Double 5.0 are equal here even
            // though Objects.equals says they are not.
            return Math.abs(na - nb) <= 1e-9 * Math.max(1.0, Math.max(Math.abs(na), Math.abs(nb)));
        }
        // Non-numeric text ignores surrounding spaces and case, so " Yes" and "yes" match.
        return trimmedString(first).equals(trimmedString(second))
                || trimmedString(first).equalsIgnoreCase(trimmedString(second));
    }

    private static boolean isBlankValue(Object value)
    {
        return value == null || value instanceof CharSequence cs && cs.toString().isBlank();
    }

    private static Double toNumber(Object value)
    {
        if (value instanceof Number n)
        {
            return n.doubleValue();
        }
        if (value instanceof CharSequence cs)
        {
            return InputFieldFactory.parseNumberOrNull(InputFieldFactory.cleanNumberText(cs.toString()));
        }
        return null;
    }

    private static String trimmedString(Object value)
    {
        return String.valueOf(value).trim();
    }

    /**
     * A cell's value for the tooltip: blanks as "(blank)", booleans Yes/No,
     * whole numbers without a decimal tail, other numbers grouped with up to
     * three decimals in UK format, and anything else as-is.
     */
    private static String displayValue(Object value)
    {
        if (isBlankValue(value))
        {
            return "(blank)";
        }
        if (value instanceof Boolean bool)
        {
            return bool ? "Yes" : "No";
        }
        // Integer, Long and Short print without grouping, so 1234567 shows "1234567". Other
        // numbers go through the pattern: 1234567.0 shows "1,234,567" and 1234.5678 shows
        // "1,234.568". Locale.UK fixes the comma grouping and dot decimal whatever the default
        // locale.
        if (value instanceof Integer || value instanceof Long || value instanceof Short)
        {
            return String.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number n)
        {
            return new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.UK))
                    .format(n.doubleValue());
        }
        return String.valueOf(value);
    }

    private static boolean isExcludedRow(TableModel model, int row)
    {
        // Rows that a PropertyTableModel marks as the same as the partner take no part in any
        // comparison.
        return model instanceof PropertyTableModel propertyModel && propertyModel.isSameAsPartner(row);
    }

    private static List<Integer> activeRows(TableModel model)
    {
        List<Integer> rows = new ArrayList<>();
        for (int row = 0; row < model.getRowCount(); row++)
        {
            if (!isExcludedRow(model, row))
            {
                rows.add(row);
            }
        }
        return rows;
    }

    /** 0 when the table's first column is headed "Name", else -1. */
    private static int nameColumnIndex(TableModel model)
    {
        // Only column 0 is checked; String.valueOf guards against a null heading.
        return model.getColumnCount() > 0
                && "Name".equalsIgnoreCase(String.valueOf(model.getColumnName(0)).trim()) ? 0 : -1;
    }

    /** Display text for a differing stored value: empty reads "(blank)",
     *  booleans read Yes/No, and a bracketed list of enum tokens reads as
     *  humanised tokens joined by arrows. */
    private static String displayText(String value)
    {
        if (value.isEmpty())
        {
            return "(blank)";
        }
        if (value.equals("true"))
        {
            return "Yes";
        }
        if (value.equals("false"))
        {
            return "No";
        }
        // The length check leaves "[]" as it is. Tokens are split on ", " exactly, so
        // "[STATE_PENSION, ISA]" reads "state pension → ISA".
        if (value.startsWith("[") && value.endsWith("]") && value.length() > 2)
        {
            List<String> names = new ArrayList<>();
            for (String token : value.substring(1, value.length() - 1).split(", "))
            {
                names.add(humanize(token));
            }
            return String.join(" \u2192 ", names);
        }
        return value;
    }

    /** Turns an underscore-separated token into space-separated words;
     *  words of up to three letters keep their case, longer words are
     *  lower-cased. */
    private static String humanize(String token)
    {
        StringBuilder out = new StringBuilder();
        for (String word : token.trim().split("_"))
        {
            // Leading, trailing or doubled underscores give empty pieces, which are dropped rather
            // than turned into extra spaces.
            if (word.isEmpty())
            {
                continue;
            }
            if (out.length() > 0)
            {
                out.append(' ');
            }
            // Short tokens keep their capitals, so "DB_SCHEME" gives "DB scheme".
            out.append(word.length() <= 3 ? word : word.toLowerCase());
        }
        return out.toString();
    }

    /**
     * Marks or clears one component's diff dot, and its tooltip. The
     * component's original border and tooltip are captured on the first call
     * for it and restored from those.
     */
    private static void applyDiffState(JComponent component, boolean shouldShow, String shownLabel)
    {
        // A separate marker is needed because the original border and tooltip may both be null,
        // and putting a null client property stores nothing. Without it, a later call would
        // capture the dot border or the "Differs" tooltip as the original.
        boolean firstTime = component.getClientProperty("diffDot.captured") == null;
        Border original = firstTime ? component.getBorder()
                : (Border) component.getClientProperty("diffDot.originalBorder");
        String originalTooltip = firstTime ? component.getToolTipText()
                : (String) component.getClientProperty("diffDot.originalTooltip");
        if (firstTime)
        {
            component.putClientProperty("diffDot.captured", Boolean.TRUE);
            if (original != null)
            {
                component.putClientProperty("diffDot.originalBorder", original);
            }
            if (originalTooltip != null)
            {
                component.putClientProperty("diffDot.originalTooltip", originalTooltip);
            }
            watchBorder(component);
        }
        boolean currentlyShowing = Boolean.TRUE.equals(component.getClientProperty("diffDot.showing"));
        boolean labelChanged = !Objects.equals(component.getClientProperty("diffDot.shownLabel"), shownLabel);
        // Nothing changes when the state is the same, or when the dot is hidden either way. A
        // label change while showing skips setShowing and only rebuilds the tooltip.
        if (shouldShow == currentlyShowing && (!shouldShow || !labelChanged))
        {
            return;
        }
        component.putClientProperty("diffDot.shownLabel", shouldShow ? shownLabel : null);
        if (shouldShow != currentlyShowing)
        {
            setShowing(component, shouldShow, original);
        }
        if (!shouldShow)
        {
            // Dropping the swap state means a later mouse exit cannot restore a stale "Differs"
            // tooltip over the original.
            component.putClientProperty("diffDot.swappedTooltip", null);
            component.setToolTipText(originalTooltip);
            return;
        }
        // The full tooltip keeps the original text above the difference line.
        String tip = "<html>" + (originalTooltip != null ? originalTooltip + "<br/>" : "")
                + "Differs: " + shownLabel + "</html>";
        if (component.getClientProperty("diffDot.swappedTooltip") instanceof String[] saved)
        {
            // The pointer is over the dot: update the tooltip to restore later
            // and keep showing the short one.
            saved[0] = tip;
            component.setToolTipText("<html>Differs: " + shownLabel + "</html>");
        }
        else
        {
            component.setToolTipText(tip);
        }
        installHoverHandler(component);
    }

    /**
     * Where the dot is painted on the component, or null when it has none.
     * Must stay in step with the offsets used by the painting code.
     */
    private static Rectangle dotBounds(JComponent component)
    {
        // CardListPanel gets no hover target, matching installHoverHandler, which wires nothing
        // for it.
        if (!isDiffDotShowing(component) || component instanceof CardListPanel)
        {
            return null;
        }
        // These offsets mirror the painters. DiffPanel and DiffScrollPane draw at width - 9, y 3;
        // DiffDotBorder draws at visible width - 8, y 2. Changing one without the other moves the
        // hover target away from the dot.
        final int size = 6;
        if (component instanceof DiffScrollPane || component instanceof DiffPanel)
        {
            return new Rectangle(component.getWidth() - size - 3, 3, size, size);
        }
        // The dot, and so its hit area, sits at the preferred width when that is narrower than the
        // button's actual width, matching DiffDotBorder.
        int visibleEdge = component instanceof AbstractButton button
                ? Math.min(component.getWidth(), button.getPreferredSize().width)
                : component.getWidth();
        return new Rectangle(visibleEdge - size - 2, 2, size, size);
    }

    static boolean isOverDot(Component component, Point point)
    {
        if (!(component instanceof JComponent jc) || !isDiffDotShowing(jc)
                || jc.getClientProperty("diffDot.shownLabel") == null)
        {
            return false;
        }
        Rectangle bounds = dotBounds(jc);
        if (bounds == null)
        {
            return false;
        }
        // Grows the 6x6 dot into a 14x14 hit area. For a DiffPanel 200 wide, the dot covers x 191
        // to 196 and y 3 to 8, and the pointer counts as over it for x 187 to 200 and y -1 to 12.
        bounds.grow(4, 4);
        return bounds.contains(point);
    }

    /**
     * Hovering over a dot swaps its tooltip to just the difference (see
     * {@link #swapTooltip}). For {@code DiffScrollPane} and {@code DiffPanel}
     * the children paint over the parent's area, so a global mouse listener
     * is installed as well.
     */
    private static void installHoverHandler(JComponent target)
    {
        if (target instanceof CardListPanel)
        {
            return;
        }
        if (target.getClientProperty("diffDot.hoverWired") != null)
        {
            return;
        }
        // The flag stops listeners from stacking up, since applyDiffState calls this every time a
        // dot shows.
        target.putClientProperty("diffDot.hoverWired", Boolean.TRUE);
        if (target instanceof DiffPanel || target instanceof DiffScrollPane)
        {
            installAwtListener();
        }
        MouseAdapter hover = new MouseAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent me)
            {
                swapTooltip(target, isOverDot(target, me.getPoint()), me);
            }

            @Override
            public void mouseEntered(MouseEvent me)
            {
                swapTooltip(target, isOverDot(target, me.getPoint()), me);
            }

            @Override
            public void mouseExited(MouseEvent me)
            {
                swapTooltip(target, false, me);
            }
        };
        target.addMouseMotionListener(hover);
        target.addMouseListener(hover);
    }

    /**
     * Watches all mouse movement: when the pointer is over a child of a
     * dotted panel or scroll pane and within that container's dot, the child
     * temporarily shows the container's "Differs" tooltip.
     */
    private static void installAwtListener()
    {
        if (awtListenerInstalled)
        {
            return;
        }
        // Installed once for the whole application and never removed.
        awtListenerInstalled = true;
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (!(event instanceof MouseEvent me))
            {
                return;
            }
            int id = me.getID();
            // Presses, drags and other events leave any current swap as it is.
            if (id != MouseEvent.MOUSE_MOVED && id != MouseEvent.MOUSE_ENTERED
                    && id != MouseEvent.MOUSE_EXITED)
            {
                return;
            }
            if (me.getComponent() instanceof JComponent jc && id != MouseEvent.MOUSE_EXITED)
            {
                JComponent ancestorDot = null;
                // Walks up to the nearest DiffPanel or DiffScrollPane whose dot is under the
                // pointer. The point is converted into that ancestor's coordinates first.
                for (Component parent = jc.getParent(); parent != null && ancestorDot == null; parent = parent.getParent())
                {
                    if (parent instanceof DiffPanel || parent instanceof DiffScrollPane)
                    {
                        JComponent candidate = (JComponent) parent;
                        if (isDiffDotShowing(candidate)
                                && candidate.getClientProperty("diffDot.shownLabel") != null
                                && isOverDot(candidate, SwingUtilities.convertPoint(jc, me.getPoint(), candidate)))
                        {
                            ancestorDot = candidate;
                        }
                    }
                }
                if (ancestorDot == null)
                {
                    restoreTooltip();
                    return;
                }
                // Without this check, a second move over the same child would save the already
                // swapped "Differs" text as its own tooltip, and restoring would then leave that
                // text behind.
                if (hoveredComponent == jc)
                {
                    return;
                }
                // The previous child gets its tooltip back before this one borrows, so only one
                // component is swapped at a time.
                restoreTooltip();
                hoveredComponent = jc;
                savedTooltip = jc.getToolTipText();
                jc.setToolTipText("<html>Differs: " + ancestorDot.getClientProperty("diffDot.shownLabel")
                        + "</html>");
                // Passing the event to the shared ToolTipManager lets the new text appear at the
                // current position without waiting for the next real mouse event.
                ToolTipManager.sharedInstance().mouseEntered(me);
                ToolTipManager.sharedInstance().mouseMoved(me);
                return;
            }
            restoreTooltip();
        }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    /** Gives the currently swapped component its own tooltip back. */
    private static void restoreTooltip()
    {
        if (hoveredComponent == null)
        {
            return;
        }
        hoveredComponent.setToolTipText(savedTooltip);
        hoveredComponent = null;
        savedTooltip = null;
    }

    /**
     * Swaps the component's tooltip down to just "Differs: ..." while the
     * pointer is over the dot, and back to the saved tooltip when it leaves.
     */
    private static void swapTooltip(JComponent component, boolean overDot, MouseEvent me)
    {
        // The swapped state is kept as a one-element array rather than as the saved string. This
        // way a component whose original tooltip was null still reads as swapped, and
        // applyDiffState can rewrite saved[0] in place while the pointer stays on the dot.
        if (overDot == (component.getClientProperty("diffDot.swappedTooltip") != null))
        {
            return;
        }
        if (overDot)
        {
            component.putClientProperty("diffDot.swappedTooltip",
                    new String[]{component.getToolTipText()});
            component.setToolTipText("<html>Differs: " + component.getClientProperty("diffDot.shownLabel") + "</html>");
        }
        else
        {
            String[] saved = (String[]) component.getClientProperty("diffDot.swappedTooltip");
            component.putClientProperty("diffDot.swappedTooltip", null);
            component.setToolTipText(saved[0]);
        }
        // On exit the pointer has already left, so the tooltip manager is not given the event.
        if (me.getID() != MouseEvent.MOUSE_EXITED)
        {
            ToolTipManager.sharedInstance().mouseMoved(me);
        }
    }

    private static void setShowing(JComponent component, boolean showing, Border original)
    {
        component.putClientProperty("diffDot.showing", showing);
        Container view = SwingUtilities.getAncestorOfClass(ExpandableRow.class, component);
        if (view != null)
        {
            view.repaint();
        }
        if (component instanceof DiffScrollPane || component instanceof DiffPanel
                || component instanceof CardListPanel)
        {
            // These paint the dot themselves.
            component.repaint();
        }
        else if (component instanceof AbstractButton button)
        {
            // A button whose border painting is disabled would never show the
            // dot border; remember the original setting, force it on while the
            // dot shows, and restore it afterwards.
            if (showing && button.getClientProperty("diffDot.originalBorderPainted") == null)
            {
                // Captured only the first time the dot shows, so the forced true value is never
                // recorded as the original.
                button.putClientProperty("diffDot.originalBorderPainted", button.isBorderPainted());
            }
            // Setting the border fires watchBorder's listener. That listener ignores DiffDotBorder
            // and, on hiding, records the restored original again.
            component.setBorder(showing ? new DiffDotBorder(original) : original);
            if (showing)
            {
                button.setBorderPainted(true);
            }
            else if (button.getClientProperty("diffDot.originalBorderPainted") instanceof Boolean borderWasPainted)
            {
                button.setBorderPainted(borderWasPainted);
            }
        }
        else
        {
            component.setBorder(showing ? new DiffDotBorder(original) : original);
        }
    }

    /**
     * When something else replaces the component's border, remember it as the
     * original and wrap it again if the dot is showing.
     */
    private static void watchBorder(JComponent component)
    {
        component.addPropertyChangeListener("border", event -> {
            // Borders this class installs are ignored. That keeps a wrapper from overwriting the
            // recorded original and stops the setBorder below from looping back into this
            // listener. A null border is not recorded.
            if (!(event.getNewValue() instanceof Border newBorder) || newBorder instanceof DiffDotBorder)
            {
                return;
            }
            component.putClientProperty("diffDot.originalBorder", newBorder);
            if (Boolean.TRUE.equals(component.getClientProperty("diffDot.showing")))
            {
                component.setBorder(new DiffDotBorder(newBorder));
            }
        });
    }

    static final class DiffDotBorder implements Border
    {
        /**
         * Resolved once, when the class loads.
         */
        static final Color dotColor = Theme.themeColor(com.zalreren.cashure.Theme.TEAL);

        private final Border delegate;

        DiffDotBorder(Border delegate)
        {
            this.delegate = delegate;
        }

        @Override
        public void paintBorder(Component component, Graphics g, int x, int y, int width, int height)
        {
            // Buttons get only the dot. Their own border is not painted, though its insets still
            // apply.
            if (delegate != null && !(component instanceof AbstractButton))
            {
                delegate.paintBorder(component, g, x, y, width, height);
            }
            int visibleWidth = component instanceof AbstractButton button
                    ? Math.min(width, button.getPreferredSize().width) : width;
            paintDot(g, x + visibleWidth - 6 - 2, y + 2);
        }

        @Override
        public Insets getBorderInsets(Component component)
        {
            // Insets come from the wrapped border, so showing or hiding the dot does not shift the
            // component's content.
            return delegate != null ? delegate.getBorderInsets(component) : new Insets(0, 0, 0, 0);
        }

        @Override
        public boolean isBorderOpaque()
        {
            return delegate != null && delegate.isBorderOpaque();
        }
    }

}
