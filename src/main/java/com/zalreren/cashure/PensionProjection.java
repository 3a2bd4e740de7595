package com.zalreren.cashure;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Mutable state for one DB pension, annuity or inherited income during a projection. */
final class PensionProjection
{
  enum Kind
  {
    DB_PENSION, ANNUITY, SURVIVOR
  }

  /** Current DB pension, annuity or survivor benefit amount. */
  private double balance;
  private double reportedBalance;
  private boolean hasAccrued;
  private double basisBalance;
  /**
   * NaN means no unit count yet. The first compounding accrue() derives one from the current
   * balance.
   */
  private double unitCount = Double.NaN;
  private boolean active;

  /** Accrual fields, used only while an active DB pension is accruing. */
  private final double accrualRate;
  private final boolean compounding;
  private final double incomeRate;

  /** Automatic lump sum, paid out when the pension starts. */
  private double deferredAmount;
  private final double commencementFactor;
  private final double revaluationFactor;
  private boolean commenced;
  private final boolean fixedGrowth;

  /** Inflation/fixed growth indexation rule and rate before entering payment. */
  private final PensionInputs.Indexation indexation;
  private final double indexationRate;
  /** Indexation once in payment; also passed on to survivors. */
  private final PensionInputs.Indexation postIndexation;
  private final double postIndexationRate;
  private PensionInputs.Indexation alternateIndexation;
  private double alternateRate;
  private double lumpSumMultiplier;

  private final PensionInputs.DbLumpSumOption lumpSumOption;
  private final double commutationRate;
  private final double commutationDivisor;
  private final int startYear;

  /** Fraction passed on to survivors on death. */
  private final double inheritanceRate;

  private PensionProjection(String label, Kind kind, double amount, int startYear,
                            double commencementFactor, double revaluationFactor, boolean commenced,
                            boolean fixedGrowth, PensionInputs.Indexation indexation, double indexationRate,
                            PensionInputs.Indexation postIndexation, double postIndexationRate,
                            PensionInputs.DbLumpSumOption lumpSumOption, double commutationRate, double commutationDivisor,
                            double deferredAmount, double inheritanceRate)
  {
    this(label, kind, amount, startYear, commencementFactor, revaluationFactor, commenced, fixedGrowth,
         indexation, indexationRate, postIndexation, postIndexationRate, lumpSumOption, commutationRate,
         commutationDivisor, deferredAmount, inheritanceRate,
         false, 0.0, false, 0.0);
  }

  private PensionProjection(String label, Kind kind, double amount, int startYear,
                            double commencementFactor, double revaluationFactor, boolean commenced,
                            boolean fixedGrowth, PensionInputs.Indexation indexation, double indexationRate,
                            PensionInputs.Indexation postIndexation, double postIndexationRate,
                            PensionInputs.DbLumpSumOption lumpSumOption, double commutationRate, double commutationDivisor,
                            double deferredAmount, double inheritanceRate,
                            boolean active, double accrualRate, boolean compounding, double incomeRate)
  {
    this.active = active;
    this.accrualRate = accrualRate;
    this.compounding = compounding;
    this.incomeRate = incomeRate;
    this.label = label;
    this.kind = kind;
    this.balance = amount;
    this.reportedBalance = amount;
    this.startYear = startYear;
    this.commencementFactor = commencementFactor;
    this.revaluationFactor = revaluationFactor;
    this.commenced = commenced;
    this.fixedGrowth = fixedGrowth;
    this.indexation = indexation;
    this.indexationRate = indexationRate;
    this.postIndexation = postIndexation;
    this.postIndexationRate = postIndexationRate;
    this.lumpSumOption = lumpSumOption;
    this.commutationRate = commutationRate;
    this.commutationDivisor = commutationDivisor;
    this.deferredAmount = deferredAmount;
    this.inheritanceRate = inheritanceRate;
  }

