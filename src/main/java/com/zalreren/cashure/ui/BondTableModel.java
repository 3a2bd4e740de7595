package com.zalreren.cashure.ui;

import java.util.List;
import java.util.Objects;

import com.zalreren.cashure.GiltPortfolio;
import com.zalreren.cashure.TodayProvider;
import com.zalreren.cashure.plan.GiltRowParser;
import com.zalreren.cashure.plan.PlanValidationException;

/**
 * Editable table model for the gilt holdings grid. Backed by an in-memory list of
 * Object[] rows so rows can be added or removed dynamically.
 */
class BondTableModel extends RowTableModel {

  private static final String[] columnNames =
      {"Name", "Face Value (£)", "Coupon (%)", "Maturity Year", "Reinvest"};

  void addRow() {
    // A new holding matures five years after the current year from TodayProvider.
    rows.add(new Object[]{"", 0, 0.0,
        TodayProvider.today().getYear() + 5, Boolean.FALSE});
    fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
  }

  void removeRow(int row) {
    // Out-of-range rows, such as -1, are ignored rather than thrown.
    if (row < 0 || row >= rows.size()) return;
    rows.remove(row);
    fireTableRowsDeleted(row, row);
  }

  /** Replaces the holdings with a copy of {@code src}'s rows. */
  void copyRowsFrom(BondTableModel src) {
    int existing = rows.size();
    rows.clear();
    // Events fire only for non-empty ranges, because (0, -1) is not a valid row range.
    if (existing > 0) fireTableRowsDeleted(0, existing - 1);
    // Each row array is cloned so later cell edits here do not change src's rows.
    for (Object[] r : src.rows) rows.add(r.clone());
    if (!rows.isEmpty()) fireTableRowsInserted(0, rows.size() - 1);
  }

  /** Total face value across all holdings. */
  double totalFaceValue() {
    double total = 0;
    for (Object[] row : rows) {
      Object v = row[1];
      // Cells that are not numbers, such as null, add nothing to the total.
      if (v instanceof Number n) total += n.doubleValue();
    }
    return total;
  }

  /** Converts the rows into gilt lots by delegating to {@link GiltRowParser}. */
  List<GiltPortfolio.Gilt> buildLots(String annualAllowance) throws PlanValidationException {
    // Uses the same current year that addRow uses for default maturities.
    return GiltRowParser.parseGilts(rows, annualAllowance, TodayProvider.today().getYear());
  }

  @Override public int getRowCount() { return rows.size(); }
  @Override public int getColumnCount() { return columnNames.length; }
  @Override public String getColumnName(int col) { return columnNames[col]; }
  @Override public boolean isCellEditable(int row, int col) { return true; }
  @Override public Object getValueAt(int row, int col) { return rows.get(row)[col]; }
  @Override
  public void setValueAt(Object value, int row, int col) {
    // Returning early means re-entering an unchanged value notifies no listeners.
    if (Objects.equals(rows.get(row)[col], value)) return;   // no-change: no event
    rows.get(row)[col] = value;
    fireTableCellUpdated(row, col);
  }

  @Override
  public Class<?> getColumnClass(int col) {
    return switch (col) {
      case 1 -> Double.class;
      case 2 -> Double.class;
      case 3 -> Integer.class;
      case 4 -> Boolean.class;
      default -> String.class;
    };
  }
}
