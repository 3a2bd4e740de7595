/*
 * Turns yearly projection rows into plan events, paints a small marker for each event kind, and
 * builds a legend panel for the kinds that occur. The events cover expenses, income received,
 * partner support, debts, loans, property moves, inheritance, retirement, pension cash, spending
 * shortfalls and plan end. buildEvents makes one row's list: expense, partner, debt-taken and
 * loan-given events first, then rowEvents' events sorted by kind order. kindsPresent, namesOfKind
 * and iconsOf run over every row to find what the legend needs, and EventPanel merges that with a
 * summary of a plan's ranked outcomes, cached per plan instance and cutoff year. In joint rows,
 * which carry per-owner rows, an event's priority names the owner: 1 for the first, 2 for the
 * second, 0 for neither or both.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.Expense;
import com.zalreren.cashure.ExpenseIcon;
import com.zalreren.cashure.Inheritance;
import com.zalreren.cashure.RankedOutcome;
import com.zalreren.cashure.ScenarioRanking;
import com.zalreren.cashure.YearProjection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Plan events: building them from projection rows, painting their markers and the event legend.
 */
final class PlanEventPanels {
    /**
     * Declaration order matters in two places: buildEvents sorts rowEvents' results by ordinal,
     * and addRows walks values(), so legend rows follow this order.
     */
    enum EventKind {
        ONE_OFF_EXPENSE("One-off expense or gift"),
        INHERITANCE("Inheritance received"),
        PROPERTY_SOLD("Property sold"),
        PROPERTY_BOUGHT("Property bought"),
        PARTNER_SUPPORTING("Supporting partner"),
        PARTNER_SUPPORTED("Supported by partner"),
        DEBT_TAKEN("Debt taken out"),
        LOAN_GIVEN("Loan given"),
        DEBT_PAID_OFF("Debt or loan paid off"),
        RETIREMENT("Retirement"),
        PENSION_TAX_FREE_CASH_USED("Pension tax-free cash used up"),
        TARGET_NOT_MET("Spending target not met"),
        ESSENTIALS_CUT("Spending cut below essentials"),
        TARGET_SHORT("Spending target short, essentials met"),
        PLAN_END("Plan end");

        /**
         * Legend text for kinds shown as a single row, and for ONE_OFF_EXPENSE when the icon is
         * GENERIC.
         */
        final String label;

        EventKind(String label) {
            this.label = label;
        }
    }

    /**
     * The title is the full one-line text. When set, detail holds the formatted amount and
     * shortText the words without it, and label() prefers shortText. For debt and loan-repaid
     * events the subtitle carries the debt type, which picks the marker icon and feeds the
     * legend's name sets. The priority is the owner slot in joint rows, 0 otherwise.
     */
    record Event(EventKind kind,
                 String title,
                 ExpenseIcon icon,
                 String subtitle,
                 String detail,
                 String shortText,
                 int priority) {
        /**
         * The shorter constructors chain down to this one, filling the missing parts with null,
         * the GENERIC icon and priority 0.
         */
        Event(EventKind kind, String title, ExpenseIcon icon, String subtitle, String detail, String shortText) {
            this(kind, title, icon, subtitle, detail, shortText, 0);
        }

        Event(EventKind kind, String title, ExpenseIcon icon, String subtitle) {
            this(kind, title, icon, subtitle, null, null);
        }

        Event(EventKind kind, String title, ExpenseIcon icon) {
            this(kind, title, icon, null);
        }

        Event(EventKind kind, String title) {
            this(kind, title, ExpenseIcon.GENERIC, null);
        }

        /**
         * Overload choice depends on the static type of the third argument: a String lands here
         * and is stored as the subtitle with the GENERIC icon, while an ExpenseIcon picks the
         * three-argument icon constructor.
         */
        Event(EventKind kind, String title, String subtitle) {
            this(kind, title, ExpenseIcon.GENERIC, subtitle);
        }

        /**
         * Records are immutable, so this returns a copy that keeps the priority; a caller that
         * ignores the result changes nothing.
         */
        Event withDetail(String detail, String shortText) {
            return new Event(kind, title, icon, subtitle, detail, shortText, priority);
        }

        /**
         * Copy that keeps the detail and short text, so withDetail and withPriority can be chained
         * in either order.
         */
        Event withPriority(int priority) {
            return new Event(kind, title, icon, subtitle, detail, shortText, priority);
        }

        String label() {
            return shortText != null ? shortText : title;
        }
    }

    /**
     * Joins an event title with an optional detail, separated by a middle dot, dropping a blank detail.
     */
    static String joinWithDot(String base, String detail) {
        // Example: ("Mortgage paid off", "Home") gives "Mortgage paid off · Home"; a null, empty
        // or whitespace-only detail returns the base unchanged.
        return detail == null || detail.isBlank() ? base : base + " · " + detail;
    }

    /**
     * Describes a debt event; the "Loan given" type reads as a loan you gave.
     */
    static String describeDebt(EventKind kind, String type) {
        // Any kind other than DEBT_PAID_OFF reads as taken out. Examples: ("Mortgage", DEBT_TAKEN)
        // gives "Mortgage taken out"; (null or "Other", DEBT_PAID_OFF) gives "Debt paid off";
        // ("Loan given", DEBT_PAID_OFF) gives "Loan repaid to you".
        boolean returned = kind == EventKind.DEBT_PAID_OFF;
        if ("Loan given".equals(type)) {
            return returned ? "Loan repaid to you" : "Loan given";
        }
        return type == null || "Other".equals(type)
                ? (returned ? "Debt paid off" : "Debt taken out")
                : type + (returned ? " paid off" : " taken out");
    }

    /**
     * Whole-number format with UK digit grouping, shared by every amount shown in event text.
     */
    private static final NumberFormat wholeNumberFormat = NumberFormat.getIntegerInstance(Locale.UK);

    /**
     * Drops the sign and rounds half up to whole pounds: -1234.5 becomes Math.round(1234.5) = 1235
     * and prints "£1,235". Callers add any "+" themselves.
     */
    private static String formatPounds(double amount) {
        return "£" + wholeNumberFormat.format(Math.round(Math.abs(amount)));
    }

