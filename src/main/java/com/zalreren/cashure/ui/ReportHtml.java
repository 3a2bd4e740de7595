package com.zalreren.cashure.ui;

import com.zalreren.cashure.LabelTranslator;
import com.zalreren.cashure.Theme;
import com.zalreren.cashure.YearSummary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Renders a plan year as HTML tables. */
final class ReportHtml {

    /** A full report for one year rendered as one HTML page. */
    static String buildSummaryHtml(com.zalreren.cashure.YearSummary y, String yearLabel, boolean ghost,
                                   String focus, com.zalreren.cashure.YearProjection projection,
                                   java.util.function.Predicate<String> unfiltered) {
        com.zalreren.cashure.FilterLegend.bindLabels(y, com.zalreren.cashure.DetailLevel.current());
        java.text.NumberFormat fmt = java.text.NumberFormat.getIntegerInstance(Locale.UK);
        String dim = UiTheme.getFontStyle();
        String muted = com.zalreren.cashure.CellText.subtleColor();
        StringBuilder b = new StringBuilder();
        b.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");

        if (!com.zalreren.cashure.CellText.isTitleHidden()) {
            b.append(UiTheme.spanRow("<b>" + yearLabel + "</b>"));
        }
        b.append(buildRowWithoutAttr(UiTheme.fontColored("Net worth (year end)", dim), formatPounds(fmt, y.netWorth)));
        if (ghost) {
            b.append(UiTheme.spanRow(UiTheme.fontColored("faded — if you lived longer", dim)));
        }
        b.append(UiTheme.spanRow("<hr/>"));

        boolean shownTotal = false;
        double taxedSum = 0;
        double appiedSum = 0;
        for (YearSummary.Holding h : y.holdings) {
            if (fundNetAmount(h) < 0.5) continue;
            appiedSum += fundNetAmount(h);
            if (!h.excluded) {
                // What the non-tax lines (and stamp duty) kept back from their amounts.
                double sd = 0;
                for (YearSummary.Line l : h.lines.values()) {
                    if (l.category == YearSummary.Category.TAX && !isStampDuty(l)) continue;
                    sd += l.amount - l.netAmount();
                }
                taxedSum += Math.max(0, fundNetAmount(h) - sd);
            }
        }

        for (YearSummary.Holding h : ListOrder.sortForDisplay(y.holdings)) {
            if (fundNetAmount(h) < 0.5) continue;
            if (!shownTotal) {
                String headLabel = com.zalreren.cashure.CellText.showsDetail()
                        ? LabelTranslator.simplify("Money taken and where it went") : LabelTranslator.simplify("Money taken");
                boolean showToApplied = Math.round(appiedSum - taxedSum) != 0;
                String postTax = "";
                if (y.taxTotal - y.stampDuty >= 0.5) {
                    double plainTax = 0;
                    for (YearSummary.Holding th : y.holdings)
                        for (YearSummary.Line tl : th.lines.values())
                            if (tl.category == YearSummary.Category.TAX && !isStampDuty(tl))
                                plainTax += tl.amount - tl.residual;
                    postTax = plainTax >= 0.5
                            ? UiTheme.fontColored(" · after " + formatPounds(fmt, plainTax) + " tax", dim)
                            : UiTheme.fontColored(" · after " + formatPounds(fmt, y.taxTotal - y.stampDuty) + " tax", muted);
                }
                String taxedPart = taxedSum >= 0.5
                        ? (showToApplied ? UiTheme.fontColored(formatPounds(fmt, taxedSum), dim) : formatPounds(fmt, taxedSum))
                        : UiTheme.fontColored(formatPounds(fmt, appiedSum), muted);
                b.append(buildHeadingRow(headLabel, taxedPart + postTax));
                shownTotal = true;
            }
            appendAccountRows(b, fmt, y, h, focus);
        }
        if (!shownTotal) {
            b.append(UiTheme.spanRow(UiTheme.fontColored("No money moved this year", dim)));
        }

        String[] incomeRow = null;
        String[] spendRow = null;
        String[] flowRow = null;
        List<String[]> headlines = new ArrayList<>();
        if (y.accountGains >= 0.5) {
            String[] r = buildRowCells(LabelTranslator.simplify("Income received"), earnedIncome(y), y.accountGains, fmt, +1, true);
            r[2] = describeReliefs(fmt, y);
            headlines.add(r);
            incomeRow = r;
        }
        if (y.grossSpending >= 0.5) {
            String[] r = buildRowCells("Spending", y.spending, y.grossSpending, fmt, -1, true);
            r[2] = describeSpendingSources(fmt, y);
            headlines.add(r);
            spendRow = r;
        }
        if (y.stampDuty >= 0.5) {
            headlines.add(buildRowCells("Stamp duty", y.stampDutyGains, y.stampDuty, fmt, -1, true));
        }
        if (y.debts >= 0.5) headlines.add(new String[]{"Debts repaid and loans made",
                formatPounds(fmt, y.debts), null});
        if (y.elsewhereTotal >= 0.5) {
            headlines.add(buildRowCells("Borrowed, spent elsewhere", y.elsewhereValue,
                    y.elsewhereTotal, fmt, -1, true));
        }
        if (y.potTotal >= 0.5) {
            java.util.Map<String, double[]> movedBy = new java.util.LinkedHashMap<>();
            for (YearSummary.Holding h : y.holdings) {
                if (h.source == YearSummary.SourceKind.EXTERNAL) continue;
                // Show gilts and bond interest by their own names.
                String fromName = h.name.equals("Gilt coupons") || h.name.equals("Bond interest")
                        ? h.name : (h.group != null ? h.group : h.name);
                for (YearSummary.Line l : h.lines.values()) {
                    if (l.category != YearSummary.Category.POT || l.amount < 0.5) continue;
                    double[] sums = movedBy.computeIfAbsent(toDisplayLabel(fromName) + " → " + toDisplayLabel(l.name),
                            k -> new double[2]);
                    sums[0] += l.amount;
                    sums[1] += l.netAmount();
                }
            }
            List<String> parts = new ArrayList<>();
            for (java.util.Map.Entry<String, double[]> m : ListOrder.sortByAmount(new ArrayList<>(movedBy.entrySet()),
                    e -> e.getValue()[0])) {
                if (m.getValue()[0] < 0.5) continue;
                parts.add(m.getValue()[1] >= 0.5
                        ? UiTheme.fontColored(m.getKey(), dim) + " " + formatPounds(fmt, m.getValue()[1])
                        : UiTheme.fontColored(m.getKey(), muted) + " " + UiTheme.fontColored(formatPounds(fmt, m.getValue()[0]), muted));
            }
            flowRow = buildPlainRowCells(LabelTranslator.simplify("Moved"), y.reinvested, y.potTotal, fmt);
            flowRow[2] = String.join(separatorSpan(y.reinvested >= 0.5 ? dim : muted), parts);
            // Colour the applied column rose when gross differs from net.
            if (y.reinvested >= 0.5 && y.potTotal - y.reinvested >= 0.5) {
                flowRow[1] = UiTheme.fontColored(flowRow[1], movedColor());
            }
            headlines.add(flowRow);
        }
        if (Math.abs(y.inflation) >= 0.5) {
            if (!y.inTodaysMoney) {
                headlines.add(new String[]{UiTheme.fontColored("Inflation · not counted in nominal £", muted),
                        UiTheme.fontColored(formatSignedAmount(fmt, y.inflation), muted), null});
            } else if (y.inflationIncluded) {
                headlines.add(new String[]{UiTheme.fontColored("Inflation", muted),
                        UiTheme.fontColored(formatSignedAmount(fmt, y.inflation), muted), null});
            } else {
                headlines.add(new String[]{"Inflation",
                        UiTheme.fontColored(formatSignedAmount(fmt, y.inflation),
                                y.inflation >= 0 ? UiTheme.assetLabel() : UiTheme.incomeLabel()), null});
            }
        }
        if (!headlines.isEmpty()) {
            double infApplied = y.inTodaysMoney ? y.inflation : 0;
            double infGross = (y.inTodaysMoney && !y.inflationIncluded) ? y.inflation : 0;
            double appiedTotal = y.accountGains - y.grossSpending - y.stampDuty + infApplied;
            double grossTotal = y.gains - y.spending - y.stampDutyGains + infGross;
            boolean showTwoCols = y.accountGains - y.gains >= 0.5 || y.grossSpending - y.spending >= 0.5
                    || y.stampDuty - y.stampDutyGains >= 0.5 || Math.abs(infApplied - infGross) >= 0.5;
            b.append(UiTheme.spanRow("<hr/>"));
            b.append(buildValueRow(LabelTranslator.simplify("Totals"), grossTotal, appiedTotal, fmt, showTwoCols));
            double undeployed = y.potTotal - y.reinvested;
            for (String[] h : headlines) {
                String note = showDetailedNotes() ? lineBreaksFromMarkers(h[2]) : null;
                b.append(buildRowWithAttr(h[0], h[1], note));
                if (h == flowRow && y.reinvested >= 0.5 && undeployed >= 0.5) {
                    if (com.zalreren.cashure.CellText.showsDetail()) {
                        b.append("<tr><td align=\"right\" valign=\"top\" nowrap>")
                         .append(UiTheme.fontColored(formatPounds(fmt, undeployed), muted))
                         .append("</td><td class=\"wrap\" style=\"padding-left:12px\">").append(normalizeText(h[2])).append("</td></tr>");
                    }
                } else if (h == incomeRow && h[2] != null && com.zalreren.cashure.CellText.showsDetail()
                        && earnedIncome(y) >= 0.5 && Math.abs(otherIncome(y)) >= 0.5) {
                    b.append("<tr><td align=\"right\" valign=\"top\" nowrap>")
                     .append(UiTheme.fontColored(formatSignedPounds(fmt, otherIncome(y)), muted))
                     .append("</td><td class=\"wrap\" style=\"padding-left:12px\">").append(normalizeText(h[2])).append("</td></tr>");
                } else if (h == spendRow && h[2] != null && com.zalreren.cashure.CellText.showsDetail()
                        && y.spending >= 0.5 && y.grossSpending - y.spending >= 0.5) {
                    b.append("<tr><td align=\"right\" valign=\"top\" nowrap>")
                     .append(UiTheme.fontColored("−" + formatPounds(fmt, y.grossSpending - y.spending), muted))
                     .append("</td><td class=\"wrap\" style=\"padding-left:12px\">").append(normalizeText(h[2])).append("</td></tr>");
                } else if (h[2] != null) {
                    b.append(buildNoteRow(h[2]));
                }
            }
        }

        boolean hasMovements = !y.returns.isEmpty();
        boolean hasAnnuity = y.annuityPaid >= 0.5;
        boolean hasDebtNote = Math.abs(y.netInterest()) >= 0.5;
        boolean hasOther = Math.abs(y.other) >= 0.5;
        if (hasMovements || hasAnnuity || hasDebtNote || hasOther) {
            double totalApplied = y.annuityPaid > 0 ? -y.annuityPaid : 0;
            double totalGross = 0;
            for (YearSummary.ReturnItem r : y.returns) {
                totalApplied += r.netAmount();
                if (!r.isIncluded) totalGross += r.netAmount();
            }
            double flowApplied = totalApplied + (y.netInterest() + y.other);
            double holdingGross = totalGross - y.annuityValue + (y.policy.isDebtShown() ? y.netInterest() : 0) + y.other;
            b.append(UiTheme.spanRow("<hr/>"));
            b.append(buildChangeRow(LabelTranslator.simplify("Value changes"), holdingGross, flowApplied, fmt, flowApplied));

            if (hasMovements) {
                for (YearSummary.ReturnItem r : ListOrder.sortByAmount(y.returns, YearSummary.ReturnItem::netAmount)) {
                    String rateStr = Double.isNaN(r.rate) ? "" : " " + UiTheme.fontColored("· " + (r.rate < 0 ? "−" : "") + String.format(Locale.UK, "%.1f", Math.abs(r.rate)) + "%", r.isIncluded ? muted : dim);
                    String feeStr = r.charge >= 0.5 ? " " + buildYearNote(fmt, "charges", r.charge, true, r.isIncluded, dim, muted)
                            : r.taxDeducted >= 0.5 ? " " + UiTheme.fontColored("· after £" + fmt.format(Math.round(r.taxDeducted)) + " tax", r.isIncluded ? muted : dim) : "";
                    String cleanName = capitalizeLabel(r.name + (r.isDerived ? " interest" : ""));
                    String swatch = r.isIncluded ? com.zalreren.cashure.SwatchCache.fadedSwatchHtml(r.name)
                            : com.zalreren.cashure.SwatchCache.swatchHtml(r.name);
                    if (swatch.isEmpty()) swatch = com.zalreren.cashure.SwatchCache.neutralSwatch();
                    String label = swatch + (r.isIncluded ? UiTheme.fontColored(cleanName, muted) : cleanName) + rateStr + feeStr;
                    String grossCol = UiTheme.fontColored(formatSignedAmount(fmt, r.netAmount()), r.isIncluded ? muted
                            : (r.netAmount() >= 0 ? UiTheme.assetLabel() : UiTheme.incomeLabel()));
                    if (r.name.equals(focus)) {
                        label = "<b>" + label + "</b>";
                        grossCol = "<b>" + grossCol + "</b>";
                    }
                    b.append(buildRowWithoutAttr(label, grossCol));
                }
            }
            if (hasAnnuity) {
                boolean bought = y.annuityValue >= 0.5;
                b.append(buildRowWithoutAttr(
                        bought ? "Annuity bought" : UiTheme.fontColored("Annuity bought", muted),
                        bought ? UiTheme.fontColored(formatSignedAmount(fmt, -y.annuityValue), UiTheme.incomeLabel())
                               : UiTheme.fontColored(formatSignedAmount(fmt, -y.annuityPaid), muted)));
            }
            if (hasDebtNote) {
                boolean debtHidden = !y.policy.isDebtShown();
                String debtColor = debtHidden ? muted : dim;
                List<String> parts = new ArrayList<>();
                if (y.debtInterest >= 0.5) parts.add(UiTheme.fontColored("debt interest", debtColor) + " " + formatSignedAmount(fmt, -y.debtInterest));
                if (y.loanInterest >= 0.5) parts.add(UiTheme.fontColored("loan interest", debtColor) + " " + formatSignedAmount(fmt, y.loanInterest));
                double interestGross = y.netInterest();
                b.append(buildRowWithAttr(debtHidden ? UiTheme.fontColored("Debts and loans", muted) : "Debts and loans",
                        UiTheme.fontColored(formatSignedAmount(fmt, interestGross), debtHidden ? muted : (interestGross >= 0 ? UiTheme.assetLabel() : UiTheme.incomeLabel())),
                        showDetailedNotes() ? lineBreaksFromMarkers(String.join(separatorSpan(debtColor), parts)) : null));
                b.append(buildNoteRow(String.join(separatorSpan(debtColor), parts)));
            }
            if (hasOther) {
                b.append(buildRowWithoutAttr("Other",
                        UiTheme.fontColored(formatSignedAmount(fmt, y.other), y.other >= 0 ? UiTheme.assetLabel() : UiTheme.incomeLabel())));
            }
        }

        b.append(UiTheme.spanRow("<hr/>"));
        if (!appendCreditDebitRows(b, fmt, projection, unfiltered, y.policy)) {
            double netChange = y.computedTotal - y.change;
            boolean filtered = Math.round(netChange) != 0;
            b.append(buildRowWithAttr("Change in net worth",
                    UiTheme.fontColored(formatSignedAmount(fmt, y.change),
                            y.change >= 0 ? (filtered ? positiveColor() : UiTheme.assetLabel())
                                          : (filtered ? negativeColor() : UiTheme.incomeLabel())),
                    showDetailedNotes() && filtered
                            ? UiTheme.fontColored(formatSignedAmount(fmt, netChange) + "&nbsp;net change due to turned off filters/legends", muted)
                            : null));
            if (filtered && com.zalreren.cashure.CellText.showsDetail()) {
                b.append(buildRowWithoutAttr(UiTheme.fontColored("net change due to turned off filters/legends", muted),
                        UiTheme.fontColored(formatSignedAmount(fmt, netChange), muted)));
            }
        }
        b.append("</table>");
        return "<html>" + b + "</html>";
    }

