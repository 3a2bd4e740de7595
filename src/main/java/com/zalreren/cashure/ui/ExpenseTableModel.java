package com.zalreren.cashure.ui;

import com.zalreren.cashure.Expense;
import com.zalreren.cashure.ExpenseIcon;
import com.zalreren.cashure.plan.ExpenseRowParser;
import com.zalreren.cashure.plan.PlanValidationException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

class ExpenseTableModel extends RowTableModel implements ExpenseRowParser {
	
	private static final String[] columnNames = { 
		"Description", "Amount (£)", "Year", "Icon", "Received", "Split"
	};

	/** "Received" (gift / one-off payment) flag of a row -- the 5th column. */
	boolean isReceived(int row) {
		return ExpenseRowParser.isGift(rows.get(row));
	}

	/** "Split" flag of a row -- the 6th column. */
	boolean isSplit(int row) {
		return ExpenseRowParser.isHalved(rows.get(row));
	}
	
	// [String description, Integer annualSpend, Integer year, ExpenseIcon, Boolean received, Boolean split]
	
	
	/** Supplies the partner's table model lazily; returns null when there is none. */
	private java.util.function.Supplier<ExpenseTableModel> partnerSource = () -> null;
	/** Supplies the partner plan's display name; may return null. */
	private java.util.function.Supplier<String> nameSource = () -> null;

	/** Wires the lazy partner lookup and name supplier after construction. */
	void setPartnerSource(java.util.function.Supplier<ExpenseTableModel> source,
	                      java.util.function.Supplier<String> nameSource) {
		this.partnerSource = source;
		this.nameSource = nameSource;
	}

	/** True when a partner model is available. */
	boolean hasPartner() { return partnerSource.get() != null; }

	/** The partner's first name ("" when none). */
	String partnerName() {
		String n = nameSource.get();
		return n == null ? "" : ChartPainter.firstWord(n);
	}

	ExpenseTableModel() {
	}
	
	void addRow(String description, int annualSpend, int year){
		addRow(description, annualSpend, year, ExpenseIcon.GENERIC);
	}
	
	void addRow(String description, int annualSpend, int year, ExpenseIcon icon) {
		addRow(description, annualSpend, year, icon, false);
	}

	void addRow(String description, int annualSpend, int year, ExpenseIcon icon, boolean received) {
		// Amount and year are boxed to Integer, matching getColumnClass and the Integer checks
		// callers make. New rows always start with Split false.
		rows.add(new Object[] { description, annualSpend, year, icon, received, Boolean.FALSE });
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	@Override
	protected Object[] blankRow2() { return ExpenseRowParser.blankRow(); }

	/** Removes the row at the given index (if valid) and notifies the table. */
	void removeRow(int row) {
		// An out-of-range index is ignored rather than thrown.
		if (row < 0 || row >= rows.size()) {
			return;
		}
		rows.remove(row);
		fireTableRowsDeleted(row, row);
	}

	/** Replaces the contents of this model with copies of the given
	 * model's rows, so the two models never share row arrays. */
	void copyRowsFrom(ExpenseTableModel other) {
		// The old size is captured before clearing, so the delete event covers the rows that
		// existed.
		int n = rows.size();
		rows.clear();
		if (n > 0) { fireTableRowsDeleted(0, n - 1); }
		for (Object[] r : other.rows) {
			// clone copies the row array, not the objects it holds.
			rows.add(r.clone());
		}
		if (!rows.isEmpty()) {
			fireTableRowsInserted(0, rows.size() - 1);
		}
	}

	List<Expense> collectEntries(String subjectName) throws PlanValidationException {
		ExpenseTableModel partnerModel = partnerSource.get();
		// Whether a partner exists is passed on, since it changes how this plan's own rows are
		// parsed.
		List<Expense> entries = ExpenseRowParser.parseExpenses(rows, subjectName, partnerModel != null);
		// Append the entries parsed from the partner's rows, remembering them as partner entries.
		if (partnerModel != null) {
			String pName = partnerName();
			List<Expense> partnerList = ExpenseRowParser.parseSharedExpenses(
					partnerModel.rows, pName.isEmpty() ? "Partner" : pName);
			for (Expense pe : partnerList) {
				// Every call adds its partner entries. Weak keys let entries of dropped parses be
				// collected.
				partnerEntries.put(pe, Boolean.TRUE);
			}
			entries.addAll(partnerList);
		}
		return entries;
	}

	/** Entries parsed from a partner's table, held weakly so entries of dropped
	 * parses can be collected. */
	private static final Map<Expense, Boolean> partnerEntries =
			Collections.synchronizedMap(new WeakHashMap<>());

	/** True when the entry was parsed from a partner's table. */
	static boolean isPartnerEntry(Expense entry) {
		return entry != null && partnerEntries.containsKey(entry);
	}

	@Override public int getRowCount() { return rows.size(); }

	@Override public int getColumnCount() { return columnNames.length; }
	
	@Override
	public String getColumnName(int column) { return columnNames[column]; }
	
	@Override 
	public boolean isCellEditable(int row, int column) { return true; }
	
	@Override
	public Object getValueAt(int row, int column) {
		return rows.get(row)[column];
	}
	
	@Override
	public void setValueAt(Object aValue, int row, int column) {
		// Skip identical values so no needless update is fired.
		if (Objects.equals(rows.get(row)[column], aValue)) { return; }

		rows.get(row)[column] = aValue;
		fireTableCellUpdated(row, column);
	}
	
	@Override
	public Class<?> getColumnClass(int column) {
		// Column 0 and any other index report String.
		return switch (column) {
			case 1 -> Integer.class;
			case 2 -> Integer.class;
			case 3 -> ExpenseIcon.class;
			case 4 -> Boolean.class;
			case 5 -> Boolean.class;
			default -> String.class;
		};
	}
	
}
