/*
 * Models one property through a yearly projection: growth, purchase, downsizing, sale, rent after
 * tax and stamp duty, all in the owner's share. Ownership is judged lazily by comparing the
 * purchase year with the year the object was made and the projection year, and it latches once
 * true. Duty and rental figures read the tax rules held for the current request, which configure
 * replaces; the Rules::new factory otherwise starts from TaxRules.defaults(). grow fixes a newly
 * bought property's cost the first time it runs after purchase, and sell measures the gain against
 * that cost.
 */
package com.zalreren.cashure;

/**
 * A property owned in the plan: a main residence or a second property. Its value and rent are
 * this owner's share; stamp duty is worked out on the whole price through
 * {@link StampDuty.RateTable#taxOn} and the owner pays their share of it. A property with a
 * purchase year from this year on is bought in that year: until then it is not owned and its
 * price, given in today's money, grows by its {@link GrowthMode}. Ownership is judged against the
 * projection year ({@link Account#getYear()}).
 */
public class Property {

    /** How a value grows each year. The order is relied on by the plan forms. */
    public enum GrowthMode {
        /** Grows by its own rate, whatever inflation does. */
        FIXED_RATE,
        /** Grows with inflation; its own rate is not used. */
        INFLATION_LINKED,
        /** Grows with inflation plus its own rate. */
        ABOVE_INFLATION;

        /** This year's growth rate, given the year's inflation and the holding's own rate. */
        public double apply(double inflation, double rate) {
            // Example with inflation 0.03 and rate 0.02: FIXED_RATE gives 0.02, INFLATION_LINKED
            // 0.03 and ABOVE_INFLATION 0.05.
            return switch (this) {
                case FIXED_RATE -> rate;
                case INFLATION_LINKED -> inflation;
                case ABOVE_INFLATION -> inflation + rate;
            };
        }
    }

    /** Whether the property is the owner's home or a second home / buy-to-let. */
    public enum Tenure { MAIN_RESIDENCE, SECOND_PROPERTY }

    /** How a jointly owned home is held. */
    public enum Ownership {
        JOINT_TENANTS("Joint tenants"),
        TENANTS_IN_COMMON("Tenants in common");

        private final String label;

