package com.zalreren.cashure.ui;

import com.zalreren.cashure.Property;
import com.zalreren.cashure.StampDuty;
import com.zalreren.cashure.TodayProvider;
import com.zalreren.cashure.plan.PlanValidationException;
import com.zalreren.cashure.plan.PropertyParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Table model for the property rows of a plan.
 */
class PropertyTableModel extends RowTableModel implements PropertyParser {
    /**
     * The row arrays are indexed in this order: 1 value, 7 purchase year, 9 share, 10
     * same-as-partner, 11 not shared. Reordering the columns breaks every numeric index in this
     * class.
     */
    private static final String[] COLUMNS = {
        "Name", "Current Value (£)", "Rental Income (£/yr)",
        "Sale Year", "Stop Rental On Sale", "Value Growth",
        "Growth Rate (%)", "Purchase Year", "Country", "Your Share (%)",
        "Same Property As Partner", "Not Shared With Partner"};

    private static String defaultGrowthMode() {
        return Property.GrowthMode.INFLATION_LINKED.toString();
    }

    private static String defaultRegion() {
        return StampDuty.Region.ENGLAND_NI.label;
    }

    // Consulted at creation time: a property added while this returns true starts at a 50% share.
    private BooleanSupplier shareSupplier = () -> false;

    void setShareSupplier(BooleanSupplier s) {
        shareSupplier = s;
    }

    @Override
    protected Object[] blankRow2() {
        // Read when the row is created, so later changes to the supplier don't alter existing
        // rows.
        double share = shareSupplier.getAsBoolean() ? 50 : 100;
        // Must match size of COLUMNS (12 values): Name, Value, Rental, Sale Year, Stop On Sale, Growth Mode, Growth Rate, 
        // Purchase Year, Region, Share, Same Partner, Not Shared
        return new Object[] {"", 0.0, 0.0, 0, true, defaultGrowthMode(),
                0.0, 0, defaultRegion(), share, false, false};
    }

    // Notified with a row's name when that row stops being the same property as the partner's.
    private Consumer<String> rowListener = n -> {};

    void setRowListener(Consumer<String> l) {
        rowListener = l;
    }

    /** Marks every own row (not a same-as-partner row) whose name matches, ignoring
     *  case, as not shared with the partner. */
    void markSamePartner(String name) {
        List<String> names = rowNames();
        for (int i = 0; i < rows.size(); i++) {
            // Same-as-partner rows are skipped, so only the user's own rows get the not-shared
            // flag.
            if (!Boolean.TRUE.equals(rows.get(i)[10]) && names.get(i).equalsIgnoreCase(name)) {
                rows.get(i)[11] = true;
            }
        }
    }

    /**
     * Unmarks a same-as-partner row, making it the user's own row, not shared with
     * the partner. The row listener is told its name.
     */
    void markNotShared(int row) {
        if (!isSameAsPartner(row))
            return;
        String name = rowNames().get(row);
        // The listener runs before the flags change, while the row is still same-as-partner.
        rowListener.accept(name);
        rows.get(row)[10] = false;
        rows.get(row)[11] = true;
        fireTableRowsUpdated(row, row);
    }

