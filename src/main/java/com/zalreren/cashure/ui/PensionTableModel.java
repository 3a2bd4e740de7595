/*
 * Holds the editable grid of defined benefit pensions and annuities for a Swing table, and turns
 * it into PensionInputs through DbPensionParser. Each row is one Object array whose positions
 * follow COLUMN_NAMES. The Type string in column 1 decides which cells may be edited, so changing
 * it refreshes the whole row and the table asks about editability again. Scheme presets overwrite
 * a row's scheme rules, using the injected date and inflation suppliers for the Normal Pension Age
 * and the member contribution rate. Every mutator fires the matching table event after changing
 * the shared row list.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.PensionInputs;
import com.zalreren.cashure.plan.DbPensionParser;
import com.zalreren.cashure.plan.PlanValidationException;

import java.time.LocalDate;
import java.util.Objects;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

/** Table model for the defined benefit pensions and annuities, one row per pension. */
class PensionTableModel extends RowTableModel implements DbPensionParser {

    /**
     * These labels are the exact strings compared against column 1 in isEditableFor and
     * applySchemePreset, so renaming one changes which cells are editable.
     */
    static final String[] PLAN_TYPE_NAMES = {
            "DB (active)", "DB (deferred)", "DB (in payment)", "Annuity", "Annuity (buy from pot)"};

    /** Choices for the Revaluation While Working column. */
    static final String[] REVALUATION_CHOICES = {
            "Same as before start", PensionTableModel.indexationLabels[0],
            PensionTableModel.indexationLabels[1], PensionTableModel.indexationLabels[2],
            PensionTableModel.indexationLabels[3], PensionTableModel.indexationLabels[4],
            PensionTableModel.indexationLabels[5]
    };

    /**
     * The position of each name is the column index used by every method here, so the 21 entries
     * must stay in step with the row arrays, HELP_TEXTS and getColumnClass.
     */
    private static final String[] COLUMN_NAMES = {
            "Name", "Type", "Annual Amount (£)", "Start Age", "Normal Pension Age",
            "Spouse's Pension (%)", "Increases In Payment", "Revaluation Before Start",
            "Fixed Rate (%)", "Amount In Today's Money", "Early/Late Adj. (%/yr)",
            "Commute (% of Max)", "Commutation Factor", "Automatic Lump Sum (£)",
            "Accrual (1/n)", "Member Contribution (%)", "Final Salary", "Annuity Rate (%)",
            "Revaluation While Working", "Automatic Lump Sum (x Pension)", "Scheme"
    };

    /** Help text for each column. */
    static final String[] HELP_TEXTS = {
            "The scheme or provider name.",
            "DB (active): a final salary or career average scheme you are still paying into. It keeps building up from your salary until you retire. DB (deferred): a scheme you have left, not yet paying out. DB (in payment): a scheme already paying you a pension. Annuity: a lifetime annuity that is already paying you. Annuity (buy from pot): an annuity you will buy with part of your DC pensions.",
            "The yearly pension. For a deferred DB pension, use the figure at Normal Pension Age from your latest statement. Otherwise, use what is paid now. For an annuity bought from your pot, enter the £ of your DC pensions spent on it, in today's money (limited to what the pot holds at the time). No tax-free cash is taken from it: choose \"25% up front\" for that.",
            "The age you will take a deferred DB pension (before Normal Pension Age it is reduced, after it increased), or buy an annuity from your pot (no earlier than your pensions can first be accessed).",
            "The scheme's Normal Pension Age, which the statement figure is quoted at.",
            "The pension paid to your partner for life if you die first, as a percentage of yours (commonly 50%; 0 for a single-life annuity). It is paid by the scheme, outside your estate.",
            "How the pension rises each year once it is being paid (the scheme's or annuity's escalation).",
            "How a deferred pension is revalued each year until it starts. Ignored when the amount is in today's money.",
            "The rate used wherever Increases or Revaluation is set to \"Fixed rate\", and the margin added to inflation wherever one is set to \"Inflation + rate\" (for example, 1.5 for CPI + 1.5%).",
            "Tick if the statement quotes the pension in today's money. It is then grown with inflation until it starts.",
            "The reduction for each year the pension is taken before Normal Pension Age, and the increase for each year after it (commonly 4% to 6%).",
            "How much of the maximum tax-free lump sum to take by giving up some pension at the start (100 = the most HMRC allows, limited by your remaining Lump Sum Allowance).",
            "The £ of lump sum you get for each £1 a year of pension given up (for example, 12).",
            "A separate tax-free lump sum the scheme pays on top of the pension (for example, 3 times the pension in older public sector schemes), in the same money terms as the yearly amount.",
            "Active schemes only: the accrual rate. Enter 60 for 1/60th of salary for each year of service, 80 for 1/80th, and so on.",
            "Active schemes only: what you pay in, as a percentage of salary (taken before income tax).",
            "Active schemes only. Ticked: final salary (the pension follows your latest salary). Unticked: career average (each year adds a slice of that year's salary, revalued until the pension starts). For an active member, the yearly amount is the pension built up so far, not a projection.",
            "Annuity (buy from pot) only: the first year's income as a percentage of the price, which is the rate an annuity quote gives (for example, 6.5 for £6,500 a year per £100,000). It is lower for an escalating or joint-life annuity.",
            "Active schemes only: how the pension built up so far is revalued each year while you are still working (CPI + 1.5% in the NHS 2015 scheme). \"Same as before start\" uses the Revaluation Before Start setting throughout.",
            "A tax-free lump sum the scheme pays automatically when the pension starts, as a multiple of the yearly pension (the NHS 1995 section pays 3 times), on top of any fixed amount in the previous column.",
            "Fills in a public sector scheme's own rules (accrual, normal pension age, increases, revaluation, partner's pension and lump sums). Choose Custom to edit every setting yourself. The values stay as they were."
    };