  /** One year's pension income and lump sums. */
  record Payout(double income, double lumpSum, double commutation)
  {
    static final Payout ZERO = new Payout(0, 0, 0);
  }

  /**
   * The commutable amount of {@code pot} at the given divisor, reduced for a lump sum
   * already taken; zero unless both {@code pot} and {@code divisor} are positive.
   */
  static double commutedAmount(double pot, double divisor, double lumpSum)
  {
    if (pot <= 0 || divisor <= 0)
    {
      return 0;
    }
    // Example: pot 1000, divisor 12, no lump sum gives 20000 * 12 / 56 ≈ 4285.71. A 3000 lump sum
    // gives (20000 - 9000) * 12 / 56 ≈ 2357.14. The result floors at zero once 3 * lumpSum exceeds
    // 20 * pot.
    return Math.max(0, (20.0 * pot - 3.0 * lumpSum) * divisor / (3.0 * divisor + 20.0));
  }

  /** The fraction of the year left, counted from the start of the current month. */
  static double remainingYearFraction(LocalDate today)
  {
    // January gives 12/12 = 1.0 and December gives 1/12. The current month counts as a whole month
    // left.
    return (13.0 - today.getMonthValue()) / 12.0;
  }

  /**
   * Scaling for a start before or after the normal pension age: a linear reduction per year
   * early, floored at zero, or a linear uplift per year late.
   */
  static double deferralFactor(int age, int startAge, double perYearEarly, double perYearLate)
  {
    // Example: age 65, startAge 60, 0.05 per year early gives 0.75. With 0.05 it reaches zero
    // after 20 years early. Equal ages give 1.0.
    if (startAge < age)
    {
      return Math.max(0, 1.0 - perYearEarly * (age - startAge));
    }
    // Example: startAge 67, age 65, 0.1 per year late gives 1.2.
    return 1.0 + perYearLate * (startAge - age);
  }

  /** The rate for a fraction of a year: a full year or more takes the whole rate. */
  private static double compound(double rate, double fraction)
  {
    // Example: rate 0.04 over half a year gives √1.04 - 1 ≈ 0.0198. Fractions above 1 are not
    // compounded over several years.
    return fraction >= 1.0 ? rate : Math.pow(1.0 + rate, fraction) - 1.0;
  }

  /**
   * Builds one projection per DB pension, existing annuity and inherited income in the inputs.
   */
  static List<PensionProjection> fromInputs(PensionInputs inputs, java.time.LocalDate today,
                                             int firstYear)
  {
    var result = new ArrayList<PensionProjection>();
    if (inputs == null)
    {
      // Null inputs give an empty, modifiable list.
      return result;
    }
    for (PensionInputs.DbPension db : inputs.dbPensions())
    {
      result.add(fromDbPension(db, today, firstYear));
    }
    for (PensionInputs.Annuity annuity : inputs.annuities())
    {
      // Only annuities with source EXISTING are built here. Annuities from other sources are
      // skipped.
      if (annuity.source() == PensionInputs.AnnuitySource.EXISTING)
      {
        result.add(fromAnnuity(annuity, firstYear));
      }
    }
    for (PensionInputs.InheritedIncome inherited : inputs.inheritedIncomes())
    {
      result.add(fromInheritedIncome(inherited));
    }
    return result;
  }