    void addRow() {
        rows.add(blankRow2());
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    void removeRow(int row) {
        if (row < 0 || row >= rows.size()) {
            return;
        }
        rows.remove(row);
        fireTableRowsDeleted(row, row);
    }

    /**
     * Replaces the table contents with another model's. The source's row arrays are
     * copied, not shared.
     */
    void copyRows(PropertyTableModel other) {
        int was = rows.size();
        rows.clear();
        if (was > 0) {
            // The delete event goes out before the rows are added, so views never see a row count
            // that doesn't match.
            fireTableRowsDeleted(0, was - 1);
        }
        for (Object[] r : other.rows) {
            rows.add(r.clone());
        }
        if (!rows.isEmpty()) {
            fireTableRowsInserted(0, rows.size() - 1);
        }
    }

    /** Sum of the user's own share of the property values in £. */
    double totalValue() {
        double sum = 0;
        int yearNow = TodayProvider.today().getYear();
        for (Object[] r : rows) {
            if (!(r[1] instanceof Number))
                continue;
            // Properties bought this year or later are not counted yet.
            if (r[7] instanceof Number && ((Number) r[7]).intValue() >= yearNow)
                continue;
            sum += ((Number) r[1]).doubleValue() * shareFraction(r);
        }
        return sum;
    }

    /** The user's own fraction of a property: Your Share column out of 100, or 1 when
     *  the share is missing or outside (0, 100]. */
    private static double shareFraction(Object[] r) {
        // Example: share 50 gives 0.5; share 0, 150 or a missing share gives 1, the whole value.
        return r[9] instanceof Number ? (((Number) r[9]).doubleValue() > 0 && ((Number) r[9]).doubleValue() <= 100 ? ((Number) r[9]).doubleValue() / 100 : 1) : 1;
    }

    /** A row's value scaled by the user's share, in £; 0 when the value is missing. */
    double valueOfRow(int i) {
        return rows.get(i)[1] instanceof Number ? ((Number) rows.get(i)[1]).doubleValue() * shareFraction(rows.get(i)) : 0;
    }

    /** A name that doesn't already appear in existing. */
    static String uniqueRowName(String name, Collection<String> existing) {
        return PropertyParser.uniqueName(name, existing);
    }

    /** Names of all rows (to check for uniqueness). */
    List<String> rowNames() {
        return PropertyParser.readPropertyNames(rows);
    }

    /** Whether a row is marked "same property as partner"; such rows can't be edited. */
    boolean isSameAsPartner(int i) {
        return i >= 0 && i < rows.size() && Boolean.TRUE.equals(rows.get(i)[10]);
    }

    /**
     * Copies of the user's partly owned rows (share strictly between 0 and 100) for the
     * partner's table: each carries the remaining share and is marked same-as-partner.
     * Rows already same-as-partner or not shared are skipped.
     */
    List<Object[]> splitRows() {
        List<Object[]> out = new ArrayList<>();
        List<String> names = rowNames();
        for (int i = 0; i < rows.size(); i++) {
            Object[] r = rows.get(i);
            // Only the user's own, shared rows with a numeric share are split.
            if (Boolean.TRUE.equals(r[10]) || Boolean.TRUE.equals(r[11]) || !(r[9] instanceof Number))
                continue;
            double share = ((Number) r[9]).doubleValue();
            if (share <= 0 || share >= 100)
                continue;
            Object[] copy = r.clone();
            // Uses the name from rowNames() rather than the raw cell.
            copy[0] = names.get(i);
            // Example: a 30% share here becomes 70% in the partner's copy.
            copy[9] = 100.0 - share;
            copy[10] = true;
            copy[11] = false;
            out.add(copy);
        }
        return out;
    }

    /**
     * Keeps the user's own rows and replaces the same-as-partner rows with the given
     * rows, giving them names unique among the own rows. Returns false, changing
     * nothing, when the given rows equal the current same-as-partner rows.
     */
    boolean mergeRows(List<Object[]> incoming) {
        List<String> names = new ArrayList<>();
        for (Object[] r : rows) {
            // Only own rows' names reserve a name, because the same-as-partner rows are about to
            // be replaced.
            if (!Boolean.TRUE.equals(r[10]) && !String.valueOf(r[0]).isBlank()) {
                names.add(String.valueOf(r[0]).trim());
            }
        }
        for (Object[] r : incoming) {
            String trimmed = String.valueOf(r[0]).trim();
            // String.valueOf(null) gives "null", so a missing name is left unrenamed. Incoming
            // rows are renamed in place.
            if (!trimmed.isEmpty() && !trimmed.equals("null")) {
                String n = uniqueRowName(trimmed, names);
                r[0] = n;
                names.add(n);
            }
        }
        List<Object[]> current = new ArrayList<>();
        for (Object[] r : rows) {
            if (Boolean.TRUE.equals(r[10]))
                current.add(r);
        }
        // Compared after renaming, so an incoming list already applied compares equal and fires no
        // event.
        if (current.size() == incoming.size()) {
            boolean same = true;
            for (int k = 0; k < current.size() && same; k++)
                same = Arrays.equals(current.get(k), incoming.get(k));
            if (same)
                return false;
        }
        rows.removeIf(r -> Boolean.TRUE.equals(r[10]));
        rows.addAll(incoming);
        fireTableDataChanged();
        return true;
    }

    List<Property> toProperties() throws PlanValidationException {
        return PropertyParser.readProperties(rows);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int col) {
        return COLUMNS[col];
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return !isSameAsPartner(row);
    }

    @Override
    public Object getValueAt(int row, int col) {
        return rows.get(row)[col];
    }

    @Override
    public void setValueAt(Object v, int row, int col) {
        // A new name is made unique against every other row, not counting this one.
        if (col == 0 && v instanceof String s && !s.isBlank()) {
            List<String> others = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                if (i != row && !String.valueOf(rows.get(i)[0]).isBlank()) {
                    others.add(String.valueOf(rows.get(i)[0]).trim());
                }
            }
            v = uniqueRowName(s.trim(), others);
        }
        // No event is fired for an unchanged value.
        if (Objects.equals(rows.get(row)[col], v)) {
            return;
        }
        rows.get(row)[col] = v;
        fireTableCellUpdated(row, col);
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return switch (col) {
        case 1, 2, 6, 9 -> Double.class;
        case 3, 7 -> Integer.class;
        case 4, 10, 11 -> Boolean.class;  // stop rent, same as partner, not shared flags
        default -> String.class;
        };
    }
}
