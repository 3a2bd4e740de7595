package com.zalreren.cashure;

import java.util.List;

/**
 * <b>Parallel per-pot balances, growth mix, charges and draw state.</b>
 *
 * <p>The projection can track several pots in parallel — each with its own
 * balance, charges and growth mix.  This class holds those parallel arrays and
 * the balance-weighted aggregates across pots.</p>
 *
 * <p>All arrays are the same length.  The factories return {@code null} when
 * there is nothing to track.</p>
 */
final class PensionPots {

  /** Per-pot running balances. */
  private final double[] balances;

  /** Per-pot equity share in [0,1]. */
  private final double[] equityShares;

  /** Per-pot bond/cash growth rate. */
  private final double[] bondGrowthRates;

  /** Per-pot contributions received this year, awaiting rebalancing. */
  private final double[] pendingContributions;

  /** Per-pot annual charge rate in [0,1]. */
  private final double[] annualCharges;

  /** Per-pot above-inflation growth bonus. */
  private final double[] growthBonus;

  /** Per-pot fixed annual fee (£) — flat, not a % of balance. */
  private final double[] fixedFees;

  /** Per-pot protection flag: true = excluded from paying withdrawals. */
  private final boolean[] protectedFlags;

  /** Per-pot start year — 0 means always drawable; otherwise the year index at
   *  which that pot unlocks. */
  private final int[] drawStartYears;

  /** Index of the single workplace pot that receives contributions;
   *  0 when no pot carries the workplace flag. */
  private final int workplaceIndex;

  /** Builds empty arrays of {@code n} pots (all-zero, all-unprotected). */
  private PensionPots(final int n) {
    // With no explicit index, contributions go to pot 0.
    this(n, 0);
  }

  /** Builds empty arrays of {@code n} pots with an explicit workplace index. */
  private PensionPots(final int n, final int workplaceIdx) {
    this.balances = new double[n];
    this.equityShares = new double[n];
    this.bondGrowthRates = new double[n];
    this.pendingContributions = new double[n];
    this.annualCharges = new double[n];
    this.growthBonus = new double[n];
    this.fixedFees = new double[n];
    this.protectedFlags = new boolean[n];
    this.drawStartYears = new int[n];
    this.workplaceIndex = workplaceIdx;
  }

  /** Builds arrays from {@link com.zalreren.cashure.PensionInputs.DcPot} list. */
  private PensionPots(final List<com.zalreren.cashure.PensionInputs.DcPot> pension) {
    // The workplace index is worked out before the arrays are filled. If no pot is flagged, it is
    // 0.
    this(pension.size(), findWorkplacePot(pension));
    final int n = pension.size();
    for (int i = 0; i < n; i++) {
      final var pot = pension.get(i);
      this.balances[i] = pot.currentValue();
      this.equityShares[i] = pot.equityShare();
      this.bondGrowthRates[i] = pot.bondGrowthRate();
      // The percentage charge is capped at 100%, so it cannot exceed the balance. No lower bound
      // is applied.
      this.annualCharges[i] = Math.min(1.0, pot.annualChargeRate());
      this.fixedFees[i] = pot.fixedAnnualFee();
    }
  }

  private static int findWorkplacePot(final List<com.zalreren.cashure.PensionInputs.DcPot> pension) {
    for (int i = 0; i < pension.size(); i++) {
      // Only the first flagged pot counts.
      if (pension.get(i).workplace()) return i;
    }
    return 0;
  }

  /**
   * Builds the pot arrays from cash rows.
   *
   * <p>Returns {@code null} when the list is null or empty.</p>
   */
  static PensionPots fromPropertyRows(final List<Holding.Cash> cashRows) {
    if (cashRows == null || cashRows.isEmpty()) return null;
    final var pa = new PensionPots(cashRows.size());
    for (int i = 0; i < cashRows.size(); i++) {
      final var cl = cashRows.get(i);
      // A FIXED_RATE holding is all bond-side and grows at its own rate. Any other mode is all
      // equity, which follows inflation in expectedReturn. ABOVE_INFLATION also adds its rate as a
      // bonus.
      final var fixed = cl.growthMode() == Property.GrowthMode.FIXED_RATE;
      pa.balances[i] = cl.balance();
      pa.equityShares[i] = fixed ? 0.0 : 1.0;
      pa.bondGrowthRates[i] = fixed ? cl.growthRate() : 0.0;
      pa.growthBonus[i] = (cl.growthMode() == Property.GrowthMode.ABOVE_INFLATION)
          ? cl.growthRate() : 0.0;
    }
    return pa;
  }

