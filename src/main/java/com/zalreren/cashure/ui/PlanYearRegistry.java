package com.zalreren.cashure.ui;

import java.awt.Component;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import javax.swing.JComponent;

import com.zalreren.cashure.TodayProvider;

/**
 * Year helpers for the year choices: the current year, the farthest year a choice may reach,
 * and the user's age at a year as recorded on an enclosing component.
 */
final class PlanYearRegistry {

	/** Supplies the farthest year; defaults to sixty years from now. */
	private static volatile IntSupplier yearSupplier = () -> TodayProvider.today().getYear() + 60;

	/**
	 * @param supplier supplies the farthest year a year choice may reach.
	 */
	static void setYearSupplier(IntSupplier supplier) {
		// The field is volatile, so a supplier set on one thread is seen by others.
		yearSupplier = supplier;
	}

	/**
	 * Restore the default supplier, but only if {@code mine} is still the one installed.
	 */
	static void resetYearSupplier(IntSupplier mine) {
		// Compared by reference: a caller resets only if nobody has installed a different supplier
		// since, and must pass the same instance it installed.
		if (yearSupplier == mine) {
			yearSupplier = () -> TodayProvider.today().getYear() + 60;
		}
	}

	/**
	 * The age function stored on {@code c} or the nearest ancestor, or null when none has one.
	 */
	private static IntFunction<Integer> findAgeFunction(Component c) {
		// The walk starts at c itself, so the nearest component carrying the property wins.
		for (Component p = c; p != null; p = p.getParent()) {
			if (p instanceof JComponent jc
					&& jc.getClientProperty("yearChoices.ageIn") instanceof IntFunction<?> fn) {
				@SuppressWarnings("unchecked")
				IntFunction<Integer> cast = (IntFunction<Integer>) fn;
				return cast;
			}
		}
		return null;
	}

	/** The user's age in a given year, or "" when unknown or negative. */
	static String ageLabel(Component c, int year) {
		IntFunction<Integer> f = findAgeFunction(c);
		Integer age = f == null ? null : f.apply(year);
		// For example, 42 gives "age 42".
		return age == null || age < 0 ? "" : "age " + age;
	}

	/** The current year. */
	static int currentYear() {
		return TodayProvider.today().getYear();
	}

	/**
	 * How far out a year can reach, and never less than {@link #currentYear()}.
	 */
	static int maxYear() {
		// For example, a supplier that returns a past year yields the current year.
		return Math.max(currentYear(), yearSupplier.getAsInt());
	}
}