    /**
     * A row's property events; empty when the row's owner has died.
     */
    static List<Event> propertyEventList(YearProjection row) {
        // A deceased row gets a new empty mutable list, so callers can still add to it.
        return row.deceased ? new ArrayList<>() : parsePropertyEvents(row.propertyEvents);
    }

    /**
     * Parses a propertyEvents string into events.
     */
    static List<Event> parsePropertyEvents(String records) {
        // Every event from this overload has priority 0.
        return parsePropertyEvents(records, record -> 0);
    }

    /**
     * Parses a propertyEvents string, giving each event the priority the function gives its record.
     */
    static List<Event> parsePropertyEvents(String records, ToIntFunction<String> paidSalePriority) {
        List<Event> events = new ArrayList<>();
        // Each record gives one event. The first field "bought" marks a purchase, and any other
        // first field is a sale.
        for (String record : YearProjection.splitRecords(records)) {
            double price = YearProjection.getAmount(record);
            String addr = YearProjection.getSecondField(record);
            boolean bought = "bought".equals(YearProjection.firstField(record));
            // Downsized sales carry their address suffixed " downsized".
            boolean downsized = !bought && addr.endsWith(" downsized");
            // Prices of 0.5 or less count as none, and the title is just the address. Example:
            // bought at 250000 at "Flat" gives "£250,000 · Flat". A sale whose address ends "
            // downsized" keeps that text and appends the released equity, plus " and debt repaid"
            // when the first field is "sold, debt repaid".
            String subtitle = price <= 0.5 ? addr : bought
                    ? formatPounds(price) + " · " + addr
                    : downsized
                    ? addr + " · " + formatPounds(price) + " equity released after stamp duty costs"
                    + ("sold, debt repaid".equals(YearProjection.firstField(record))
                            ? " and debt repaid" : "")
                    : addr + " · " + formatPounds(price);
            // The built text goes in as the title; the event's subtitle stays null.
            Event event = new Event(bought ? EventKind.PROPERTY_BOUGHT : EventKind.PROPERTY_SOLD, subtitle);
            // The detail is the price, and shortText is the address with the same downsizing
            // suffix, so label() gives the text without the amount.
            if (price > 0.5) {
                String suffix = downsized
                        ? " · equity released after stamp duty costs"
                        + ("sold, debt repaid".equals(YearProjection.firstField(record))
                                ? " and debt repaid" : "")
                        : "";
                event = event.withDetail(formatPounds(price), addr + suffix);
            }
            // The priority is worked out from the raw record, which is why the function takes the
            // record and not the event.
            events.add(event.withPriority(paidSalePriority.applyAsInt(record)));
        }
        return events;
    }

    /**
     * Builds one row's events: property, inheritance, retirement, pension cash, debts and loans repaid,
     * spending shortfalls and plan end.
     */
    static List<Event> rowEvents(List<YearProjection> rows, int row, int endRow, String partnerName) {
        List<Event> events = new ArrayList<>();
        YearProjection projection = rows.get(row);
        YearProjection previous = row > 0 ? rows.get(row - 1) : null;
        // A deceased row gets none of these events, though buildEvents still adds expense,
        // partner, debt-taken and loan-given events for it.
        if (projection.deceased) {
            return events;
        }

        // A row with owner rows is a joint row.
        boolean joint = projection.ownerRows != null && !projection.ownerRows.isEmpty();
        List<YearProjection> sides = ownersOf(projection);
        // In a joint row, property events come from the joint row's own string, and sideComparator
        // compares each record with the first two owners' strings to set its slot; a missing owner
        // compares as "".
        events.addAll(!joint ? propertyEventList(projection) : parsePropertyEvents(
                projection.propertyEvents,
                sideComparator(
                        sides.size() > 0 && sides.get(0) != null ? sides.get(0).propertyEvents : "",
                        sides.size() > 1 && sides.get(1) != null ? sides.get(1).propertyEvents : "")));

        // inheritanceTotal wins when above 0.5; otherwise inheritanceReceived is used, and no
        // event is added unless that also exceeds 0.5.
        double inheritance = projection.inheritanceTotal > 0.5 ? projection.inheritanceTotal : projection.inheritanceReceived;
        // Uses the partner name's first word, or "your partner" when the name is null or blank, as
        // it is when kindsPresent and namesOfKind call buildEvents.
        String partner = partnerName == null || partnerName.isBlank()
                ? "your partner"
                : ChartPainter.firstWord(partnerName);
        // Joint rows get no inheritance event here.
        if (!joint && inheritance > 0.5) {
            events.add(new Event(EventKind.INHERITANCE,
                    "Inheritance from " + partner + " · " + formatPounds(inheritance))
                    .withDetail(formatPounds(inheritance), "Inheritance from " + partner));
        }

        // Day without a leading zero, full English month name and four-digit year.
        DateTimeFormatter retireFormat = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.UK);
        if (!joint) {
            if (projection.retirementDate != null) {
                events.add(new Event(EventKind.RETIREMENT,
                        "Retires on " + projection.retirementDate.format(retireFormat)));
            }
        } else {
            // One retirement event per owner that has a date. Both this loop and ownersOf walk the
            // same map, so slot 1 matches sides.get(0).
            int rank = 0;
            for (Map.Entry<String, YearProjection> owner : projection.ownerRows.entrySet()) {
                YearProjection side = owner.getValue();
                // Slot 1 for the first owner in the map, 2 for the rest.
                int slot = rank++ == 0 ? 1 : 2;
                if (side != null && side.retirementDate != null) {
                    events.add(new Event(EventKind.RETIREMENT,
                            ChartPainter.firstWord(owner.getKey()) + " retires on " + side.retirementDate.format(retireFormat))
                            .withPriority(slot));
                }
            }
        }