  /**
   * Aggregate expected nominal return for a single pot (equity + bond blend +
   * growth bonus).
   */
  private double expectedReturn(final int idx, final double inflation) {
    // The equity part earns the inflation rate. Example: share 0.6, inflation 0.03, bond rate 0.04
    // and bonus 0.01 give 0.018 + 0.016 + 0.01 = 0.044.
    return this.equityShares[idx] * inflation
        + (1.0 - this.equityShares[idx]) * this.bondGrowthRates[idx]
        + this.growthBonus[idx];
  }

  /**
   * Builds the parallel-pot arrays from the full
   * {@link com.zalreren.cashure.PensionInputs} record.
   *
   * <p>Returns {@code null} when {@code inputs} is null or has no DC pots.</p>
   */
  static PensionPots fromPensionInputs(final PensionInputs inputs) {
    if (inputs == null || inputs.dcPots().isEmpty()) return null;
    return new PensionPots(inputs.dcPots());
  }

  /**
   * Alternative factory that builds directly from a {@code List<Holding>}.
   * Each holding provides its value, {@code equityShare}, {@code bondGrowthRate},
   * annual charge rate, {@code fixedAnnualFee} and draw start year.
   *
   * @return {@code null} when {@code pots} is null or empty
   */
  static PensionPots fromPots(final List<com.zalreren.cashure.Holding> pots) {
    if (pots == null || pots.isEmpty()) return null;
    final var pa = new PensionPots(pots.size());
    for (int i = 0; i < pots.size(); i++) {
      final var p = pots.get(i);
      pa.balances[i] = p.value();
      pa.equityShares[i] = p.equityShare();
      pa.bondGrowthRates[i] = p.bondGrowthRate();
      pa.annualCharges[i] = Math.min(1.0, p.annualChargeRate());
      pa.fixedFees[i] = p.fixedAnnualFee();
      // The pot's draw start year is taken from the holding's rank.
      pa.drawStartYears[i] = p.rank();
    }
    return pa;
  }

  /**
   * Average expected nominal return across all pots, weighted by balance,
   * after deducting the balance-weighted annual charge rate.
   *
   * <p>When every balance is empty, the unweighted average of the pot returns
   * is used instead.</p>
   *
   * @param inflation the current annual inflation rate
   * @return the balance-weighted average nominal return across pots, net of the
   *         weighted average annual charge
   */
  double averageRealReturn(final double inflation) {
    double totalValue = 0.0;
    double weightedGross = 0.0;
    double simpleGross = 0.0;
    final int n = this.balances.length;
    for (int i = 0; i < n; i++) {
      final double r = this.expectedReturn(i, inflation);
      // Negative balances are weighted as zero.
      totalValue += Math.max(0.0, this.balances[i]);
      weightedGross += Math.max(0.0, this.balances[i]) * r;
      simpleGross += r;
    }
    // Totals of a penny or less count as empty and fall back to the plain mean. The factories
    // never build zero pots, so n > 0.
    final double gross = (totalValue > 0.01) ? (weightedGross / totalValue) : (simpleGross / n);
    // The charge is applied multiplicatively. A gross return of 5% with a 1% charge gives 1.05 *
    // 0.99 - 1 = 3.95%.
    return (1.0 + gross) * (1.0 - this.weightedCharge()) - 1.0;
  }

  /** Adds a contribution to the workplace pot's pending bucket (rebalanced later). */
  void addContribution(final double amount) {
    // Amounts of zero or less are ignored.
    if (amount > 0) this.pendingContributions[this.workplaceIndex] += amount;
  }

