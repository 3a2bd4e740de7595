package com.zalreren.cashure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gilt face values are part of this account's balance. addGilt adds face to the balance,
 * redemptions and early sales take face out through transferOut, and reinvestment adds back the
 * cash withdrawn from savings.
 */
public class GiltPortfolio extends Account {

	/** One gilt holding: fixed face value, coupon rate, and maturity year. */
	public static final class Gilt {
		public final String giltName;
		public final double faceValue;
		public final double couponRate; // e.g. 0.06 for 6%
		public final int maturityYear;
		/** Term in years; a rolled-over gilt matures this many years after
		 *  the one it replaces. */
		public final int termYears;
		/** Whether the gilt is reinvested (true) or redeemed (false) at maturity. */
		public final boolean reinvest;

		public Gilt(String name, double faceValue, double couponRate,
					int maturityYear, int termYears, boolean reinvest) {
			this.giltName = name;
			this.faceValue = faceValue;
			this.couponRate = couponRate;
			this.maturityYear = maturityYear;
			this.termYears = termYears;
			this.reinvest = reinvest;
		}

		public double computeAnnualCoupon() { return faceValue * couponRate; }

		/** Fresh gilt of same coupon rate and term, later maturity, issued now
		 *  to replace a matured gilt. Face value = cash actually received. */
		Gilt rollOver(double actualFace) {
			// The replacement keeps the name, rate and term, and matures termYears after the gilt
			// it replaces. It is always flagged to reinvest, whatever the old flag was. Example: a
			// 2030 gilt with a 5-year term rolls into a 2035 gilt.
			return new Gilt(giltName, actualFace, couponRate,
					maturityYear + termYears, termYears, true);
		}

		@Override
		public String toString() {
			return giltName + " (face: £" + (int) faceValue
					+ ", coupon: " + (couponRate * 100) + "%"
					+ ", matures: " + maturityYear
					+ (reinvest ? ", reinvest" : ", redeem") + ")";
		}
	}

	private final List<Gilt> giltHoldings = new ArrayList<>();

	// Gilts that matured this year and are waiting to be reinvested.
	private final List<Gilt> maturedGilts = new ArrayList<>();

	/**
	 * Savings account that receives redemptions and surplus coupon income.
	 * Null means the gilts stand alone, and {@link #processMaturities()},
	 * {@link #drawIncome} and {@link #raiseCash} do nothing.
	 */
	private PensionPot savingsAccount = null;

	/** Coupon rate of the latest gilt, or as configured; -1 when unset. */
	private double couponRate = -1;

	/** Term of the latest gilt, or as configured; -1 when unset. */
	private int termYears = -1;

	/** Gross coupon income for the current year, before tax. */
	private double grossCouponIncome = 0;

	/** Tax charged on this year's coupon income. */
	private double taxFromIncome = 0;

	/** Cash received from gilts maturing this year. */
	private double reinvestGross = 0;

	/** Cash spent this year on replacement gilts. */
	private double reinvestCost = 0;

	/**
	 * @param name display name
	 * @param face total face value
	 * @param st   savings account for redemptions and coupon income; null = standalone
	 */
	public GiltPortfolio(String name, double face, PensionPot st) {
		super(name, face);
		this.savingsAccount = st;
	}

	public void addGilt(Gilt assets) {
		giltHoldings.add(assets);
		// Every added gilt overwrites couponRate and termYears, so these follow the most recently
		// added holding.
		adoptGiltTerms(assets);
		// The face is counted twice, once in the holdings list and once in the balance. Removing a
		// gilt must therefore also move its face out of the balance.
		balance += assets.faceValue;
	}

	public List<Gilt> getGilts() { return Collections.unmodifiableList(giltHoldings); }

	/** Sum of gilt face by maturity year, in year order. */
	public List<YearAmount> faceByMaturityYear() {
		TreeMap<Integer, Double> byYear = new TreeMap<>();
		for (Gilt g : giltHoldings) {
			// Gilts sharing a maturity year are summed, and the TreeMap keeps the years in
			// ascending order.
			byYear.merge(g.maturityYear, g.faceValue, Double::sum);
		}
		List<YearAmount> out = new java.util.ArrayList<>();
		for (Map.Entry<Integer, Double> e : byYear.entrySet()) {
			out.add(new YearAmount(e.getKey(), e.getValue()));
		}
		return out;
	}

	/** True when a savings account is linked. */
	public boolean hasSavingsAccount() { return savingsAccount != null; }

	private void adoptGiltTerms(Gilt g) {
		couponRate = g.couponRate;
		termYears = g.termYears;
	}

	/** True when any gilt distribution has been configured. */
	public boolean isConfigured() { return !giltHoldings.isEmpty() || couponRate >= 0; }

	public double getCouponRate() { return couponRate; }
	public int getTermYears() { return termYears; }

	/**
	 * Set coupon rate and term before any distribution is configured.
	 * Silently ignored if already configured or if values are invalid.
	 */
	public void setCouponAndTerm(double coupon, int term) {
		// Once a gilt is held or a rate has been set, later calls leave the terms unchanged.
		if (isConfigured()) return;
		if (coupon < 0 || term <= 0) return;
		this.couponRate = coupon;
		this.termYears = term;
	}