  /**
   * Converts a defined-benefit pension.
   * <p>
   * A pension already in payment starts in {@code firstYear}. Otherwise it starts in the
   * current year plus its start age, or in {@code firstYear} if that is earlier, with its
   * amount scaled for starting before or after the normal pension age.
   *
   * @param firstYear the first year of the modelling
   */
  static PensionProjection fromDbPension(PensionInputs.DbPension db, java.time.LocalDate today,
                                          int firstYear)
  {
    if (db.status() == PensionInputs.DbStatus.IN_PAYMENT)
    {
      // Already in payment, so it is marked commenced. The first payout() then applies no
      // revaluation, commencement weighting or lump-sum option, and growth uses only the
      // in-payment indexation.
      return new PensionProjection(db.name(), Kind.DB_PENSION, db.annualPension(),
                                   firstYear, 1.0, 1.0, true, false,
                                   PensionInputs.Indexation.NONE, 0.0,
                                   db.indexationInPayment(), db.indexationRate(),
                                   PensionInputs.DbLumpSumOption.NONE, 0.0, 0.0, 0.0, db.spousePensionShare());
    }
    boolean active = db.status() == PensionInputs.DbStatus.ACTIVE;
    int startYear = today.getYear() + db.startAge();
    // The commencement weighting applies only when the start falls in or after the first modelled
    // year. A start before it is paid in full from firstYear.
    boolean commencesLater = startYear >= firstYear;
    var result = new PensionProjection(db.name(), Kind.DB_PENSION, db.annualPension(),
                                       commencesLater ? startYear : firstYear,
                                       commencesLater ? remainingYearFraction(today) : 1.0,
                                       deferralFactor(db.normalPensionAge(), db.startAge(),
                                                      db.earlyReductionPerYear(), db.lateUpliftPerYear()),
                                       false,
                                       !active && db.spouseBenefit(),
                                       db.revaluationInDeferment(), db.revaluationRate(),
                                       db.indexationInPayment(), db.indexationRate(),
                                       db.lumpSumOption(), db.commuteFraction(),
                                       db.commutationFactor(), db.hasAutomaticLumpSum()
                                       ? db.automaticLumpSum() : 0.0,
                                       db.spousePensionShare(),
                                       active, db.accrualRate(), db.contributory(),
                                       db.memberContributionRate());
    // These are not constructor parameters, so they are set after construction. The multiplier
    // stays zero when there is no automatic lump sum.
    result.alternateIndexation = db.contributionIndexation();
    result.alternateRate = db.revalueRate();
    result.lumpSumMultiplier = db.hasAutomaticLumpSum() ? db.automaticLumpSumMultiple() : 0.0;
    return result;
  }

  private double indexedRate(boolean contribution, double inflation)
  {
    // The alternate rule is used for contribution-linked growth only when one was given. Otherwise
    // it falls back to the deferment revaluation.
    if (contribution && alternateIndexation != null)
    {
      return indexationFactor(alternateIndexation, alternateRate, inflation);
    }
    return indexationFactor(indexation, indexationRate, inflation);
  }

  boolean isAccruing()
  {
    // Accrual stops for good once payout() marks the pension commenced or deactivate() is called.
    return active && !commenced;
  }

  /** This year's member contribution for accruing schemes, zero for all other schemes. */
  double incomeFor(double salary)
  {
    // A negative salary counts as zero.
    return isAccruing() ? incomeRate * Math.max(0, salary) : 0.0;
  }

  void accrue(double salary, double yearFraction)
  {
    if (!isAccruing() || salary <= 0 || yearFraction <= 0)
    {
      return;
    }
    // Captures the balance before the first accrual since the last applyGrowth(), which clears
    // hasAccrued. The basis is therefore taken again each period.
    if (!hasAccrued)
    {
      basisBalance = balance;
    }
    if (compounding)
    {
      // Annualises the salary. For example, 15000 over half a year gives 30000.
      double units = salary / yearFraction;
      if (Double.isNaN(unitCount))
      {
        // Solves for the units that reproduce the current balance. Example: balance 5000, rate
        // 1/60, units 30000 gives 10. Adding 0.5 then gives 500 * 10.5 = 5250.
        unitCount = accrualRate > 0 && units > 0 ? balance / (accrualRate * units) : 0.0;
      }
      unitCount += yearFraction;
      balance = accrualRate * unitCount * units;
    }
    else
    {
      // Adds a flat slice of salary. For example, 1/60 of 30000 adds 500.
      balance += accrualRate * salary;
    }
    reportedBalance = balance;
    hasAccrued = true;
  }

