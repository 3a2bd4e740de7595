package com.zalreren.cashure;

import java.util.List;

/**
 * <b>The loans a projection tracks</b> — its {@link Loan}s, the household
 * loans and a year index.
 */
public record LoanBook(
    List<Loan> loans, List<LoanGiven> householdLoans,
    int yearIndex) {

  /** An empty book: no loans, no household loans, year zero. */
  public static final LoanBook EMPTY =
      new LoanBook(List.of(), List.of(), 0);

  /** Compact constructor: defaults null lists to empty and copies them to
   * unmodifiable lists. */
  public LoanBook {
    // List.copyOf makes these lists independent of the caller's lists and throws on null elements.
    loans = loans == null ? List.of() : List.copyOf(loans);
    householdLoans = householdLoans == null ? List.of() : List.copyOf(householdLoans);
  }

  /** Creates a book at year index zero. */
  public LoanBook(final List<Loan> loans,
                  final List<LoanGiven> householdLoans) {
    this(loans, householdLoans, 0);
  }

  /** Returns a copy of this book with the given year index. */
  public LoanBook withYearIndex(final int i) {
    // The lists are already unmodifiable, so the compact constructor's copy keeps them as they
    // are.
    return new LoanBook(this.loans, this.householdLoans, i);
  }

  /** Returns the loan list (unmodifiable). */
  public List<Loan> getLoans() { return this.loans; }

  /** Returns the household-loan list (unmodifiable). */
  public List<LoanGiven> getHouseholdLoans() { return this.householdLoans; }

  /** Returns the year index. */
  public int getYearIndex() { return this.yearIndex; }

  /** The year from which household debts and loans to others in the household are closed, such
   * as the year of a first death; 0 for never. It is the year index. */
  public int householdEndYear() { return this.yearIndex; }
}
