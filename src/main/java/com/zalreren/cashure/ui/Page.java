package com.zalreren.cashure.ui;

import com.zalreren.cashure.YearProjection;

import java.util.List;

/**
 * One page's rows, together with {@link #all}, the full list of rows the
 * page was built from.
 */
final class Page {
	final List<YearProjection> visible;
	final List<YearProjection> all;

	/**
	 * Both lists are kept as passed, so later changes to them show through.
	 */
	Page(List<YearProjection> visible, List<YearProjection> all) {
		this.visible = visible;
		this.all = all;
	}
}