  void deactivate()
  {
    active = false;
  }

  double projectedValue(double inflation, int years)
  {
    if (!hasAccrued)
    {
      // Zero unless accrue() ran since the last applyGrowth().
      return 0.0;
    }
    double growth = balance;
    if (!compounding)
    {
      growth += basisBalance * indexedRate(true, inflation);
    }
    double contributionsOnly = basisBalance * (1.0 + Math.max(0, inflation));
    // The gain over the inflation-uplifted basis is multiplied by the years and floored at zero.
    // Negative inflation counts as zero.
    return Math.max(0, years * (growth - contributionsOnly));
  }

  static PensionProjection fromAnnuity(PensionInputs.Annuity annuity, int firstYear)
  {
    return new PensionProjection(annuity.name(), Kind.ANNUITY, annuity.annualIncome(), firstYear, 1.0, 1.0, true, false,
                                 PensionInputs.Indexation.NONE, 0.0, annuity.escalation(), annuity.escalationRate(),
                                 PensionInputs.DbLumpSumOption.NONE, 0.0, 0.0, 0, annuity.survivorShare());
  }

  /** A newly purchased annuity, with the first year's payment scaled to the part of the year remaining from today. */
  static PensionProjection fromAnnuityScaled(PensionInputs.Annuity annuity, double purchasePrice,
                                              int firstYear, java.time.LocalDate today)
  {
    // Not yet commenced, so the first payout in firstYear is weighted by the remaining fraction of
    // the year.
    return new PensionProjection(annuity.name(), Kind.ANNUITY, purchasePrice * annuity.annuityRate(), firstYear,
                                 remainingYearFraction(today), 1.0, false, false, PensionInputs.Indexation.NONE, 0.0,
                                 annuity.escalation(), annuity.escalationRate(),
                                 PensionInputs.DbLumpSumOption.NONE, 0.0, 0.0, 0, annuity.survivorShare());
  }

  static PensionProjection fromInheritedIncome(PensionInputs.InheritedIncome income)
  {
    return new PensionProjection(income.name(), Kind.SURVIVOR, income.annualAmount(), income.startAge(),
                                 1, 1, false, false, PensionInputs.Indexation.NONE, 0.0,
                                 income.indexation(), income.growthRate(), PensionInputs.DbLumpSumOption.NONE,
                                 0.0, 0.0, 0.0, 0.0);
  }

  final String label;
  final Kind kind;

  /** Describes this projection. */
  String describe()
  {
    return switch (kind)
    {
      case DB_PENSION ->
        "DB pension: " + label;
      case ANNUITY ->
        "Annuity: " + label;
      case SURVIVOR ->
        "Dependant's pension: " + label;
    };
  }