    /** Suppliers of today's date and the rate passed to a scheme's contribution rule. */
    private final Supplier<LocalDate> today;
    /**
     * Read only in applySchemePreset; a value of zero or below leaves the member contribution
     * column unchanged.
     */
    private final DoubleSupplier inflation;

    PensionTableModel() {
        // With these defaults the date handed to the scheme is null and inflation is 0, so presets
        // made through this constructor never set a contribution rate.
        this(() -> null, () -> 0);
    }

    /**
     * The suppliers are called on each preset rather than once here, so a later change of date or
     * inflation is picked up.
     */
    PensionTableModel(Supplier<LocalDate> today, DoubleSupplier inflation) {
        super();
        this.today = today;
        this.inflation = inflation;
    }

    /**
     * Stamps a scheme's rules into one row. The start age follows Normal Pension Age while
     * it still equals the old Normal Pension Age. A null scheme marks the row custom and
     * leaves the values as they are.
     */
    void applySchemePreset(int row, PensionScheme scheme) {
        // The row array is edited in place; the caller must pass an index within the row list.
        Object[] values = rows.get(row);
        if (scheme == null) {
            values[20] = "Custom";
        } else {
            // A Normal Pension Age that is not a number yields -1, which matches only a start age
            // of -1, so the start age is then kept.
            final int oldNormalAge = values[4] instanceof Number n ? n.intValue() : -1;
            final int normalAge = scheme.normalPensionAge(today.get());
            // This test must run before column 4 is overwritten below: a start age of 60 with an
            // old Normal Pension Age of 60 and a scheme age of 67 becomes 67, while a start age of
            // 65 stays 65.
            final boolean startFollowed = values[3] instanceof Number s && s.intValue() == oldNormalAge;
            if (startFollowed) {
                values[3] = normalAge;
            }

            // A preset never changes the name, type, amount, today's-money flag, commutation
            // percentage or annuity rate (columns 0, 1, 2, 9, 11 and 17).
            values[20] = scheme.schemeName;
            values[4] = normalAge;
            values[5] = scheme.spousePercent;
            values[6] = scheme.increasesInPayment;
            values[7] = scheme.revaluationBeforeStart;
            // Without a setting of its own, revaluation while working follows the before-start setting.
            values[18] = scheme.revaluationWhileWorking == null ? "Same as before start" : scheme.revaluationWhileWorking;
            values[8] = scheme.fixedRate;
            values[10] = scheme.earlyLateAdjustment;
            values[12] = scheme.lumpSumRatio;
            // The fixed automatic lump sum is reset to zero; the scheme's lump sum comes from the
            // multiplier in column 19.
            values[13] = 0d;
            values[19] = scheme.lumpSumMultiplier;
            values[14] = scheme.accrualDivisor;
            values[16] = scheme.finalSalary;
            final double inflationRate = inflation.getAsDouble();
            // The contribution rule runs only for an active row with a rule and positive
            // inflation; otherwise the existing contribution percentage stays.
            if ("DB (active)".equals(values[1]) && scheme.contributionRate != null && inflationRate > 0) {
                values[15] = scheme.contributionRate.applyAsDouble(inflationRate);
            }
        }
        // Fired for a null scheme too, where only column 20 changed.
        fireTableRowsUpdated(row, row);
    }