        // Pension cash events are shown only up to the plan end row and at MEDIUM detail or above.
        // In joint rows, a dead owner's side is skipped.
        if (row <= endRow && DetailLevel.isAtLeast(DetailLevel.MEDIUM)) {
            if (!joint) {
                if (projection.pensionTaxFreeCashExhausted) {
                    events.add(pensionCashEvent(null, projection));
                }
            } else {
                int rank = 0;
                for (Map.Entry<String, YearProjection> owner : projection.ownerRows.entrySet()) {
                    YearProjection side = owner.getValue();
                    int slot = rank++ == 0 ? 1 : 2;
                    if (side != null && !side.deceased && side.pensionTaxFreeCashExhausted) {
                        events.add(pensionCashEvent(
                                ChartPainter.firstWord(owner.getKey()), side).withPriority(slot));
                    }
                }
            }
        }

        // For joint rows each of the first two owners' paid-off records is counted, so duplicates
        // in the joint list are shared out between owners. For single rows List.of() leaves no
        // sides, and takeSlot always returns 0.
        OwnerSlots debts = new OwnerSlots(joint ? sides : List.of(),
                side -> YearProjection.splitRecords(side.debtTypesPaidOff));
        // Example: a record typed "Mortgage" whose second field is "Home" gives "Mortgage paid off
        // · Home" with subtitle "Mortgage".
        for (String debt : YearProjection.splitRecords(projection.debtTypesPaidOff)) {
            String type = YearProjection.firstField(debt);
            events.add(new Event(EventKind.DEBT_PAID_OFF,
                    joinWithDot(describeDebt(EventKind.DEBT_PAID_OFF, type), YearProjection.extractSecondField(debt)), type)
                    .withPriority(debts.takeSlot(debt)));
        }
        // Repaid loans use the fixed subtitle "Loan given", so the marker and describeDebt treat
        // them as loans returned to the user.
        OwnerSlots loans = new OwnerSlots(joint ? sides : List.of(),
                side -> YearProjection.splitRecords(side.loansRepaidNames));
        for (String loan : YearProjection.splitRecords(projection.loansRepaidNames)) {
            events.add(new Event(EventKind.DEBT_PAID_OFF,
                    joinWithDot(describeDebt(EventKind.DEBT_PAID_OFF, "Loan given"),
                            YearProjection.extractSecondField(loan)), "Loan given")
                    .withPriority(loans.takeSlot(loan)));
        }

        // Only one shortfall event per row, checked in order: a spending-phase cut first, then a
        // flexible shortfall, then a shortfall against the target when spending is not flexible.
        if (row <= endRow) {
            if (projection.canApplyPhaseCut()) {
                double low = projection.getShortfallAmount();
                events.add(new Event(EventKind.ESSENTIALS_CUT, formatPounds(low) + " below essential spending")
                        .withDetail(formatPounds(low),
                                "below essential spending (your spending phase cuts deeper than your flexible spending)"));
            } else if (projection.isFlexibleShortfall()) {
                double low = projection.getShortfallAmount();
                Event event = new Event(EventKind.TARGET_NOT_MET,
                        low > 0.5 ? formatPounds(low) + " below essential spending" : "Spending target not met");
                events.add(low > 0.5
                        ? event.withDetail(formatPounds(low), "below essential spending (spending target not met)")
                        : event);
            } else if (projection.isBelowTarget() && !projection.flexibleSpending) {
                events.add(new Event(EventKind.TARGET_SHORT,
                        "Spending target short, but essentials were still met"));
            }
        }

        // Only the plan end row itself gets this event, so rows after it never carry one.
        if (row == endRow) {
            events.add(new Event(EventKind.PLAN_END, "Plan ends"));
        }

