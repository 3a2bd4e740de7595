package com.zalreren.cashure.ui;

import com.zalreren.cashure.ScenarioRanking;

/** Summary of a completed simulation run. */
record SimulationSummary(String summary, double annualSpending, double remaining,
                         Integer survivalPercent, boolean adjustedForInflation,
                         boolean depleted, Integer shortfallAge, int lastAge, boolean compactAge) {
    /** Returns this summary with the survival-aware figures applied. */
    SimulationSummary withSurvival(Integer survivalPercent, boolean depletedNow) {
        // Only the survival percentage and the depleted flag change; every other field is carried
        // over.
        return new SimulationSummary(summary, annualSpending, remaining, survivalPercent,
                adjustedForInflation, depletedNow, shortfallAge, lastAge, compactAge);
    }

    /** Overall survival percentage for an optimisation ranking, floored; {@code null}
     *  when there is no ranking or it is empty. */
    static Integer survivalPercentOf(ScenarioRanking ranking) {
        if (ranking == null || ranking.size() == 0) {
            return null;
        }
        // The small nudge absorbs floating-point error: 0.29 * 100 is 28.999999999999996, which
        // floors to 28 without it and to 29 with it.
        return (int) Math.floor(ranking.clampedSuccess() * 100 + 1e-9);
    }

    /** One-line outcome sentence, or {@code null} when there is nothing to report. */
    String outcomeText() {
        if (survivalPercent != null) {
            int pct = survivalPercent;
            // Rounded to the nearest tenth: 84 becomes 8, 95 becomes 10 (the "almost every" case),
            // 4 becomes 0, and 5 becomes 1.
            int outOfTen = (int) Math.round(pct / 10.0);
            if (outOfTen >= 10) {
                return "Works in almost every market scenario";
            }
            if (outOfTen <= 0) {
                return "Falls short in almost every market scenario: you'd need to trim spending";
            }
            int shortfall = 10 - outOfTen;
            return "Works in " + outOfTen + " out of 10 market scenarios; in the other " + shortfall
                    + " you'd need to trim spending at some point";
        }
        // Without a survival percentage, a lastAge of 0 means there is nothing to report.
        if (lastAge == 0) {
            return null;
        }
        if (shortfallAge != null) {
            return "Your income falls short of your target " + (compactAge ? "from " : "from age ") + shortfallAge;
        }
        return "Your money lasts " + (compactAge ? "to " : "to age ") + lastAge + ", with "
                + SummaryCard.formatPounds(Math.max(0, remaining)) + " left";
    }

    public boolean isDepleted() {
        return depleted;
    }

    public Integer getShortfallAge() {
        return shortfallAge;
    }
}