    void addRow() {
        // The new row goes at the end, so the insert event names the last index.
        rows.add(newRowValues());
        fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    private static Object[] newRowValues() {
        return DbPensionParser.defaultRow();
    }

    /**
     * Gives the base class the same default row that addRow appends.
     */
    @Override
    protected Object[] blankRow2() {
        return newRowValues();
    }

    void removeRow(int row) {
        // An out-of-range index, such as -1, is ignored without firing an event.
        if (row < 0 || row >= rows.size()) {
            return;
        }
        rows.remove(row);
        fireTableRowsDeleted(row, row);
    }

    void replaceRows(PensionTableModel other) {
        final int oldSize = rows.size();
        rows.clear();
        // The delete event is sent before any rows are added, so listeners never see the old and
        // new counts mixed; an empty table sends none.
        if (oldSize > 0) {
            fireTableRowsDeleted(0, oldSize - 1);
        }
        for (Object[] row : other.rows) {
            // Each row array is cloned so that editing this model does not alter the other model's
            // arrays; the clone is shallow, so the cell objects themselves are shared.
            rows.add(row.clone());
        }
        if (!rows.isEmpty()) {
            fireTableRowsInserted(0, rows.size() - 1);
        }
    }

    /** Whether a cell applies to the row's pension type. */
    @Override
    public boolean isCellEditable(final int row, final int column) {
        // String.valueOf turns a null type into "null", which falls to the final branch of
        // isEditableFor.
        return isEditableFor(String.valueOf(rows.get(row)[1]), column);
    }

    static boolean isEditableFor(final String type, final int column) {
        // The flag groups the active-only settings: accrual, member contribution, final salary and
        // revaluation while working.
        final boolean percentage = column == 14 || column == 15 || column == 16 || column == 18;
        // Checked before any type branch, so even an active row cannot edit the annuity rate.
        if (column == 17) { // annuity rate: only for an annuity bought from the pot
            return "Annuity (buy from pot)".equals(type);
        }
        if ("DB (active)".equals(type)) {
            // An active row edits everything except Amount In Today's Money and the annuity rate.
            return column != 9;
        } else if ("DB (deferred)".equals(type)) {
            // A deferred row edits everything except the active-only settings and the annuity
            // rate, so its scheme, ages and revaluation stay editable.
            return !percentage;
        } else if ("Annuity (buy from pot)".equals(type)) {
            // only the settings the purchase needs
            return column == 0 || column == 1 || column == 2 || column == 3
                    || column == 5 || column == 6 || column == 8;
        } else {
            // Covers DB (in payment), Annuity and any other or null type: name, type, amount,
            // spouse's pension, increases and fixed rate, with the Scheme column added only for DB
            // (in payment).
            return column == 0 || column == 1 || column == 2
                    || column == 5 || column == 6 || column == 8
                    // a DB pension in payment can also pick its scheme
                    || column == 20 && "DB (in payment)".equals(type);
        }
    }

    /** Parses the rows into pension inputs. */
    PensionInputs toInputs() throws PlanValidationException {
        // Hands the live row list to the parser, which throws PlanValidationException when rows
        // fail its checks.
        return DbPensionParser.parseDbPensions(rows);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        // Fixed at 21, taken from the names array rather than from the length of any row.
        return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(final int column) {
        return COLUMN_NAMES[column];
    }

    @Override
    public Object getValueAt(final int row, final int column) {
        // Returns the raw cell object; an index outside the list or the array throws rather than
        // returning null.
        return rows.get(row)[column];
    }

    @Override
    public void setValueAt(final Object value, final int row, final int column) {
        // Objects.equals treats two nulls as equal, so an unchanged edit fires no event and
        // repaints nothing.
        if (Objects.equals(rows.get(row)[column], value)) {
            return;
        }
        rows.get(row)[column] = value;
        // A type change alters which cells of the row apply, so refresh the entire row.
        if (column == 1) {
            fireTableRowsUpdated(row, row);
        } else {
            fireTableCellUpdated(row, column);
        }
    }

    @Override
    public Class<?> getColumnClass(final int column) {
        // JTable uses these classes to pick renderers and editors: whole numbers for the two ages,
        // check boxes for columns 9 and 16, and text for name, type, increases, both revaluation
        // choices and scheme.
        switch (column) {
            case 3, 4 -> {
                return Integer.class;
            }
            case 2, 5, 8, 10, 11, 12, 13, 14, 15, 17, 19 -> {
                return Double.class;
            }
            case 9, 16 -> {
                return Boolean.class;
            }
            default -> {
                return String.class;
            }
        }
    }
}