        return events;
    }

    /**
     * The owner rows of a joint row, empty when the row has none.
     */
    static List<YearProjection> ownersOf(YearProjection row) {
        // A copy of the owner rows in map iteration order; a null map gives an immutable empty
        // list.
        return row.ownerRows == null ? List.of() : new ArrayList<>(row.ownerRows.values());
    }

    /**
     * Slot for a record: 1 if only the first list holds it, 2 if only the second, else 0.
     */
    static ToIntFunction<String> sideComparator(String left, String right) {
        // Records match on their first and second fields only. Example: a record found only in the
        // left list gives 1, only in the right gives 2, and in both or neither gives 0.
        return record -> {
            boolean inLeft = containsDebt(left, record);
            boolean inRight = containsDebt(right, record);
            return inLeft == inRight ? 0 : inLeft ? 1 : 2;
        };
    }

    private static boolean containsDebt(String records, String record) {
        // A null list holds nothing, so a missing owner string never claims a record.
        if (records == null) {
            return false;
        }
        for (String candidate : YearProjection.splitRecords(records)) {
            if (YearProjection.firstField(candidate).equals(YearProjection.firstField(record))
                    && YearProjection.getSecondField(candidate).equals(YearProjection.getSecondField(record))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts each owner's records, so each matching record takes the slot of the first owner still holding one.
     */
    private static final class OwnerSlots {
        /**
         * One map per owner, at most two, from each whole record string to the number of times
         * that owner still holds it.
         */
        private final List<Map<String, Integer>> sides = new ArrayList<>();

        OwnerSlots(List<YearProjection> owners, Function<YearProjection, List<String>> records) {
            // Only the first two owners count. A null owner still adds an empty map, so index 0
            // always stands for the first owner.
            for (int i = 0; i < owners.size() && i < 2; i++) {
                Map<String, Integer> counts = new HashMap<>();
                YearProjection owner = owners.get(i);
                if (owner != null) {
                    for (String record : records.apply(owner)) {
                        counts.merge(record, 1, Integer::sum);
                    }
                }
                sides.add(counts);
            }
        }

        /**
         * Each hit uses up one count. Example: if each owner holds "A" once and the joint row
         * lists "A" three times, the calls return 1, then 2, then 0.
         */
        int takeSlot(String record) {
            for (int i = 0; i < sides.size(); i++) {
                Integer remaining = sides.get(i).get(record);
                if (remaining != null && remaining > 0) {
                    sides.get(i).put(record, remaining - 1);
                    return i == 0 ? 1 : 2;
                }
            }
            return 0;
        }
    }

    /**
     * Which owner row has the given debt or loan kind: 1 first, 2 second, 0 both or neither.
     */
    static int sideWhere(YearProjection row, DebtLoanIcons.DebtOrLoan kind) {
        // Like sideComparator, but asks DebtLoanIcons.hasAmount whether each of the first two
        // owners carries an amount of the given kind.
        List<YearProjection> sides = ownersOf(row);
        boolean first = sides.size() > 0 && sides.get(0) != null
                && DebtLoanIcons.hasAmount(sides.get(0), kind);
        boolean second = sides.size() > 1 && sides.get(1) != null
                && DebtLoanIcons.hasAmount(sides.get(1), kind);
        return first == second ? 0 : first ? 1 : 2;
    }

    /**
     * Which owner row covers its partner's shortfall: 1 first, 2 second, 0 neither.
     */
    static int partnerCoverSide(YearProjection row) {
        List<YearProjection> sides = ownersOf(row);
        // The first owner with a cover amount above 0.5 wins, so when both qualify the result is
        // 1.
        for (int i = 0; i < sides.size() && i < 2; i++) {
            if (sides.get(i) != null && sides.get(i).partnerCoverAmount > 0.5) {
                return i == 0 ? 1 : 2;
            }
        }
        return 0;
    }

    /**
     * The pension tax-free cash event for the named owner or, when the owner is null, for the row itself.
     */
    private static Event pensionCashEvent(String owner, YearProjection row) {
        String subject = owner == null ? "Pension tax-free cash used up" : owner + "'s pension tax-free cash used up";
        // The note says the lump sum allowance was reached when that flag is set, and otherwise
        // that all of the pension's tax-free cash was taken.
        String note = row.pensionTaxFreeAllowanceReached ? "lump sum allowance reached" : "all of the pension's tax-free cash taken";
        // With no amount above 0.5, the event has no detail and the title leaves out the amount.
        if (row.pensionTaxFreeCashTaken <= 0.5) {
            return new Event(EventKind.PENSION_TAX_FREE_CASH_USED, subject + " · " + note);
        }
        return new Event(EventKind.PENSION_TAX_FREE_CASH_USED,
                subject + " · " + formatPounds(row.pensionTaxFreeCashTaken) + " taken in all, " + note)
                .withDetail(formatPounds(row.pensionTaxFreeCashTaken), subject + " (" + note + ")");
    }

    /**
     * Builds one row's full event list. nominalEvents true shows expense amounts as entered, and
     * false converts them using the nominal row when one exists.
     */
    static List<Event> buildEvents(List<YearProjection> rows,
                                   int row,
                                   int endRow,
                                   Map<Integer, List<Expense>> expensesByYear,
                                   boolean nominalEvents,
                                   String partnerName) {
        List<Event> events = new ArrayList<>();
        YearProjection projection = rows.get(row);
        // Received shares and inflation factors come from the nominal row when present, and
        // otherwise from the row itself.
        YearProjection forReceived = projection.nominalRow != null ? projection.nominalRow : projection;
        List<Expense> yearExpenses = expensesByYear == null ? null : expensesByYear.get(projection.year);

        if (yearExpenses != null) {
            for (Expense expense : yearExpenses) {
                // Partner-cover expenses are left out here, and iconsOf leaves them out too, so
                // the legend matches the markers.
                if (expense.partnerCover) {
                    continue;
                }
                // Recurring expenses are shown as income received with a "+" sign, still under
                // ONE_OFF_EXPENSE. When the expense has no name, " received" is taken out of the
                // income label so the title doesn't repeat it.
                if (expense.recurring) {
                    double amount = nominalEvents ? expense.amount : ExpenseFormatter.receivedShare(expense, yearExpenses, forReceived);
                    String name = expense.name != null && !expense.name.isBlank()
                            ? expense.name
                            : ExpenseFormatter.incomeLabel(expense).replace(" received", "");
                    events.add(new Event(EventKind.ONE_OFF_EXPENSE,
                            name + " · +" + formatPounds(amount) + " received",
                            expense.icon)
                            .withDetail("+" + formatPounds(amount), name + " received"));
                    continue;
                }
                // Example: a one-off of 1000 with a cumulative inflation factor of 1.25 shows as
                // £1,250 unless nominal amounts are asked for.
                double amount = nominalEvents ? expense.amount : expense.amount * forReceived.cumulativeInflationFactor;
                String name = expense.name != null && !expense.name.isBlank() ? expense.name : ExpenseFormatter.expenseLabel(expense);
                events.add(new Event(EventKind.ONE_OFF_EXPENSE,
                        name + " · " + formatPounds(amount),
                        expense.icon)
                        .withDetail(formatPounds(amount), name));
            }
        }

        // Uses the full partner name here, while rowEvents uses only its first word.
        String partner = partnerName == null || partnerName.isBlank() ? "your partner" : partnerName;
        // Only one of these two events is added; supporting the partner takes precedence over
        // being supported.
        if (projection.partnerCoverAmount > 0.5) {
            events.add(new Event(EventKind.PARTNER_SUPPORTING,
                    "Covering " + partner + "'s shortfall · " + formatPounds(projection.partnerCoverAmount))
                    .withDetail(formatPounds(projection.partnerCoverAmount), "Covering " + partner + "'s shortfall"));
        } else if (projection.partnerCoveredAmount > 0.5) {
            events.add(new Event(EventKind.PARTNER_SUPPORTED,
                    "Shortfall covered by " + partner + " · " + formatPounds(projection.partnerCoveredAmount))
                    .withDetail(formatPounds(projection.partnerCoveredAmount), "Shortfall covered by " + partner));
        }

        if (projection.debtBorrowed > 0.5) {
            List<String> records = YearProjection.splitRecords(projection.debtTypesTaken);
            // With at most one record, a single event carries the whole borrowed total. With no
            // record, the type falls back to "Other", giving "Debt taken out · £X".
            if (records.size() <= 1) {
                String type = records.isEmpty() ? "Other" : YearProjection.firstField(records.get(0));
                String name = records.isEmpty() ? "" : YearProjection.extractSecondField(records.get(0));
                events.add(new Event(EventKind.DEBT_TAKEN,
                        joinWithDot(describeDebt(EventKind.DEBT_TAKEN, type), name)
                                + " · " + formatPounds(projection.debtBorrowed), type)
                        .withDetail(formatPounds(projection.debtBorrowed),
                                joinWithDot(describeDebt(EventKind.DEBT_TAKEN, type), name)));
            } else {
                // With several records, each gets its own event and parsed amount. These titles
                // carry no amount, and an amount of 0.5 or less leaves the event without a detail.
                for (String record : records) {
                    String type = YearProjection.firstField(record);
                    String title = joinWithDot(describeDebt(EventKind.DEBT_TAKEN, type), YearProjection.extractSecondField(record));
                    double amount = YearProjection.parseAmount(record);
                    Event event = new Event(EventKind.DEBT_TAKEN, title, type);
                    events.add(amount > 0.5 ? event.withDetail(formatPounds(amount), title) : event);
                }
            }
        }

        if (projection.loanLent > 0.5) {
            StringBuilder who = new StringBuilder();
            // Non-blank borrower names are joined with ", "; when none are left the title is just
            // "Loan given · £X".
            for (String loan : YearProjection.splitRecords(projection.loansLentNames)) {
                String name = YearProjection.extractSecondField(loan);
                if (!name.isBlank()) {
                    who.append(who.length() > 0 ? ", " : "").append(name);
                }
            }
            events.add(new Event(EventKind.LOAN_GIVEN,
                    joinWithDot("Loan given", who.toString()) + " · " + formatPounds(projection.loanLent))
                    .withDetail(formatPounds(projection.loanLent), joinWithDot("Loan given", who.toString())));
        }

        // The row's other events follow, in the order of their kinds.
        List<Event> rowEvents = rowEvents(rows, row, endRow, partnerName);
        // List.sort is stable, so events of the same kind keep rowEvents' order. Expense, partner,
        // debt-taken and loan-given events stay ahead in the order they were added.
        rowEvents.sort(Comparator.comparingInt(event -> event.kind().ordinal()));
        events.addAll(rowEvents);
        return events;
    }

    /**
     * Builds every row's events only to read their kinds, with real amounts and no partner name,
     * and ends at the row Inheritance.planEndRow picks for the cutoff year.
     */
    static EnumSet<EventKind> kindsPresent(List<YearProjection> rows, int cutoffYear,
                                           Map<Integer, List<Expense>> expensesByYear) {
        EnumSet<EventKind> present = EnumSet.noneOf(EventKind.class);
        int endRow = Inheritance.planEndRow(rows, cutoffYear);
        for (int row = 0; row < rows.size(); row++) {
            for (Event event : buildEvents(rows, row, endRow, expensesByYear, false, null)) {
                present.add(event.kind());
            }
        }
        return present;
    }

    /**
     * Alert tint shared by the TARGET_NOT_MET and ESSENTIALS_CUT markers.
     */
    private static final Color alertColor = Theme.colorOf(com.zalreren.cashure.Theme.alertTone);

    /**
     * Without a key, debt and loan-repaid markers are drawn with a null type.
     */
    static void paintEvent(Graphics2D g, int x, int markerCenterY, boolean selected, EventKind event, ExpenseIcon icon) {
        paintEvent(g, x, markerCenterY, selected, event, icon, null);
    }

    static void paintEvent(Graphics2D g, int x, int markerCenterY, boolean selected, EventKind event, ExpenseIcon icon, String key) {
        // Drawing runs inside ChartPainter.withScaledTransform around the marker centre, so the
        // fixed-size shapes below follow the chart scale.
        ChartPainter.withScaledTransform(g, x, markerCenterY, () -> paintKind(g, x, markerCenterY, selected, event, icon, key));
    }

    private static void paintKind(Graphics2D g, int x, int markerCenterY, boolean selected, EventKind event, ExpenseIcon icon, String key) {
        // Expense, partner, debt and loan kinds use their own painters. For debt icons the key
        // picks the type icon, and the final flag marks paid off.
        switch (event) {
            case ONE_OFF_EXPENSE -> ChartPainter.drawIconMarker(g, x, markerCenterY, selected,
                    icon == null ? ExpenseIcon.GENERIC : icon);
            case PARTNER_SUPPORTING -> ExpenseFormatter.drawMarker(g, x, markerCenterY, selected, true);
            case PARTNER_SUPPORTED -> ExpenseFormatter.drawMarker(g, x, markerCenterY, selected, false);
            case DEBT_TAKEN -> DebtLoanIcons.drawTypeIcon(g, x, markerCenterY, selected, key, false);
            case LOAN_GIVEN -> DebtLoanIcons.drawKindIcon(g, x, markerCenterY, selected, DebtLoanIcons.DebtOrLoan.LOAN);
            case DEBT_PAID_OFF -> DebtLoanIcons.drawTypeIcon(g, x, markerCenterY, selected, key, true);
            default -> {
                // Shortfall kinds take the alert or caution colour without calling drawMarker.
                // Every other kind calls ChartPainter.drawMarker, which draws the standard marker,
                // and its returned colour becomes the symbol's accent.
                Color tint = event == EventKind.TARGET_NOT_MET || event == EventKind.ESSENTIALS_CUT
                        ? alertColor : event == EventKind.TARGET_SHORT ? Theme.cautionColor : ChartPainter.drawMarker(g, x, markerCenterY, selected);
                // Shortfall kinds draw their own disc: an 18-pixel surface-coloured disc with a
                // 16-pixel tinted disc over it, lightened 22% toward white when selected. The
                // antialiasing hint is restored afterwards, or set to the default if none was set.
                if (event == EventKind.TARGET_NOT_MET || event == EventKind.ESSENTIALS_CUT || event == EventKind.TARGET_SHORT) {
                    Color toneTint = event == EventKind.TARGET_SHORT ? Theme.cautionColor : alertColor;
                    Object previousAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setColor(UiTheme.getSurfaceColor());
                    g.fillOval(x - 9, markerCenterY - 9, 18, 18);
                    tint = selected ? ChartUtils.blendColor(toneTint, Color.WHITE, 0.22) : toneTint;
                    g.setColor(tint);
                    g.fillOval(x - 8, markerCenterY - 8, 16, 16);
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousAntialiasing != null ? previousAntialiasing : RenderingHints.VALUE_ANTIALIAS_DEFAULT);
                }
                // The symbol is drawn in the surface colour over the marker, with the tint used
                // for accents such as doors and ribbons.
                paintSymbol(g, event, x, markerCenterY, UiTheme.getSurfaceColor(), tint);
            }
        }
    }

    /**
     * Shapes use coordinates around the marker centre within about ±6.4 units. Antialiasing,
     * stroke and transform are saved first and restored at the end; the colour is left as it was
     * last set.
     */
    private static void paintSymbol(Graphics2D g, EventKind event, double x, double y, Color fg, Color accent) {
        Object previousAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Stroke previousStroke = g.getStroke();
        AffineTransform previousTransform = g.getTransform();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.translate(x, y);
        g.setColor(fg);

        switch (event) {
            case PROPERTY_SOLD -> {
                // House scaled to 0.66 and shifted left and down, with an up arrow beside it.
                g.translate(-1.8, 2.0);
                g.scale(0.66, 0.66);

                Path2D.Double house = new Path2D.Double();
                house.moveTo(0, -5.8);
                house.lineTo(6.2, -0.4);
                house.lineTo(4.4, -0.4);
                house.lineTo(4.4, 5.0);
                house.lineTo(-4.4, 5.0);
                house.lineTo(-4.4, -0.4);
                house.lineTo(-6.2, -0.4);
                house.closePath();
                g.fill(house);

                g.setColor(accent);
                g.fill(new Rectangle2D.Double(-1.3, 1.6, 2.6, 3.4));

                g.setColor(fg);
                // Undoes the scale and then the shift, in reverse order, so the arrow is drawn
                // full size in marker coordinates beside the shrunken house.
                g.scale(1.0 / 0.66, 1.0 / 0.66);
                g.translate(1.8, -2.0);
                g.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Arrow shaft, then a triangular head whose tip points up at (4.0, -4.8).
                g.draw(new Line2D.Double(4.0, 4.0, 4.0, -1.6));

                Path2D.Double badge = new Path2D.Double();
                badge.moveTo(4.0, -4.8);
                badge.lineTo(6.2, -1.6);
                badge.lineTo(1.8, -1.6);
                badge.closePath();
                g.fill(badge);
            }
            case PROPERTY_BOUGHT -> {
                // House with a door.
                Path2D.Double home = new Path2D.Double();
                home.moveTo(0, -5.8);
                home.lineTo(6.2, -0.4);
                home.lineTo(4.4, -0.4);
                home.lineTo(4.4, 5.0);
                home.lineTo(-4.4, 5.0);
                home.lineTo(-4.4, -0.4);
                home.lineTo(-6.2, -0.4);
                home.closePath();
                g.fill(home);

                g.setColor(accent);
                g.fill(new Rectangle2D.Double(-1.3, 1.6, 2.6, 3.4));
            }
            case INHERITANCE -> {
                // Gift box.
                g.fill(new RoundRectangle2D.Double(-4.6, -1.2, 9.2, 6.2, 1, 1));
                g.fill(new RoundRectangle2D.Double(-5.6, -3.6, 11.2, 3.0, 1, 1));
                g.setColor(accent);
                g.setStroke(new BasicStroke(1.3f));
                g.draw(new Line2D.Double(0, -3.6, 0, 5.0));

                g.setColor(fg);
                g.setStroke(new BasicStroke(1.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(new Ellipse2D.Double(-3.6, -6.2, 3.4, 2.8));
                g.draw(new Ellipse2D.Double(0.2, -6.2, 3.4, 2.8));
            }
            case PENSION_TAX_FREE_CASH_USED -> {
                // Coin, struck through.
                g.fill(new Ellipse2D.Double(-5.2, -5.2, 10.4, 10.4));
                g.setColor(accent);
                g.fill(new Ellipse2D.Double(-3.2, -3.2, 6.4, 6.4));
                g.setColor(fg);
                g.fill(new Ellipse2D.Double(-1.3, -1.3, 2.6, 2.6));

                // The strike is drawn twice, a wide accent line under a narrow line in the symbol
                // colour, so it stands out against the coin.
                g.setStroke(new BasicStroke(3.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(accent);
                g.draw(new Line2D.Double(-5.4, 5.4, 5.4, -5.4));
                g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(fg);
                g.draw(new Line2D.Double(-5.4, 5.4, 5.4, -5.4));
            }
            case RETIREMENT -> {
                // Sunrise.
                g.fill(new Arc2D.Double(-4.2, -1.8, 8.4, 8.4, 0.0, 180.0, Arc2D.PIE));
                g.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(new Line2D.Double(-6.4, 3.8, 6.4, 3.8));
                g.draw(new Line2D.Double(0, -3.2, 0, -5.2));
                g.draw(new Line2D.Double(4.0, -1.6, 5.4, -3.0));
                g.draw(new Line2D.Double(-4.0, -1.6, -5.4, -3.0));
            }
            case TARGET_NOT_MET, ESSENTIALS_CUT, TARGET_SHORT -> {
                // Exclamation mark; the marker colour shows severity.
                g.fill(new RoundRectangle2D.Double(-1.1, -5.0, 2.2, 6.4, 1, 1));
                g.fill(new Ellipse2D.Double(-1.2, 2.4, 2.4, 2.4));
            }
            case PLAN_END -> {
                // Flag.
                g.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(new Line2D.Double(-3.6, -5.4, -3.6, 5.4));
                Path2D.Double flagShape = new Path2D.Double();
                flagShape.moveTo(-3.2, -5.0);
                flagShape.lineTo(5.4, -5.0);
                flagShape.lineTo(3.0, -2.0);
                flagShape.lineTo(5.4, 1.0);
                flagShape.lineTo(-3.2, 1.0);
                flagShape.closePath();
                g.fill(flagShape);
            }
            // Kinds drawn by other painters reach here and add nothing.
            default -> {
            }
        }

        g.setTransform(previousTransform);
        g.setStroke(previousStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousAntialiasing != null ? previousAntialiasing : RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    }

    /**
     * Legend icon that draws an unselected marker through paintEvent, centred in a square 20 units
     * wide scaled by ChartPainter.readScale().
     */
    static final class EventIcon implements Icon {
        private final EventKind event;
        private final ExpenseIcon icon;
        private final String key;

        EventIcon(EventKind event, ExpenseIcon icon) {
            this(event, icon, null);
        }

        EventIcon(EventKind event, ExpenseIcon icon, String key) {
            this.event = event;
            this.icon = icon;
            this.key = key;
        }

        @Override
        public int getIconWidth() {
            // Example: at scale 1.5 the icon is Math.round(30.0) = 30 pixels wide.
            return (int) Math.round(20.0 * ChartPainter.readScale());
        }

        @Override
        public int getIconHeight() {
            return (int) Math.round(20.0 * ChartPainter.readScale());
        }

        @Override
        public void paintIcon(Component c, Graphics graphics, int x, int y) {
            // Draws on a copy of the graphics, so transform and hint changes stay off the caller's
            // context; the copy is disposed after.
            Graphics2D g2 = (Graphics2D) graphics.create();
            int cx = x + getIconWidth() / 2;
            int cy = y + getIconHeight() / 2;
            // Paints under the same scale that sized the icon.
            ChartPainter.withScale(ChartPainter.readScale(), () -> paintEvent(g2, cx, cy, false, event, icon, key));
            g2.dispose();
        }
    }

    /**
     * Builds the event legend for the rows and, when a plan is supplied, the plan's outcomes.
     */
    static EventPanel createPanel(List<YearProjection> rows, int cutoffYear,
                                  Map<Integer, List<Expense>> expensesByYear, boolean spendingPhase, boolean maxLifespan,
                                  Supplier<ScenarioRanking> plan) {
        // The panel is filled at once, so it is ready before it is shown.
        EventPanel panel = new EventPanel(expensesByYear, spendingPhase, maxLifespan, plan);
        panel.refresh(rows, cutoffYear);
        return panel;
    }

    /**
     * Event kinds, expense icons and debt and loan names collected over a plan's outcomes.
     */
    private record EventSummary(EnumSet<EventKind> kinds,
                                EnumSet<ExpenseIcon> icons,
                                Set<String> debtNames,
                                Set<String> loanNames) {
        /**
         * Mutable sets, so summarise can add into them. LinkedHashSet keeps names in first-seen
         * order, which sets the order of debt legend rows.
         */
        static EventSummary empty() {
            return new EventSummary(EnumSet.noneOf(EventKind.class), EnumSet.noneOf(ExpenseIcon.class),
                    new LinkedHashSet<>(), new LinkedHashSet<>());
        }
    }

    private static EventSummary summarise(ScenarioRanking plan, int cutoffYear,
                                          Map<Integer, List<Expense>> expensesByYear) {
        EventSummary summary = EventSummary.empty();
        // Walks the outcomes in rank order and skips any with null or empty rows. Each outcome's
        // events are rebuilt several times, once for kinds and once for each name set.
        for (RankedOutcome outcome : plan.byRankList()) {
            List<YearProjection> rows = outcome.years();
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            summary.kinds().addAll(kindsPresent(rows, cutoffYear, expensesByYear));
            summary.icons().addAll(iconsOf(rows, expensesByYear));
            summary.debtNames().addAll(namesOfKind(rows, cutoffYear, expensesByYear, EventKind.DEBT_TAKEN));
            summary.loanNames().addAll(namesOfKind(rows, cutoffYear, expensesByYear, EventKind.DEBT_PAID_OFF));
        }
        return summary;
    }

    static final class EventPanel extends JPanel {
        private final Map<Integer, List<Expense>> expensesByYear;
        private final boolean spendingPhase;
        private final boolean maxLifespan;
        private final Supplier<ScenarioRanking> plan;
        /**
         * Fingerprint of the last legend built; refresh skips the rebuild when a new one matches
         * it.
         */
        private String key;
        /**
         * The plan instance and cutoff year that the cached summary was built for.
         */
        private ScenarioRanking appliedPlan;
        private int appliedYear;
        private EventSummary summary = EventSummary.empty();

        EventPanel(Map<Integer, List<Expense>> expensesByYear, boolean spendingPhase, boolean maxLifespan,
                   Supplier<ScenarioRanking> plan) {
            // Left-aligned flow layout with 3-pixel horizontal and 2-pixel vertical gaps.
            super(new FlowLayout(FlowLayout.LEFT, 3, 2));
            this.expensesByYear = expensesByYear;
            this.spendingPhase = spendingPhase;
            this.maxLifespan = maxLifespan;
            this.plan = plan;
            setBorder(BorderFactory.createEmptyBorder(2, 15, 2, 0));
            setBackground(Theme.panelBackground);
        }

        /**
         * Merges the current rows with the plan summary, if there is one, and rebuilds the legend
         * only when the fingerprint of kinds, icons, theme mode and names changes.
         */
        void refresh(List<YearProjection> rows, int cutoffYear) {
            EventSummary plansSummary = EventSummary.empty();
            // The supplier is called on every refresh; a null supplier or a null plan gives a
            // legend of the rows alone.
            ScenarioRanking currentPlan = plan == null ? null : plan.get();
            if (currentPlan != null) {
                // The plan summary is cached by object identity and year. A new summary needs a
                // new ScenarioRanking instance or a changed cutoffYear, and it is never
                // recomputed otherwise.
                if (currentPlan != appliedPlan || cutoffYear != appliedYear) {
                    appliedPlan = currentPlan;
                    appliedYear = cutoffYear;
                    summary = summarise(currentPlan, cutoffYear, expensesByYear);
                }
                plansSummary = summary;
            }
            // Copies keep the cached summary's sets unchanged. Row names come after plan names,
            // and duplicates are dropped.
            Set<String> debtNames = new LinkedHashSet<>(plansSummary.debtNames());
            Set<String> loanNames = new LinkedHashSet<>(plansSummary.loanNames());
            debtNames.addAll(namesOfKind(rows, cutoffYear, expensesByYear, EventKind.DEBT_TAKEN));
            loanNames.addAll(namesOfKind(rows, cutoffYear, expensesByYear, EventKind.DEBT_PAID_OFF));
            // kindsPresent and iconsOf return fresh sets, so adding the plan's entries to them
            // changes no cache.
            EnumSet<EventKind> kinds = kindsPresent(rows, cutoffYear, expensesByYear);
            kinds.addAll(plansSummary.kinds());
            EnumSet<ExpenseIcon> icons = iconsOf(rows, expensesByYear);
            icons.addAll(plansSummary.icons());
            // EnumSet and set toString give bracketed lists such as "[RETIREMENT, PLAN_END]". The
            // theme mode is part of the key, so a mode change rebuilds the icons even when the
            // content is the same.
            String newKey = kinds + "|" + icons + "|" + com.zalreren.cashure.Theme.getMode() + "|" + debtNames + loanNames;
            if (newKey.equals(key)) {
                return;
            }
            key = newKey;
            // The children are replaced, then revalidate lays out the new rows and repaint shows
            // them.
            removeAll();
            addRows(this, kinds, icons, debtNames, loanNames, spendingPhase, maxLifespan);
            revalidate();
            repaint();
        }
    }

    /**
     * The subtitles of all events of the given kind across the rows.
     */
    private static Set<String> namesOfKind(List<YearProjection> rows, int cutoffYear,
                                           Map<Integer, List<Expense>> expensesByYear, EventKind kind) {
        // Collects subtitles. DEBT_TAKEN gives debt types. DEBT_PAID_OFF gives both paid-off debt
        // types and "Loan given" for repaid loans, so the loan name set holds both.
        Set<String> names = new LinkedHashSet<>();
        int endRow = Inheritance.planEndRow(rows, cutoffYear);
        for (int row = 0; row < rows.size(); row++) {
            for (Event event : buildEvents(rows, row, endRow, expensesByYear, false, null)) {
                if (event.kind() == kind && event.subtitle() != null) {
                    names.add(event.subtitle());
                }
            }
        }
        return names;
    }

    /**
     * Every row's expenses are counted, skipping partner-cover ones, with no end-row or deceased
     * check. A null icon counts as GENERIC, matching paintKind's fallback.
     */
    private static EnumSet<ExpenseIcon> iconsOf(List<YearProjection> rows, Map<Integer, List<Expense>> expensesByYear) {
        EnumSet<ExpenseIcon> icons = EnumSet.noneOf(ExpenseIcon.class);
        for (YearProjection row : rows) {
            List<Expense> yearExpenses = expensesByYear == null ? null : expensesByYear.get(row.year);
            if (yearExpenses == null) {
                continue;
            }
            List<Expense> expenses = new ArrayList<>();
            for (Expense expense : yearExpenses) {
                if (!expense.partnerCover) {
                    expenses.add(expense);
                }
            }
            for (Expense expense : expenses) {
                icons.add(expense.icon == null ? ExpenseIcon.GENERIC : expense.icon);
            }
        }
        return icons;
    }

    private static void addRows(JPanel panel, EnumSet<EventKind> kinds, EnumSet<ExpenseIcon> icons,
                                Set<String> debtNames, Set<String> loanNames,
                                boolean spendingPhase, boolean maxLifespan) {
        // any records whether a row was added, and the panel is hidden when none was.
        boolean any = false;
        for (EventKind kind : EventKind.values()) {
            if (kinds.contains(kind)) {
                any = true;
                if (kind == EventKind.ONE_OFF_EXPENSE) {
                    // One row per icon in enum order: GENERIC uses the kind label and any other
                    // icon uses its own label. If ONE_OFF_EXPENSE is present but no icons are, no
                    // row is added though any is set.
                    for (ExpenseIcon icon : icons) {
                        addRow(panel, icon == ExpenseIcon.GENERIC ? kind.label : icon.label, new EventIcon(kind, icon));
                    }
                } else if (kind == EventKind.DEBT_TAKEN || kind == EventKind.DEBT_PAID_OFF) {
                    // DEBT_TAKEN rows come from the debt names and DEBT_PAID_OFF rows from the
                    // loan names. Each name is passed as the icon key, so the marker shows that
                    // type.
                    for (String key : kind == EventKind.DEBT_TAKEN ? debtNames : loanNames) {
                        addRow(panel, describeDebt(kind, key), new EventIcon(kind, ExpenseIcon.GENERIC, key));
                    }
                } else {
                    addRow(panel, kind.label, new EventIcon(kind, ExpenseIcon.GENERIC));
                }
            }
        }
        // The spending phase and death age rows come after all event kinds and show whenever their
        // flags are set, even with no events.
        if (spendingPhase) {
            any = true;
            addRow(panel, "Spending phase", phaseIcon(true));
        }
        if (maxLifespan) {
            any = true;
            addRow(panel, "Death age", phaseIcon(false));
        }
        panel.setVisible(any);
    }

    /**
     * Wraps the icon in a component sized to it and painted at its origin, so LegendComponents can
     * lay it out next to the text.
     */
    private static void addRow(JPanel panel, String text, Icon icon) {
        LegendComponents.addLabeledComponent(panel, text, new JComponent() {
            {
                // The size is read once when the row is built, and rows are rebuilt only when
                // refresh's fingerprint changes.
                setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
            }

            @Override
            protected void paintComponent(Graphics graphics) {
                icon.paintIcon(this, graphics, 0, 0);
            }
        }, null);
    }

    /**
     * A short line legend icon: dashed for the spending phase, solid for the death age.
     */
    private static Icon phaseIcon(boolean dashed) {
        // Legend line icon sized like EventIcon. The line itself runs at fixed offsets, 16 pixels
        // across the middle of a 20-pixel box.
        return new Icon() {
            @Override
            public int getIconWidth() {
                return (int) Math.round(20.0 * ChartPainter.readScale());
            }

            @Override
            public int getIconHeight() {
                return (int) Math.round(20.0 * ChartPainter.readScale());
            }

            @Override
            public void paintIcon(Component c, Graphics graphics, int x, int y) {
                Graphics2D g2 = (Graphics2D) graphics.create();
                g2.setColor(Theme.guideColor);
                // Dashed stroke: 2 units on and 2.5 off, starting at phase 0.
                g2.setStroke(dashed
                        ? new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{2f, 2.5f}, 0f)
                        : new BasicStroke(1.5f));
                g2.draw(new Line2D.Double(x + 2, y + 10.0, x + 18, y + 10.0));
                g2.dispose();
            }
        };
    }
}
