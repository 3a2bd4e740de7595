package com.zalreren.cashure.ui;

import com.zalreren.cashure.ExpenseIcon;

import java.awt.Component;

/**
 * Static hooks through which a panel asks the planner to open or move a
 * cash-flow item, without holding a reference to the planner window itself.
 * The handlers are registered once and may be invoked from anywhere.
 */
final class ActionHandlers {
    /** Which kind of item a {@link CashItem} addresses. */
    enum Category {
        EXPENSE,
        DEBT,
        LOAN,
        MAIN_HOME_PURCHASE,
        MAIN_HOME_SALE,
        SECOND_PROPERTY_PURCHASE,
        SECOND_PROPERTY_SALE,
        RETIREMENT
    }

    /** A cash-flow item addressed by kind and year (not by object reference). */
    record CashItem(Category kind, String label, int year, double amount, ExpenseIcon icon, boolean isIncome) {
        public boolean isIncome() { return isIncome; }
    }

    /** Opens the planner's editor for the item; true if it was handled. */
    @FunctionalInterface
    interface OpenHandler { boolean open(Component anchor, String partyLabel, CashItem item); }

    /** Moves the item to {@code newYear}; true if handled. */
    @FunctionalInterface
    interface MoveHandler { boolean move(Component anchor, String partyLabel, CashItem item, int newYear); }

    /**
     * One handler of each kind; setting again replaces the previous one. Both are null until set.
     */
    private static OpenHandler openHandler;
    private static MoveHandler moveHandler;

    static void setOpenHandler(OpenHandler h) { openHandler = h; }
    static boolean open(Component anchor, String partyLabel, CashItem item) {
        // Without a registered handler this returns false instead of throwing, so callers can fall
        // back.
        return openHandler != null && openHandler.open(anchor, partyLabel, item);
    }

    static void setMoveHandler(MoveHandler h) { moveHandler = h; }
    /**
     * Lets callers learn whether move can succeed before attempting it.
     */
    static boolean hasMoveHandler() { return moveHandler != null; }
    static boolean move(Component anchor, String partyLabel, CashItem item, int newYear) {
        return moveHandler != null && moveHandler.move(anchor, partyLabel, item, newYear);
    }
}