    /** Appends the credits, debits and net change rows; false when there is no breakdown to show. */
    private static boolean appendCreditDebitRows(StringBuilder b, java.text.NumberFormat fmt,
            com.zalreren.cashure.YearProjection projection,
            java.util.function.Predicate<String> unfiltered,
            com.zalreren.cashure.DisplayOptions policy) {
        if (projection == null) return false;
        com.zalreren.cashure.CellText.Breakdown p =
                com.zalreren.cashure.CellText.breakdownFor(projection, unfiltered, policy);
        if (p == null) return false;
        String muted = com.zalreren.cashure.CellText.subtleColor();
        String dim = UiTheme.getFontStyle();
        boolean detail = com.zalreren.cashure.CellText.showsDetail();
        boolean note = showDetailedNotes();
        // Credits, debits, net movements
        double[] amounts = {p.creditTotal(), p.debitTotal(), p.netTotal()};
        boolean netPositive = p.netTotal() >= 0;
        String[] colors = {
                UiTheme.assetLabel(),
                UiTheme.incomeLabel(),
                netPositive ? UiTheme.assetLabel() : UiTheme.incomeLabel()
        };
        String[] values = {
                positiveColor(),
                negativeColor(),
                netPositive ? positiveColor() : negativeColor()
        };
        String[] describes = {
                LabelTranslator.simplify("Credits") + (p.creditNote() != null ? p.creditNote() : ""),
                LabelTranslator.simplify("Debits") + (p.debitNote() != null ? p.debitNote() : ""),
                LabelTranslator.simplify("Net change")
        };
        String[] canonical = {
                p.labels()[0].isEmpty() ? "credits due to turned off filters/legends" : p.labels()[0],
                p.labels()[1].isEmpty() ? "debits due to turned off filters/legends" : p.labels()[1],
                "net change due to turned off filters/legends"
        };
        String[] tc = com.zalreren.cashure.CellText.splitCaptions(p.captions());
        if (tc[1] != null) describes[2] += com.zalreren.cashure.CellText.separator() + tc[1];
        java.util.List<String> netLines = tc[0] != null ? com.zalreren.cashure.CellText.splitLines(tc[0]) : java.util.List.of();

        for (int i = 0; i < 3; i++) {
            boolean isFiltered = Math.round(p.changes()[i]) != 0;
            String valueCol = isFiltered ? values[i] : colors[i];
            String amountCell = UiTheme.fontColored(formatSignedPounds(fmt, amounts[i]), valueCol);
            java.util.List<String> notes = new java.util.ArrayList<>();
            // The net line carries the caption lines; a filtered figure gets its filter label.
            if (note && i == 2) notes.addAll(netLines);
            if (note && isFiltered)
                notes.add(UiTheme.fontColored(
                        formatSignedPounds(fmt, p.changes()[i]) + "&nbsp;" + canonical[i], muted));
            b.append(buildRowWithAttr(describes[i], amountCell,
                    notes.isEmpty() ? null : String.join("<br/>", notes)));
            if (isFiltered && detail) {
                b.append(buildRowWithoutAttr(
                        UiTheme.fontColored(canonical[i], muted),
                        UiTheme.fontColored(formatSignedPounds(fmt, p.changes()[i]), muted)));
            }
            // At detail, show the caption lines as an inline note.
            if (i == 2 && detail && !netLines.isEmpty()) {
                b.append(buildNoteRow(String.join(separatorSpan(dim), netLines)));
            }
        }
        return true;
    }