  /**
   * Rebalances the pots so their total matches {@code target}.
   *
   * <p>Per-pot pending contributions are added first.  If the pots hold
   * nothing, the target is split equally.  Otherwise the unprotected pots take
   * the difference in proportion to their balances, any remainder is spread
   * over all pots in proportion, and no pot ends below zero.</p>
   *
   * @param target the total value the pots should hold
   */
  void rebalanceTo(final double target) {
    final int pots = this.balances.length;
    double datedTotal = 0.0;
    double gapTotal = 0.0;
    for (int i = 0; i < pots; i++) {
      // Pending contributions are folded in and cleared before totalling, so they count once and
      // are not added again by a later call.
      this.balances[i] += this.pendingContributions[i];
      this.pendingContributions[i] = 0.0;
      datedTotal += this.balances[i];
      if (!this.protectedFlags[i]) gapTotal += this.balances[i];
    }
    double imbalance = target - datedTotal;
    // When the pots hold nothing, the target is split equally. A negative target gives 0 in every
    // pot.
    if (datedTotal <= 0.01) {
      for (int i = 0; i < pots; i++) this.balances[i] = Math.max(0.0, target) / pots;
      return;
    }
    if (gapTotal > 0.01) {
      // A draw from the unprotected pots is capped at their total, while additions are not capped.
      // Example: unprotected 100, protected 200, target 150. The unprotected pot drops to 0, and
      // the remaining -50 is spread below, leaving the protected pot at 150.
      final double drawn = (imbalance < 0) ? Math.max(imbalance, -gapTotal) : imbalance;
      for (int i = 0; i < pots; i++) {
        if (!this.protectedFlags[i]) this.balances[i] += drawn * this.balances[i] / gapTotal;
      }
      imbalance -= drawn;
    }
    // Whatever the unprotected pots could not take is spread over every pot
    // in proportion to its balance.
    if (imbalance != 0.0) {
      double sum = 0.0;
      for (int i = 0; i < pots; i++) sum += this.balances[i];
      if (sum > 0.01) {
        for (int i = 0; i < pots; i++) this.balances[i] += imbalance * this.balances[i] / sum;
      }
    }
    // A final clamp stops rounding or an overshoot from leaving a pot below zero.
    for (int i = 0; i < pots; i++) this.balances[i] = Math.max(0.0, this.balances[i]);
  }

  /** True when any pot declares a start year — drawable order then matters. */
  boolean hasDrawStartYears() {
    // A start year of 0 means the pot has no start year.
    for (int y : this.drawStartYears) if (y > 0) return true;
    return false;
  }

  /** Refreshes each pot's protection flag from the year index and draw starts. */
  void updateProtection(final int yearIndex) {
    for (int i = 0; i < this.drawStartYears.length; i++) {
      // A pot with a start year stays protected until the year index reaches it.
      this.protectedFlags[i] = this.drawStartYears[i] > 0 && yearIndex < this.drawStartYears[i];
    }
  }

  /** Sum of balances currently protected (not yet drawable). */
  double protectedBalance() {
    double total = 0.0;
    for (int i = 0; i < this.balances.length; i++) {
      if (this.protectedFlags[i]) total += Math.max(0.0, this.balances[i]);
    }
    return total;
  }

  /** True when at least one pot is drawable (not protected). */
  boolean hasUnprotectedPot() {
    for (boolean p : this.protectedFlags) if (!p) return true;
    return false;
  }

  /** Sets the protection flag for a specific pot. */
  void setProtected(final int idx, final boolean protect) {
    // The next updateProtection call overwrites this, because it resets every flag.
    this.protectedFlags[idx] = protect;
  }

  /**
   * Clears the equity, bond, and growth-bonus rates for a given pot.
   */
  void clearPotRates(final int idx) {
    this.equityShares[idx] = 0.0;
    this.bondGrowthRates[idx] = 0.0;
    this.growthBonus[idx] = 0.0;
  }

  /** Returns the current balance of a pot (clamped to zero). */
  double balanceOf(final int idx) {
    return Math.max(0.0, this.balances[idx]);
  }

