package com.zalreren.cashure;

/**
 * A debt the projection tracks: its balance, repayment, interest and term,
 * plus labels and flags. {@link #ofPerson} builds one from a household loan.
 *
 * <p>Its callers fill the components by position, and several hold other than their names say:
 * {@code monthlyPayment} the yearly interest rate (a fraction), {@code annualInterestRate} the
 * payment, {@code paidOffAtRetirement} whether that payment is monthly, {@code termYears} the
 * year the money is borrowed (0 when owed now), {@code overpaysDebt} whether borrowed money is
 * received as cash, {@code drawYear} the year an interest-only balance is repaid (0 for never),
 * {@code diversionNote} the property it is secured on ("Home" for the main residence),
 * {@code overpaymentSurplus} the savings account offset against it, {@code fromHousehold} whether
 * it is a let property's mortgage (its interest earns the rental tax credit) and
 * {@code trackedByCashure} whether it is a loan from another person in the household.
 * {@link LoanTracker} hands them on in the same order to {@link DrawdownPot}.
 */
public record Loan(String name, String category, double balance, double monthlyPayment,
    boolean interestOnly, double annualInterestRate,
    boolean paidOffAtRetirement, int termYears,
    boolean overpaysDebt, int drawYear,
    String diversionNote, String overpaymentSurplus, boolean fromHousehold,
    boolean trackedByCashure) {

  /** Defaults a null name to empty and a null category to "Other", and turns
   * blank notes into {@code null}. */
  public Loan {
    // Normalising here means the getters never return a null name or category.
    if (name == null) name = "";
    if (category == null) category = "Other";
    // A blank note becomes null, so one null check covers both a missing note and a blank one.
    if (diversionNote != null && diversionNote.isBlank()) diversionNote = null;
    if (overpaymentSurplus != null && overpaymentSurplus.isBlank()) overpaymentSurplus = null;
  }

  /** Loan category labels. */
  public static final String[] LOAN_TYPES = {
      "Mortgage", "Credit card", "Personal loan", "Car finance", "Student loan", "Other"};

  /** A loan from another household member, labelled with their first name.
   * The term is taken only when {@link LoanGiven#futureLoan} holds; otherwise it is 0. */
  public static Loan ofPerson(LoanGiven owner, String ownerFirstName) {
    // The arguments are positional and map LoanGiven accessors onto Loan fields in the record's
    // component order. The category "Household loan" is not one of LOAN_TYPES, and the term is 0
    // unless it is a future loan.
    return new Loan("Loan from " + ownerFirstName, "Household loan",
          owner.balance(), owner.rate(),
          false, owner.payment(),
          owner.monthly(),
          owner.futureLoan() ? owner.year() : 0,
          true, 0,
          null, null, false, true);
  }

  /** Name of the loan. */
  public String getName() { return name; }

  /** Category label used to group/label the loan. */
  public String getCategory() { return category; }

  /** Outstanding balance of the debt. */
  public double getBalance() { return balance; }

  /** Monthly repayment of the debt. */
  public double getMonthlyPayment() { return monthlyPayment; }

  /**
   * Whether only interest is paid, so the balance does not amortise.
   */
  public boolean isInterestOnly() {
    return interestOnly;
  }

  /** Annual interest rate on the debt. */
  public double getAnnualInterestRate() { return annualInterestRate; }

  /** Whether the debt is cleared at retirement. */
  public boolean isPaidOffAtRetirement() { return paidOffAtRetirement; }

  /** Term of the loan in years. */
  public int getTermYears() {
    return termYears;
  }

  /** Whether the loan is overpaid. */
  public boolean isOverpaysDebt() { return overpaysDebt; }

  /** Year the money was borrowed; 0 when not set. */
  public int getDrawYear() { return drawYear; }

  /** Optional diversion note; {@code null} when not set. */
  public String getDiversionNote() { return diversionNote; }

  /** Optional overpayment surplus note; {@code null} when not set. */
  public String getOverpaymentSurplus() { return overpaymentSurplus; }

  /** Whether the loan is flagged as coming from the household. */
  public boolean isFromHousehold() { return fromHousehold; }

  /** Whether this loan's repayment schedule is tracked. */
  public boolean isTrackedByCashure() { return trackedByCashure; }

}
