package com.zalreren.cashure;

/** Rankings of one batch: the base plan, the alternative plan and their combined household (the latter two null
 *  when there is no alternative plan). */
public record RankingTriple(ScenarioRanking baseline, ScenarioRanking alternative,
                            ScenarioRanking combined) {
}
