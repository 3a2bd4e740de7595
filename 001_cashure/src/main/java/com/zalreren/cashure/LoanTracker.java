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

  /** Per-year output from {@link #simulateYear}. */
  record LoanYearResult(
      double payment, double interest, double interestCharged, double principal,
      double capitalRepaid, double feesPaid, double cumulativeInterest,
      double closingBalance) {

    /** A year with every figure zero. */
    static final LoanYearResult ZERO =
        new LoanYearResult(
            0, 0, 0, 0, 0, 0, 0, 0);

    /**
     * The total repaid is capital repaid plus fees paid.
     */
    double totalRepaid() { return this.capitalRepaid + this.feesPaid; }

    /** Returns the interest for this year. */
    public double getInterest() { return this.interest; }

    /** Returns the interest charged this year. */
    public double getInterestCharged() { return this.interestCharged; }

    /** Returns the principal for this year. */
    public double getPrincipal() { return this.principal; }

    /** Returns the capital repaid this year. */
    public double getCapitalRepaid() { return this.capitalRepaid; }

    /** Returns the fees paid this year. */
    public double getFeesPaid() { return this.feesPaid; }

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
    // The arguments are positional in LoanYearResult's component order. The interestCharged slot
    // is 0.0 unless the loan overpays.
    return new LoanYearResult(
        r.openingBalance(), r.requested(),
        (this.loan.isOverpaysDebt() ? r.requested() : 0.0), r.growth(), r.taxable(), r.residual(),
        r.closingBalance(), r.averageBalance());
  }

  /** Settles the loan. */
  void settle() { this.engine.close(); }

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
