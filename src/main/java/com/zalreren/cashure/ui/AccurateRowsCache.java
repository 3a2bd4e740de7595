/*
 * Hands out either a stored Grid.ChartSeries or a freshly computed one for each run index. Stored
 * data is verified only once, on the first stored entry that is actually served. fetchOrCompute
 * takes each stored entry out of its slot. It compares entries through matches, which walks four
 * row lists with sameRows and then each row with firstDifference. That comparison reads the
 * YearProjection fields gathered by reflection in the static block. The counters are shared by all
 * instances, while the trust state belongs to one instance.
 */
package com.zalreren.cashure.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import com.zalreren.cashure.YearProjection;

/** Serves precomputed row sets, one per run, for a single cache key. The first stored
 * result that is handed out is checked against a fresh computation: if they match, later
 * runs are served straight from the cache; if they differ, the difference is logged and
 * every later call computes afresh. */
final class AccurateRowsCache {

	/**
	 * Each instance bumps one of these at most once, when its first non-null stored entry is
	 * compared.
	 */
	static final AtomicInteger trustedCount = new AtomicInteger(),
			rejectedCount = new AtomicInteger();

	/**
	 * UNCHECKED lasts until a non-null stored entry has been compared; TRUSTED and REJECTED are
	 * never left again.
	 */
	private enum TrustState { UNCHECKED, TRUSTED, REJECTED }

	private final int cacheKeyA;
	private final int cacheKeyB;
	private final boolean cacheKeyC;
	private final boolean cacheKeyD;
	/**
	 * Indexed by run. A slot is served at most once, because fetchOrCompute nulls it on read.
	 */
	private final Grid.ChartSeries[] cachedResults;
	private TrustState state = TrustState.UNCHECKED;

	AccurateRowsCache(int cacheKeyA, int cacheKeyB, boolean cacheKeyC, boolean cacheKeyD, Grid.ChartSeries[] cachedResults) {
		this.cacheKeyA = cacheKeyA;
		this.cacheKeyB = cacheKeyB;
		this.cacheKeyC = cacheKeyC;
		this.cacheKeyD = cacheKeyD;
		this.cachedResults = cachedResults;
	}

	Grid.ChartSeries fetchOrCompute(int cacheKeyA, int cacheKeyB, boolean cacheKeyC, boolean cacheKeyD, int runIndex,
			Callable<Grid.ChartSeries> computeCallable) throws Exception {
		// A different key, an index outside the array or a rejected cache computes without
		// touching the array.
		if (state == TrustState.REJECTED || cacheKeyA != this.cacheKeyA || cacheKeyB != this.cacheKeyB
				|| cacheKeyC != this.cacheKeyC || cacheKeyD != this.cacheKeyD
				|| runIndex < 0 || runIndex >= cachedResults.length)
			return computeCallable.call();
		Grid.ChartSeries stored = cachedResults[runIndex];
		cachedResults[runIndex] = null; // the return value below owns the grid from here on
		// Once trusted, a slot already consumed is recomputed: asking for run 3 twice gives the
		// stored series, then a fresh one.
		if (state == TrustState.TRUSTED)
			return stored != null ? stored : computeCallable.call();
		// Still unchecked, so it computes anyway for comparison and returns the computed result;
		// an empty slot leaves the state unchecked for the next call.
		Grid.ChartSeries computed = computeCallable.call();
		if (stored != null) {
			state = matches(computed, stored) ? TrustState.TRUSTED : TrustState.REJECTED;
			(state == TrustState.TRUSTED ? trustedCount : rejectedCount).incrementAndGet();
			if (state == TrustState.REJECTED)
				System.err.println("AccurateRowsCache rejected (run " + runIndex + "): " + describeDifference(computed, stored));
		}
		return computed;
	}

	static boolean matches(Grid.ChartSeries p, Grid.ChartSeries q) {
		return sameRows(p.firstPersonRows, q.firstPersonRows) && sameRows(p.secondPersonRows, q.secondPersonRows)
				&& sameRows(p.firstPersonTotals, q.firstPersonTotals)
				&& sameRows(p.secondPersonTotals, q.secondPersonTotals);
	}

	static String describeDifference(Grid.ChartSeries p, Grid.ChartSeries q) {
		String[] names = {"rows1", "rows2", "hypotheticalRows1", "hypotheticalRows2"};
		// List.of throws on a null element, so a series with a null list cannot be described here.
		List<List<YearProjection>> pl = List.of(p.firstPersonRows, p.secondPersonRows, p.firstPersonTotals, p.secondPersonTotals);
		List<List<YearProjection>> ql = List.of(q.firstPersonRows, q.secondPersonRows, q.firstPersonTotals, q.secondPersonTotals);
		for (int i = 0; i < 4; i++) {
			if (pl.get(i).size() != ql.get(i).size())
				return names[i] + " has " + pl.get(i).size() + " vs " + ql.get(i).size() + " rows";
			for (int r = 0; r < pl.get(i).size(); r++) {
				String difference = firstDifference(pl.get(i).get(r), ql.get(i).get(r));
				if (difference != null)
					return names[i] + " row " + r + " (year " + pl.get(i).get(r).year + ") " + difference;
			}
		}
		return "none";
	}

	private static final List<Field> comparedFields = new ArrayList<>();
	static {
		// Only fields declared on YearProjection itself are read. Of those, non-static primitive,
		// String and enum fields are compared, and other reference types are ignored.
		for (Field f : YearProjection.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			Class<?> t = f.getType();
			if (t.isPrimitive() || t == String.class || t.isEnum()) {
				f.setAccessible(true);
				comparedFields.add(f);
			}
		}
	}

	private static final Set<String> ignoredWhenDeceased = Set.of(
			"ihtNilRateBand", "ihtResidenceNilRateBand", "ihtTaperThreshold");

	private static String firstDifference(YearProjection a, YearProjection b) {
		try {
			for (Field field : comparedFields) {
				// The IHT thresholds are not compared once both rows are deceased.
				if (a.deceased && b.deceased && ignoredWhenDeceased.contains(field.getName()))
					continue;
				// Boxed values compare through equals, so for double fields NaN matches NaN while
				// 0.0 and -0.0 differ.
				Object va = field.get(a), vb = field.get(b);
				if (!Objects.equals(va, vb))
					return field.getName() + ": " + va + " vs " + vb;
			}
			return null;
		}
		catch (IllegalAccessException e) {
			// A non-null message, so sameRows counts an access failure as a difference.
			return e.toString();
		}
	}

	static boolean sameRows(List<YearProjection> a, List<YearProjection> b) {
		// Two identical references, including two nulls, are equal without reading any row.
		if (a == b)
			return true;
		if (a == null || b == null || a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++)
			if (firstDifference(a.get(i), b.get(i)) != null)
				return false;
		return true;
	}
}
