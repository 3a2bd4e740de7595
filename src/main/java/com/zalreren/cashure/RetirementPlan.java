/*
 * Holds every input for one person's retirement simulation as an immutable record and turns it
 * into a PensionProjection2. The three shorter constructors each fill in empty accounts, empty
 * debts or a false essential-spending flag, and all of them funnel into the canonical constructor.
 * Its compact body swaps null pension inputs, accounts and debts for their empty constants, so
 * later code calls methods on those three fields without null checks. withSurvivorTransfer derives
 * a second plan that shares most field values with this one. build wraps buildInContext in a
 * request scope; buildInContext clears shared account state, constructs fresh accounts, copies the
 * properties and bonds, resets the accumulator and growth source, and hands everything to the
 * projection, so one plan can be built many times.
 */
package com.zalreren.cashure;

/**
 * One person's retirement plan: personal details, starting assets, holdings,
 * inheritance, spending strategy and tax settings.
 *
 * {@link #build(Accumulator, GrowthBase) build} turns the plan into a
 * {@link PensionProjection2} using the given {@link Accumulator} and
 * {@link GrowthBase}. {@link #withSurvivorTransfer survivor transfer} returns
 * a new plan rather than changing this one.
 *
 * {@code personPreRetirementTargetSpend} is the annual spending target before
 * retirement, passed on to the projection.
 */