	public double getGrossCouponIncome() { return grossCouponIncome; }
	public double getTaxFromIncome() { return taxFromIncome; }
	public double getReinvestGross() { return reinvestGross; }
	public double getReinvestCost() { return reinvestCost; }

	/** Redemption cash this year beyond the face of the gilts waiting to be reinvested. */
	public double computeUnallocatedRedemptions() {
		double consumed = 0;
		for (Gilt mg : maturedGilts) {
			consumed += mg.faceValue;
		}
		// Example: £10,000 redeemed this year, of which £6,000 came from reinvest-flag gilts,
		// leaves £4,000 unallocated. The result never goes below zero.
		return Math.max(0, reinvestGross - consumed);
	}

	/**
	 * Year-end processing: accumulate coupon income and redeem the gilts
	 * maturing this year.
	 *
	 * <ul>
	 *   <li>Every maturing gilt's face value is moved into the savings account.</li>
	 *   <li>Reinvest-flag gilts are then bought again by
	 *       {@link #reinvestMaturedGilts} once the yearly drawdown is known.</li>
	 *   <li>A no-op when no savings account is linked.</li>
	 * </ul>
	 */
	public void processMaturities() throws Exception {
		// The yearly totals and pending list are reset before the early return. With no holdings
		// or no savings account, the getters therefore report zero for the year.
		grossCouponIncome = 0;
		taxFromIncome = 0;
		reinvestGross = 0;
		reinvestCost = 0;
		maturedGilts.clear();

		if (giltHoldings.isEmpty() || savingsAccount == null) return;

		int year = Account.getYear();
		Iterator<Gilt> it = giltHoldings.iterator();
		while (it.hasNext()) {
			Gilt mg = it.next();

			// Accumulate coupon income for this year; it is taxed in drawIncome.
			double couponCoupon = mg.computeAnnualCoupon();
			// The check runs before removal, so coupon is counted for every holding, including
			// those maturing this year.
			if (couponCoupon > 0) grossCouponIncome += couponCoupon;

			if (year >= mg.maturityYear) {
				// Removal goes through the iterator because holdings shrink during the loop.
				it.remove();
				// Move the face value out of this account into the savings account.
				double yieldReceived = transferOut(mg.faceValue);
				savingsAccount.deposit(yieldReceived);
				reinvestGross += yieldReceived;
				if (mg.reinvest) {
					// Defer buy so the yearly drawdown can be deducted first.
					// The slot (couponRate, term) is carried forward and reborn
					// at rollOver(actualCash).
					maturedGilts.add(mg);
				} else {
					Trace.trace("  Gilt redeemed: " + mg.giltName
							+ " £" + (int) yieldReceived + " to savings in " + year);
				}
			}
		}
	}

	/**
	 * Tax this year's coupon income (allowance first, the rest at the marginal
	 * rate), pay out up to the drawdown still needed, and deposit any surplus
	 * in the linked savings account.
	 *
	 * @return the amount paid out
	 */
	public double drawIncome(double periodDrawnSoFar, double rawDrawdown) throws Exception {
		// Must follow processMaturities in the same year, because it reads the coupon income
		// accumulated there.
		if (grossCouponIncome <= 0 || savingsAccount == null) return 0;

		Portfolio taxable = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
		// Apply the allowance first; the rest of the coupon income is taxed at the margin.
		double savingsAllowance = TaxBands.useAllowance(grossCouponIncome);
		double incomeTaxable = grossCouponIncome - savingsAllowance;
		// The allowance-covered part is recorded as tax-free gross, and the remainder as
		// marginal-rate gross below.
		TaxWrapper.forTreatment(TaxTreatment.TaxFree).addGross(savingsAllowance);

		double incomeTax = 0;
		if (incomeTaxable > 0) {
			// The tax on this coupon is the rise in the wrapper's cached tax, so it lands in
			// whatever band earlier income this year has already reached.
			double taxBefore = taxable.getCachedTax();
			taxable.addGross(incomeTaxable);
			incomeTax = taxable.getCachedTax() - taxBefore;
		}

		tax += incomeTax;
		taxFromIncome = incomeTax;
		double netCouponIncome = grossCouponIncome - incomeTax;

		// Pays out no more than the net coupon and no more than the drawdown still owed. Example:
		// net £3,000, drawdown £10,000, £8,500 already drawn gives £1,500 paid and £1,500 to
		// savings.
		double rawWithdrawal = Math.min(netCouponIncome,
				Math.max(0, rawDrawdown - periodDrawnSoFar));
		double surplusCoupons = netCouponIncome - rawWithdrawal;
		if (surplusCoupons > 0) savingsAccount.deposit(surplusCoupons);

		return rawWithdrawal;
	}