    /** Format a pound amount with an explicit sign, rounded. */
    private static String formatSignedPounds(java.text.NumberFormat fmt, double v) {
        long r = Math.round(v);
        return r == 0 ? "£0" : (r < 0 ? "−" : "+") + "£" + fmt.format(Math.abs(r));
    }

    /** A year broken down by its movement lines. */
    static String buildBreakdownHtml(YearSummary y, com.zalreren.cashure.PlanCashflows.Category[] components,
                                     java.util.function.Predicate<String> unfiltered,
                                     String yearLabel, boolean ghost,
                                     com.zalreren.cashure.YearProjection projection) {
        return buildBreakdownHtmlHighlighted(y, components, unfiltered, yearLabel, ghost, projection, null);
    }

    /** The same breakdown, with the line matching {@code focus} in bold. */
    static String buildBreakdownHtmlHighlighted(YearSummary y, com.zalreren.cashure.PlanCashflows.Category[] components,
                                     java.util.function.Predicate<String> unfiltered,
                                     String yearLabel, boolean ghost,
                                     com.zalreren.cashure.YearProjection projection, String focus) {
        java.text.NumberFormat fmt = java.text.NumberFormat.getIntegerInstance(Locale.UK);
        String dim = UiTheme.getFontStyle();
        String muted = com.zalreren.cashure.CellText.subtleColor();
        com.zalreren.cashure.DisplayOptions policy = y.policy;
        StringBuilder b = new StringBuilder();
        b.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
        if (!com.zalreren.cashure.CellText.isTitleHidden()) {
            b.append(UiTheme.spanRow("<b>" + yearLabel + "</b>"));
        }
        b.append(buildRowWithoutAttr(UiTheme.fontColored("Net worth (year end)", dim), formatPounds(fmt, y.netWorth)));
        if (ghost) b.append(UiTheme.spanRow(UiTheme.fontColored("faded — if you lived longer", dim)));
        b.append(UiTheme.spanRow("<hr/>"));

        // Group the components by report column.
        int[] colForIdx = ResultsTables.debitsCreditsColumnIndexes();
        Map<Integer, List<Integer>> byColumn = new LinkedHashMap<>();
        for (int i = 0; i < components.length; i++) {
            if (i == 14) continue;
            if (i == 8 && !components[i].hasOwner()) continue;
            byColumn.computeIfAbsent(i < colForIdx.length ? colForIdx[i] : i, k -> new ArrayList<>()).add(i);
        }
        List<int[]> kept = new ArrayList<>();
        List<Double> pick = new ArrayList<>();
        List<Boolean> ghosted = new ArrayList<>();
        for (List<Integer> g : byColumn.values()) {
            int[] comps = g.stream().mapToInt(Integer::intValue).toArray();
            // Show filtered and corresponding ghost values.
            double filtered = 0, faded = 0;
            for (int ci : comps) {
                filtered += com.zalreren.cashure.PlanCashflows.categoryNet(com.zalreren.cashure.CellText.noFilter(), components, ci,
                        policy.isDebtShown(), policy.isIncomeShown(), policy.isChargesShown(), policy.isGrowthShown());
                faded += com.zalreren.cashure.PlanCashflows.categoryNet(com.zalreren.cashure.CellText.noFilter(), components, ci,
                        true, true, true, true);
            }
            double[] mov = sumChangeComponents(components, comps, policy);
            boolean[] stopClean = {policy.isIncomeShown(), policy.isGrowthShown(), policy.isChargesShown(), policy.isDebtShown()};
            double liveSum = 0, allSum = 0;
            for (int k = 0; k < mov.length; k++) { allSum += Math.abs(mov[k]); if (stopClean[k]) liveSum += Math.abs(mov[k]); }
            boolean isGhost = unfiltered.test(components[comps[0]].name)
                    || (Math.abs(filtered) < 0.5 && liveSum < 0.5);
            double shownVal = isGhost ? faded : filtered;
            if (Math.abs(shownVal) < 0.5 && allSum < 0.5) continue;
            kept.add(comps);
            pick.add(shownVal);
            ghosted.add(isGhost);
        }
        List<Integer> displayOrder = new ArrayList<>();
        for (int i = 0; i < kept.size(); i++) displayOrder.add(i);
        double stripped = 0;
        double taxedTotal = 0;
        List<Integer> sorted = ListOrder.sortByAmount(displayOrder, pick::get);

        for (int oi : sorted) {
            int[] comps = kept.get(oi);
            String prettyName = com.zalreren.cashure.CategoryMapper.mapLabel(components[comps[0]].name, com.zalreren.cashure.CategoryMapper.ReportKind.DEBITS_CREDITS);
            double value = pick.get(oi);
            boolean isGhost = ghosted.get(oi);
            double clean = 0;
            for (int ci : comps) clean += com.zalreren.cashure.PlanCashflows.categoryNet(com.zalreren.cashure.CellText.noFilter(), components, ci,
                    true, true, true, true);
            double shown = isGhost ? value : clean - value;
            boolean stripsSomething = !isGhost && Math.round(shown) != 0;
            stripped += Math.round(shown) != 0 ? shown : 0;
            if (!isGhost) taxedTotal += value;
            String swatch = isGhost ? com.zalreren.cashure.SwatchCache.fadedSwatchHtml(prettyName) : com.zalreren.cashure.SwatchCache.swatchHtml(prettyName);
            if (swatch.isEmpty()) swatch = com.zalreren.cashure.SwatchCache.neutralSwatch();
            String topPad = com.zalreren.cashure.CellText.showsDetail() ? "padding-top:5px;" : "";
            String valueCol = isGhost ? UiTheme.fontColored(formatPounds(fmt, 0), muted)
                    : (Math.round(Math.abs(value)) == 0 ? UiTheme.fontColored(formatPounds(fmt, 0), dim)
                       : UiTheme.fontColored(formatSignedAmount(fmt, value), value >= 0 ? (stripsSomething ? positiveColor() : UiTheme.assetLabel()) : (stripsSomething ? negativeColor() : UiTheme.incomeLabel())));
            // Match the lookup key so alternate labels stay highlighted.
            boolean isFocus = focus != null
                    && com.zalreren.cashure.CategoryMapper.mapLabel(components[comps[0]].name, com.zalreren.cashure.CategoryMapper.ReportKind.DEBITS_CREDITS)
                    .equals(com.zalreren.cashure.CategoryMapper.mapLabel(focus, com.zalreren.cashure.CategoryMapper.ReportKind.DEBITS_CREDITS));
            if (isFocus) valueCol = "<b>" + valueCol + "</b>";
            List<String> subItems = describeMovements(fmt, y, components, comps, policy, isGhost);
            String note = showDetailedNotes() && !subItems.isEmpty() ? String.join("<br/>", subItems) : null;
            String labelCol = swatch + (isFocus ? "<b>" : "") + (isGhost ? UiTheme.fontColored(capitalizeLabel(prettyName), muted) : capitalizeLabel(prettyName))
                    + taxAfterSuffix(fmt, components, comps, policy, isGhost)
                    + chargesAfterSuffix(fmt, components, comps, policy, isGhost)
                    + (isFocus ? "</b>" : "");
            b.append("<tr").append(com.zalreren.cashure.CellText.rowAttributes(note)).append("><td align=\"right\" valign=\"top\" nowrap style=\"").append(topPad).append("\">")
                    .append(valueCol)
                    .append("</td><td class=\"wrap\" style=\"").append(topPad).append("padding-left:12px\">")
                    .append(labelCol)
                    .append("</td></tr>");
            appendAdjustmentRow(b, fmt, subItems, isGhost, Math.round(shown) != 0 ? shown : 0);
        }

        double unrecognised = 0;
        for (int ci = 0; ci < components.length; ci++) {
            if (ci == 14) continue;
            if (com.zalreren.cashure.PlanCashflows.isExcluded(com.zalreren.cashure.CellText.defaultFilter(), components[ci].name)) continue;
            if (ci == 8 && !components[ci].hasOwner()) continue;
            if (com.zalreren.cashure.PlanCashflows.categoryAmount(com.zalreren.cashure.CellText.noFilter(), components, ci, false, true, true, true, true) < 0.5) continue;
            if (unfiltered.test(components[ci].name)) continue;
            unrecognised += taxedComponentAmount(components, ci, policy);
        }
        boolean hasInflationRow = Math.abs(y.inflation) >= 0.5;
        boolean inflationGhost = y.inTodaysMoney && !y.inflationIncluded;
        if (hasInflationRow) {
            b.append(UiTheme.spanRow("<hr/>"));
            String infSwatch = inflationGhost ? com.zalreren.cashure.SwatchCache.swatchHtml("Inflation")
                    : com.zalreren.cashure.SwatchCache.fadedSwatchHtml("Inflation");
            if (infSwatch.isEmpty()) infSwatch = com.zalreren.cashure.SwatchCache.neutralSwatch();
            String infCaption = !y.inTodaysMoney ? "Inflation · not counted in nominal £" : "Inflation";
            b.append(buildRowWithoutAttr(
                    infSwatch + (inflationGhost ? infCaption : UiTheme.fontColored(infCaption, muted)),
                    UiTheme.fontColored(formatSignedAmount(fmt, y.inflation),
                            inflationGhost ? (y.inflation >= 0 ? UiTheme.assetLabel() : UiTheme.incomeLabel()) : muted)));
        }
        if (y.inTodaysMoney && y.inflationIncluded) stripped += y.inflation;
        b.append(UiTheme.spanRow("<hr/>"));
        if (!appendCreditDebitRows(b, fmt, projection, unfiltered, policy)) {
            boolean isFiltered = Math.round(stripped) != 0;
            double totalCell = isFiltered ? (taxedTotal - unrecognised + ((y.inTodaysMoney && !y.inflationIncluded) ? y.inflation : 0)) : y.change;
            b.append(buildRowWithAttr("Change in net worth",
                    UiTheme.fontColored(formatSignedAmount(fmt, totalCell),
                            totalCell >= 0 ? (isFiltered ? positiveColor() : UiTheme.assetLabel())
                                           : (isFiltered ? negativeColor() : UiTheme.incomeLabel())),
                    showDetailedNotes() && isFiltered
                            ? UiTheme.fontColored(formatSignedAmount(fmt, stripped) + "&nbsp;net change due to turned off filters/legends", muted) : null));
            if (isFiltered && com.zalreren.cashure.CellText.showsDetail()) {
                b.append(buildRowWithoutAttr(UiTheme.fontColored("net change due to turned off filters/legends", muted),
                        UiTheme.fontColored(formatSignedAmount(fmt, stripped), muted)));
            }
        }
        b.append("</table>");
        return "<html>" + b + "</html>";
    }