public record RetirementPlan(
        Person person,
        String personLabel,
        int personRetYears,
        double personIncome,
        double personStatePenAmt,
        double personSalaryAmt,
        double personPensionBal,
        double personSavingsBal,
        double personISABal,
        double personGIABal,
        java.util.List<GiltPortfolio.Gilt> personGiltsHoldings,
        java.util.List<BondPortfolio.Bond> personBondHoldings,
        java.util.List<Property> personPropertiesTemplate,
        Withdrawal personGiaTopUpSpec,
        Withdrawal personBondsTopUpSpec,
        Withdrawal personGiltsTopUpSpec,
        Withdrawal personGiltsSkimSpec,
        Withdrawal personBondsSkimSpec,
        Withdrawal personGiaSaleSpec,
        AgeRateSchedule phases,
        int inheritanceYear,
        double inheritanceAmount,
        double inheritanceIsaAmount,
        double inheritancePropertyAmount,
        double inheritancePensionAmount,
        double inheritanceGiaAmount,
        double inheritanceGiltsAmount,
        double inheritanceGiltsCouponRate,
        int inheritanceGiltsTermYears,
        double inheritanceBondsAmount,
        double inheritanceSavingsAmount,
        boolean inheritancePensionTaxFree,
        int targetIncomeChangeYear,
        double newTargetIncome,
        double personPensionEquityPct,
        double personPensionBondRate,
        double personRoomRentalAmt,
        java.util.List<Expense> personOneOffExpenses,
        double personSavingsBufferTargetAmt,
        java.util.List<PensionProjection2.DrawOrderStep> personMiddleDrawOrder,
        java.util.List<PensionProjection2.EarlySaleStep> personLastResortDrawOrder,
        CgtExemption personGiaCgtExemptDrawSpec,
        double personPrivatePensionBasicRateDrawPercent,
        Withdrawal personIsaTopUpSpec,
        Withdrawal personSavingsTopUpSpec,
        java.util.List<PensionProjection2.TopUpTarget> personTopUpOrder,
        GuardrailRules personGuytonKlingerSettings,
        Thresholds personVanguardDynamicSpendingSettings,
        SpendingPlan.Strategy personWithdrawalMode,
        double personSavingsInterestPct,
        TaxRules taxSettings,
        Integer personGiltsTopUpMaturityYears,
        Integer personBondsTopUpMaturityYears,
        int personRoomRentalEndYear,
        int personRetirementHorizonEndYear,
        double personFlexibleIncomeAmt,
        Percentage personDynamicDiscretionarySpendingSettings,
        java.time.LocalDate personAssetsAsOfDate,
        double personPreRetirementTargetSpend,
        /**
         * Opening GIA cost basis. A negative value means no cost basis was
         * captured, and the GIA is then built without one.
         */
        double personGiaCostBasis,
        Property.GrowthMode personSavingsGrowthMode,
        Property.GrowthMode personSalaryGrowthMode,
        double personSalaryGrowthRate,
        PensionInputs pensionInputs,
        /**
         * Household ISA, GIA and savings contribution holdings;
         * {@link #withSurvivorTransfer} carries them over unchanged.
         */
        Holding.Portfolio accounts,
        /**
         * Debts owed under the plan; {@link #withSurvivorTransfer} moves them to
         * the given year index when that index is positive.
         */
        LoanBook debts,
        /**
         * Whether the essential-spending floor applies. Constructors that do
         * not take it set it to false.
         */
        boolean personEssentialSpendingFloor
) {

    /** Replaces missing pension inputs, accounts and debts with their empty defaults. */
    public RetirementPlan {
        // Every constructor ends here, including the one withSurvivorTransfer calls, so after
        // construction these three fields are never null. buildInContext relies on this when it
        // reads accounts.holdings(), and withSurvivorTransfer relies on it when it calls
        // pensionInputs.withInheritedIncomes. Other reference fields, such as the property
        // template, get no such default.
        if (pensionInputs == null) pensionInputs = PensionInputs.NONE;
        // A caller may pass null accounts instead of Holding.Portfolio.EMPTY; both end up as the
        // same empty constant.
        if (accounts == null) accounts = Holding.Portfolio.EMPTY;
        // The same rule applies to debts: null becomes LoanBook.EMPTY, so withSurvivorTransfer
        // always has a receiver for withYearIndex.
        if (debts == null) debts = LoanBook.EMPTY;
    }

    /** Without the essential-spending flag: it is off. */
    public RetirementPlan(
            Person person,
            String personLabel,
            int personRetYears,
            double personIncome,
            double personStatePenAmt,
            double personSalaryAmt,
            double personPensionBal,
            double personSavingsBal,
            double personISABal,
            double personGIABal,
            java.util.List<GiltPortfolio.Gilt> personGiltsHoldings,
            java.util.List<BondPortfolio.Bond> personBondHoldings,
            java.util.List<Property> personPropertiesTemplate,
            Withdrawal personGiaTopUpSpec,
            Withdrawal personBondsTopUpSpec,
            Withdrawal personGiltsTopUpSpec,
            Withdrawal personGiltsSkimSpec,
            Withdrawal personBondsSkimSpec,
            Withdrawal personGiaSaleSpec,
            AgeRateSchedule phases,
            int inheritanceYear,
            double inheritanceAmount,
            double inheritanceIsaAmount,
            double inheritancePropertyAmount,
            double inheritancePensionAmount,
            double inheritanceGiaAmount,
            double inheritanceGiltsAmount,
            double inheritanceGiltsCouponRate,
            int inheritanceGiltsTermYears,
            double inheritanceBondsAmount,
            double inheritanceSavingsAmount,
            boolean inheritancePensionTaxFree,
            int targetIncomeChangeYear,
            double newTargetIncome,
            double personPensionEquityPct,
            double personPensionBondRate,
            double personRoomRentalAmt,
            java.util.List<Expense> personOneOffExpenses,
            double personSavingsBufferTargetAmt,
            java.util.List<PensionProjection2.DrawOrderStep> personMiddleDrawOrder,
            java.util.List<PensionProjection2.EarlySaleStep> personLastResortDrawOrder,
            CgtExemption personGiaCgtExemptDrawSpec,
            double personPrivatePensionBasicRateDrawPercent,
            Withdrawal personIsaTopUpSpec,
            Withdrawal personSavingsTopUpSpec,
            java.util.List<PensionProjection2.TopUpTarget> personTopUpOrder,
            GuardrailRules personGuytonKlingerSettings,
            Thresholds personVanguardDynamicSpendingSettings,
            SpendingPlan.Strategy personWithdrawalMode,
            double personSavingsInterestPct,
            TaxRules taxSettings,
            Integer personGiltsTopUpMaturityYears,
            Integer personBondsTopUpMaturityYears,
            int personRoomRentalEndYear,
            int personRetirementHorizonEndYear,
            double personFlexibleIncomeAmt,
            Percentage personDynamicDiscretionarySpendingSettings,
            java.time.LocalDate personAssetsAsOfDate,
            double personPreRetirementTargetSpend,
            double personGiaCostBasis,
            Property.GrowthMode personSavingsGrowthMode,
            Property.GrowthMode personSalaryGrowthMode,
            double personSalaryGrowthRate,
            PensionInputs pensionInputs,
            Holding.Portfolio accounts,
            LoanBook debts) {
        // Passes every argument on unchanged, in record order, and appends false for
        // personEssentialSpendingFloor. The two shorter constructors below also end up calling
        // this one, so all three leave the floor off.
        this(person, personLabel, personRetYears, personIncome, personStatePenAmt,
                personSalaryAmt, personPensionBal, personSavingsBal, personISABal, personGIABal,
                personGiltsHoldings, personBondHoldings, personPropertiesTemplate,
                personGiaTopUpSpec, personBondsTopUpSpec, personGiltsTopUpSpec,
                personGiltsSkimSpec, personBondsSkimSpec, personGiaSaleSpec, phases,
                inheritanceYear, inheritanceAmount, inheritanceIsaAmount, inheritancePropertyAmount,
                inheritancePensionAmount, inheritanceGiaAmount, inheritanceGiltsAmount,
                inheritanceGiltsCouponRate, inheritanceGiltsTermYears, inheritanceBondsAmount,
                inheritanceSavingsAmount, inheritancePensionTaxFree,
                targetIncomeChangeYear, newTargetIncome,
                personPensionEquityPct, personPensionBondRate,
                personRoomRentalAmt, personOneOffExpenses, personSavingsBufferTargetAmt,
                personMiddleDrawOrder, personLastResortDrawOrder, personGiaCgtExemptDrawSpec,
                personPrivatePensionBasicRateDrawPercent, personIsaTopUpSpec,
                personSavingsTopUpSpec, personTopUpOrder,
                personGuytonKlingerSettings, personVanguardDynamicSpendingSettings,
                personWithdrawalMode, personSavingsInterestPct, taxSettings,
                personGiltsTopUpMaturityYears, personBondsTopUpMaturityYears,
                personRoomRentalEndYear, personRetirementHorizonEndYear, personFlexibleIncomeAmt,
                personDynamicDiscretionarySpendingSettings,
                personAssetsAsOfDate, personPreRetirementTargetSpend, personGiaCostBasis,
                personSavingsGrowthMode, personSalaryGrowthMode, personSalaryGrowthRate,
                pensionInputs, accounts, debts,
                false);
    }

    /** Without debts: no debts are owed. */
    public RetirementPlan(
            Person person,
            String personLabel,
            int personRetYears,
            double personIncome,
            double personStatePenAmt,
            double personSalaryAmt,
            double personPensionBal,
            double personSavingsBal,
            double personISABal,
            double personGIABal,
            java.util.List<GiltPortfolio.Gilt> personGiltsHoldings,
            java.util.List<BondPortfolio.Bond> personBondHoldings,
            java.util.List<Property> personPropertiesTemplate,
            Withdrawal personGiaTopUpSpec,
            Withdrawal personBondsTopUpSpec,
            Withdrawal personGiltsTopUpSpec,
            Withdrawal personGiltsSkimSpec,
            Withdrawal personBondsSkimSpec,
            Withdrawal personGiaSaleSpec,
            AgeRateSchedule phases,
            int inheritanceYear,
            double inheritanceAmount,
            double inheritanceIsaAmount,
            double inheritancePropertyAmount,
            double inheritancePensionAmount,
            double inheritanceGiaAmount,
            double inheritanceGiltsAmount,
            double inheritanceGiltsCouponRate,
            int inheritanceGiltsTermYears,
            double inheritanceBondsAmount,
            double inheritanceSavingsAmount,
            boolean inheritancePensionTaxFree,
            int targetIncomeChangeYear,
            double newTargetIncome,
            double personPensionEquityPct,
            double personPensionBondRate,
            double personRoomRentalAmt,
            java.util.List<Expense> personOneOffExpenses,
            double personSavingsBufferTargetAmt,
            java.util.List<PensionProjection2.DrawOrderStep> personMiddleDrawOrder,
            java.util.List<PensionProjection2.EarlySaleStep> personLastResortDrawOrder,
            CgtExemption personGiaCgtExemptDrawSpec,
            double personPrivatePensionBasicRateDrawPercent,
            Withdrawal personIsaTopUpSpec,
            Withdrawal personSavingsTopUpSpec,
            java.util.List<PensionProjection2.TopUpTarget> personTopUpOrder,
            GuardrailRules personGuytonKlingerSettings,
            Thresholds personVanguardDynamicSpendingSettings,
            SpendingPlan.Strategy personWithdrawalMode,
            double personSavingsInterestPct,
            TaxRules taxSettings,
            Integer personGiltsTopUpMaturityYears,
            Integer personBondsTopUpMaturityYears,
            int personRoomRentalEndYear,
            int personRetirementHorizonEndYear,
            double personFlexibleIncomeAmt,
            Percentage personDynamicDiscretionarySpendingSettings,
            java.time.LocalDate personAssetsAsOfDate,
            double personPreRetirementTargetSpend,
            double personGiaCostBasis,
            Property.GrowthMode personSavingsGrowthMode,
            Property.GrowthMode personSalaryGrowthMode,
            double personSalaryGrowthRate,
            PensionInputs pensionInputs,
            Holding.Portfolio accounts) {
        // Appends LoanBook.EMPTY as the debts and calls the constructor above, which in turn
        // appends false for the floor. The chain therefore ends at the canonical constructor and
        // its null defaults.
        this(person, personLabel, personRetYears, personIncome, personStatePenAmt,
                personSalaryAmt, personPensionBal, personSavingsBal, personISABal, personGIABal,
                personGiltsHoldings, personBondHoldings, personPropertiesTemplate,
                personGiaTopUpSpec, personBondsTopUpSpec, personGiltsTopUpSpec,
                personGiltsSkimSpec, personBondsSkimSpec, personGiaSaleSpec, phases,
                inheritanceYear, inheritanceAmount, inheritanceIsaAmount, inheritancePropertyAmount,
                inheritancePensionAmount, inheritanceGiaAmount, inheritanceGiltsAmount,
                inheritanceGiltsCouponRate, inheritanceGiltsTermYears, inheritanceBondsAmount,
                inheritanceSavingsAmount, inheritancePensionTaxFree,
                targetIncomeChangeYear, newTargetIncome,
                personPensionEquityPct, personPensionBondRate,
                personRoomRentalAmt, personOneOffExpenses, personSavingsBufferTargetAmt,
                personMiddleDrawOrder, personLastResortDrawOrder, personGiaCgtExemptDrawSpec,
                personPrivatePensionBasicRateDrawPercent, personIsaTopUpSpec,
                personSavingsTopUpSpec, personTopUpOrder,
                personGuytonKlingerSettings, personVanguardDynamicSpendingSettings,
                personWithdrawalMode, personSavingsInterestPct, taxSettings,
                personGiltsTopUpMaturityYears, personBondsTopUpMaturityYears,
                personRoomRentalEndYear, personRetirementHorizonEndYear, personFlexibleIncomeAmt,
                personDynamicDiscretionarySpendingSettings,
                personAssetsAsOfDate, personPreRetirementTargetSpend, personGiaCostBasis,
                personSavingsGrowthMode, personSalaryGrowthMode, personSalaryGrowthRate,
                pensionInputs, accounts,
                LoanBook.EMPTY);
    }

    /**
     * Without accounts or debts: both start empty and the essential-spending
     * floor is off.
     */
    public RetirementPlan(
            Person person,
            String personLabel,
            int personRetYears,
            double personIncome,
            double personStatePenAmt,
            double personSalaryAmt,
            double personPensionBal,
            double personSavingsBal,
            double personISABal,
            double personGIABal,
            java.util.List<GiltPortfolio.Gilt> personGiltsHoldings,
            java.util.List<BondPortfolio.Bond> personBondHoldings,
            java.util.List<Property> personPropertiesTemplate,
            Withdrawal personGiaTopUpSpec,
            Withdrawal personBondsTopUpSpec,
            Withdrawal personGiltsTopUpSpec,
            Withdrawal personGiltsSkimSpec,
            Withdrawal personBondsSkimSpec,
            Withdrawal personGiaSaleSpec,
            AgeRateSchedule phases,
            int inheritanceYear,
            double inheritanceAmount,
            double inheritanceIsaAmount,
            double inheritancePropertyAmount,
            double inheritancePensionAmount,
            double inheritanceGiaAmount,
            double inheritanceGiltsAmount,
            double inheritanceGiltsCouponRate,
            int inheritanceGiltsTermYears,
            double inheritanceBondsAmount,
            double inheritanceSavingsAmount,
            boolean inheritancePensionTaxFree,
            int targetIncomeChangeYear,
            double newTargetIncome,
            double personPensionEquityPct,
            double personPensionBondRate,
            double personRoomRentalAmt,
            java.util.List<Expense> personOneOffExpenses,
            double personSavingsBufferTargetAmt,
            java.util.List<PensionProjection2.DrawOrderStep> personMiddleDrawOrder,
            java.util.List<PensionProjection2.EarlySaleStep> personLastResortDrawOrder,
            CgtExemption personGiaCgtExemptDrawSpec,
            double personPrivatePensionBasicRateDrawPercent,
            Withdrawal personIsaTopUpSpec,
            Withdrawal personSavingsTopUpSpec,
            java.util.List<PensionProjection2.TopUpTarget> personTopUpOrder,
            GuardrailRules personGuytonKlingerSettings,
            Thresholds personVanguardDynamicSpendingSettings,
            SpendingPlan.Strategy personWithdrawalMode,
            double personSavingsInterestPct,
            TaxRules taxSettings,
            Integer personGiltsTopUpMaturityYears,
            Integer personBondsTopUpMaturityYears,
            int personRoomRentalEndYear,
            int personRetirementHorizonEndYear,
            double personFlexibleIncomeAmt,
            Percentage personDynamicDiscretionarySpendingSettings,
            java.time.LocalDate personAssetsAsOfDate,
            double personPreRetirementTargetSpend,
            double personGiaCostBasis,
            Property.GrowthMode personSavingsGrowthMode,
            Property.GrowthMode personSalaryGrowthMode,
            double personSalaryGrowthRate,
            PensionInputs pensionInputs) {
        // Passes both empty constants and goes through the same chain as the constructor above. A
        // plan made here has no contribution holdings, no debts and the floor off.
        this(person, personLabel, personRetYears, personIncome, personStatePenAmt,
                personSalaryAmt, personPensionBal, personSavingsBal, personISABal, personGIABal,
                personGiltsHoldings, personBondHoldings, personPropertiesTemplate,
                personGiaTopUpSpec, personBondsTopUpSpec, personGiltsTopUpSpec,
                personGiltsSkimSpec, personBondsSkimSpec, personGiaSaleSpec, phases,
                inheritanceYear, inheritanceAmount, inheritanceIsaAmount, inheritancePropertyAmount,
                inheritancePensionAmount, inheritanceGiaAmount, inheritanceGiltsAmount,
                inheritanceGiltsCouponRate, inheritanceGiltsTermYears, inheritanceBondsAmount,
                inheritanceSavingsAmount, inheritancePensionTaxFree,
                targetIncomeChangeYear, newTargetIncome,
                personPensionEquityPct, personPensionBondRate,
                personRoomRentalAmt, personOneOffExpenses, personSavingsBufferTargetAmt,
                personMiddleDrawOrder, personLastResortDrawOrder, personGiaCgtExemptDrawSpec,
                personPrivatePensionBasicRateDrawPercent, personIsaTopUpSpec,
                personSavingsTopUpSpec, personTopUpOrder,
                personGuytonKlingerSettings, personVanguardDynamicSpendingSettings,
                personWithdrawalMode, personSavingsInterestPct, taxSettings,
                personGiltsTopUpMaturityYears, personBondsTopUpMaturityYears,
                personRoomRentalEndYear, personRetirementHorizonEndYear, personFlexibleIncomeAmt,
                personDynamicDiscretionarySpendingSettings,
                personAssetsAsOfDate, personPreRetirementTargetSpend, personGiaCostBasis,
                personSavingsGrowthMode, personSalaryGrowthMode, personSalaryGrowthRate,
                pensionInputs,
                Holding.Portfolio.EMPTY, LoanBook.EMPTY);
    }

    /**
     * Survivor transfer with no release on the main residence
     * ({@link Property.Release#NONE}).
     */
    public RetirementPlan withSurvivorTransfer(
            int inheritanceYear, double inheritanceAmount, double inheritanceIsaAmount,
            double inheritancePropertyAmount, double inheritancePensionAmount,
            double inheritanceGiaAmount, double inheritanceGiltsAmount,
            double inheritanceGiltsCouponRate, int inheritanceGiltsTermYears,
            double inheritanceBondsAmount, double inheritanceSavingsAmount, boolean inheritancePensionTaxFree,
            int targetIncomeChangeYear, double newTargetIncome,
            java.util.List<Property> additionalProperties,
            java.util.List<PensionInputs.InheritedIncome> inheritedIncomes, int debtYearIndex) {
        // All other arguments pass through unchanged. The full method then uses
        // release.isNegligible() to decide whether to alter any property.
        return withSurvivorTransfer(inheritanceYear, inheritanceAmount, inheritanceIsaAmount,
                inheritancePropertyAmount, inheritancePensionAmount, inheritanceGiaAmount,
                inheritanceGiltsAmount, inheritanceGiltsCouponRate, inheritanceGiltsTermYears,
                inheritanceBondsAmount, inheritanceSavingsAmount, inheritancePensionTaxFree,
                targetIncomeChangeYear, newTargetIncome, additionalProperties, inheritedIncomes,
                debtYearIndex, Property.Release.NONE);
    }

    /**
     * Returns a new plan for the surviving partner: the given inheritance and
     * target income change replace this plan's, the additional properties are
     * appended, the inherited incomes are added to the pension inputs and the
     * debts move to {@code debtYearIndex} when it is positive.
     */
    public RetirementPlan withSurvivorTransfer(
            int inheritanceYear, double inheritanceAmount, double inheritanceIsaAmount,
            double inheritancePropertyAmount, double inheritancePensionAmount,
            double inheritanceGiaAmount, double inheritanceGiltsAmount,
            double inheritanceGiltsCouponRate, int inheritanceGiltsTermYears,
            double inheritanceBondsAmount, double inheritanceSavingsAmount, boolean inheritancePensionTaxFree,
            int targetIncomeChangeYear, double newTargetIncome,
            java.util.List<Property> additionalProperties,
            java.util.List<PensionInputs.InheritedIncome> inheritedIncomes, int debtYearIndex,
            Property.Release release) {
        // The new ArrayList copies the template list, so replacing or appending elements below
        // leaves this plan's list unchanged. The template must not be null, because the ArrayList
        // copy constructor throws NullPointerException on a null collection.
        java.util.List<Property> merged = new java.util.ArrayList<>(personPropertiesTemplate);
        // Apply a non-negligible release to a copy of the first main residence.
        if (release != null && !release.isNegligible()) {
            // Scans in list order for a property whose tenure is MAIN_RESIDENCE. If no property
            // has that tenure, the release is dropped without any error.
            for (int i = 0; i < merged.size(); i++) {
                if (merged.get(i).getTenure() == Property.Tenure.MAIN_RESIDENCE) {
                    // The release goes onto a copy, and the copy then replaces the element in the
                    // merged list. Calling setRelease on the original object would also change the
                    // Property still held in this plan's template.
                    Property darkened = merged.get(i).copy();
                    darkened.setRelease(release);
                    merged.set(i, darkened);
                    // Leaves the loop at once, so with main residences at indexes 0 and 2 only
                    // index 0 receives the release.
                    break;
                }
            }
        }
        // Inherited properties go after the plan's own, keeping both groups in their original
        // order. additionalProperties must not be null, because addAll throws NullPointerException
        // on null. They are appended as given, without a copy call, and the release is never
        // applied to them.
        merged.addAll(additionalProperties);
        // Every field not named in the parameters is taken from this plan, and list fields such as
        // the one-off expenses and draw orders are passed as the same references. The given
        // inheritance values and target income change replace this plan's values rather than
        // adding to them. Debts move only for a positive index: debtYearIndex 5 yields
        // debts.withYearIndex(5), while 0 or -1 keeps this.debts as is. The accounts and the
        // essential-spending flag carry over unchanged.
        return new RetirementPlan(person, personLabel, personRetYears, personIncome,
                personStatePenAmt,
                personSalaryAmt, personPensionBal, personSavingsBal,
                personISABal, personGIABal, personGiltsHoldings, personBondHoldings,
                merged, personGiaTopUpSpec, personBondsTopUpSpec,
                personGiltsTopUpSpec, personGiltsSkimSpec, personBondsSkimSpec,
                personGiaSaleSpec, phases, inheritanceYear, inheritanceAmount,
                inheritanceIsaAmount, inheritancePropertyAmount, inheritancePensionAmount,
                inheritanceGiaAmount, inheritanceGiltsAmount, inheritanceGiltsCouponRate,
                inheritanceGiltsTermYears, inheritanceBondsAmount, inheritanceSavingsAmount,
                inheritancePensionTaxFree, targetIncomeChangeYear, newTargetIncome,
                personPensionEquityPct, personPensionBondRate,
                personRoomRentalAmt, personOneOffExpenses, personSavingsBufferTargetAmt,
                personMiddleDrawOrder, personLastResortDrawOrder, personGiaCgtExemptDrawSpec,
                personPrivatePensionBasicRateDrawPercent, personIsaTopUpSpec,
                personSavingsTopUpSpec, personTopUpOrder,
                personGuytonKlingerSettings, personVanguardDynamicSpendingSettings,
                personWithdrawalMode, personSavingsInterestPct, taxSettings,
                personGiltsTopUpMaturityYears, personBondsTopUpMaturityYears,
                personRoomRentalEndYear, personRetirementHorizonEndYear, personFlexibleIncomeAmt,
                personDynamicDiscretionarySpendingSettings, personAssetsAsOfDate,
                personPreRetirementTargetSpend, personGiaCostBasis,
                personSavingsGrowthMode, personSalaryGrowthMode, personSalaryGrowthRate,
                pensionInputs.withInheritedIncomes(inheritedIncomes), this.accounts,
                debtYearIndex > 0 ? debts.withYearIndex(debtYearIndex) : this.debts,
                personEssentialSpendingFloor);
    }

    /**
     * Builds a projection of this plan with the given accumulator and growth
     * source, without extra one-off expenses.
     */
    public PensionProjection2 build(Accumulator accumulator, GrowthBase growth) throws Exception {
        // A null list marks that there are no additions, and buildInContext then passes the plan's
        // own one-off expenses list through unchanged.
        return build(accumulator, growth, null);
    }

    // Runs buildInContext inside RequestScope.runScoped and returns the projection it produces.
    // oneOffAdditions may be null or empty, and the plan's own expense list is never modified by
    // it.
    public PensionProjection2 build(Accumulator accumulator, GrowthBase growth, java.util.List<Expense> oneOffAdditions) throws Exception {
        // Each build runs in its own request scope.
        return RequestScope.runScoped(() -> buildInContext(accumulator, growth, oneOffAdditions));
    }

    // The steps run in a fixed order: merge the one-off expenses, clear shared account state,
    // create each account and portfolio, copy the properties, reset the accumulator and growth
    // source, then construct the projection. Account and portfolio objects are created afresh on
    // each call.
    private PensionProjection2 buildInContext(Accumulator accumulator, GrowthBase growth, java.util.List<Expense> oneOffAdditions) throws Exception {
        // By default the plan's own list, which may be null, goes straight to the projection.
        java.util.List<Expense> effectiveOneOffs = this.personOneOffExpenses;
        // Only a non-empty additions list triggers a merge; a null or empty one leaves the plan's
        // list in place.
        if (oneOffAdditions != null && !oneOffAdditions.isEmpty()) {
            // A new list is built so the plan's own list is not modified. With two plan expenses
            // and one addition, the projection receives three, with the plan's two first.
            effectiveOneOffs = new java.util.ArrayList<>();
            // A null plan list is skipped, so the merged list then holds only the additions.
            if (this.personOneOffExpenses != null) effectiveOneOffs.addAll(this.personOneOffExpenses);
            effectiveOneOffs.addAll(oneOffAdditions);
        }
        // Clear shared account state before building.
        Account.clearAll();

        // Fresh state pension for this build.
        StatePension personStatePension = new StatePension(personLabel + " state pension");
        // The amount is set on each new StatePension, so one build never reads a value left on
        // another build's state pension.
        personStatePension.setAnnualAmount(personStatePenAmt);

        // Build primary asset accounts from caller data.
        PropertyAsset personSalary = new PropertyAsset(
                personLabel + " salary",
                personSalaryAmt,
                personSalaryGrowthMode, personSalaryGrowthRate);
        // Each account name is the label plus a fixed suffix. A null label still yields a name,
        // because Java string concatenation writes null as the text "null".
        GiaAccount personPensionPot = new GiaAccount(personLabel + " private pension", personPensionBal);
        // This savings pot is passed to the gilts portfolio, to the bonds portfolio when one
        // exists, and to the projection, so all of them refer to the same pot.
        PensionPot personSavingsPot = new PensionPot(personLabel + " savings", personSavingsBal);
        // The savings growth mode is set right after construction, before the pot is handed to the
        // gilts and bonds portfolios below.
        personSavingsPot.setGrowthMode(personSavingsGrowthMode);
        // The ISA opens at personISABal, and its contribution holdings are attached from accounts
        // a few lines below.
        TaxFreeHolding personISA = new TaxFreeHolding(personLabel + " ISA", personISABal);
        // The cost basis is only passed when one was captured (not negative).
        GiaAccount2 personGIA = personGiaCostBasis >= 0
                ? new GiaAccount2(personLabel + " GIA", personGIABal, personGiaCostBasis)
                : new GiaAccount2(personLabel + " GIA", personGIABal);
        // Attach the household contribution holdings to the ISA, GIA and savings.
        personISA.setHoldings(accounts.holdings());
        // accounts is never null here because of the compact constructor, so the three getters are
        // called without checks. The GIA takes the secondary holdings and the savings pot takes
        // the cash accounts.
        personGIA.setHoldings(accounts.secondaryHoldings());
        personSavingsPot.setContributions(accounts.cashAccounts());
        // Gilts portfolio, linked to the savings pot.
        GiltPortfolio personGilts = new GiltPortfolio(
                personLabel + " Gilts", 0,
                personSavingsPot);
        // Explicit holdings take precedence: if any are listed, the inherited coupon and term are
        // ignored even when inheritanceGiltsAmount is positive. An inherited amount of 0.01 or
        // less counts as none, so with no holdings and an amount of 0.005 neither branch runs. The
        // coupon rate and term reach the projection only through this portfolio, because neither
        // is passed to its constructor.
        if (personGiltsHoldings != null && !personGiltsHoldings.isEmpty()) {
            // Each listed gilt is added by addGilt in list order. This loop calls no copy(),
            // unlike the bond loop below.
            for (GiltPortfolio.Gilt g : personGiltsHoldings) personGilts.addGilt(g);
        } else if (inheritanceGiltsAmount > 0.01) {
            // No explicit holdings, but inherited gilts: use the inherited coupon and term.
            personGilts.setCouponAndTerm(inheritanceGiltsCouponRate, inheritanceGiltsTermYears);
        }

        // Bond holdings, one copy per entry; null when none are given.
        BondPortfolio personBonds = null;
        // With no bond holdings, the portfolio stays null and the projection receives null rather
        // than an empty portfolio. The gilts portfolio, by contrast, is always created.
        if (personBondHoldings != null && !personBondHoldings.isEmpty()) {
            // The bonds portfolio is linked to the same savings pot as the gilts portfolio, and it
            // is only constructed inside this non-empty check.
            personBonds = new BondPortfolio(personLabel + " Bonds", 0.0,
                    personSavingsPot);
            // Each bond is copied before it is added, so the portfolio holds its own Bond objects
            // rather than the ones in personBondHoldings.
            for (BondPortfolio.Bond b : personBondHoldings) personBonds.add(b.copy());
        }

        // Copy each property so the template stays unchanged between builds.
        java.util.List<Property> personProperties = new java.util.ArrayList<>();
        // The template must not be null; an empty template gives an empty property list. For plans
        // made by withSurvivorTransfer, the template already contains any released main-residence
        // copy, and that copy is copied again here.
        for (Property propertiesTemplateTemplate : personPropertiesTemplate) {
            personProperties.add(propertiesTemplateTemplate.copy());
        }

        // Both resets run on every build, after all accounts exist and immediately before the
        // projection receives these same two instances. A caller passing one accumulator and one
        // growth source to several builds therefore has them reset at the start of each
        // projection.
        accumulator.reset();
        growth.reset();
        // Savings interest is held as a percentage and converted to a fraction here, so 3.5
        // becomes 0.035. The one-off expenses passed are effectiveOneOffs from the merge above,
        // not the raw field. pensionInputs and debts are the non-null values set by the compact
        // constructor, while personBonds may be null.
        return new PensionProjection2(
                person,
                personRetYears,
                personIncome,
                personStatePension,
                personSalary,
                personPensionPot,
                personSavingsPot,
                personISA,
                personGIA,
                personGilts,
                accumulator,
                growth,
                personProperties,
                personBonds,
                personGiaTopUpSpec,
                personBondsTopUpSpec,
                personGiltsTopUpSpec,
                personGiltsSkimSpec,
                personBondsSkimSpec,
                personGiaSaleSpec,
                phases,
                inheritanceYear,
                inheritanceAmount,
                inheritanceIsaAmount,
                inheritancePropertyAmount,
                inheritancePensionAmount,
                inheritanceGiaAmount,
                inheritanceGiltsAmount,
                inheritanceBondsAmount,
                inheritanceSavingsAmount,
                inheritancePensionTaxFree,
                targetIncomeChangeYear,
                newTargetIncome,
                personPensionEquityPct,
                personPensionBondRate,
                personRoomRentalAmt,
                effectiveOneOffs,
                personSavingsBufferTargetAmt,
                personMiddleDrawOrder,
                personLastResortDrawOrder,
                personGiaCgtExemptDrawSpec,
                personPrivatePensionBasicRateDrawPercent,
                personIsaTopUpSpec,
                personSavingsTopUpSpec,
                personTopUpOrder,
                personGuytonKlingerSettings,
                personVanguardDynamicSpendingSettings,
                personWithdrawalMode,
                personSavingsInterestPct / 100.0,
                taxSettings,
                personGiltsTopUpMaturityYears,
                personBondsTopUpMaturityYears,
                personRoomRentalEndYear,
                personFlexibleIncomeAmt,
                personDynamicDiscretionarySpendingSettings,
                personAssetsAsOfDate,
                personPreRetirementTargetSpend,
                pensionInputs,
                debts,
                personEssentialSpendingFloor
        );
    }

}