  /** Reduces a pot's balance by the given amount (clamped to zero). */
  void reduceBalance(final int idx, final double amount) {
    this.balances[idx] = Math.max(0.0, this.balances[idx] - Math.max(0.0, amount));
  }

  /**
   * Rebalances the pots, then grows each by its fractional-year return.
   *
   * @param inflation annual inflation rate
   * @param frac the fraction of a year to grow for
   * @param pendingPensionDeduction the total the pots are rebalanced to before growth
   * @return the balance-weighted average return earned
   */
  double growWithReturns(final double inflation,
                         final double frac,
                         final double pendingPensionDeduction) {
    final int n = this.balances.length;
    // Growth is applied to the rebalanced balances, not the incoming ones.
    this.rebalanceTo(pendingPensionDeduction);
    double total = 0.0;
    double expectedGrowth = 0.0;

    // Gather per-pot start balances and fractional returns first
    final double[] fracRates = new double[n];
    for (int i = 0; i < n; i++) {
      this.balances[i] = Math.max(0.0, this.balances[i]);
      final double potRate = this.expectedReturn(i, inflation);
      final double potFracRate = partialYearReturn(potRate, frac);
      fracRates[i] = potFracRate;
      total += this.balances[i];
      expectedGrowth += this.balances[i] * potFracRate;
    }
    for (int i = 0; i < n; i++) {
      this.balances[i] *= (1.0 + fracRates[i]);
    }
    // Totals of a penny or less count as empty and use the unweighted mean of the rates instead.
    if (total > 0.01) return expectedGrowth / total;
    // Empty pots: unweighted average of the pot rates
    double plainRate = 0.0;
    for (final double r : fracRates) plainRate += r;
    return plainRate / n;
  }

  /** Deducts annual charges from all pots, grows fixed fees and returns the total charged. */
  double applyCharges(final double frac, final double feeGrowthRate) {
    double billed = 0.0;
    // The fraction is clamped to [0,1], so this never charges more than one year.
    final double fraction = Math.min(1.0, Math.max(0.0, frac));
    for (int i = 0; i < this.balances.length; i++) {
      // A part year is charged at the compound rate. A 1% annual charge over half a year gives 1 -
      // 0.99^0.5, about 0.501%.
      final double percentCharge = (fraction >= 1.0)
          ? this.annualCharges[i]
          : 1.0 - Math.pow(1.0 - this.annualCharges[i], fraction);
      // The charge is capped at the balance, so a pot never goes below zero here. A pot with a
      // zero or negative balance is not charged.
      final double charge = Math.min(Math.max(0.0, this.balances[i]),
          this.balances[i] * percentCharge + this.fixedFees[i] * fraction);
      if (charge > 0.0) {
        this.balances[i] -= charge;
        billed += charge;
      }
      // The fee grows after this year's charge has used it, and it grows even for empty pots.
      this.fixedFees[i] *= (1.0 + feeGrowthRate);
    }
    return billed;
  }

  /**
   * Balance-weighted average annual charge rate across all pots.
   * Empty pots are ignored; if every pot is empty, the simple average applies.
   *
   * @return the weighted-average annual charge rate in [0,1]
   */
  double weightedCharge() {
    double totalValue = 0.0;
    double weighted = 0.0;
    double simple = 0.0;
    for (int i = 0; i < this.balances.length; i++) {
      totalValue += Math.max(0.0, this.balances[i]);
      weighted += Math.max(0.0, this.balances[i]) * this.annualCharges[i];
      simple += this.annualCharges[i];
    }
    // Totals of a penny or less count as empty.
    return (totalValue > 0.01) ? (weighted / totalValue) : (simple / this.balances.length);
  }

  /**
   * Converts an annual return rate to the fractional-year equivalent for
   * pro-rated growth.  For instance, a 20% annual return over 6 months
   * is ~9.54%, not 10%.
   */
  private static double partialYearReturn(final double annualReturn,
                                          final double frac) {
    // A fraction of one or more returns the annual rate unchanged, with no compounding over
    // several years.
    if (frac >= 1.0) return annualReturn;
    return Math.pow(1.0 + annualReturn, frac) - 1.0;
  }
}