    private static String positiveColor() {
        return blendedColorHex(com.zalreren.cashure.Theme.INK);
    }

    private static String negativeColor() {
        return blendedColorHex(com.zalreren.cashure.Theme.CLOUD);
    }

    /** Tint for a gross figure that differs from the net it became. */
    private static String movedColor() {
        return blendedColorHex(com.zalreren.cashure.Theme.ROSE);
    }

    /** Blend the colour a quarter of the way toward {@code Theme.CREAM}. */
    private static String blendedColorHex(com.zalreren.cashure.Theme.ThemeColor c) {
        int colour = c.get(), bg = com.zalreren.cashure.Theme.CREAM.get(), out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int fc = (colour >> shift) & 0xFF, fb = (bg >> shift) & 0xFF;
            out |= (int) Math.round(fc + (fb - fc) * 0.25) << shift;
        }
        return com.zalreren.cashure.Theme.formatHex(out);
    }

    /** Per-kind totals for a group: income, growth, charges and debt/investment. */
    private static double[] sumChangeComponents(com.zalreren.cashure.PlanCashflows.Category[] components, int[] comps,
                                                com.zalreren.cashure.DisplayOptions policy) {
        double[] m = new double[4];
        for (int ci : comps) {
            m[0] += com.zalreren.cashure.PlanCashflows.categoryNet(com.zalreren.cashure.CellText.noFilter(), components, ci, false, true, false, false);
            m[1] += com.zalreren.cashure.PlanCashflows.categoryNet(com.zalreren.cashure.CellText.noFilter(), components, ci, false, false, false, true);
            m[2] += com.zalreren.cashure.PlanCashflows.categoryNet(com.zalreren.cashure.CellText.noFilter(), components, ci, false, false, true, false);
            m[3] += com.zalreren.cashure.PlanCashflows.categoryNet(com.zalreren.cashure.CellText.noFilter(), components, ci, true, false, false, false);
        }
        return m;
    }

    /** The indented detail line under a breakdown row. */
    private static void appendAdjustmentRow(StringBuilder b, java.text.NumberFormat fmt,
                                            List<String> items, boolean ghost, double amount) {
        // Only at detail.
        if (!com.zalreren.cashure.CellText.showsDetail()) return;
        String dim = UiTheme.getFontStyle();
        String muted = com.zalreren.cashure.CellText.subtleColor();
        String amountHtml = Math.round(amount) != 0 ? UiTheme.fontColored(formatSignedAmount(fmt, amount), muted) : "";
        if (!items.isEmpty() || !amountHtml.isEmpty()) {
            b.append("<tr><td align=\"right\" valign=\"top\" nowrap>").append(amountHtml)
             .append("</td><td class=\"wrap\" style=\"padding-left:12px\">")
             .append(normalizeText(String.join(separatorSpan(ghost ? muted : dim), items)))
             .append("</td></tr>");
        }
    }

    /** What a breakdown component did with its money this year, as labelled movements. */
    private static List<String> describeMovements(java.text.NumberFormat fmt, YearSummary y,
            com.zalreren.cashure.PlanCashflows.Category[] components, int[] comps, com.zalreren.cashure.DisplayOptions policy,
            boolean ghost) {
        String dim = UiTheme.getFontStyle();
        String muted = com.zalreren.cashure.CellText.subtleColor();
        java.util.Set<String> membership = new java.util.HashSet<>();
        for (int ci : comps) membership.add(components[ci].name);
        java.util.function.UnaryOperator<String> reportKey = nm -> com.zalreren.cashure.CategoryMapper.mapLabel(nm, com.zalreren.cashure.CategoryMapper.ReportKind.DEBITS_CREDITS);
        String own = reportKey.apply(components[comps[0]].name);
        double[] move = sumChangeComponents(components, comps, policy);
        boolean[] canFilter = {policy.isIncomeShown(), policy.isGrowthShown(), policy.isChargesShown(), policy.isDebtShown()};
        Map<String, Double> movedIn = new java.util.LinkedHashMap<>();
        Map<String, Double> movedOut = new java.util.LinkedHashMap<>();
        for (YearSummary.Holding h : y.holdings) {
            if (h.source == YearSummary.SourceKind.EXTERNAL || h.source == YearSummary.SourceKind.VALUE) continue;
            if (h.group == null) continue;
            boolean fromMember = membership.contains(h.group);
            for (YearSummary.Line l : h.lines.values()) {
                if (l.category != YearSummary.Category.POT || l.amount < 0.5) continue;
                boolean toMember = membership.contains(l.name);
                if (fromMember && !toMember && !reportKey.apply(l.name).equals(own))
                    movedIn.merge(reportKey.apply(l.name), l.amount, Double::sum);
                else if (!fromMember && toMember && !reportKey.apply(h.group).equals(own))
                    movedOut.merge(reportKey.apply(h.group), l.amount, Double::sum);
            }
        }
        double movedInTot = 0, movedOutTot = 0;
        for (double v : movedIn.values()) movedInTot += v;
        for (double v : movedOut.values()) movedOutTot += v;
        List<String> rows = new ArrayList<>();
        String[] verbs = {"income received", "spending", "moved", "value changes"};
        // Dim movement labels for faded rows or when the movement filter is off.
        boolean movedDimmed = ghost || !canFilter[2];
        String moveCol = movedDimmed ? muted : dim;
        for (int k = 0; k < move.length; k++) {
            boolean hidden = ghost || !canFilter[k];
            if (k == 2) {
                if (!movedIn.isEmpty()) rows.add(UiTheme.fontColored("moved to ", moveCol)
                        + formatMovementMap(fmt, movedIn, moveCol, movedDimmed ? muted : UiTheme.incomeLabel()));
                if (!movedOut.isEmpty()) rows.add(UiTheme.fontColored("moved from ", moveCol)
                        + formatMovementMap(fmt, movedOut, moveCol, movedDimmed ? muted : UiTheme.assetLabel()));
                // Add a net line only when it differs from in minus out.
                boolean shownIn = !movedIn.isEmpty() || !movedOut.isEmpty();
                if (Math.abs(move[k]) >= 0.5 && (!shownIn
                        || Math.abs(move[k] - (movedOutTot - movedInTot)) >= 1.0))
                    rows.add(UiTheme.fontColored(shownIn ? "moved, net" : "moved", moveCol) + " " + UiTheme.fontColored(formatSignedAmount(fmt, move[k]), hidden ? muted : (move[k] >= 0 ? UiTheme.assetLabel() : UiTheme.incomeLabel())));
                continue;
            }
            if (Math.abs(move[k]) < 0.5) continue;
            String amt = UiTheme.fontColored(formatSignedAmount(fmt, move[k]),
                    hidden ? muted : (move[k] >= 0 ? UiTheme.assetLabel() : UiTheme.incomeLabel()));
            rows.add(UiTheme.fontColored(verbs[k], hidden ? muted : dim) + " " + amt);
        }
        return rows;
    }

    /** A " · after £tax tax" suffix for a component that pays tax, or empty. */
    private static String taxAfterSuffix(java.text.NumberFormat fmt, com.zalreren.cashure.PlanCashflows.Category[] components,
            int[] comps, com.zalreren.cashure.DisplayOptions policy, boolean ghost) {
        double gross = 0, applied = 0;
        for (int ci : comps) {
            gross += com.zalreren.cashure.PlanCashflows.categoryAmount(com.zalreren.cashure.CellText.noFilter(), components, ci, false,
                    true, true, true, true);
            if (!ghost) applied += taxedComponentAmount(components, ci, policy);
        }
        if (gross < 0.5) return "";
        return applied >= 0.5
                ? UiTheme.fontColored(" · after " + formatPounds(fmt, applied) + " tax", UiTheme.getFontStyle())
                : UiTheme.fontColored(" · after " + formatPounds(fmt, gross) + " tax", com.zalreren.cashure.CellText.subtleColor());
    }

    /** A " · after £x charges" suffix for a component's charges, or empty. */
    private static String chargesAfterSuffix(java.text.NumberFormat fmt, com.zalreren.cashure.PlanCashflows.Category[] components,
            int[] comps, com.zalreren.cashure.DisplayOptions policy, boolean ghost) {
        double charges = 0;
        for (int ci : comps) charges += Math.max(0, components[ci].charges);
        if (charges < 0.5) return "";
        return UiTheme.fontColored(" · after " + formatPounds(fmt, charges) + " charges",
                policy.isDebtShown() && !ghost ? UiTheme.getFontStyle()
                        : com.zalreren.cashure.CellText.subtleColor());
    }

    private static double taxedComponentAmount(com.zalreren.cashure.PlanCashflows.Category[] components, int comp,
                                               com.zalreren.cashure.DisplayOptions policy) {
        double shownVal = com.zalreren.cashure.PlanCashflows.categoryAmount(com.zalreren.cashure.CellText.noFilter(), components, comp, false,
                policy.isDebtShown(), policy.isIncomeShown(), policy.isChargesShown(), policy.isGrowthShown());
        return shownVal >= 0.5 ? shownVal : 0;
    }

    private static String formatMovementMap(java.text.NumberFormat fmt, Map<String, Double> movements,
                                            String color, String amountColor) {
        List<Map.Entry<String, Double>> sorted = ListOrder.sortByAmount(
                new ArrayList<>(movements.entrySet()), Map.Entry::getValue);
        List<String> pieces = new ArrayList<>();
        for (Map.Entry<String, Double> e : sorted) {
            pieces.add(UiTheme.fontColored(toDisplayLabel(e.getKey()), color) + " "
                    + UiTheme.fontColored(formatPounds(fmt, e.getValue()), amountColor));
        }
        return String.join(UiTheme.fontColored(", ", color), pieces);
    }

    /** A section total row, tinted when {@code fullVal} differs from {@code gross}. */
    private static String buildChangeRow(String label, double gross, double applied, java.text.NumberFormat fmt, Double fullVal) {
        return buildValueRow(label, gross, applied, fmt, fullVal != null && Math.round(fullVal - gross) != 0);
    }

    /** A row that shows the gross column, or the applied column when gross is empty. */
    private static String buildValueRow(String label, double gross, double applied, java.text.NumberFormat fmt,
                                        boolean filtered) {
        UiTheme.getFontStyle();
        String muted = com.zalreren.cashure.CellText.subtleColor();
        String grossCell = "";
        if (Math.round(Math.abs(gross)) > 0) {
            grossCell = UiTheme.fontColored(formatSignedAmount(fmt, gross), gross >= 0
                    ? (filtered ? positiveColor() : UiTheme.assetLabel()) : (filtered ? negativeColor() : UiTheme.incomeLabel()));
        } else if (Math.round(Math.abs(applied)) > 0) {
            grossCell = UiTheme.fontColored(formatSignedAmount(fmt, applied), muted);
        }
        return buildHeadingRow(label, grossCell);
    }

    /** A bold heading row, with an optional value after a dot. */
    private static String buildHeadingRow(String label, String valueCol) {
        return "<tr><td colspan=\"2\" style=\"padding-top:6px\" nowrap><b><font color='"
                + Theme.toHex(Theme.STEEL) + "'>" + label + "</font></b>"
                + (valueCol.isEmpty() ? ""
                   : " <font color='" + Theme.toHex(Theme.LAVENDER) + "'>· </font>" + valueCol)
                + "</td></tr>";
    }

    /** A small secondary note for a single line, e.g. {@code · before £15K charges}. */
    private static String buildYearNote(java.text.NumberFormat fmt, String word, double amount, boolean after, boolean isIncluded, String dim, String muted) {
        return UiTheme.fontColored("· " + (after ? "after" : "before") + " £" + fmt.format(Math.round(amount)) + " " + word, !isIncluded && after ? dim : muted);
    }

    /** A holding's total less its tax other than stamp duty. */
    private static double fundNetAmount(YearSummary.Holding h) {
        return h.total() - h.taxWithoutStampDuty();
    }

    /** Whether the line is the stamp duty tax line. */
    private static boolean isStampDuty(YearSummary.Line l) {
        return l.category == YearSummary.Category.TAX && "stamp duty".equals(l.name);
    }

    private static void appendAccountRows(StringBuilder b, java.text.NumberFormat fmt, YearSummary y,
                                          YearSummary.Holding h, String focus) {
        String dim = UiTheme.getFontStyle(), muted = com.zalreren.cashure.CellText.subtleColor();
        boolean isGhost = h.excluded;
        boolean hit = focus != null && focus.equals(h.group);
        String swatch = h.group != null && !h.isReceipt
                ? (isGhost ? com.zalreren.cashure.SwatchCache.fadedSwatchHtml(h.group) : com.zalreren.cashure.SwatchCache.swatchHtml(h.group))
                : com.zalreren.cashure.SwatchCache.neutralSwatch();
        if (swatch.isEmpty()) swatch = com.zalreren.cashure.SwatchCache.neutralSwatch();
        String accountLabel = capitalizeLabel(h.name.equals("HMRC") ? "HMRC relief" : h.name);
        String grossLabel = isGhost ? UiTheme.fontColored(accountLabel, muted) : accountLabel;

        // Separate the tax lines (other than stamp duty) from the lines listed.
        List<YearSummary.Line> display = new ArrayList<>();
        double fundTax = 0;
        boolean allPaid = true;
        for (YearSummary.Line l : ListOrder.sortByAmount(h.visibleLines(), line -> line.amount)) {
            if (l.category == YearSummary.Category.TAX && !isStampDuty(l)) {
                fundTax += l.amount;
                if (!l.isCovered()) allPaid = false;
            } else display.add(l);
        }
        List<String> detail = new ArrayList<>();
        double moved = 0;
        for (YearSummary.Line l : display) {
            boolean ghosted = isGhost || l.isCleared();
            detail.add(UiTheme.fontColored(describeFlowKind(y, l), ghosted ? muted : dim)
                    + " " + (ghosted ? UiTheme.fontColored(formatPounds(fmt, l.amount), muted) : formatPounds(fmt, l.netAmount())));
            if (!isGhost) moved += l.amount - l.netAmount();
        }
        if (fundTax >= 0.5) {
            grossLabel += UiTheme.fontColored(" · after " + formatPounds(fmt, fundTax) + " tax",
                    isGhost || allPaid ? muted : dim);
        }
        boolean showDetail = com.zalreren.cashure.CellText.showsDetail();
        boolean dimmedReinvested = !isGhost && moved >= 0.5;
        String accountVal = formatPounds(fmt, dimmedReinvested ? Math.max(0, fundNetAmount(h) - moved) : fundNetAmount(h));
        String grossCol = isGhost ? UiTheme.fontColored(accountVal, muted) : (dimmedReinvested ? UiTheme.fontColored(accountVal, movedColor()) : accountVal);
        if (hit) { grossLabel = "<b>" + grossLabel + "</b>"; grossCol = "<b>" + grossCol + "</b>"; }
        String topPad = showDetail ? "padding-top:5px;" : "";

        String arrow = UiTheme.fontColored("→ ", isGhost ? muted : dim);
        String note = showDetailedNotes() && !detail.isEmpty() ? arrow + String.join("<br/>" + arrow, detail) : null;
        b.append("<tr").append(com.zalreren.cashure.CellText.rowAttributes(note)).append("><td align=\"right\" valign=\"top\" nowrap style=\"").append(topPad).append("\">")
         .append(grossCol)
         .append("</td><td class=\"wrap\" style=\"").append(topPad).append("padding-left:12px\">")
         .append(swatch).append(grossLabel)
         .append("</td></tr>");

        if (detail.isEmpty()) return;
        if (!showDetail) return;
        b.append("<tr><td align=\"right\" valign=\"top\" nowrap>")
                .append(dimmedReinvested ? UiTheme.fontColored(formatPounds(fmt, moved), muted) : "")
                .append("</td><td class=\"wrap\" style=\"padding-left:12px\">")
                .append(normalizeText(arrow + String.join(separatorSpan(isGhost ? muted : dim), detail)))
                .append("</td></tr>");
    }

    private static String describeReliefs(java.text.NumberFormat fmt, YearSummary y) {
        List<YearSummary.Holding> relieved = new ArrayList<>();
        for (YearSummary.Holding h : y.holdings) {
            if (h.isAccountOrExternal() && h.gain >= 0.5) relieved.add(h);
        }
        if (relieved.isEmpty()) return null;
        String dim = UiTheme.getFontStyle();
        String muted = com.zalreren.cashure.CellText.subtleColor();
        List<String> detail = new ArrayList<>();
        for (YearSummary.Holding h : ListOrder.sortByAmount(relieved, r -> r.gain)) {
            String name = toDisplayLabel(h.name.equals("HMRC") ? "HMRC relief" : h.name);
            detail.add(h.taxableGain >= 0.5
                    ? UiTheme.fontColored(name, dim) + " " + formatPounds(fmt, h.taxableGain)
                    : UiTheme.fontColored(name, muted) + " " + UiTheme.fontColored(formatPounds(fmt, h.gain), muted));
        }
        return String.join(separatorSpan(earnedIncome(y) >= 0.5 ? dim : muted), detail);
    }

    /** Income received beyond {@link #earnedIncome}. */
    private static double otherIncome(YearSummary y) {
        return y.accountGains - earnedIncome(y);
    }

    /** The year's gains, shown as the net income figure. */
    private static double earnedIncome(YearSummary y) {
        return y.gains;
    }

    private static String describeSpendingSources(java.text.NumberFormat fmt, YearSummary y) {
        List<YearSummary.Holding> sources = new ArrayList<>();
        for (YearSummary.Holding h : y.holdings) {
            if (h.spendingTotal() >= 0.5) sources.add(h);
        }
        if (sources.isEmpty()) return null;
        String dim = UiTheme.getFontStyle();
        String muted = com.zalreren.cashure.CellText.subtleColor();
        List<String> details = new ArrayList<>();
        for (YearSummary.Holding h : ListOrder.sortByAmount(sources, YearSummary.Holding::spendingTotal)) {
            details.add(h.spendingRemaining() >= 0.5
                    ? UiTheme.fontColored(toDisplayLabel(h.name), dim) + " " + formatPounds(fmt, h.spendingRemaining())
                    : UiTheme.fontColored(toDisplayLabel(h.name), muted) + " " + UiTheme.fontColored(formatPounds(fmt, h.spendingTotal()), muted));
        }
        return String.join(separatorSpan(y.spending >= 0.5 ? dim : muted), details);
    }

    private static String[] buildPlainRowCells(String label, double total, double gross, java.text.NumberFormat fmt) {
        return buildSignedRowCells(label, total, gross, fmt, 0);
    }

    private static String[] buildSignedRowCells(String label, double total, double gross, java.text.NumberFormat fmt, int sign) {
        return buildRowCells(label, total, gross, fmt, sign, false);
    }

    // With annotate, the value is tinted when the gross exceeds the total.
    private static String[] buildRowCells(String label, double total, double gross, java.text.NumberFormat fmt, int sign, boolean annotate) {
        String pfx = sign > 0 ? "+" : sign < 0 ? "−" : "";
        if (total >= 0.5) {
            String totStr = pfx + formatPounds(fmt, total);
            boolean filtered = annotate && gross - total >= 0.5;
            String col = sign > 0 ? (filtered ? positiveColor() : UiTheme.assetLabel())
                                  : (filtered ? negativeColor() : UiTheme.incomeLabel());
            return new String[]{label, sign == 0 ? totStr : UiTheme.fontColored(totStr, col), null};
        }
        String muted = com.zalreren.cashure.CellText.subtleColor();
        return new String[]{UiTheme.fontColored(label, muted), UiTheme.fontColored(pfx + formatPounds(fmt, gross), muted), null};
    }

    private static String describeFlowKind(YearSummary y, YearSummary.Line l) {
        return switch (l.category) {
            case SPENDING -> "spending";
            case TAX -> isStampDuty(l) ? "stamp duty" : "tax";
            case ANNUITY -> "annuity";
            case DEBT -> "debts and loans";
            case ELSEWHERE -> "spent elsewhere";
            default -> toDisplayLabel(l.name);
        };
    }

    /** A label cleaned for display. */
    static String toDisplayLabel(String name) {
        return com.zalreren.cashure.CellText.cleanLabel(name);
    }

    static String capitalizeLabel(String label) {
        String clean = toDisplayLabel(label);
        return clean.isEmpty() ? clean : clean.substring(0, 1).toUpperCase(Locale.UK) + clean.substring(1);
    }

    private static String formatPounds(java.text.NumberFormat fmt, double amount) {
        return "£" + fmt.format(Math.round(Math.abs(amount)));
    }

    private static String formatSignedAmount(java.text.NumberFormat fmt, double amount) {
        return (amount < 0 && Math.round(Math.abs(amount)) > 0 ? "−" : "+") + formatPounds(fmt, amount);
    }

    private static boolean showDetailedNotes() {
        return !com.zalreren.cashure.CellText.showsDetail() && com.zalreren.cashure.CellText.allowsNotes();
    }

    private static String lineBreaksFromMarkers(String s) {
        if (s == null || s.isEmpty()) return null;
        // Turn separator markers into line breaks for a note on a row label.
        s = s.replaceAll("<font color='[^']*'>&nbsp;·\u0001</font>", "<br/>").replace('\u0001', ' ');
        return s;
    }

    private static String normalizeText(String html) {
        return html.replace('\u0001', ' ').replace("−£", "-£");
    }

    private static String separatorSpan(String color) {
        return UiTheme.fontColored("&nbsp;·\u0001", color);
    }

    private static String buildRowWithAttr(String what, String amount, String tooltip) {
        return "<tr" + com.zalreren.cashure.CellText.rowAttributes(tooltip) + "><td align=\"right\" valign=\"top\" nowrap>"
                + amount + "</td><td class=\"wrap\" style=\"padding-left:12px\">" + what + "</td></tr>";
    }

    private static String buildRowWithoutAttr(String what, String amount) {
        return "<tr><td align=\"right\" valign=\"top\" nowrap>"
                + amount + "</td><td class=\"wrap\" style=\"padding-left:12px\">" + what + "</td></tr>";
    }

    private static String buildNoteRow(String note) {
        if (!com.zalreren.cashure.CellText.showsDetail()) return "";
        return "<tr><td></td><td class=\"wrap\" style=\"padding-left:12px\">" + normalizeText(note) + "</td></tr>";
    }
}
