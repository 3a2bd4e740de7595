package com.zalreren.cashure;

/**
 * Year-by-year tracker for a single {@link Loan}, delegating the repayment
 * maths to a {@link DrawdownPot} built from the loan's parameters.
 */
final class LoanTracker {

  private final Loan loan;
  /**
   * The balance and repayment state live only in the engine. The Loan record keeps its starting
   * values after payments.
   */
  private final DrawdownPot engine;

  /** Per-year output from {@link #simulateYear}: new borrowing and the part of it received as
   * cash, interest, regular and extra payments, and the balance weighted by the share of the year
   * it was owed ({@code balanceYears}). */
  record LoanYearResult(
      double openingBalance, double borrowed, double cashReceived, double interest,
      double payments, double extraPayments, double closingBalance,
      double balanceYears) {

    /** A year with every figure zero. */
    static final LoanYearResult ZERO =
        new LoanYearResult(
            0, 0, 0, 0, 0, 0, 0, 0);

    /**
     * The total repaid is the regular payments plus the extra payments.
     */
    double totalRepaid() { return this.payments + this.extraPayments; }

    /** Returns the interest for this year. */
    public double getInterest() { return this.interest; }

    /** Returns the interest charged this year. */
    public double getInterestCharged() { return this.interest; }

    /** Returns the new principal borrowed this year. */
    public double getPrincipal() { return this.borrowed; }

    /** Returns the regular payments made this year. */
    public double getCapitalRepaid() { return this.payments; }

    /** Returns the extra payments made this year. */
    public double getFeesPaid() { return this.extraPayments; }

    /** Returns the outstanding balance at year end. */
    public double getClosingBalance() { return this.closingBalance; }
  }

  LoanTracker(final Loan loan) {
    this.loan = loan;
    // The arguments are positional and must follow DrawdownPot's constructor order.
    this.engine = new DrawdownPot(
        loan.getBalance(), loan.getMonthlyPayment(), loan.isInterestOnly(),
        loan.getAnnualInterestRate(), loan.isPaidOffAtRetirement(),
        loan.getTermYears(), loan.getDrawYear());
  }

  /**
   * Returns the underlying {@link Loan} being tracked.
   *
   * @return the loan record
   */
  Loan getLoan() { return this.loan; }

  /**
   * Returns the current outstanding balance.
   *
   * @return outstanding balance
   */
  double getBalance() { return this.engine.getPot(); }

  /** Payment projected by the engine for {@code yearsHence}. */
  double projectPayment(final double yearsHence) {
    return this.engine.withdraw(yearsHence);
  }

  /**
   * Runs one simulated year through the engine and returns its figures. The
   * interest charged is reported only when the loan overpays.
   */
  LoanYearResult simulateYear(final int simYear,
                              final double debtToSettleThisYear,
                              final double interestRate,
                              final double monthlyRepeat) {
    final DrawdownPot.DrawdownResult r =
        this.engine.draw(
            simYear, debtToSettleThisYear, interestRate, monthlyRepeat);
    // The arguments are positional in LoanYearResult's component order. The cashReceived slot
    // is 0.0 unless the borrowed money is received as cash.
    return new LoanYearResult(
        r.openingBalance(), r.requested(),
        (this.loan.isOverpaysDebt() ? r.requested() : 0.0), r.growth(), r.taxable(), r.residual(),
        r.closingBalance(), r.averageBalance());
  }

  /** Settles the loan. */
  void settle() { this.engine.close(); }

  /** Repays up to {@code amount} of the balance, as from a sale, and returns what was repaid. */
  double repay(final double amount) {
    final double repaid = Math.min(Math.max(0, amount), getBalance());
    this.engine.addToPot(-repaid);
    return repaid;
  }

  /**
   * Passes an amount to the engine's balance.
   *
   * @param amount the amount to add
   */
  void applyPayment(final double amount) {
    // The amount goes straight into the engine's pot, which is what getBalance reports.
    this.engine.addToPot(amount);
  }
}
