/*
 * Reads one debt or loan-given row through the plan's row parsers with Y fixed at 2030, wraps it
 * in a LoanTracker or LoanGivenTracker, and steps it a year at a time. The trackers hold their
 * balance between calls, so each test's steps must run in order, and later assertions depend on
 * the earlier calls.
 */
package com.zalreren.cashure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalreren.cashure.plan.DebtRowParser;
import com.zalreren.cashure.plan.LoanRowParser;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Debts and loans given, read from table rows the way the plan reads them, then run year by year. */
class LoansTest {

    private static final double EPS = 1e-6;
    private static final int Y = 2030;

    // Name, type, balance, rate %, payment type, payment, frequency, start year, cash, end year,
    // secured on, offset account, rental mortgage.
    private static LoanTracker debt(Object... row) throws Exception {
        // The owner is Ann, and Saver is the one listed account, so the offset column can refer to
        // it; only the first parsed debt is used.
        return new LoanTracker(DebtRowParser.parseDebts(List.<Object[]>of(row), "Ann", List.of(), List.of("Saver"), Y)
                .get(0));
    }

    @Test
    void aRepaymentDebtPaysInterestAndEnds() throws Exception {
        LoanTracker loan = debt("Car", "Car finance", "10000", "5", "Repayment", "4000", "Yearly", "", false, "", "",
                "Saver", false);
        // 10,000 + 500 interest - 4,000.
        LoanTracker.LoanYearResult first = loan.simulateYear(Y, 1.0, 0, 1.0);
        assertEquals(500, first.interest(), EPS);
        assertEquals(4_000, first.payments(), EPS);
        // With one yearly payment, the balance-years figure equals the year-end balance.
        assertEquals(6_500, first.balanceYears(), EPS);
        // 2,000 in the offset account: interest on 4,500 is 225.
        assertEquals(225, loan.simulateYear(Y + 1, 1.0, 2_000, 1.0).interest(), EPS);
        assertEquals(2_725, loan.getBalance(), EPS);
        // The last payment is only what is left: 2,725 + 136.25.
        LoanTracker.LoanYearResult last = loan.simulateYear(Y + 2, 1.0, 0, 1.0);
        assertEquals(2_861.25, last.totalRepaid(), EPS);
        assertEquals(0, loan.getBalance(), EPS);
        // Once the debt is cleared, later years pay nothing.
        assertEquals(0, loan.simulateYear(Y + 3, 1.0, 0, 1.0).payments(), EPS);
    }

    @Test
    void anInterestOnlyDebtRepaysItsBalanceInItsEndYear() throws Exception {
        // The end year is Y + 1; the 999 payment figure does not show in the results, because the
        // payments equal the interest.
        LoanTracker mortgage = debt("Home loan", "Mortgage", "100000", "4", "Interest only", "999", "Monthly", "",
                false, String.valueOf(Y + 1), "Home", "", false);
        LoanTracker.LoanYearResult year = mortgage.simulateYear(Y, 1.0, 0, 1.0);
        // Monthly interest of 333.33 is paid each month, so the balance stays put.
        assertEquals(4_000, year.interest(), EPS);
        assertEquals(4_000, year.payments(), EPS);
        assertEquals(0, year.extraPayments(), EPS);
        assertEquals(100_000, mortgage.getBalance(), EPS);
        // A sale repays part of it; a payment that could not be funded is put back.
        assertEquals(30_000, mortgage.repay(30_000), EPS);
        mortgage.applyPayment(1_000);
        // applyPayment put back 1,000, so 71,000 is owed; repay returns only what is owed, however
        // large the request.
        assertEquals(71_000, mortgage.repay(1e9), EPS);
        // Puts back 50,000 to be repaid in the end year.
        mortgage.applyPayment(50_000);
        LoanTracker.LoanYearResult end = mortgage.simulateYear(Y + 1, 1.0, 0, 1.0);
        // 4% interest on 50,000, with the whole balance repaid as an extra payment.
        assertEquals(2_000, end.payments(), EPS);
        assertEquals(50_000, end.extraPayments(), EPS);
        assertEquals(52_000, end.totalRepaid(), EPS);
        assertEquals(0, mortgage.getBalance(), EPS);
    }

