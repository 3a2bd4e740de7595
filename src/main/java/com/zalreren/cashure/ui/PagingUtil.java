package com.zalreren.cashure.ui;

import com.zalreren.cashure.YearProjection;

import java.awt.FontMetrics;
import java.util.List;

/** Pagination helpers: the discrete page-size steps and the row→Page conversion. */
final class PagingUtil {

	/** Steps 1, then multiples of the smallest candidate whose spacing fits a label. */
	static int[] pageSteps(int labelCount, FontMetrics fm) {
		int[] candidates = {5, 10, 20, 25, 50, 100};
		int minLabelSpacing = fm.getHeight() + 4;
		// If no candidate spaces labels far enough apart, the steps are just {1, 100}.
		int max = 100;
		for (int c : candidates) {
			if (labelCount * (c / 99.0) >= minLabelSpacing) {
				max = c;
				break;
			}
		}
		// Every candidate divides 100, so the array fits the multiples exactly: max 25 gives {1,
		// 25, 50, 75, 100}.
		int[] steps = new int[1 + 100 / max];
		steps[0] = 1;
		int i = 1;
		for (int v = max; v <= 100; v += max) steps[i++] = v;
		return steps;
	}

	static Page paginate(List<YearProjection> rows, int windowStart) {
		return new Page(MainFrame.withAgeFrom(rows, windowStart), rows);
	}
}