  /** Payout for one year, applying a pension lump-sum option on the first year. */
  Payout payout(int year, GiaAccount nonSipp)
  {
    if (year < startYear)
    {
      // Before the start year nothing is paid and commenced stays false, so the first-year steps
      // still run later.
      return Payout.ZERO;
    }
    double income = 0.0;
    double lumpSum = 0.0;
    double commutation = 0.0;
    boolean first = !commenced;
    if (first)
    {
      commenced = true;
      balance *= revaluationFactor;
      deferredAmount *= revaluationFactor;
      // reportedBalance keeps the amount before commutation. The commutation below reduces only
      // balance.
      reportedBalance = balance;
      boolean automatic = lumpSumOption == PensionInputs.DbLumpSumOption.AUTOMATIC
          || lumpSumOption == PensionInputs.DbLumpSumOption.AUTOMATIC_AND_COMMUTE;
      boolean commute = lumpSumOption == PensionInputs.DbLumpSumOption.COMMUTE
          || lumpSumOption == PensionInputs.DbLumpSumOption.AUTOMATIC_AND_COMMUTE;
      double automaticLumpSumCash = 0.0;
      if (automatic)
      {
        // Example: deferred 0, multiplier 3, balance 10000 gives 30000.
        automaticLumpSumCash = deferredAmount + lumpSumMultiplier * balance;
        deferredAmount = 0.0;
        if (automaticLumpSumCash > 0)
        {
          lumpSum = nonSipp.realiseGain(automaticLumpSumCash);
          // Whatever realiseGain does not return as lumpSum is recorded as commutation.
          commutation = automaticLumpSumCash - lumpSum;
        }
      }
      if (commute && commutationDivisor > 0)
      {
        // The automatic lump sum lowers what can still be commuted.
        double commuted = commutedAmount(balance, commutationDivisor, automaticLumpSumCash);
        double gross = commutationRate * commuted;
        double commutedLumpSum = nonSipp.realiseGain(gross);
        lumpSum += commutedLumpSum;
        // The pension falls by the lump sum over the divisor. For example, 12000 at divisor 12
        // cuts it by 1000 a year.
        balance -= commutedLumpSum / commutationDivisor;
      }
    }
    // First-year commencement weighting is part of the pension amount, not a separate lump sum.
    income += balance * ((first && year == startYear) ? commencementFactor : 1.0);
    return new Payout(income, lumpSum, commutation);
  }

  /**
   * Grows the projection by its indexation or revaluation for the period.
   *
   * @param inflation    inflation rate
   * @param yearFraction fraction of the year the growth applies to
   */
  void applyGrowth(double inflation, double yearFraction)
  {
    boolean wasAccruing = hasAccrued;
    boolean wasUnitised = wasAccruing && compounding;
    // Cleared so the next accrue() captures a fresh basis. A unitised accruing pension gets no
    // growth here, since accrue() rebuilds its balance from salary.
    hasAccrued = false;
    double rate = 0.0;
    // A survivor benefit gets no growth until it commences.
    if (commenced)
    {
      rate = indexationFactor(postIndexation, postIndexationRate, inflation);
    }
    else if (kind != Kind.SURVIVOR && !wasUnitised)
    {
      rate = fixedGrowth ? inflation : indexedRate(wasAccruing, inflation);
    }
    // The same factor keeps balance, reportedBalance and the deferred lump sum in step.
    double factor = 1.0 + compound(rate, yearFraction);
    balance *= factor;
    reportedBalance *= factor;
    deferredAmount *= factor;
  }

  /**
   * Converts the projection so that it can be passed on to survivors.
   */
  PensionInputs.InheritedIncome toInheritedIncome(int deathYear)
  {
    if (inheritanceRate <= 0 || kind == Kind.SURVIVOR)
    {
      return null;
    }
    // Once commenced, the survivor share is taken from the amount before commutation.
    double amount = commenced ? reportedBalance : balance;
    amount *= inheritanceRate;
    // A penny or less is treated as nothing to pass on. Survivor benefits never pass on further.
    if (amount <= 0.01)
    {
      return null;
    }
    return new PensionInputs.InheritedIncome(label, amount, deathYear, postIndexation,
                                             postIndexationRate);
  }

  static double indexationFactor(PensionInputs.Indexation indexation, double fixedRate,
                                  double inflation)
  {
    return switch (indexation)
    {
      case NONE ->
        0.0;
      case INFLATION ->
        Math.max(0, inflation);
      // Example: 7% inflation gives 0.05. Negative inflation gives 0.
      case INFLATION_CAPPED_5 ->
        Math.max(0, Math.min(0.05, inflation));
      case INFLATION_CAPPED_2_5 ->
        Math.max(0, Math.min(0.025, inflation));
      // The fixed rate is used as given, with no floor. For INFLATION_PLUS, only the inflation
      // part is floored.
      case FIXED ->
        fixedRate;
      case INFLATION_PLUS ->
        Math.max(0, inflation) + fixedRate;
    };
  }
}
