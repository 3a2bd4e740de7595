package com.zalreren.cashure.ui;

import java.util.ArrayList;
import java.util.List;

import com.zalreren.cashure.HouseholdProjection;
import com.zalreren.cashure.InheritanceTaxCalculator;
import com.zalreren.cashure.RowInflationAdjuster;
import com.zalreren.cashure.YearProjection;

/**
 * Static helpers that pick, splice and break down the projection rows
 * shown by the charts.
 */
final class SeriesSelector {

	/**
	 * Rows before year are returned from rows as they are. From year on, the hypothetical case
	 * takes otherRows at the same index, clamped to its last row. Otherwise it takes the row for
	 * year - 1, or row i when that index is out of range.
	 */
	static YearProjection pickYear(List<YearProjection> rows, List<YearProjection> otherRows,
			int year, boolean hypothetical, int i) {
		if (rows.get(i).year < year) {
			return rows.get(i);
		}
		if (hypothetical) {
			return otherRows.get(Math.min(i, otherRows.size() - 1));
		}
		// Example: rows starting at 2025 and a year of 2030 give index 4, which is the 2029 row.
		int idx = year - 1 - rows.get(0).year;
		return (idx >= 0 && idx < rows.size()) ? rows.get(idx) : rows.get(i);
	}

	/**
	 * The row for the year before {@code year}, clamped to the first and last
	 * rows of the series.
	 */
	static YearProjection yearAt(List<YearProjection> series, int year) {
		// Offset by one, as in pickYear. For a series starting in 2025, year 2025 gives index -1,
		// which is clamped to the first row. An empty series throws.
		int index = year - 1 - series.get(0).year;
		if (index < 0) {
			index = 0;
		}
		if (index >= series.size()) {
			index = series.size() - 1;
		}
		return series.get(index);
	}

	/**
	 * The {@link #breakdown} of the row at {@code year}, with its last two
	 * parts added together.
	 */
	static double[] summarize(List<YearProjection> rows, int year,
			boolean passingHomeToDescendants, boolean spouseInheritsEstate, boolean isaPensionExempt,
			OwnershipForm.OwnershipState ownership) {
		double[] b = breakdown(yearAt(rows, year), passingHomeToDescendants, spouseInheritsEstate,
				isaPensionExempt, ownership);
		return new double[] { b[0], b[1], b[2] + b[3] };
	}

	/**
	 * The estate left after inheritance tax and the inheritance tax for one row,
	 * or two zeros when {@code ownerDead} is set.
	 */
	static double[] estateAndTax(YearProjection row, boolean passingHomeToDescendants, boolean spouseInheritsEstate,
			boolean ownerDead) {
		if (ownerDead) {
			return new double[] { 0, 0 };
		}
		return new double[] {
				InheritanceTaxCalculator.netEstateAfterTax(row,
						passingHomeToDescendants, spouseInheritsEstate),
				InheritanceTaxCalculator.inheritanceTax(row,
						passingHomeToDescendants, spouseInheritsEstate) };
	}

	/**
	 * The four parts of the estate at one row, which together sum to
	 * {@link InheritanceTaxCalculator#netEstate}.
	 */
	static double[] breakdown(YearProjection row,
			boolean passingHomeToDescendants, boolean spouseInheritsEstate, boolean isaPensionExempt,
			OwnershipForm.OwnershipState ownership) {
		boolean pensionIncluded = ownership.isPensionIncluded();
		boolean isaIncluded = ownership.isIsaIncluded();
		boolean otherAssetsIncluded = ownership.isOtherAssetsIncluded();
		double allowances = InheritanceTaxCalculator.allowancesUsed(
				row, spouseInheritsEstate, pensionIncluded, isaIncluded, otherAssetsIncluded);
		double reliefSurvivor;
		double reliefFirst;
		if (isaPensionExempt) {
			reliefFirst = allowances;
			reliefSurvivor = InheritanceTaxCalculator.taxRelief(
					row, passingHomeToDescendants, spouseInheritsEstate, pensionIncluded,
					isaIncluded, otherAssetsIncluded);
		} else {
			reliefFirst = InheritanceTaxCalculator.shareOfTax(
					row, passingHomeToDescendants, spouseInheritsEstate, allowances);
			reliefSurvivor = InheritanceTaxCalculator.netEstateAfterTax(
					row, passingHomeToDescendants, spouseInheritsEstate);
		}
		// Each part is a difference of the values above, so the four always sum to netEstate in
		// either branch. None is clamped, so a part can be negative.
		double taxSurvivor = reliefSurvivor - reliefFirst;
		double unused = allowances - reliefFirst;
		double aboveAllowances = InheritanceTaxCalculator.netEstate(row)
				- allowances - taxSurvivor;
		return new double[] {
				reliefFirst, taxSurvivor, unused, aboveAllowances };
	}

	/**
	 * Rows before {@code firstToDie} come from {@code betweenCouple}, the rest
	 * from {@code afterDeath} at the same index (clamped to its last row).
	 * Returns {@code betweenCouple} itself when it is empty, {@code afterDeath}
	 * is null, or {@code firstToDie} is past its last year.
	 */
	static List<YearProjection> spliceSeries(List<YearProjection> betweenCouple,
			List<YearProjection> afterDeath, int firstToDie) {
		if (betweenCouple.isEmpty() || afterDeath == null) {
			return betweenCouple;
		}
		// No row would reach firstToDie, so nothing is spliced.
		if (firstToDie > betweenCouple.get(betweenCouple.size() - 1).year) {
			return betweenCouple;
		}
		List<YearProjection> joined = new ArrayList<>(betweenCouple.size());
		for (int i = 0; i < betweenCouple.size(); i++) {
			YearProjection row = betweenCouple.get(i);
			joined.add(row.year < firstToDie ? row
					: afterDeath.get(Math.min(i, afterDeath.size() - 1)));
		}
		return joined;
	}

	/**
	 * The slider's rows for {@code forecastYears}, paired with the same rows
	 * spliced at {@code firstToDie} (converted to real terms first when
	 * {@code realTerms} is set).
	 */
	static ItemPair projectSeries(PageSlider slider,
			int forecastYears, boolean realTerms, int firstToDie) {
		List<YearProjection> probabilistic;
		List<YearProjection> deterministic;
		if (slider.pageBuilder != null) {
			Page page = slider.pageBuilder.apply(forecastYears);
			probabilistic = page.visible;
			deterministic = page.all;
		} else {
			probabilistic = slider.scenario.get(forecastYears).years();
			deterministic = probabilistic;
		}
		// Both lists are converted before splicing, so the joined rows are all in the same terms.
		List<YearProjection> way1 = spliceSeries(realTerms
				? RowInflationAdjuster.toRealRows(probabilistic) : probabilistic, realTerms
				? RowInflationAdjuster.toRealRows(deterministic) : deterministic, firstToDie);
		return new ItemPair(probabilistic, way1);
	}

	/**
	 * The household rows for two adults: while {@code subjectYear} is not after
	 * {@code deathYear} the first and fourth series are used, otherwise the
	 * second and third.
	 */
	static List<YearProjection> buildSeries(String adultA, List<YearProjection> wayA,
			List<YearProjection> wayB, String adultB, List<YearProjection> wayC,
			List<YearProjection> wayD, int subjectYear, int deathYear) {
		// The death year itself still uses the first and fourth series.
		boolean wayAabsolute = subjectYear <= deathYear;
		List<YearProjection> subject = wayAabsolute ? wayA : wayB;
		List<YearProjection> situation = wayAabsolute ? wayD : wayC;
		return new HouseholdProjection(adultA, subject, adultB, situation).getRows();
	}
}
