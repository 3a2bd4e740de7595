/*
 * Builds the Swing tables of the results screen from per-year projections, one row per year:
 * debits and credits, balances, income, and two inheritance-tax views. Each builder fills an
 * Object grid of formatted pound strings and hands it to a JTable whose renderer applies stripes,
 * category shading, shortfall colours and horizon fading. It then installs a column-visibility
 * predicate read from the shared state map and wraps the scroll pane with an Export CSV button.
 * Tooltips come either from a precomputed tips grid or, for debits and credits, from a per-cell
 * cache filled on hover and tied to the filter checkboxes and the report mode. Columns are sized
 * before visibility is applied, because the sizing loops address columns by model position.
 */
package com.zalreren.cashure.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import com.zalreren.cashure.CategoryMapper;
import com.zalreren.cashure.CellText;
import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.DisplayOptions;
import com.zalreren.cashure.Expense;
import com.zalreren.cashure.InheritanceTaxCalculator;
import com.zalreren.cashure.PlanCashflows;
import com.zalreren.cashure.PlanCashflows.Category;
import com.zalreren.cashure.RowInflationAdjuster;
import com.zalreren.cashure.YearProjection;
import com.zalreren.cashure.YearSummary;

/**
 * Builders for the result tables shown on the Results screen, plus their
 * shared formatting, CSV export and age/year display helpers.
 */
final class ResultsTables {

    /** Neutral text for figures that are informative rather than good or bad. */
    static final Color neutralText = Theme.adaptiveColor(0x1E50A0, 0x7FA7E0);

    /** Alternating row stripe for plain (uncoloured) table rows. */
    static final Color altRowColor = Theme.adaptiveColor(0xF7FAFF, 0x1F262F);

    /** Grid line colour for the tables. */
    static final Color gridColor = Theme.adaptiveColor(0xE4E9F3, 0x2C343F);

    /** Table header background. */
    static final Color headerBackground = Theme.headerFill;

    /**
     * The cross-panel "same tax" link: the action that sets a panel's Tax checkbox
     * and rebuilds it, and the listeners told when this panel's box is clicked.
     */
    static final class TaxToggleLink {
        /**
         * Applies a value to this panel's Tax setting and rebuilds it without going through the
         * listeners, so calling it from another panel's listener does not echo back.
         */
        final Consumer<Boolean> onChange;
        /**
         * Each entry is called with the box's new state after a user click on the
         * debits-and-credits Tax box.
         */
        final List<Consumer<Boolean>> listeners = new ArrayList<>();

        TaxToggleLink(Consumer<Boolean> onChange) {
            this.onChange = onChange;
        }
    }

    /**
     * Shared showing/hiding rule for the by-category tables: a label shows when its
     * flag is set. Labels with no flag always show.
     */
    static Predicate<String> visibilityPredicate(boolean[] visible, String[] labels) {
        // Labels are matched with equals and the first match wins. The loop stops at the shorter
        // array, so a label beyond the flags' length shows. Example: labels {"ISA","GIA"} with
        // visible {false} hides "ISA" and shows "GIA" and "Year".
        return label -> {
            for (int i = 0; i < labels.length && i < visible.length; i++) {
                if (labels[i].equals(label)) return visible[i];
            }
            return true;
        };
    }

    /**
     * The inverse rule: true for labels whose flag is clear, false for flagged-on labels and for
     * any label not in the list, such as "Year". The debits-and-credits panel uses it to tell the
     * cash-flow code which categories are hidden.
     */
    static Predicate<String> hiddenColumnPredicate(boolean[] visible, String[] labels) {
        return visibilityPredicate(visible, labels).negate();
    }

    /**
     * Makes which columns show switchable: captures the table's full column set and
     * the predicate deciding which of them show, then applies it.
     */
    static void applyColumnVisibility(JTable table, Predicate<String> visible) {
        // Snapshots the model's columns at call time. Call it once, while every column is still in
        // the model: a later call would capture only the columns then showing and lose the hidden
        // ones.
        table.putClientProperty("resultsTables.allColumns",
                new ArrayList<TableColumn>(Collections.list(table.getColumnModel().getColumns())));
        // The predicate itself is kept rather than its answers, so refreshColumnVisibility asks it
        // again; a predicate that reads the state map picks up changed flags.
        table.putClientProperty("resultsTables.columnVisible", visible);
        refreshColumnVisibility(table);
    }

    /** Re-applies the installed column predicate by rebuilding the column model from the full set. */
    static void refreshColumnVisibility(JTable table) {
        // Does nothing for a null table or for one on which applyColumnVisibility was never
        // called.
        if (table == null) return;
        Object allColumns = table.getClientProperty("resultsTables.allColumns");
        Object columnVisible = table.getClientProperty("resultsTables.columnVisible");
        if (!(allColumns instanceof List<?>) || !(columnVisible instanceof Predicate<?>)) return;
        @SuppressWarnings("unchecked")
        List<TableColumn> all = (List<TableColumn>) allColumns;
        @SuppressWarnings("unchecked")
        Predicate<String> visible = (Predicate<String>) columnVisible;
        TableColumnModel model = table.getColumnModel();
        // Removes from the end so the shrinking model's indexes stay valid. Re-adding from the
        // snapshot restores the original left-to-right order, so a column shown again returns to
        // its own place rather than to the end.
        for (int i = model.getColumnCount() - 1; i >= 0; i--) model.removeColumn(model.getColumn(i));
        for (TableColumn col : all) {
            // Header values are compared as text via String.valueOf, so the predicate must be
            // written against the displayed header labels.
            if (visible.test(String.valueOf(col.getHeaderValue()))) model.addColumn(col);
        }
    }