	/**
	 * Reinvest matured gilts after the year's cash needs are settled. The
	 * given amounts are scaled by the matured gilts' share of this year's
	 * redemption cash and deducted; what is left is withdrawn from the savings
	 * account and spread across the matured gilts in proportion to face value.
	 */
	public void reinvestMaturedGilts(double drawnCash, double healthCash) throws Exception {
		if (maturedGilts.isEmpty()) return;

		double totalReinvest = 0;
		for (Gilt mg : maturedGilts) totalReinvest += mg.faceValue;
		// Drawn and health cash apply to all redemption cash, so reinvesting gilts bear only their
		// share. Example: £10,000 redeemed, £6,000 to reinvest, £2,000 drawn gives ratio 0.6 and
		// reinvestCash 6000 − 1200 = 4800.
		double ratio = reinvestGross > 0 ? totalReinvest / reinvestGross : 1.0;
		double reinvestCash = Math.max(0,
				totalReinvest - drawnCash * ratio - healthCash * ratio);

		for (Gilt mg : maturedGilts) {
			double portion = reinvestCash * (mg.faceValue / totalReinvest);
			// A share of £1 or less is not bought back; that gilt is not replaced and its cash
			// stays in savings.
			if (portion > 1) {
				double actualCash = savingsAccount.transferOut(portion);
				// The balance rises by the cash actually withdrawn, which is also the
				// replacement's face.
				balance += actualCash;
				reinvestCost += actualCash;
				Gilt replacement = mg.rollOver(actualCash);
				giltHoldings.add(replacement);
				adoptGiltTerms(replacement);
			} else {
				Trace.trace("  Gilt " + mg.giltName
						+ " fully consumed for income/buffer, not reinvested.");
			}
			// Whatever portion wasn't reinvested stays in savingsAccount as cash.
		}

		// Clearing the list makes a second call in the same year do nothing.
		maturedGilts.clear();
	}

	/**
	 * Raise up to {@code targetWithdrawal} by selling gilts in the order they
	 * are held. A gilt whose face fits the remaining need (within 0.01) is sold
	 * whole; otherwise only the face still needed is sold. Does nothing when no
	 * savings account is linked.
	 *
	 * @return cash actually raised
	 */
	public double raiseCash(double targetWithdrawal) throws Exception {
		if (targetWithdrawal <= 0.01 || giltHoldings.isEmpty() || savingsAccount == null) return 0;

		double raised = 0.000;
		// The loop runs over a copy because giltHoldings is removed from and set inside it.
		for (Gilt g : new ArrayList<>(giltHoldings)) {
			// The 0.01 tolerance stops a leftover fraction of a penny from spilling into the next
			// gilt.
			if (raised >= targetWithdrawal - 0.01) break;
			double need = targetWithdrawal - raised;
			// Example: need £5,000 with gilts of £3,000 then £4,000. The first is sold whole, then
			// £2,000 face of the second, leaving £2,000 held.
			if (g.faceValue <= need + 0.01) {
				// Whole gilt fits within remaining need — sell entirely.
				giltHoldings.remove(g);
				double cash = transferOut(g.faceValue);
				raised += cash;
				Trace.trace("  Gilt sold early (in full): " + g.giltName + " £" + (int) cash);
			} else {
				// Gilt too large to sell entire. Sell face value equal to the
				// remaining need.
				double cash = transferOut(need);
				raised += cash;
				// Update remaining face value on the holding.
				Gilt reduced = null;
				// Gilts are immutable, so the reduced holding is rebuilt and put back at the same
				// index, keeping the sale order.
				int idx = giltHoldings.indexOf(g);
				if (idx >= 0) {
					reduced = new Gilt(g.giltName, g.faceValue - need,
							g.couponRate, g.maturityYear, g.termYears, g.reinvest);
					giltHoldings.set(idx, reduced);
				}
				Trace.trace("  Gilt sold early (partial, £" + (int) cash + " of £" + (int) g.faceValue
						+ "): " + g.giltName);
			}
		}
		return raised;
	}

	/**
	 * Balance not held in gilts: the balance minus the gilts' face values,
	 * never below zero.
	 */
	private double nonGiltValue() {
		double gilts = 0;
		for (Gilt g : giltHoldings) gilts += g.faceValue;
		return Math.max(0, getBalance() - gilts);
	}

	/**
	 * Scales an amount by the share of the balance not held in gilts; the
	 * amount is returned unchanged when no savings account is linked.
	 */
	public double giltShareOf(double balanceLike) {
		// Example with savings linked: balance £10,000 and gilts of £8,000 face turn an amount of
		// 500 into 100.
		if (!hasSavingsAccount()) return balanceLike;
		double total = getBalance();
		if (total <= 0) return 0;
		double nonGilt = nonGiltValue();
		return balanceLike * nonGilt / total;
	}

	@Override
	public double grow(double rate) throws Exception {
		double prevBalance = getBalance();
		super.grow(rate);
		// Any change, rise or fall, is recorded as tax-free gross. This method returns 0 whatever
		// super.grow returns.
		double delta = getBalance() - prevBalance;
		if (delta != 0) {
			TaxWrapper.forTreatment(TaxTreatment.TaxFree).addGross(delta);
		}
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		if (!giltHoldings.isEmpty()) {
			sb.append("\n  Holdings:");
			for (Gilt g : giltHoldings) sb.append("\n    ").append(g);
		}
		return sb.toString();
	}
}
