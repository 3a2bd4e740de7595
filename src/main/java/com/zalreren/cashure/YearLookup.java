package com.zalreren.cashure;

import java.util.List;

/** Shared lookup for year-indexed lists. */
public final class YearLookup {

    /** Finds the projection for a calendar year, clamping outside the stored range. */
    public static YearProjection findAtYear(List<YearProjection> list, int year) {
        // Throws on an empty list. Years must ascend; a year missing between the ends returns the
        // last entry.
        YearProjection first = list.get(0);
        if (year <= first.year) return first;
        YearProjection last = list.get(list.size() - 1);
        if (year >= last.year) return last;
        for (YearProjection p : list) {
            if (p.year == year) return p;
        }
        return last;
    }
}