        Ownership(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * A share (0 to 1) of a home's value released from its owner at a death, such as a share
     * passed on in trust; the owner keeps the rest.
     */
    public record Release(double share) {
        /** Nothing released. */
        public static final Release NONE = new Release(0);

        /** Whether the share is too small to change anything. */
        public boolean isNegligible() {
            return share < 1e-6;
        }
    }

    /**
     * Stamp duty inputs: the purchase year (0 when owned already), the region and first-time-buyer
     * relief, the share owned (0 to 1), and for a downsize the new home's region (null for the
     * same) and share (0 for the same).
     */
    public record DutyProfile(int purchaseYear, StampDuty.Region region, boolean firstTimeBuyer, double share,
                              StampDuty.Region downsizeRegion, double downsizeShare) {
        /**
         * Leaves the downsize region null and the downsize share 0, which getDownsizeStampDuty and
         * downsizeShare read as the current region and share.
         */
        public DutyProfile(int purchaseYear, StampDuty.Region region, boolean firstTimeBuyer, double share) {
            this(purchaseYear, region, firstTimeBuyer, share, null, 0);
        }
    }

    /** This request's rules for stamp duty and rental income. */
    private static final class Rules implements RequestScope.ScopeAware {
        TaxRules rules = TaxRules.defaults();

        @Override
        public RequestScope.ScopeAware copy() {
            Rules copy = new Rules();
            copy.rules = rules;
            return copy;
        }

        @Override
        public void merge(RequestScope.ScopeAware other) {
            rules = ((Rules) other).rules;
        }
    }

    private static TaxRules rules() {
        return RequestScope.current().getOrCreate(Property.class, Rules::new).rules;
    }

    /** Applies the tax rules: stamp duty rates, the property income allowance and the rental tax credit. */
    public static void configure(TaxRules taxRules) {
        // Swaps the holder's reference, so every later rules() call in the same request sees
        // taxRules.
        RequestScope.current().getOrCreate(Property.class, Rules::new).rules = taxRules;
    }

    private final String name;
    private final Tenure tenure;
    /**
     * The owner's share, grown in place each year; downsize sets it to the new home's value and
     * addEquity raises it.
     */
    private double value;
    private double rent;
    private final int joinYear;
    private final int saleYear;
    private final boolean stopRentOnSale;
    private final GrowthMode growthMode;
    private final double growthRate;
    private final DutyProfile duty;
    /**
     * The fraction owned, 0 to 1, used to turn the owner's value into a whole price for stamp
     * duty; downsize and recalculate change it.
     */
    private double share;
    private final int downsizeYear;
    private double downsizeValue;
    private final int firstYear;
    /** The cost a sale's gain is measured from; negative until a bought property's cost is fixed. */
    private double costBasis;
    private boolean bought;
    private boolean sold;
    private boolean downsized;
    /**
     * Set by the caller each year and read by netRentalIncome for the interest credit.
     */
    private double rentalDebtInterest;
    private double equityAdded;
    private Release release = Release.NONE;

    /**
     * A second property.
     *
     * @param value          the owner's share of its value (its price, in today's money, if bought later)
     * @param rent           the owner's share of the yearly rent, in today's money
     * @param joinYear       the year it joins the plan, as an inherited property does; 0 from the start
     * @param saleYear       the year it is sold; 0 for never
     * @param stopRentOnSale whether the rent stops when it is sold
     * @param growthRate     its own growth rate, a fraction
     */
    public Property(String name, double value, double rent, int joinYear, int saleYear, boolean stopRentOnSale,
                    GrowthMode growthMode, double growthRate, DutyProfile duty) {
        this(name, Tenure.SECOND_PROPERTY, value, rent, joinYear, saleYear, stopRentOnSale, growthMode, growthRate,
                duty, 0, 0);
    }

    private Property(String name, Tenure tenure, double value, double rent, int joinYear, int saleYear,
                     boolean stopRentOnSale, GrowthMode growthMode, double growthRate, DutyProfile duty,
                     int downsizeYear, double downsizeValue) {
        this.name = name;
        this.tenure = tenure;
        this.value = value;
        this.rent = rent;
        this.joinYear = joinYear;
        this.saleYear = saleYear;
        this.stopRentOnSale = stopRentOnSale;
        this.growthMode = growthMode;
        this.growthRate = growthRate;
        this.duty = duty;
        // A share of 0 or less means the whole property, which also keeps value / share away from
        // a division by zero.
        this.share = duty.share() > 0 ? duty.share() : 1;
        this.downsizeYear = downsizeYear;
        this.downsizeValue = downsizeValue;
        this.firstYear = TodayProvider.today().getYear();
        // Example with firstYear 2026: purchaseYear 2028 gives -1, fixed later by grow;
        // purchaseYear 0 or 2020 takes today's value as the cost.
        this.costBasis = duty.purchaseYear() >= firstYear ? -1 : value;
    }

    /**
     * The main residence: its owner's share of the value, and a downsize in {@code downsizeYear}
     * (0 for none) to a home whose owner's share is {@code downsizeValue} in today's money (0 to
     * sell and rent).
     */
    public static Property mainResidence(String name, double value, int downsizeYear, double downsizeValue,
                                         GrowthMode growthMode, double growthRate, DutyProfile duty) {
        return new Property(name, Tenure.MAIN_RESIDENCE, value, 0, 0, 0, false, growthMode, growthRate, duty,
                downsizeYear, downsizeValue);
    }

    /** An independent copy in its current state. */
    public Property copy() {
        // The constructor works share and costBasis out again from duty, so they and the flags are
        // copied over afterwards to keep this object's current state.
        Property copy = new Property(name, tenure, value, rent, joinYear, saleYear, stopRentOnSale, growthMode,
                growthRate, duty, downsizeYear, downsizeValue);
        copy.share = share;
        copy.costBasis = costBasis;
        copy.bought = bought;
        copy.sold = sold;
        copy.downsized = downsized;
        copy.rentalDebtInterest = rentalDebtInterest;
        copy.equityAdded = equityAdded;
        copy.release = release;
        return copy;
    }

    public String getName() {
        return name;
    }

    public Tenure getTenure() {
        return tenure;
    }

    /** The year the property joins the plan; 0 when held from the start. */
    public int getJoinYear() {
        return joinYear;
    }

    public void setRelease(Release release) {
        this.release = release == null ? Release.NONE : release;
    }

    /**
     * Whether it is owned by now: held already, or bought in or before the projection year. Once
     * owned it stays so, in its copies too.
     */
    public boolean isBought() {
        int year = duty.purchaseYear();
        // Example with firstYear 2026 and purchaseYear 2030: false in projection years before
        // 2030, true from 2030 on; the || keeps an earlier true.
        bought = bought || year < firstYear || year <= Account.getYear();
        return bought;
    }

    public boolean isPurchasedIn(int year) {
        return duty.purchaseYear() > 0 && duty.purchaseYear() == year;
    }

    /** The owner's share of the value, less any release; 0 while not owned or once sold. */
    public double getOwnedValue() {
        return isBought() && !sold ? value * (1 - release.share()) : 0;
    }

    /** The owner's share of the price: the value as grown to now. */
    public double getPurchasePrice() {
        return value;
    }

    /** Stamp duty on the whole price, at the higher rates for a second property; the owner's share of it. */
    public double getPurchaseStampDuty() {
        // A second property always pays the ADDITIONAL rates, whatever the first-time-buyer flag
        // says; only a main residence uses that flag.
        StampDuty.BuyerType buyer = tenure == Tenure.SECOND_PROPERTY ? StampDuty.BuyerType.ADDITIONAL
                : duty.firstTimeBuyer() ? StampDuty.BuyerType.FIRST_TIME : StampDuty.BuyerType.STANDARD;
        // The table taxes the whole price, so the owner's value is scaled up by the share and the
        // duty back down: a 150,000 value at share 0.5 is taxed as 300,000 and half the result is
        // returned.
        return rules().stampDuty.taxOn(duty.region(), buyer, value / share) * share;
    }

    /** The price plus stamp duty. */
    public double purchaseCost() {
        return getPurchasePrice() + getPurchaseStampDuty();
    }

    /** The year of the downsize (or the sale of the home); 0 for none. */
    public int getDownsizeTo() {
        return downsizeYear;
    }

    public boolean isDownsized() {
        return downsized;
    }

    private double downsizeShare() {
        return duty.downsizeShare() > 0 ? duty.downsizeShare() : share;
    }

    /** Standard-rate stamp duty on the whole price of the smaller home; the owner's share of it. */
    public double getDownsizeStampDuty() {
        // No downsize, or a downsize value of 0 meaning sell and rent, buys nothing, so there is
        // no duty.
        if (downsizeYear == 0 || downsizeValue <= 0) {
            return 0;
        }
        // A null downsize region means the current one; the price is scaled to the whole and the
        // duty back to the owner's part as in getPurchaseStampDuty, with the new home's share.
        StampDuty.Region region = duty.downsizeRegion() != null ? duty.downsizeRegion() : duty.region();
        return rules().stampDuty.taxOn(region, StampDuty.BuyerType.STANDARD, downsizeValue / downsizeShare())
                * downsizeShare();
    }

    /** Moves to the smaller home and returns the equity released (nothing more once done). */
    public double downsize() {
        // Runs once: a second call, or a call before the property is owned, releases nothing and
        // changes nothing.
        if (downsized || !isBought()) {
            return 0;
        }
        // Example: value 500,000, downsize value 300,000 and release 0.25 release 150,000; a
        // downsize value of 0 releases the whole unreleased value, and a dearer new home releases
        // 0, not a negative amount.
        double released = Math.max(0, value - downsizeValue) * (1 - release.share());
        value = downsizeValue;
        share = downsizeShare();
        downsized = true;
        return released;
    }

    public int getSaleYear() {
        return saleYear;
    }

    public boolean isSold() {
        return sold;
    }

    /**
     * Sells the property and returns the proceeds after capital gains tax on the gain over its
     * cost (the price plus stamp duty when bought in the plan). A home is free of the tax.
     */
    public double sell() throws Exception {
        if (sold || !isBought()) {
            return 0;
        }
        double proceeds = getOwnedValue();
        sold = true;
        if (tenure == Tenure.MAIN_RESIDENCE) {
            return proceeds;
        }
        // A sale in the purchase year comes before the cost is fixed at the year's end.
        double gain = Math.max(0, proceeds - (costBasis >= 0 ? costBasis : purchaseCost()));
        // Only the part of the gain within TaxState's remaining allowance is exempt; recording it
        // as used leaves less for later gains.
        double exempt = Math.min(gain, TaxState.getRemainingAllowance());
        TaxState.addAllowanceUsed(exempt);
        // The rest of the gain is taxed through TaxState.taxOnIncome, and that tax comes off the
        // proceeds.
        return proceeds - TaxState.taxOnIncome(gain - exempt);
    }

    /**
     * Grows the value (and a downsize home's) by the growth mode, and the rent by inflation, for
     * {@code yearFraction} of a year. A property bought this year first fixes its cost.
     */
    public void grow(double inflation, double yearFraction) {
        // The first grow after purchase fixes the cost at the grown price plus duty, before this
        // year's growth is added.
        if (costBasis < 0 && isBought()) {
            costBasis = purchaseCost();
        }
        // Example: a rate of 0.05 over half a year gives 1.05^0.5 - 1, about 0.0247, so the factor
        // is about 1.0247.
        double factor = 1 + compound(growthMode.apply(inflation, growthRate), yearFraction);
        value *= factor;
        downsizeValue *= factor;
        rent *= 1 + compound(inflation, yearFraction);
    }

    private static double compound(double rate, double fraction) {
        // A fraction of 1 or more returns the yearly rate unchanged, so one step never compounds
        // beyond a year.
        return fraction >= 1 ? rate : Math.pow(1 + rate, fraction) - 1;
    }

    /** The owner's share of the rent while it is owned; it stops at a sale when set to. */
    public double getRentalIncome() {
        return isBought() && !(sold && stopRentOnSale) ? rent : 0;
    }

    /** This year's interest on the mortgages secured on this let property. */
    public void setRentalDebtInterest(double interest) {
        this.rentalDebtInterest = interest;
    }

    /**
     * The rent after income tax at the marginal rate on what exceeds the property income
     * allowance, less the basic-rate credit on the mortgage interest. The credit is limited to
     * that taxable rent and to the income above the personal allowance ({@code otherIncome} plus
     * the rent), and cannot exceed the tax.
     */
    public double netRentalIncome(double otherIncome) throws Exception {
        double gross = getRentalIncome();
        if (gross <= 0) {
            return 0;
        }
        TaxRules taxRules = rules();
        // Example: rent 12,000 with a 1,000 allowance leaves 11,000 taxable.
        double taxable = Math.max(0, gross - taxRules.propertyRentalAllowance);
        Portfolio tracker = (Portfolio) TaxWrapper.forTreatment(TaxTreatment.MarginalRate);
        // The tax is the rise in the MarginalRate wrapper's cached tax across the withdraw, so the
        // rent is taxed on top of what that wrapper has already taken.
        double before = tracker.getCachedTax();
        tracker.withdraw(taxable);
        double tax = tracker.getCachedTax() - before;
        // Example: basic rate 0.2, interest 5,000, taxable 11,000, other income 10,000 and
        // threshold 12,570 give 10,000 + 11,000 - 12,570 = 8,430, so min(5,000, 11,000, 8,430) =
        // 5,000 and the credit is 1,000.
        double credit = taxRules.basicRate * Math.min(rentalDebtInterest,
                Math.min(taxable, Math.max(0, otherIncome + taxable - taxRules.basicRateThreshold)));
        // Math.max keeps a credit larger than the tax from adding to the rent.
        return gross - Math.max(0, tax - credit);
    }

    /** Adds to the owner's equity in the home, as an inheritance of a share does. */
    public void addEquity(double amount) {
        value += amount;
        equityAdded += amount;
    }

    /** Works the owned share out again after equity was added, so stamp duty and a downsize follow it. */
    public void recalculate() {
        // Example: value 100,000 plus 100,000 added gives before 100,000 and ratio 2, so share 0.5
        // becomes 1 and the downsize value doubles; the share is capped at 1, and nothing is
        // scaled when before is 0 or less. equityAdded is then reset so a second call does not
        // scale again.
        double before = value - equityAdded;
        if (before > 0 && equityAdded != 0) {
            double ratio = value / before;
            share = Math.min(1, share * ratio);
            downsizeValue *= ratio;
        }
        equityAdded = 0;
    }
}