    /**
     * Builds the debits and credits table: one row per year with a column per category that has
     * data, then Expenses and Income (post-tax). Four filter checkboxes are saved in the state map
     * and rebuild the cells and tooltips when clicked.
     */
    static JComponent buildDebitsCreditsPanel(List<YearProjection> projections,
                                               Map<String, Object> state, boolean owners, int horizonYear,
                                               Map<Integer, List<Expense>> expensesByYear) {
        // The UK integer format groups thousands with commas; every amount cell and tooltip in
        // this panel goes through it.
        NumberFormat df = NumberFormat.getIntegerInstance(Locale.UK);

        String[] allCellNames = {"DC pension", "Savings", "Gilts", "Bonds", "ISA", "GIA",
                "State Pension", "Property", "Inheritance", "Salary",
                "Rental", "DB/Annuity", "Debts", "Loans", "Inflation"};
        // The position in allCellNames of each cell. These positions are the category indexes that
        // buildDebitsCreditsRows and cellTooltip test, for example 6 for State Pension and 14 for
        // Inflation.
        int[] allCells = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
        int[] allCategories = debitsCreditsColumnIndexes();

        // Display labels for the current detail level. Column headers use these, while the raw
        // names in allCellNames are still used for the data flags and the hidden-category filter.
        String[] allCellNames2 = CategoryMapper.labelsFor(allCellNames, CategoryMapper.ReportKind.DEBITS_CREDITS, DetailLevel.current());
        // Below the high detail level, the per-category data flags are combined through the group
        // indexes, so a merged column shows when its group has data.
        boolean[] visible = CategoryMapper.isNotHigh(DetailLevel.current())
                ? CategoryMapper.mergeFlags(LegendComponents.computeVisibility(projections, allCellNames), allCategories)
                : LegendComponents.computeVisibility(projections, allCellNames);
        List<String> cells = new ArrayList<>();
        List<Integer> cats = new ArrayList<>();
        // Keeps the display label and the raw category index of each category with data, in the
        // same order, so cellNames[i] and categories[i] describe the same column.
        for (int i = 0; i < allCellNames.length; i++) {
            if (visible[i]) {
                cells.add(allCellNames2[i]);
                cats.add(allCells[i]);
            }
        }
        String[] cellNames = cells.toArray(new String[0]);
        int[] categories = cats.stream().mapToInt(Integer::intValue).toArray();

        int cellCount = cellNames.length;
        // A first-row age above 2000 is taken as a year held in the age field. The Age column is
        // then dropped and the cash-flow columns start at index 1 instead of 2.
        boolean omitAgeColumn = !projections.isEmpty() && projections.get(0).age > 2000;
        int flowStart = omitAgeColumn ? 1 : 2;
        String[] columns = headerLabels(cellNames, omitAgeColumn);

        // Built once; each cell's breakdown is re-derived on hover via cellTooltip.
        Category[][] cached = new Category[projections.size()][];
        for (int i = 0; i < projections.size(); i++) {
            cached[i] = PlanCashflows.buildCategories(projections.get(i));
        }

        // Each checkbox starts from its saved state-map value, defaulting to ticked.
        JCheckBox taxCheck = new UnderlineCheckBox("Taxes",
                LegendComponents.getBoolean(state, "dcChartTax", true));
        JCheckBox receivedCheck = new UnderlineCheckBox("Income received",
                LegendComponents.getBoolean(state, "dcChartReceived", true));
        JCheckBox spendingCheck = new UnderlineCheckBox("Spending",
                LegendComponents.getBoolean(state, "dcChartSpending", true));
        JCheckBox movedCheck = new UnderlineCheckBox("Moved",
                LegendComponents.getBoolean(state, "dcChartMoved", true));
        JCheckBox valueCheck = new UnderlineCheckBox("Value changes",
                LegendComponents.getBoolean(state, "dcChartValueChanges", true));
        ResultsPanelBuilder.setFilterTooltips(receivedCheck, spendingCheck, movedCheck, valueCheck, taxCheck);
        JPanel filters = LabeledPanel.createLabeledRow(null, receivedCheck, spendingCheck, movedCheck, valueCheck);
        // True for categories whose saved dcChartVisibility flag is off, matched against the raw
        // names. It goes to the row builder and to the tooltips as the hidden-category filter.
        Predicate<String> getLatestFilter = hiddenColumnPredicate(LegendComponents.getBooleanArray(state, "dcChartVisibility", allCellNames.length), allCellNames);

        // A one-element array so the lambdas below can replace the current rows; the table itself
        // keeps the array it was created with.
        Object[][][] dataRef = {buildDebitsCreditsRows(getLatestFilter, projections, cached, df, cellCount, categories, columns, omitAgeColumn, true,
                valueCheck.isSelected(), receivedCheck.isSelected(), movedCheck.isSelected(), spendingCheck.isSelected(),
                expensesByYear)};

        // Tooltips are generated once per cell and cached until the filters or the mode change.
        int cellTextCols = flowStart + cellCount + 2;
        // The filter state the cached tooltips were built with, in the order tax, value changes,
        // received, moved, spending. The refresh listener and cellText index these positions, so
        // the order must stay the same in all three places.
        boolean[] cachedSnapshot = {taxCheck.isSelected(), valueCheck.isSelected(), receivedCheck.isSelected(),
                movedCheck.isSelected(), spendingCheck.isSelected()};
        // Both arrays cover every model column, since cellTextCols equals columns.length. A set
        // filled flag means the string beside it is current, even when that string is null.
        String[][][] tipByRef = {new String[projections.size()][cellTextCols]};
        boolean[][][] tipFilled = {new boolean[projections.size()][cellTextCols]};
        // The report mode version the cache belongs to; a mismatch found on hover clears the
        // filled flags, so every tooltip is rebuilt for the new mode.
        int[] tipVersion = {ReportViewState.getModeVersion()};
        BiFunction<Integer, Integer, String> cellText = (Integer r, Integer c) -> {
            // Out-of-range rows or columns get no tooltip.
            if (r < 0 || r >= projections.size() || c < 0 || c >= cellTextCols) return null;
            if (tipVersion[0] != ReportViewState.getModeVersion()) {
                tipVersion[0] = ReportViewState.getModeVersion();
                // Only the flags are reset; old strings stay in place until each is overwritten on
                // its next hover.
                for (boolean[] row : tipFilled[0]) Arrays.fill(row, false);
            }
            if (!tipFilled[0][r][c]) {
                // Reads the snapshot, not the live checkboxes, so a tooltip matches the rows last
                // built by refresh.
                boolean t = cachedSnapshot[0], v = cachedSnapshot[1], rv = cachedSnapshot[2], m = cachedSnapshot[3], s = cachedSnapshot[4];
                // cellTooltip runs nested inside CellText's filter, year-cap and flag scopes,
                // which receive the hidden-category filter, the horizon year and the snapshot's
                // tax flag.
                tipByRef[0][r][c] = CellText.withFilter(getLatestFilter, () -> CellText.withYearCap(horizonYear, () -> CellText.withFlag(t, () -> cellTooltip(
                                projections, cached, df, cellCount, categories, owners, omitAgeColumn, true,
                                v, rv, m, s, expensesByYear, r, c))));
                tipFilled[0][r][c] = true;
            }
            return tipByRef[0][r][c];
        };

        JTable table = new JTable(dataRef[0], columns) {
            @Override public boolean isCellEditable(int row, int col) { return false; }
            @Override public JToolTip createToolTip() {
                return forwardMouseEvents(this, styleToolTip(super.createToolTip()));
            }
            // The text is looked up per cell here rather than set by the renderer, so a tooltip is
            // built only when the mouse rests on that cell.
            @Override public String getToolTipText(MouseEvent event) {
                Point p = event.getPoint();
                int row = rowAtPoint(p);
                int col = columnAtPoint(p);
                if (row < 0 || col < 0) return null;
                // View positions are converted to model indexes because cellText and projections
                // are indexed by model row and column.
                int mr = convertRowIndexToModel(row);
                int mc = convertColumnIndexToModel(col);
                String tip = cellText.apply(mr, mc);
                // For a Year cell with no text, falls back to the owners' age lines, which is
                // itself null when the year has no owner rows.
                if (mc == 0 && mr < projections.size() && tip == null) {
                    tip = ownerTooltip(projections.get(mr), null);
                }
                return tip;
            }
        };
        // These settings are on the single shared ToolTipManager, so they affect every component
        // that uses it, and a later call such as the one in configureScrollTable replaces these
        // delays.
        ToolTipManager.sharedInstance().setDismissDelay(15000);
        ToolTipManager.sharedInstance().setInitialDelay(300);
        ToolTipManager.sharedInstance().registerComponent(table);

        // Resolve the State Pension column and the two total columns once for the renderer.
        int spColIdx = -1;
        // Finds the State Pension cell among the shown categories; when it is absent, spColumn is
        // -1 and matches no column.
        for (int i = 0; i < categories.length; i++) {
            if (categories[i] == 6) spColIdx = i;
        }
        final int spColumn = spColIdx >= 0 ? flowStart + spColIdx : -1;
        // totalColumn is the model column headed Expenses and incColumn the one headed Income
        // (post-tax); both sit just after the category cells.
        final int totalColumn = flowStart + cellCount;
        final int incColumn = flowStart + cellCount + 1;

        table.setDefaultRenderer(Object.class, new PlainTextCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                // `column` is a view index; every check below uses the model index.
                int modelCol = t.convertColumnIndexToModel(column);
                // The model column is passed to the base renderer too, so it sees the same index
                // as the checks below.
                JLabel label = (JLabel) super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, modelCol);

                // Only category columns get an accent, looked up by their displayed label. The
                // leading Year/Age columns and the two trailing columns use the plain stripe.
                Color accent = (modelCol >= flowStart && modelCol < flowStart + cellCount) ? UiTheme.colorForCategory(cellNames[modelCol - flowStart]) : null;
                if (isSelected) {
                    label.setFont(label.getFont().deriveFont(Font.BOLD));
                }
                // Background priority is selection first, then the row DragLock reports as
                // hovered, then the accent shade alternating by row, then plain stripes.
                if (isSelected) {
                    label.setBackground(table.getSelectionBackground());
                } else if (row == DragLock.getHoverRow(t)) {
                    label.setBackground(DragLock.hoverBarColor);
                } else if (accent != null) {
                    label.setBackground(UiTheme.shade(accent, row % 2 != 0));
                } else {
                    label.setBackground(row % 2 == 0 ? UiTheme.surfaceColor : altRowColor);
                }

                if (modelCol == spColumn) {
                    label.setForeground(isSelected ? UiTheme.textColor : neutralText);
                } else if (modelCol == incColumn) {
                    // Income colouring applies only when the year has a target above half a pound.
                    // Example: income 30,000 against a target of 28,000 gives 2,000 and the label
                    // colour. A severe shortfall or running out of money takes precedence, and
                    // income at or below the target stays neutral.
                    if (!isSelected && row < projections.size() && projections.get(row).effectiveTargetIncome > 0.5) {
                        double shortfall = projections.get(row).income - projections.get(row).effectiveTargetIncome;
                        if (projections.get(row).severeShortfall) label.setForeground(UiTheme.panelColor);
                        else if (projections.get(row).ranOutOfMoney) label.setForeground(UiTheme.errorColor);
                        else if (shortfall > 0.5) label.setForeground(UiTheme.labelColor);
                        else label.setForeground(neutralText);
                    } else {
                        label.setForeground(isSelected ? UiTheme.textColor : neutralText);
                    }
                } else if (modelCol == totalColumn) {
                    label.setForeground(isSelected ? UiTheme.textColor : Theme.emphasisText);
                } else if (!isSelected && modelCol >= flowStart && value instanceof String) {
                    // Other cash cells are coloured by sign once the pound sign and commas are
                    // stripped. "£-500" becomes "-500" and parses as negative; "£1,200" becomes
                    // 1200 and is positive. Text with no number fails to parse and gets the normal
                    // text colour.
                    String s = ((String) value).replace("\u00A3", "").replace(",", "").trim();
                    try {
                        // When the text does not start with a minus, every character other than a
                        // digit or minus is removed first, so a leading plus or other marks do not
                        // stop the parse.
                        long n = Long.parseLong(s.startsWith("-") ? s : s.replaceAll("[^\\-0-9]", ""));
                        if (n < 0) label.setForeground(UiTheme.panelColor);
                        else if (n > 0) label.setForeground(UiTheme.labelColor);
                        else label.setForeground(UiTheme.borderColor);
                    } catch (NumberFormatException e) {
                        label.setForeground(UiTheme.textColor);
                    }
                } else {
                    label.setForeground(UiTheme.textColor);
                }
                // A year that ran out of money overrides the colour chosen above in every column
                // of the row, unless the row is selected.
                if (!isSelected && row < projections.size()) {
                    YearProjection proj = projections.get(row);
                    if (proj.ranOutOfMoney) {
                        label.setForeground(proj.severeShortfall ? UiTheme.panelColor : UiTheme.errorColor);
                    }
                }
                // Rows from the horizon year on have their text blended with the background at a
                // ratio of 0.55. This runs after all other colouring, so it also applies to
                // selected rows.
                if (row < projections.size() && projections.get(row).year >= horizonYear) {
                    label.setForeground(ChartUtils.blendColor(label.getForeground(), label.getBackground(), 0.55));
                }
                label.setHorizontalAlignment(modelCol < flowStart ? SwingConstants.CENTER : SwingConstants.RIGHT);
                // Clears any tooltip text on the label; the table's getToolTipText override
                // supplies the tooltips.
                label.setToolTipText(null);
                return label;
            }
        });

        // Styling sizes columns by model position, so it must run before applyColumnVisibility
        // removes any columns.
        styleTable(table, columns, projections, owners);
        DragLock.bindTable(table, projections, owners);

        JScrollPane sc = new JScrollPane(table);
        sc.getViewport().setBackground(UiTheme.surfaceColor);
        sc.setBorder(BorderFactory.createEmptyBorder());

        // Saves the five checkbox states and rebuilds every row from the cached categories. The
        // new values are written into the existing model cell by cell, because the model keeps the
        // array the table was made with, so replacing dataRef alone would not change what shows.
        ActionListener refresh = e -> {
        	boolean t = taxCheck.isSelected();
        	boolean v = valueCheck.isSelected();
        	boolean r = receivedCheck.isSelected();
        	boolean m = movedCheck.isSelected();
        	boolean s = spendingCheck.isSelected();
        	state.put("dcChartTax", t);
        	state.put("dcChartReceived", r);
        	state.put("dcChartValueChanges", v);
        	state.put("dcChartMoved", m);
        	state.put("dcChartSpending", s);
        	Object[][] next = buildDebitsCreditsRows(getLatestFilter, projections, cached, df, cellCount, categories,
                    columns, omitAgeColumn, true, v, r, m, s, expensesByYear);
        	dataRef[0] = next;
        	for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
                for (int entryIndex = 0; entryIndex < table.getModel().getColumnCount(); entryIndex++) {
                    table.getModel().setValueAt(next[rowIndex][entryIndex], rowIndex, entryIndex);
                }
            }
        	// The snapshot is updated after the rows are rebuilt and before the cache is dropped,
        	// so the next hover builds tooltips from the same filters as the rows.
        	cachedSnapshot[0] = t;
        	cachedSnapshot[1] = v;
        	cachedSnapshot[2] = r;
        	cachedSnapshot[3] = m;
        	cachedSnapshot[4] = s;
        	// Drop the cached tooltips so they are rebuilt with the new filters.
        	tipByRef[0] = new String[projections.size()][cellTextCols];
        	tipFilled[0] = new boolean[projections.size()][cellTextCols];
        	table.repaint();
        	DragLock.resetSelection();
        };
        // Lets other code rerun the refresh, rebuilding rows and tooltips, without a checkbox
        // event; the listener ignores its event, so null is accepted.
        table.putClientProperty("dc.retip", (Runnable) () -> refresh.actionPerformed(null));
        taxCheck.addActionListener(refresh);
        valueCheck.addActionListener(refresh);
        receivedCheck.addActionListener(refresh);
        movedCheck.addActionListener(refresh);
        spendingCheck.addActionListener(refresh);
        // Visibility is matched against the display labels, because those are the header values.
        // It reads the same dcChartVisibility flags as the filter above.
        applyColumnVisibility(table, visibilityPredicate(LegendComponents.getBooleanArray(state, "dcChartVisibility", allCellNames.length), allCellNames2));

        // Setting the box in code fires no ActionEvent, so refresh is called directly and the
        // link's listeners are not told, which stops linked panels from calling each other back.
        TaxToggleLink taxLink = new TaxToggleLink(v -> {
            taxCheck.setSelected(v);
            refresh.actionPerformed(null);
        });
        // On each user click, every linked panel is told the box's new state.
        taxCheck.addActionListener(e -> taxLink.listeners.forEach(l -> l.accept(taxCheck.isSelected())));
        // Stored on the table so code holding the table can find the link and wire panels
        // together.
        table.putClientProperty("resultsTables.taxLink", taxLink);

        JButton exportButton = createExportButton();
        exportButton.setToolTipText("Export the values currently shown (following the ticked checkboxes above)," +
                " plus each row's full fund-movement breakdown, to a CSV file.");
        // Exports from the live table, so the CSV follows the visible columns and the current
        // checkbox state.
        exportButton.addActionListener(e -> exportCsv((Component) e.getSource(), table, columns, projections, "Debits and Credits.csv"));
        return wrapTablePanel(sc, exportButton, filters, null);
    }

    /**
     * Stores the export button, the optional left component and the heading as client properties
     * rather than laying them out; the panel itself holds only the scroll pane in its centre.
     */
    static JPanel wrapTablePanel(JScrollPane scroll, JButton exportBtn, JComponent leftComponent, String leftHeading) {
        ScrollSync.track(scroll);

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(UiTheme.baseTextColor);
        panel.add(scroll, BorderLayout.CENTER);
        panel.putClientProperty("resultsTables.exportButton", exportBtn);
        panel.putClientProperty("resultsTables.titleLeft", leftComponent);
        panel.putClientProperty("resultsTables.titleHeading", leftHeading);
        return panel;
    }

    /** Maps each {@link ResultsPanelBuilder#dcChartLabels} entry to its Debits and Credits column. */
    static int[] debitsCreditsColumnIndexes() {
        // Entry k is the column group for category k. buildDebitsCreditsRows and cellTooltip use
        // it to fold several categories into one cell, and categories past its end map to
        // themselves.
        return CategoryMapper.groupIndexes(ResultsPanelBuilder.debitCreditLabels, CategoryMapper.ReportKind.DEBITS_CREDITS, DetailLevel.current());
    }

    static String[] headerLabels(String[] cellNames, boolean omitAge) {
        // For cellNames {"Savings", "ISA"} with omitAge false this gives {"Year", "Age", "Savings",
        // "ISA", "Expenses", "Income (post-tax)"}. With omitAge true the "Age" entry is absent.
        int flowStart = omitAge ? 1 : 2;
        // Two fixed columns follow the category cells, so the array is flowStart plus the cell
        // count plus two long.
        String[] res = new String[flowStart + cellNames.length + 2];
        res[0] = "Year";
        if (!omitAge) res[1] = "Age";
        System.arraycopy(cellNames, 0, res, flowStart, cellNames.length);
        res[flowStart + cellNames.length] = "Expenses";
        res[flowStart + cellNames.length + 1] = "Income (post-tax)";
        return res;
    }

    /**
     * Builds the debits and credits grid for the given filter flags: Year, optional Age, one
     * formatted amount per shown category, then one-off expenses and post-tax income. Each row has
     * exactly columns.length entries, matching the layout from headerLabels.
     */
    static Object[][] buildDebitsCreditsRows(Predicate<String> checkCells,
                                                         List<YearProjection> projections,
                                                         Category[][] cached,
                                                         NumberFormat df,
                                                         int cellCount,
                                                         int[] categories,
                                                         String[] columns,
                                                         boolean omitAgeColumn,
                                                         boolean includeTotal,
                                                         boolean extractValueChanges,
                                                         boolean extractReceived,
                                                         boolean extractTransfers,
                                                         boolean extractSpending,
                                                         Map<Integer, List<Expense>> expensesByYear) {
        int flowStart = omitAgeColumn ? 1 : 2;
        int[] indexMap = debitsCreditsColumnIndexes();
        Object[][] data = new Object[projections.size()][columns.length];
        for (int i = 0; i < projections.size(); i++) {
            YearProjection yp = projections.get(i);
            data[i][0] = yp.year;
            if (!omitAgeColumn) data[i][1] = yp.age;
            Category[] cats = cached[i];
            // A cell sums every category that maps to it.
            for (int cell = 0; cell < cellCount; cell++) {
                int catIdx = categories[cell];
                // A category index past the year's category array yields "£0" rather than an
                // error.
                if (catIdx >= cats.length) {
                    data[i][flowStart + cell] = "\u00A30";
                    continue;
                }
                double amount = 0;
                for (int k = 0; k < cats.length; k++) {
                    // Example: if the map sends categories 2 and 3 to group 2, the cell with index
                    // 2 adds both their nets. A category past the map's end counts only toward its
                    // own index.
                    if ((k < indexMap.length ? indexMap[k] : k) != catIdx) continue;
                    amount += PlanCashflows.categoryNet(
                            checkCells, cats, k, extractValueChanges, extractReceived, extractTransfers, extractSpending);
                }
                data[i][flowStart + cell] = CellText.formatAmount(df, amount);
            }
            // The "Income (post-tax)" column.
            double totalIncome = PlanCashflows.breakdownTotal(yp, cats);
            // Totals at or below half a pound, including negatives, show as "£0" rather than a
            // signed figure.
            data[i][flowStart + cellCount + 1] = totalIncome > 0.5 ? formatPounds(df, totalIncome) : "\u00A30";
            // The "Expenses" column: the non-recurring expenses of this year, inflated.
            List<Expense> yearExpenses = expensesByYear != null ? expensesByYear.get(yp.year) : null;
            if (ExpenseFormatter.hasOneOffExpenses(yearExpenses)) {
                double oneOff = 0;
                for (Expense e : yearExpenses) {
                    // Only non-recurring expenses count, each scaled by the year's cumulative
                    // inflation factor. Example: 10,000 with a factor of 1.2 shows £12,000; a year
                    // with none leaves the cell empty.
                    if (!e.recurring) oneOff += e.amount * yp.cumulativeInflationFactor;
                }
                data[i][flowStart + cellCount] = formatPounds(df, oneOff);
            } else {
                data[i][flowStart + cellCount] = "";
            }
        }
        return data;
    }

    /** The hover tooltip for the given year's row, or null when no row has that year. */
    static String tooltipForYear(List<YearProjection> projections, int year, boolean owners,
                                   int horizonYear,
                                   boolean includeTotal,
                                   boolean extractValueChanges,
                                   boolean extractReceived,
                                   boolean extractTransfers,
                                   boolean extractSpending,
                                   Map<Integer, List<Expense>> expensesByYear) {
        // Linear search in which the first row with that year wins.
        YearProjection row = null;
        for (YearProjection yearRow : projections) {
            if (yearRow.year == year) {
                row = yearRow;
                break;
            }
        }
        if (row == null) return null;
        YearProjection yp = row;
        // The list cannot be empty here, since a matching row was found. The age test is the same
        // one the panel builders use to drop the Age column.
        boolean omitAgeColumn = projections.get(0).age > 2000;
        // The summary is built inside CellText's year-cap scope for horizonYear. When it is null,
        // only the owners' age lines are returned, and these may also be null.
        String whole = CellText.withYearCap(horizonYear, () -> ownerLine(yp,
                owners, omitAgeColumn, includeTotal, extractValueChanges, extractReceived, extractTransfers, extractSpending, expensesByYear));
        return whole != null ? whole : ownerTooltip(yp, null);
    }

    /**
     * The Debits &amp; Credits text of {@code year} for the year details: the row's tooltip under the
     * filters, with the horizon at {@code horizonYear}. The rows are already in the terms shown.
     */
    static String debitsCreditsHtml(List<YearProjection> projections, int year, boolean realTerms, int horizonYear,
                                    boolean includeTotal, boolean extractValueChanges, boolean extractReceived,
                                    boolean extractTransfers, boolean extractSpending,
                                    Map<Integer, List<Expense>> expensesByYear) {
        // The owners flag comes from PlanCashflows.hasOwnerRows on the same rows.
        return tooltipForYear(projections, year, PlanCashflows.hasOwnerRows(projections), horizonYear, includeTotal,
                extractValueChanges, extractReceived, extractTransfers, extractSpending, expensesByYear);
    }

    /**
     * Builds a year's summary HTML, showing the age when the table has an Age column, then appends
     * the year's expense table.
     */
    static String ownerLine(YearProjection yp, boolean owners, boolean omitAgeColumn,
            boolean includeTotal, boolean extractValueChanges,
            boolean extractReceived, boolean extractTransfers,
            boolean extractSpending, Map<Integer, List<Expense>> expensesByYear) {
        return appendOwnerRows(CellText.yearSummaryHtml(yp, null, extractValueChanges, extractReceived, extractTransfers,
                extractSpending, includeTotal, !omitAgeColumn), yp, owners, expensesByYear);
    }

    /** Appends the year's expense table, when there is one, to an HTML tooltip. */
    private static String appendOwnerRows(String html, YearProjection yp, boolean owners,
            Map<Integer, List<Expense>> expensesByYear) {
        List<Expense> yearExpenses = expensesByYear != null ? expensesByYear.get(yp.year) : null;
        // Returns the HTML unchanged when it is null or the year has no expenses. The table is
        // inserted by replacing the closing html tag, so HTML without that tag gets nothing
        // appended.
        if (html == null || yearExpenses == null || yearExpenses.isEmpty()) return html;
        return html.replace("</html>",
                "<br/>" + ExpenseFormatter.yearTableHtml(yearExpenses, yp, owners) + "</html>");
    }

    /** The tooltip under any cell. */
    static String cellTooltip(List<YearProjection> projections,
                            Category[][] cached,
                            NumberFormat df,
                            int cellCount,
                            int[] categories,
                            boolean owners,
                            boolean omitAgeColumn,
                            boolean includeTotal,
                            boolean extractValueChanges,
                            boolean extractReceived,
                            boolean extractTransfers,
                            boolean extractSpending,
                            Map<Integer, List<Expense>> expensesByYear,
                            int row, int column) {
        int flowStart = omitAgeColumn ? 1 : 2;
        YearProjection yp = projections.get(row);
        Category[] cats = cached[row];
        // In every mode except by-type, the Year and Age cells show the mode's summary; in by-type
        // mode they fall through to the owner line and the breakdown below.
        if (column == 0 || !omitAgeColumn && column == 1) {
            ReportView mode = ReportViewState.getMode();
            if (mode != ReportView.BY_TYPE) {
                Predicate<String> filter = CellText.defaultFilter();
                // The previous year's row, when there is one, goes to the summary; the first row
                // gets null.
                YearSummary s = YearSummary.summarise(yp, row > 0 ? projections.get(row - 1) : null, cats, filter,
                        new DisplayOptions(extractReceived, extractSpending, extractTransfers, extractValueChanges, includeTotal));
                boolean pastHorizon = yp.year >= CellText.horizonYear();
                return appendOwnerRows(mode == ReportView.BY_SOURCE
                        ? ReportHtml.buildBreakdownHtml(s, cats, filter, CellText.yearLabel(yp), pastHorizon, yp)
                        : ReportHtml.buildSummaryHtml(s, CellText.yearLabel(yp), pastHorizon, null, yp, filter),
                        yp, owners, expensesByYear);
            }
        }
        if (column == 0) return ownerLine(yp, owners, omitAgeColumn, includeTotal, extractValueChanges, extractReceived, extractTransfers, extractSpending, expensesByYear);
        if (!omitAgeColumn && column == 1) return appendOwnerRows(CellText.summaryBreakdown(yp, null,
                extractValueChanges, extractReceived, extractTransfers, extractSpending, includeTotal), yp, owners, expensesByYear);

        List<Expense> yearExpenses = expensesByYear != null ? expensesByYear.get(yp.year) : null;
        if (column >= flowStart && column < flowStart + cellCount) {
            int catIdx = categories[column - flowStart];
            // The same guard as the row builder: an index past the year's categories has no
            // tooltip.
            if (catIdx >= cats.length) return null;
            // A column fed by several categories has no single breakdown to show.
            int[] indexMap = debitsCreditsColumnIndexes();
            // Example: if the map sends category 3 into group 2, the column for category 2 gets no
            // tooltip, because its figure is a sum.
            for (int k = 0; k < indexMap.length; k++) {
                if (k != catIdx && indexMap[k] == catIdx) return null;
            }
            // The State Pension cell shows its single value rather than a breakdown.
            if (catIdx == 6) {
                return CellText.cellValue(df, yp, cats[catIdx], null);
            }
            if (catIdx == 14) {
                return "<html>Buying power lost to inflation this year: inflation on what you held at the"
                 + "<br/>start of the year, allowing for this year's income and spending"
                 + "<br/>being counted at start-of-year prices.</html>";
            }
            // Salary, Rental and DB/Annuity cells use the detail form that takes no value-changes
            // flag.
            if (catIdx == 9 || catIdx == 10 || catIdx == 11) {
                return CellText.cellDetail(df, yp, cats[catIdx], null, extractReceived, extractTransfers, extractSpending, includeTotal);
            }
            // Other categories get the full detail, passing the covered top-ups summed from
            // category 1 (Savings), or 0 when there is no such category.
            double spAnnual = cats.length > 1 ? PlanCashflows.sumCoveredTopUps(cats[1]) : 0;
            return CellText.detailText(df, yp, cats[catIdx], extractValueChanges, extractReceived, extractTransfers, extractSpending, includeTotal, spAnnual, null, null);
        }
        if (column == flowStart + cellCount) {
            // The Expenses tooltip lists the year's expenses only when there are one-off ones,
            // which is also when the cell shows a figure.
            if (!ExpenseFormatter.hasOneOffExpenses(yearExpenses)) return null;
            return "<html>" + ExpenseFormatter.yearTableHtml(yearExpenses, yp, owners) + "</html>";
        }
        if (column == flowStart + cellCount + 1) {
            // The income tooltip gets the expense table appended when the total text exists and
            // the year has one-off expenses.
            String totalTip = CellText.totalText(df, yp, cats, null);
            if (totalTip != null && ExpenseFormatter.hasOneOffExpenses(yearExpenses)) {
                totalTip = totalTip.replace("</html>",
                        "<br/>" + ExpenseFormatter.yearTableHtml(yearExpenses, yp, owners) + "</html>");
            }
            return totalTip;
        }
        return null;
    }

    /** Header styling: category columns get their category colour behind the heading. */
    static void styleHeader(JTableHeader header, String[] columns) {
        TableColumnSizer.installDividerAutoFit(header);

        TableCellRenderer base = header.getDefaultRenderer();
        // Wraps the header's existing renderer, so its look is kept and only colours change. The
        // table argument may be null, in which case the view index is used as is.
        header.setDefaultRenderer((JTable t, Object v, boolean sel, boolean focus, int r, int c) -> {
            Component comp = base.getTableCellRendererComponent(t, v, sel, focus, r, c);
            comp.setForeground(UiTheme.textColor);
            // `c` is a view index; use the model index for all comparisons below.
            int modelCol = t != null ? t.convertColumnIndexToModel(c) : c;
            Color accent = (modelCol >= 0 && modelCol < columns.length) ? UiTheme.colorForCategory(columns[modelCol]) : null;
            // Only headers whose text has a category colour are made opaque and tinted; the others
            // keep the base renderer's background.
            if (accent != null && comp instanceof JComponent jc) {
                jc.setOpaque(true);
                jc.setBackground(UiTheme.tint(accent));
            }
            return comp;
        });
    }

    /**
     * Applies the shared font, grid, selection and header look, then sizes each column. The debits
     * and credits panel uses it; other tables get the same setup in buildScrollPane.
     */
    static void styleTable(JTable table, String[] columns, List<YearProjection> projections, boolean owners) {
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        FocusRing.bindTabNavigation(table);
        table.setFont(Theme.font(Font.PLAIN, 12));
        TableColumnSizer.fitRowHeight(table, 9);
        table.setGridColor(gridColor);
        table.setShowGrid(true);
        table.setIntercellSpacing(new Dimension(1, 1));
        table.setSelectionBackground(DragLock.selectedBarColor);
        table.setSelectionForeground(UiTheme.textColor);

        JTableHeader header = table.getTableHeader();
        header.setFont(Theme.font(Font.BOLD, 12));
        header.setBackground(headerBackground);
        header.setForeground(UiTheme.textColor);
        header.setReorderingAllowed(false);
        styleHeader(header, columns);

        // Size each column to its header and the first rows of its contents.
        for (int c = 0; c < columns.length; c++) {
            // Width is the largest of 90 pixels, the header's preferred width plus 24, and the
            // widest of the first 50 rows plus 12. Example: a 70-pixel header gives 94 unless a
            // cell in those rows needs more.
            int width = Math.max(90,
                    header.getDefaultRenderer()
                            .getTableCellRendererComponent(table, table.getColumnModel().getColumn(c).getHeaderValue(), false,
                                    false, 0, c).getPreferredSize().width + 24);
            for (int r = 0; r < Math.min(table.getRowCount(), 50); r++) {
                width = Math.max(width,
                        table.prepareRenderer(table.getCellRenderer(r, c), r, c).getPreferredSize().width + 12);
            }
            table.getColumnModel().getColumn(c).setPreferredWidth(width);
        }
    }

    /**
     * Builds the balances table: Year, optional Age, Net Worth, then one column per asset with
     * data, each summing the year's asset amounts that map to it.
     */
    static JComponent buildBalancesPanel(List<YearProjection> projections, boolean owners, int horizonYear,
            Map<Integer, List<Expense>> expensesByYear, Map<String, Object> state) {
        NumberFormat df = NumberFormat.getIntegerInstance(Locale.UK);
        String[] assetLabels = {"Pension", "Savings", "Gilts", "Bonds", "ISA", "GIA", "Property"};
        // Each label's category index, for the cell tooltips.
        int[] balanceIndexes = {0, 1, 2, 3, 4, 5, 7};
        String[] assetLabels2 = {"DC pension", "Savings", "Gilts", "Bonds", "ISA", "GIA", "Property"};
        // The group index of each asset label at the current detail level. An asset column sums
        // every asset whose group equals that column's label position.
        int[] balanceIndexes2 = CategoryMapper.groupIndexes(assetLabels2, CategoryMapper.ReportKind.BALANCES, DetailLevel.current());
        String[] assetLabels3 = CategoryMapper.isNotHigh(DetailLevel.current())
                ? CategoryMapper.labelsFor(assetLabels2, CategoryMapper.ReportKind.BALANCES, DetailLevel.current())
                : assetLabels;
        // The has-data flags are combined by group, so a merged column appears when any asset in
        // its group has data.
        boolean[] assetPosition = CategoryMapper.mergeFlags(LegendComponents.computeHasData(projections, assetLabels), balanceIndexes2);
        boolean omitAgeColumn = !projections.isEmpty() && projections.get(0).age > 2000;

        int flowStart = omitAgeColumn ? 1 : 2;
        List<String> cols = new ArrayList<>();
        cols.add("Year");
        if (!omitAgeColumn) cols.add("Age");
        cols.add("Net Worth");
        List<Integer> kept = new ArrayList<>();
        for (int i = 0; i < assetLabels.length; i++) {
            if (!assetPosition[i]) continue;
            cols.add(assetLabels3[i]);
            kept.add(i);
        }
        String[] columns = cols.toArray(new String[0]);
        int[] keptIdx = kept.stream().mapToInt(Integer::intValue).toArray();

        Object[][] data = new Object[projections.size()][columns.length];
        String[][] tips = new String[projections.size()][columns.length];
        for (int i = 0; i < projections.size(); i++) {
            YearProjection yp = projections.get(i);
            data[i][0] = yp.year;
            if (!omitAgeColumn) data[i][1] = yp.age;
            data[i][flowStart] = formatPounds(df, yp.netWorth);
            List<Expense> yearExpenses = expensesByYear != null ? expensesByYear.get(yp.year) : null;
            // The Net Worth tooltip lists all of the year's expenses, recurring or not.
            if (yearExpenses != null && !yearExpenses.isEmpty()) {
                tips[i][flowStart] = "<html>" + ExpenseFormatter.yearTableHtml(yearExpenses, yp, owners) + "</html>";
            }
            Category[] cats = PlanCashflows.buildCategories(yp);
            // Covered top-ups from category 1 go into every balance tooltip of the year, or 0 when
            // there is no such category.
            double spAnnual = cats.length > 1 ? PlanCashflows.sumCoveredTopUps(cats[1]) : 0;
            double[] assets = ProjectionChart.amounts(yp, ProjectionChart.Mode.NET_WORTH);
            for (int k = 0; k < keptIdx.length; k++) {
                int col = flowStart + 1 + k;
                int src = keptIdx[k];
                double total = 0;
                int sources = 0;
                // Example: if Gilts and Bonds both map to the Gilts position, that column shows
                // their total with sources at 2 and gets no tooltip; a position nothing maps to
                // shows £0.
                for (int j = 0; j < assets.length; j++) {
                    if (balanceIndexes2[j] == src) {
                        total += assets[j];
                        sources++;
                    }
                }
                data[i][col] = formatPounds(df, total);
                // Only a column fed by a single source gets a breakdown tooltip.
                int catIdx = balanceIndexes[src];
                if (sources == 1 && catIdx < cats.length) {
                    tips[i][col] = CellText.balanceDetailText(df, yp, cats[catIdx], true, true, true, true,
                            spAnnual, null, null);
                }
            }
        }

        JScrollPane scroll = configureScrollTable(data, columns, projections, tips, owners, horizonYear);
        JTable built = (JTable) scroll.getViewport().getView();
        JButton exportButton = createExportButton();
        exportButton.setToolTipText("Export the values currently shown, plus each row's full fund-movement breakdown, to a CSV file.");
        exportButton.addActionListener(e -> exportCsv((Component) e.getSource(), built, columns, projections, "Balances.csv"));
        // Applied after configureScrollTable has sized every column, and matched against the
        // display labels.
        applyColumnVisibility(built, visibilityPredicate(LegendComponents.getBooleanArray(state, "balancesVisibility", assetLabels.length), assetLabels3));
        return wrapTablePanel(scroll, exportButton, null, null);
    }

    /**
     * Builds the income table: Year, optional Age, Total Income, Target spending, one column per
     * income source with data, and Moved. A tax toggle can refill the values with or without the
     * taxes added in.
     */
    static JComponent buildIncomePanel(List<YearProjection> projections, boolean owners, int horizonYear,
            Map<Integer, List<Expense>> expensesByYear, Map<String, Object> state) {
        NumberFormat df = NumberFormat.getIntegerInstance(Locale.UK);
        String[] labels = {"Salary", "State Pension", "DC pension", "Savings", "Gilts", "Bonds", "ISA", "GIA", "Rental", "Equity release",
                "Inheritance", "DB/Annuity"};
        int[] pIdx = CategoryMapper.groupIndexes(labels, CategoryMapper.ReportKind.INCOME, DetailLevel.current());
        String[] shownLabels = CategoryMapper.labelsFor(labels, CategoryMapper.ReportKind.INCOME, DetailLevel.current());
        boolean[] present = CategoryMapper.mergeFlags(LegendComponents.computeHasData(projections, labels), pIdx);
        boolean omitAgeColumn = !projections.isEmpty() && projections.get(0).age > 2000;

        int flowStart = omitAgeColumn ? 1 : 2;
        List<String> cols = new ArrayList<>();
        cols.add("Year");
        if (!omitAgeColumn) cols.add("Age");
        cols.add("Total Income");
        cols.add("Target spending");
        List<Integer> kept = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            if (!present[i]) continue;
            cols.add(shownLabels[i]);
            kept.add(i);
        }
        cols.add("Moved");
        String[] columns = cols.toArray(new String[0]);
        int[] keptIdx = kept.stream().mapToInt(Integer::intValue).toArray();

        Object[][] data = new Object[projections.size()][columns.length];
        String[][] tips = new String[projections.size()][columns.length];

        // Fills the rows, with or without the taxes added into the amounts.
        BiConsumer<Object[][], Boolean> apply = (next, withTax) -> {
            for (int i = 0; i < projections.size(); i++) {
                YearProjection yp = projections.get(i);
                double[] amount = ProjectionChart.copyAmounts(yp, ProjectionChart.amounts(yp, ProjectionChart.Mode.INCOME));
                double[] tax = ProjectionChart.chargeAmounts(yp);
                double[] payout = ProjectionChart.creditAmounts(yp);
                // Charges and credits are added together into one per-source tax figure.
                for (int k = 0; k < tax.length && k < payout.length; k++) tax[k] += payout[k];
                if (withTax) {
                    for (int k = 0; k < labels.length && k < tax.length; k++) amount[k] += tax[k];
                }
                double advertised = 0;
                // Total Income adds only positive amounts, taken before the group merge. Example:
                // amounts 1,000, -200 and 500 give £1,500.
                for (double v : amount) advertised += Math.max(0, v);
                // Both arrays are trimmed or padded to the label count before merging by group.
                // The merged amounts then overwrite the first labels.length entries, so columns
                // can index by label position.
                double[] mergedAmount = CategoryMapper.mergeAmounts(Arrays.copyOf(amount, labels.length), pIdx);
                double[] mergedTax = CategoryMapper.mergeAmounts(Arrays.copyOf(tax, labels.length), pIdx);
                System.arraycopy(mergedAmount, 0, amount, 0, labels.length);
                next[i][0] = yp.year;
                if (!omitAgeColumn) next[i][1] = yp.age;
                next[i][flowStart] = formatPounds(df, advertised);
                next[i][flowStart + 1] = formatPounds(df, yp.effectiveTargetIncome);
                List<Expense> yearExpenses = expensesByYear != null ? expensesByYear.get(yp.year) : null;
                if (ExpenseFormatter.hasOneOffExpenses(yearExpenses)) {
                    tips[i][flowStart] = "<html>" + ExpenseFormatter.yearTableHtml(yearExpenses, yp, owners) + "</html>";
                }
                for (int k = 0; k < keptIdx.length; k++) {
                    int src = keptIdx[k];
                    int col = flowStart + 2 + k;
                    next[i][col] = formatPounds(df, amount[src]);
                    tips[i][col] = null;
                    // A tooltip appears only where the merged tax exceeds half a pound. It shows
                    // the amount with the tax taken back out when the tax was added in. Example:
                    // 10,000 shown with 1,500 tax gives a tooltip of £8,500.
                    if (mergedTax[src] > 0.5) {
                        tips[i][col] = "<html><table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">"
                         + UiTheme.tableRow(shownLabels[src] + ProjectionChart.suffix(mergedTax[src], false, false),
                                        formatPounds(df, amount[src] - (withTax ? mergedTax[src] : 0)))
                         + "</table></html>";
                    }
                }
                // Moved is always the last column, after however many source columns were kept.
                int movedCol = flowStart + 2 + keptIdx.length;
                next[i][movedCol] = formatPounds(df, ProjectionChart.netIncome(yp));
                tips[i][movedCol] = ProjectionChart.breakdownHtml(yp, df, owners);
            }
        };
        // The first fill uses the saved incomeIncludeTaxes setting, defaulting to taxes included.
        apply.accept(data, LegendComponents.getBoolean(state, "incomeIncludeTaxes", true));

        JScrollPane scroll = configureScrollTable(data, columns, projections, tips, owners, horizonYear);
        JTable built = (JTable) scroll.getViewport().getView();
        JButton exportButton = createExportButton();
        exportButton.setToolTipText("Export the values currently shown to a CSV file.");
        exportButton.addActionListener(e -> exportCsv((Component) e.getSource(), built, columns, projections, "Income.csv"));
        // Moved and Target spending have their own state keys. Other headers, including Year and
        // Total Income, go through the incomeVisibility flags, which show any label not in the
        // list. State is read on every call, so a refresh sees current values.
        applyColumnVisibility(built, name -> {
            if ("Moved".equals(name)) return LegendComponents.getBoolean(state, "incomeSurplusVisible", true);
            if ("Target spending".equals(name)) return LegendComponents.getBoolean(state, "incomeTargetLineVisible", true);
            return visibilityPredicate(LegendComponents.getBooleanArray(state, "incomeVisibility", labels.length), shownLabels).test(name);
        });
        // The tax link refills the existing table's values in place.
        built.putClientProperty("resultsTables.taxLink", new TaxToggleLink(v -> {
            // Builds a full new grid and copies it into the existing model cell by cell, so column
            // sizes and visibility set earlier are kept.
            Object[][] next = new Object[projections.size()][columns.length];
            apply.accept(next, v);
            for (int r = 0; r < next.length; r++) {
                for (int c = 0; c < columns.length; c++) {
                    built.getModel().setValueAt(next[r][c], r, c);
                }
            }
            built.repaint();
        }));
        return wrapTablePanel(scroll, exportButton, null, null);
    }

    /**
     * Builds the inheritance-tax table: one row per simulated year with the gross estate,
     * the net inherited and the inheritance tax due.
     *
     * @param projections     the per-year figures the chargeable estate is computed from
     * @param horizonYear     the year from which rows are faded
     */
    static JComponent buildInheritanceTaxPanel(List<YearProjection> projections,
                                                     boolean passingHomeToDescendants,
                                                     boolean spouseInheritsEstate,
                                                     boolean owners,
                                                     int horizonYear,
                                                     String source,
                                                     OwnershipForm.OwnershipState ownership, boolean jointMode, Map<String, Object> state) {
        NumberFormat df = NumberFormat.getIntegerInstance(Locale.UK);
        boolean omitAgeColumn = !projections.isEmpty() && projections.get(0).age > 2000;
        int flowStart = omitAgeColumn ? 1 : 2;
        String[] columns = omitAgeColumn
                ? new String[]{"Year", "Chargeable Estate", "Net Inherited", "Inheritance Tax Due"}
                : new String[]{"Year", "Age", "Chargeable Estate", "Net Inherited", "Inheritance Tax Due"};

        Object[][] data = new Object[projections.size()][columns.length];
        for (int i = 0; i < projections.size(); i++) {
            YearProjection yp = projections.get(i);
            // netEstateAfterTax is stored as chargeableEstate and shown as Net Inherited; the
            // Chargeable Estate column adds the tax back. Example: 800,000 after 200,000 tax shows
            // £1,000,000, £800,000 and £200,000.
            double chargeableEstate = InheritanceTaxCalculator.netEstateAfterTax(yp, passingHomeToDescendants, spouseInheritsEstate);
            double tax = InheritanceTaxCalculator.inheritanceTax(yp, passingHomeToDescendants, spouseInheritsEstate);
            data[i][0] = yp.year;
            if (!omitAgeColumn) data[i][1] = yp.age;
            data[i][flowStart] = formatPounds(df, chargeableEstate + tax);
            data[i][flowStart + 1] = formatPounds(df, chargeableEstate);
            data[i][flowStart + 2] = formatPounds(df, tax);
        }
        // No tips grid is given, so only the Year column can have a tooltip, from the owners'
        // ages. The visibility flags live under inheritanceTaxVisibility.
        JComponent component = configureSimpleTable(data, columns, projections, owners, "InheritanceTax.csv", horizonYear, source, ownership, jointMode, state, "inheritanceTaxVisibility", null);
        // Outside joint mode, also fade the rows before the horizon year.
        if (!jointMode && horizonYear != Integer.MAX_VALUE) {
            List<JScrollPane> panes = new ArrayList<>();
            // Finds the table through its scroll pane inside the wrapped panel, since
            // configureSimpleTable returns only the panel.
            ChartPanel.collectTables(component, panes);
            for (JScrollPane pane : panes) {
                ((JTable) pane.getViewport().getView()).putClientProperty("ResultsTables.fadeBeforeYear", horizonYear - 1);
            }
        }
        return component;
    }

    /**
     * Builds the "Inheritance for children" table: both people's estates combined on one
     * year-by-year table, counted from the first assumed death.
     */
    static JComponent buildHouseholdInheritancePanel(List<YearProjection> baseRows1,
                                                            boolean firstPassingHomeToDescendants,
                                                            boolean firstSpouseInheritsEstate,
                                                            List<YearProjection> baseRows2,
                                                            boolean secondPassingHomeToDescendants,
                                                            boolean secondSpouseInheritsEstate,
                                                            int s1AssumedDeath,
                                                            int s2AssumedDeath,
                                                            boolean includeInflation,
                                                            List<YearProjection> spendRows1,
                                                            List<YearProjection> spendRows2,
                                                            OwnershipForm.OwnershipState ownership, Map<String, Object> state, String title1, String title2) {
        // With no rows for the first person, a centred message is returned instead of a table.
        if (baseRows1 == null || baseRows1.isEmpty()) {
            JLabel placeholder = new JLabel("No simulation data available.", SwingConstants.CENTER);
            placeholder.setFont(Theme.font(Font.PLAIN, 16));
            return placeholder;
        }
        // In real terms all four row lists are converted, so estate and spending figures are on
        // the same basis.
        List<YearProjection> rows1 = includeInflation
                ?
                RowInflationAdjuster.toRealRows(baseRows1) : baseRows1;
        List<YearProjection> rows2 = includeInflation
                ?
                RowInflationAdjuster.toRealRows(baseRows2) : baseRows2;
        List<YearProjection> spend1 = includeInflation
                ?
                RowInflationAdjuster.toRealRows(spendRows1) : spendRows1;
        List<YearProjection> spend2 = includeInflation
                ?
                RowInflationAdjuster.toRealRows(spendRows2) : spendRows2;

        // Figures start at the earlier assumed death, and the later one becomes the horizon from
        // which rows fade. On a tie, the first person counts as dying first.
        int first = Math.min(s1AssumedDeath, s2AssumedDeath);
        int horizonYear = Math.max(s1AssumedDeath, s2AssumedDeath);
        boolean leftFirst = s1AssumedDeath <= s2AssumedDeath;
        boolean rightFirst = !leftFirst;

        NumberFormat df = NumberFormat.getIntegerInstance(Locale.UK);
        boolean omitAgeColumn = rows1.get(0).age > 2000;
        int flowStart = omitAgeColumn ? 1 : 2;
        String[] columns = omitAgeColumn
                ? new String[]{"Year", "Combined Chargeable Estate", "Net Inherited", "Inheritance Tax Due"}
                : new String[]{"Year", "Age", "Combined Chargeable Estate", "Net Inherited", "Inheritance Tax Due"};

        Object[][] data = new Object[rows1.size()][columns.length];
        String[][] tips = new String[rows1.size()][columns.length];
        for (int i = 0; i < rows1.size(); i++) {
            // Rows are paired by position, so the second person's list must have at least as many
            // rows as the first's once the first death year is reached.
            YearProjection yp1 = rows1.get(i);

            data[i][0] = yp1.year;
            // The Year tooltip gives both people's ages, the second only when their list reaches
            // this row.
            tips[i][0] = "<html>" + ownerLabel(title1, yp1)
                         + (i < rows2.size() ? "<br/>" + ownerLabel(title2, rows2.get(i)) : "")
                         + "</html>";

            if (!omitAgeColumn) data[i][1] = yp1.age;
            double left = 0, right = 0;
            // Years before the first death leave both figures at zero.
            if (yp1.year >= first) {
                YearProjection eff1 = SeriesSelector.pickYear(rows1, spend1, s1AssumedDeath, rightFirst, i);
                YearProjection eff2 = SeriesSelector.pickYear(rows2, spend2, s2AssumedDeath, leftFirst, i);

                // Liquid assets are suppressed only for the person who dies first (the first
                // person on a tie), and only from their death year.
                boolean suppressLiquidAfter1 = !rightFirst && yp1.year >= s1AssumedDeath;
                boolean suppressLiquidAfter2 = !leftFirst && rows2.get(i).year >= s2AssumedDeath;
                double[] rates1 = SeriesSelector.estateAndTax(eff1, firstPassingHomeToDescendants, firstSpouseInheritsEstate, suppressLiquidAfter1);
                double[] rates2 = SeriesSelector.estateAndTax(eff2, secondPassingHomeToDescendants, secondSpouseInheritsEstate, suppressLiquidAfter2);
                // Index 0 of each pair is summed into Net Inherited and index 1 into Inheritance
                // Tax Due; the combined column adds the two.
                left = rates1[0] + rates2[0];
                right = rates1[1] + rates2[1];
            }

            data[i][flowStart] = formatPounds(df, left + right);
            data[i][flowStart + 1] = formatPounds(df, left);
            data[i][flowStart + 2] = formatPounds(df, right);
        }

        // Passes jointMode as true, which shapes the ownership panel, and the later death year as
        // the horizon for fading.
        return configureSimpleTable(data, columns, rows1, includeInflation, "HouseholdInheritanceTax.csv", horizonYear, "Inheritance for children", ownership, true, state, "householdInheritanceTaxVisibility", tips);
    }

    /**
     * Shared back half of the inheritance tables above: {@link #configureScrollTable},
     * the export button, the visibility rule for the two result columns, and {@link #wrapTablePanel}.
     */
    static JComponent configureSimpleTable(Object[][] data,
                                          String[] columns,
                                          List<YearProjection> projections,
                                          boolean owners,
                                          String csvFileName,
                                          int horizonYear,
                                          String source,
                                          OwnershipForm.OwnershipState ownership, boolean jointMode, Map<String, Object> state, String visibilityKey, String[][] tips) {
        // The flags under visibilityKey cover only Net Inherited and Inheritance Tax Due, so Year,
        // Age and the estate column always show.
        JScrollPane scroll = configureScrollTable(data, columns, projections, tips, owners, horizonYear);
        JTable built = (JTable) scroll.getViewport().getView();
        JButton exportButton = createExportButton();
        exportButton.setToolTipText("Export the values currently shown to a CSV file.");
        exportButton.addActionListener(e -> exportCsv((Component) e.getSource(), built, columns, projections, csvFileName));
        applyColumnVisibility(built, visibilityPredicate(LegendComponents.getBooleanArray(state, visibilityKey, 2), new String[]{"Net Inherited", "Inheritance Tax Due"}));
        // The ownership panel and its heading are added only when ownership state is given.
        return wrapTablePanel(scroll, exportButton,
                ownership != null ? OwnershipForm.buildOwnershipPanel(ownership, jointMode) : null,
                ownership != null ? source : null);
    }

    /** The "Export CSV" button, with an icon sized to its font. */
    static JButton createExportButton() {
        // The icon size follows the font's ascent minus two, never below 9 pixels.
        JButton button = createButton("Export CSV");
        button.setIcon(AppIcons.markerIcon(
                Math.max(9, button.getFontMetrics(button.getFont()).getAscent() - 2), UiTheme.textColor));
        button.setIconTextGap(8);
        return button;
    }

    /**
     * A plain themed button with a one-pixel line border and 4 by 12 padding; createExportButton
     * builds on it.
     */
    static JButton createButton(String text) {
        JButton button = new JButton(text);
        button.setFont(Theme.font(Font.PLAIN, 12));
        button.setFocusPainted(false);
        button.setBackground(UiTheme.surfaceColor);
        button.setForeground(UiTheme.textColor);
        button.setBorder(new CompoundBorder(
                new LineBorder(Theme.borderTint, 1),
                new EmptyBorder(4, 12, 4, 12)
        ));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    /** Writes the table's display values, plus each row's fund-movement summary, to a user-chosen file. */
    static void exportCsv(Component parent, JTable table, String[] columns, List<YearProjection> projections, String defaultFileName) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Export to CSV");
        chooser.setSelectedFile(new File(defaultFileName));
        chooser.setFileFilter(new FileNameExtensionFilter("CSV files (*.csv)", "csv"));
        // Cancelling or closing the dialog exports nothing.
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return;

        File file = chooser.getSelectedFile();
        // A name lacking a .csv ending in any case gets one appended: "plan" becomes "plan.csv",
        // while "PLAN.CSV" is kept.
        if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".csv")) {
            file = new File(file.getParentFile(), file.getName() + ".csv");
        }
        // The check runs after the extension is added, so it checks the file that will actually be
        // written.
        if (file.exists()) {
            int overwrite = JOptionPane.showConfirmDialog(parent, file.getName() + " already exists. Overwrite?", "Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (overwrite != JOptionPane.YES_OPTION) return;
        }

        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // UTF-8 byte order mark.
            writer.write('\uFEFF');
            // Uses the table's view columns, so hidden columns are left out and the headers are
            // the display labels.
            int numCols = table.getColumnCount();
            String[] headers = new String[numCols + 1];
            for (int c = 0; c < numCols; c++) headers[c] = table.getColumnName(c);
            headers[numCols] = "All Fund Movements";
            writer.write(toCsvLine(headers));
            // Whether the summary uses ages depends on the header array passed in, not on which
            // columns are showing.
            boolean byAge = Arrays.asList(columns).contains("Age");
            // Stops at whichever runs out first, the table's rows or the projections.
            for (int r = 0; r < table.getRowCount() && r < projections.size(); r++) {
                String[] cells = new String[numCols + 1];
                for (int c = 0; c < numCols; c++) {
                    Object v = table.getValueAt(r, c);
                    cells[c] = v == null ? "" : v.toString();
                }
                YearProjection yp = projections.get(r);
                // Rows without a plan get an empty summary cell.
                cells[numCols] = yp.plan != null
                        ? stripHtml(CellText.summaryText(yp, null, true, true, true, true, byAge))
                        : "";
                writer.write(toCsvLine(cells));
            }
        } catch (IOException ex) {
            // On failure the error dialog is shown and the completion message is skipped.
            JOptionPane.showMessageDialog(parent, "Failed to export CSV:\n" + ex.getMessage(), "Export Failed", JOptionPane.ERROR_MESSAGE);
            return;
        }
        JOptionPane.showMessageDialog(parent, "Exported to " + file.getAbsolutePath(), "Export Complete", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Serialises one row of values as a single CSV line, terminated with CRLF. */
    static String toCsvLine(String[] fields) {
        // Every field is quoted, numbers included. Example: the fields a and b"c give "a","b""c"
        // followed by CRLF.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(quoteCsvField(fields[i]));
        }
        sb.append("\r\n");
        return sb.toString();
    }

    /** Wraps a single field in double quotes, doubling any embedded double quote. */
    static String quoteCsvField(String value) {
        // Null becomes an empty quoted field.
        if (value == null) value = "";
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /** Flattens an HTML fund-movement summary into plain text for a single CSV cell: drops the
     *  tags, turns line breaks and table rows into newlines, decodes the few entities used, and
     *  removes the leading tab of each line. */
    static String stripHtml(String html) {
        if (html == null) return "";
        String s = html;
        // Example: <tr><td>Pension</td><td>£5</td></tr> becomes a tab, Pension, a tab, £5 and a
        // newline; the final step drops the leading tab.
        s = s.replaceAll("(?i)<tr[^>]*>", "");
        s = s.replaceAll("(?i)</tr>", "\n");
        s = s.replaceAll("(?i)<td[^>]*>", "\t");
        s = s.replaceAll("(?i)</td>", "");
        s = s.replaceAll("(?i)</?table[^>]*>", "");
        s = s.replaceAll("(?i)<br\\s*/?>", "\n");
        s = s.replaceAll("(?i)<hr\\s*/?>", "\n");
        // Only the html, b, i and font tags are removed by name, besides the table markup and line
        // breaks above.
        s = s.replaceAll("(?i)</?(html|b|i)>", "");
        s = s.replaceAll("(?i)</?font[^>]*>", "");
        // &nbsp; is decoded before &amp;, so "&amp;nbsp;" comes out as the literal text "&nbsp;"
        // rather than a space.
        s = s.replace("&nbsp;", " ").replace("&amp;", "&");
        // Multiline mode makes ^ match each line start, and only one leading tab per line is
        // removed.
        s = s.replaceAll("(?m)^\\t", "");
        return s.trim();
    }

    /** One "age X" line per owner row, joined by line breaks; null when there are no owner rows. */
    static String ownerRowsHtml(YearProjection yp) {
        // Null for a missing projection or a missing or empty map, so callers can pass the result
        // straight to ownerTooltip.
        if (yp == null || yp.ownerRows == null || yp.ownerRows.isEmpty()) return null;
        List<String> lines = new ArrayList<>();
        // Line order follows the map's iteration order.
        for (Map.Entry<String, YearProjection> ownerRow : yp.ownerRows.entrySet()) {
            lines.add(ownerLabel(ownerRow.getKey(), ownerRow.getValue()));
        }
        return String.join("<br/>", lines);
    }

    /** A single "Name: age 71 (deceased)" line for one owner's own row. */
    static String ownerLabel(String fullName, YearProjection yp) {
        // The prefix is the name's first word; a null or empty result drops the prefix, giving
        // just "age 71".
        String shortName = ChartPainter.firstWord(fullName);
        String prefix = shortName != null && !shortName.isEmpty() ? shortName + ": " : "";
        return prefix + "age " + yp.age + (yp.deceased ? " (deceased)" : "");
    }

    /** Prepends the per-owner age rows to a tooltip, separated by a rule.
     *  Without owner rows the given tooltip is returned unchanged. */
    static String ownerTooltip(YearProjection yp, String analyticsHtml) {
        String prefix = ownerRowsHtml(yp);
        // Without owner rows the given tooltip passes through, and may be null.
        if (prefix == null) return analyticsHtml;
        return joinHtml(prefix, analyticsHtml);
    }

    /** Joins two HTML fragments: a rule between them when both are present. */
    static String joinHtml(String prefix, String analyticsHtml) {
        // A null or empty second fragment gives just the prefix wrapped in html tags.
        if (analyticsHtml == null || analyticsHtml.isEmpty()) return "<html>" + prefix + "</html>";
        // The second fragment's outer html tags are stripped case-insensitively, so the result has
        // one html wrapper. Example: "A" and "<html>B</html>" give "<html>A<hr/>B</html>".
        return "<html>" + prefix + "<hr/>"
                + analyticsHtml.replaceFirst("(?is)^<html>", "").replaceFirst("(?is)</html>$", "") + "</html>";
    }

    /** Formats a value as whole pounds ("£N"). */
    static String formatPounds(NumberFormat df, double amount) {
        // Rounds half up to whole pounds before formatting with UK grouping. Example: 1234.5 gives
        // "£1,235" and -500 gives "£-500".
        return "\u00A3" + df.format(Math.round(amount));
    }

    /** Applies the app's tooltip colours and border. */
    static JToolTip styleToolTip(JToolTip toolTip) {
        toolTip.setBackground(Theme.themeColor(com.zalreren.cashure.Theme.CREAM));
        toolTip.setBorder(BorderFactory.createLineBorder(Theme.adaptiveColor(0xBEAF6E, 0x3F4854)));
        return toolTip;
    }

    /**
     * Routes the tooltip popup's own mouse traffic back to the owning component,
     * translated into the owner's coordinates.
     */
    static JToolTip forwardMouseEvents(JComponent owner, JToolTip toolTip) {
        // Only movement and wheel events are forwarded, so while the pointer is over the tooltip
        // the table still sees hover moves and scrolls with the wheel.
        MouseAdapter forward = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) { forward(e); }
            @Override public void mouseWheelMoved(MouseWheelEvent e) { forward(e); }
            private void forward(MouseEvent e) {
                // Nothing is forwarded while the owner is not showing.
                if (!owner.isShowing()) return;
                Point translated = SwingUtilities.convertPoint(toolTip, e.getPoint(), owner);
                // Ignore positions outside the owner's visible area.
                if (!owner.getVisibleRect().contains(translated)) return;
                // Wheel events are rebuilt as wheel events, so scroll type, amount and rotation
                // survive; the popup-trigger flag is always false.
                MouseEvent forwarded = e instanceof MouseWheelEvent wheel
                        ? new MouseWheelEvent(owner, wheel.getID(), wheel.getWhen(),
                                wheel.getModifiersEx(), translated.x, translated.y,
                                wheel.getXOnScreen(), wheel.getYOnScreen(), wheel.getClickCount(),
                                false, wheel.getScrollType(), wheel.getScrollAmount(),
                                wheel.getWheelRotation(), wheel.getPreciseWheelRotation())
                        : new MouseEvent(owner, e.getID(), e.getWhen(), e.getModifiersEx(),
                                translated.x, translated.y, e.getXOnScreen(), e.getYOnScreen(),
                                e.getClickCount(), false, e.getButton());
                // Dispatched straight to the owner, with the owner as the source and the point in
                // its coordinates.
                owner.dispatchEvent(forwarded);
            }
        };
        toolTip.addMouseMotionListener(forward);
        toolTip.addMouseWheelListener(forward);
        return toolTip;
    }

    /**
     * Creates a read-only table over the given grid with styled tooltips that forward mouse
     * events, and hands it to buildScrollPane; the balances, income and inheritance tables all
     * start here.
     */
    static JScrollPane configureScrollTable(Object[][] data, String[] columns, List<YearProjection> projections, String[][] tips, boolean owners, int horizonYear) {
        JTable table = new JTable(data, columns) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }

            @Override
            public JToolTip createToolTip() {
                return forwardMouseEvents(this, styleToolTip(super.createToolTip()));
            }
        };
        // Shared ToolTipManager settings again; the 12-second dismiss delay replaces any delay set
        // earlier, such as the 15 seconds from the debits and credits panel.
        ToolTipManager.sharedInstance().setDismissDelay(12000);
        ToolTipManager.sharedInstance().setInitialDelay(300);
        ToolTipManager.sharedInstance().registerComponent(table);
        return buildScrollPane(table, columns, projections, tips, owners, horizonYear);
    }

    /** How many leading columns are centred row labels: two when the second is "Age" or "Year", else one. */
    static int leadingColumnCount(String[] columns) {
        // Example: {"Year","Age","Net Worth"} gives 2 and {"Year","Net Worth"} gives 1.
        return columns.length > 1 && ("Age".equals(columns[1]) || "Year".equals(columns[1])) ? 2 : 1;
    }

    /**
     * Styles the table like styleTable, installs a renderer that takes tooltips from the tips
     * grid, sizes every column from all rows, and wraps the table in a borderless scroll pane
     * bound to DragLock.
     */
    static JScrollPane buildScrollPane(JTable table, String[] columns, List<YearProjection> projections, String[][] tips, boolean owners, int horizonYear) {
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        FocusRing.bindTabNavigation(table);
        table.setFont(Theme.font(Font.PLAIN, 12));
        TableColumnSizer.fitRowHeight(table, 9);
        table.setGridColor(gridColor);
        table.setShowGrid(true);
        table.setIntercellSpacing(new Dimension(1, 1));
        table.setSelectionBackground(DragLock.selectedBarColor);
        table.setSelectionForeground(UiTheme.textColor);

        JTableHeader header = table.getTableHeader();
        header.setFont(Theme.font(Font.BOLD, 12));
        header.setBackground(ResultsTables.headerBackground);
        header.setForeground(UiTheme.textColor);
        header.setReorderingAllowed(false);
        styleHeader(header, columns);

        table.setDefaultRenderer(Object.class, new PlainTextCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                // `column` is a view index; use the model index for comparisons against `columns[]`.
                int modelCol = t.convertColumnIndexToModel(column);
                JLabel label = (JLabel) super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, modelCol);
                // Unlike the debits and credits renderer, any column whose header has a category
                // colour is shaded, not only the cash-flow range.
                Color accent = modelCol < columns.length ? UiTheme.colorForCategory(columns[modelCol]) : null;
                if (isSelected) {
                    label.setFont(label.getFont().deriveFont(Font.BOLD));
                }
                if (isSelected) {
                    label.setBackground(table.getSelectionBackground());
                } else if (row == DragLock.getHoverRow(t)) {
                    label.setBackground(DragLock.hoverBarColor);
                } else if (accent != null) {
                    label.setBackground(UiTheme.shade(accent, row % 2 != 0));
                } else {
                    label.setBackground(row % 2 == 0 ? UiTheme.surfaceColor : altRowColor);
                }
                label.setForeground(UiTheme.textColor);
                // Rows that ran out of money take the error colour, or the panel colour for a
                // severe shortfall; selected rows keep the normal text colour.
                if (!isSelected && row < projections.size() && projections.get(row).ranOutOfMoney) {
                    label.setForeground(projections.get(row).severeShortfall ? UiTheme.panelColor : UiTheme.errorColor);
                }
                // Fade rows from the horizon year on, and rows before the table's fade-before year.
                if (row < projections.size() && (projections.get(row).year >= horizonYear
                        || t.getClientProperty("ResultsTables.fadeBeforeYear") instanceof Integer start
                                && projections.get(row).year < start)) {
                    // The fade-before year comes from the client property that
                    // buildInheritanceTaxPanel sets; when it is absent or not an Integer, only the
                    // horizon rule applies.
                    label.setForeground(ChartUtils.blendColor(label.getForeground(), label.getBackground(), 0.55));
                }
                label.setHorizontalAlignment(modelCol < leadingColumnCount(columns) ? SwingConstants.CENTER : SwingConstants.RIGHT);
                // Tooltips come from the tips grid by view row and model column; a null grid or an
                // out-of-range cell clears the tooltip.
                if (tips != null && row < tips.length && modelCol < tips[row].length) {
                    label.setToolTipText(tips[row][modelCol]);
                } else {
                    label.setToolTipText(null);
                }
                if (modelCol == 0 && row < projections.size()) {
                    // The Year cell's tooltip gets the owners' age lines put in front of it,
                    // separated by a rule.
                    label.setToolTipText(ownerTooltip(projections.get(row), label.getToolTipText()));
                }
                return label;
            }
        });

        // Size each column to its header and contents.
        for (int c = 0; c < columns.length; c++) {
            // The minimum is 70 pixels and every row is measured, unlike the 50-row limit in
            // styleTable.
            int width = Math.max(70,
                    header.getDefaultRenderer()
                            .getTableCellRendererComponent(table, table.getColumnModel().getColumn(c).getHeaderValue(), false, false,
                                    0, c).getPreferredSize().width + 24);
            for (int r = 0; r < table.getRowCount(); r++) {
                width = Math.max(width, table.prepareRenderer(table.getCellRenderer(r, c), r, c).getPreferredSize().width + 12);
            }
            table.getColumnModel().getColumn(c).setPreferredWidth(width);
        }

        JScrollPane scroll = new JScrollPane(table);
        scroll.getViewport().setBackground(UiTheme.surfaceColor);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        DragLock.bindTable(table, projections, owners);
        return scroll;
    }

    /** Short age label: a value above 2000 is a year, shown as '25; otherwise the age itself. */
    static String formatAgeShort(YearProjection yp) {
        // Example: 2031 gives "'31", and %02d keeps two digits so 2005 gives "'05"; an age of 67
        // gives "67".
        return yp.age > 2000 ? ("\'" + String.format("%02d", yp.age % 100)) : String.valueOf(yp.age);
    }

    /** Full row label: the year when years are shown, otherwise the age (or the year value it holds). */
    static String formatAgeLabel(YearProjection yp) {
        // When CellText says years are shown, the year field is used; otherwise a value above 2000
        // is printed bare and a real age as "Age 67".
        if (CellText.showYears()) {
            return String.valueOf(yp.year);
        }
        return yp.age > 2000 ? String.valueOf(yp.age) : "Age " + yp.age;
    }

}