    @Test
    void aFutureDebtIsBorrowedInItsYearInThatYearsMoney() throws Exception {
        LoanTracker cash = debt("Loan", "Personal loan", "12000", "0", "Repayment", "1000", "Monthly",
                String.valueOf(Y + 1), true, "", "", "", false);
        // The same row with the cash column unticked.
        LoanTracker spent = debt("Loan", "Personal loan", "12000", "0", "Repayment", "1000", "Monthly",
                String.valueOf(Y + 1), false, "", "", "", false);
        // Nothing is borrowed before the start year.
        assertEquals(0, cash.simulateYear(Y, 1.0, 0, 1.0).borrowed(), EPS);
        assertEquals(0, cash.getBalance(), EPS);
        // Raised by 10% inflation: 13,200 borrowed, paid at 1,100 a month, so gone in a year.
        LoanTracker.LoanYearResult year = cash.simulateYear(Y + 1, 1.0, 0, 1.1);
        assertEquals(13_200, year.borrowed(), EPS);
        assertEquals(13_200, year.cashReceived(), EPS);
        assertEquals(13_200, year.payments(), EPS);
        // Month-end balances 12,100 down to 0 average 6,050.
        assertEquals(6_050, year.balanceYears(), EPS);
        // Unticked, the money pays for something outside the plan and never reaches savings.
        assertEquals(0, spent.simulateYear(Y + 1, 1.0, 0, 1.1).cashReceived(), EPS);
    }

    // Name, borrower, type, year, balance, rate %, payment, frequency.
    private static LoanGiven loanGiven(Object... row) throws Exception {
        // Ann is the lender, and Sue is listed so that she can be named as the borrower.
        return LoanRowParser.parseLoans(List.<Object[]>of(row), "Ann", List.of("Sue"), Y).get(0);
    }

    @Test
    void aLoanOutsideTheHouseholdIsRepaidWithInterest() throws Exception {
        // 1,000 lent to someone outside the plan at 10%, repaid at 600 a year.
        LoanGiven given = loanGiven("To Bob", "Outside the plan", "Existing loan", "", "1000", "10", "600", "Yearly");
        assertTrue(given.isOwnLoan());
        LoanGivenTracker loan = new LoanGivenTracker(given);
        LoanGivenTracker.Year first = loan.project(Y, 1.0, 1.0);
        assertEquals(100, first.interest(), EPS);
        assertEquals(100, first.interestReceived(), EPS);
        assertEquals(600, first.repaymentsReceived(), EPS);
        // 1,000 plus 100 interest less 600 repaid.
        assertEquals(500, loan.currentValue(), EPS);
        // The last year repays the 550 still owed, 50 of it interest.
        LoanGivenTracker.Year last = loan.project(Y + 1, 1.0, 1.0);
        // 500 owed plus 50 of interest.
        assertEquals(550, last.repaymentsReceived(), EPS);
        assertEquals(50, last.interestReceived(), EPS);
        assertEquals(0, loan.currentValue(), EPS);
    }

    @Test
    void aLoanInsideTheHouseholdIsTheBorrowersDebtUntilTheHouseholdEnds() throws Exception {
        // The rate cell is empty, and the amounts below show no interest accrues.
        LoanGiven given = loanGiven("To Sue", "Sue", "Future loan", String.valueOf(Y + 1), "5000", "", "1000",
                "Yearly");
        assertFalse(given.isOwnLoan());
        LoanGivenTracker lender = new LoanGivenTracker(given);
        // The borrower's debt is built from the same record, so both sides move together.
        LoanTracker borrower = new LoanTracker(Loan.ofPerson(given, "Ann"));
        assertTrue(borrower.getLoan().isTrackedByCashure());
        assertEquals(0, lender.project(Y, 1.0, 1.0).lent(), EPS);
        // Lent at 2% inflation: 5,100, repaid at 1,020 a year.
        LoanGivenTracker.Year lent = lender.project(Y + 1, 1.0, 1.02);
        LoanTracker.LoanYearResult owed = borrower.simulateYear(Y + 1, 1.0, 0, 1.02);
        assertEquals(5_100, lent.lent(), EPS);
        assertEquals(1_020, lent.repaymentsReceived(), EPS);
        assertEquals(5_100, owed.cashReceived(), EPS);
        assertEquals(1_020, owed.payments(), EPS);
        assertEquals(4_080, lender.currentValue(), EPS);
        assertEquals(4_080, borrower.getBalance(), EPS);
        // Lending the income could not fund is taken back.
        lender.reverseLending(80);
        assertEquals(4_000, lender.currentValue(), EPS);
        // The household ends (a first death): both sides close.
        assertEquals(Y + 2, new LoanBook(List.of(), List.of(given)).withYearIndex(Y + 2).householdEndYear());
        lender.closeHousehold();
        borrower.settle();
        assertEquals(0, lender.project(Y + 2, 1.0, 1.02).repaymentsReceived(), EPS);
        assertEquals(0, borrower.simulateYear(Y + 2, 1.0, 0, 1.02).payments(), EPS);
        // After closing, neither side holds any value.
        assertEquals(0, lender.currentValue() + borrower.getBalance(), EPS);
    }
}
