package com.zalreren.cashure;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Cell text, tooltips and filters shared by the result tables and the year details.
 *
 * <p>A row's note travels inside the report html as the row's {@code title} attribute: {@link
 * #rowAttributes} packs it there and {@link #decode} unpacks what the tooltip reads back, so the
 * note's own markup survives the attribute.
 */
public final class CellText {

    /** The column filter and the year cap that the text being built is under; see {@link #withFilter}. */
    private static final ThreadLocal<Predicate<String>> filter = new ThreadLocal<>();
    private static final ThreadLocal<Integer> yearCap = new ThreadLocal<>();
    /** Whether tax is shown in the text being built; see {@link #withFlag}. */
    private static final ThreadLocal<Boolean> taxShown = new ThreadLocal<>();
    /** Detail inline, hover notes, the year title hidden, and years as row labels; see {@link #withDetail} and on. */
    private static final ThreadLocal<Boolean> detail = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> notes = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> titleHidden = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> years = new ThreadLocal<>();
    /** Whether lines are listed largest first rather than in category order; set by ListOrder. */
    private static volatile boolean amountOrder;
    private static final String SEPARATOR = " \u00b7 ";

    private CellText() {
    }

    /** A filter that lets every column through: a filter tests true for the columns it hides. */
    public static Predicate<String> noFilter() {
        return PlanCashflows.NO_EXCLUSION;
    }

    /** The filter of the innermost {@link #withFilter}, or {@link #noFilter} outside one. */
    public static Predicate<String> defaultFilter() {
        Predicate<String> current = filter.get();
        return current != null ? current : noFilter();
    }

    /** Builds {@code text} with {@code columns} as the {@link #defaultFilter}, then restores the previous one. */
    public static String withFilter(Predicate<String> columns, Supplier<String> text) {
        Predicate<String> previous = filter.get();
        filter.set(columns);
        try {
            return text.get();
        } finally {
            filter.set(previous);
        }
    }

    /**
     * The first year past the plan's horizon (the later assumed death) of the innermost {@link
     * #withYearCap}; with none, no year is past it.
     */
    public static int horizonYear() {
        Integer current = yearCap.get();
        return current != null ? current : Integer.MAX_VALUE;
    }

    /** Builds {@code text} with {@code year} as the {@link #horizonYear}, then restores the previous one. */
    public static String withYearCap(int year, Supplier<String> text) {
        Integer previous = yearCap.get();
        yearCap.set(year);
        try {
            return text.get();
        } finally {
            yearCap.set(previous);
        }
    }

    /** The attributes of a report row carrying {@code note} as its hover text; none for a null note. */
    public static String rowAttributes(String note) {
        if (note == null || note.isEmpty()) return "";
        return " title=\"" + URLEncoder.encode(note, StandardCharsets.UTF_8) + "\"";
    }

    /** The note that {@link #rowAttributes} packed into a title attribute. */
    public static String decode(String title) {
        try {
            return URLDecoder.decode(title, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // A title that this class didn't write is shown as it stands.
            return title;
        }
    }

    /** Builds {@code text} with tax shown or hidden, then restores the previous setting. */
    public static String withFlag(boolean showTax, Supplier<String> text) {
        Boolean previous = taxShown.get();
        taxShown.set(showTax);
        try {
            return text.get();
        } finally {
            taxShown.set(previous);
        }
    }

    /** Builds {@code text} with the detail lines shown inline (in place of hover notes), then restores the setting. */
    public static String withDetail(boolean inline, Supplier<String> text) {
        return with(detail, inline, text);
    }

    /** Whether detail lines are shown inline in the text being built. */
    public static boolean showsDetail() {
        return Boolean.TRUE.equals(detail.get());
    }

    /** Builds {@code text} with hover notes on its rows allowed or not, then restores the setting. */
    public static String choose(boolean hoverNotes, Supplier<String> text) {
        return with(notes, hoverNotes, text);
    }

    /** Whether the rows of the text being built may carry hover notes (the year details panel's). */
    public static boolean allowsNotes() {
        return Boolean.TRUE.equals(notes.get());
    }

    /** Builds {@code text} without its year title, for a panel that shows the year itself. */
    public static String supply(Supplier<String> text) {
        return with(titleHidden, true, text);
    }

    /** Whether the year title of the text being built is left out. */
    public static boolean isTitleHidden() {
        return Boolean.TRUE.equals(titleHidden.get());
    }

    /** Whether a chart tooltip built now leaves out its year heading; as {@link #isTitleHidden}. */
    public static boolean hideTooltipHeading() {
        return isTitleHidden();
    }

    /** Whether rows are labelled by year rather than by age in the text being built. */
    public static boolean showYears() {
        return Boolean.TRUE.equals(years.get());
    }

    /** Lists lines largest first when set, else in category order. */
    public static void setAmountOrder(boolean byAmount) {
        amountOrder = byAmount;
    }

    /** The colour of muted text: figures that are filtered out or past the horizon. */
    public static String subtleColor() {
        return Theme.toHex(Theme.CORAL);
    }

    /** The colour of a note: flows that were settled within the year. */
    public static String noteStyle() {
        return Theme.toHex(Theme.PLUM);
    }

    /** The separator between the parts of a line. */
    public static String separator() {
        return SEPARATOR;
    }

    /** A category or holding name for display: markers and surrounding space dropped. */
    public static String cleanLabel(String name) {
        if (name == null) return "";
        return name.replace('\u0001', ' ').replace("_", " ").replaceAll("\\s+", " ").trim();
    }

    /** A table cell's amount: whole pounds, a minus sign for money out, £0 under 50p. */
    public static String formatAmount(NumberFormat df, double amount) {
        long r = Math.round(amount);
        return r == 0 ? "\u00A30" : (r < 0 ? "-" : "") + "\u00A3" + df.format(Math.abs(r));
    }

    /** An age for a year title, in the {@code rgb} colour when the year is faded. */
    public static String formatBreakdown(YearProjection row, boolean faded, int rgb) {
        return faded ? "<font color='" + String.format("#%06x", rgb) + "'>" + row.age + "</font>"
                : String.valueOf(row.age);
    }

    /** Splits captions into their note lines and the tail of the net line's label; either may be null. */
    public static String[] splitCaptions(String captions) {
        if (captions == null || captions.isEmpty()) return new String[] {null, null};
        int tab = captions.indexOf('\t');
        if (tab < 0) return new String[] {captions, null};
        return new String[] {tab > 0 ? captions.substring(0, tab) : null,
                tab + 1 < captions.length() ? captions.substring(tab + 1) : null};
    }

    /** The non-empty lines of {@code text}. */
    public static List<String> splitLines(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) if (!line.isBlank()) lines.add(line);
        return lines;
    }

    /**
     * A year's credits, debits and net change under the filters, with what the filters and
     * legends took off each ({@code changes}: credits, debits, net).
     */
    public record Breakdown(double creditTotal, double debitTotal, double netTotal,
                            String creditNote, String debitNote, String[] labels,
                            String captions, double[] changes) {
    }

    /** The credits and debits of {@code y} under the current filter and {@code policy}; null with no flows. */
    public static Breakdown breakdownFor(YearProjection y, Predicate<String> unfiltered, DisplayOptions policy) {
        double[] shown = new double[2], all = new double[2];
        boolean any = false;
        for (PlanCashflows.Category category : PlanCashflows.buildCategories(y)) {
            for (PlanCashflows.Flow f : PlanCashflows.flowsOf(category, y, true)) {
                double amount = PlanCashflows.flowAmount(f, false);
                if (Math.abs(amount) < 0.5) continue;
                any = true;
                all[amount > 0 ? 0 : 1] += amount;
                if (PlanCashflows.isFlowIncluded(f, defaultFilter(), policy.debtShown(), policy.incomeShown(),
                        policy.chargesShown(), policy.growthShown()) && taxAllowed(f)) {
                    shown[amount > 0 ? 0 : 1] += amount;
                }
            }
        }
        if (!any) return null;
        double net = shown[0] + shown[1];
        String captions = "Net worth at year end " + formatAmount(NumberFormat.getIntegerInstance(Locale.UK), y.netWorth);
        return new Breakdown(shown[0], shown[1], net, null, null, new String[] {"", ""}, captions,
                new double[] {all[0] - shown[0], all[1] - shown[1], all[0] + all[1] - net});
    }

    /** The hover text of a single-figure cell: the category's flows this year, unfiltered. */
    public static String cellValue(NumberFormat df, YearProjection y, PlanCashflows.Category category,
                                   Predicate<String> filter) {
        return html(title(y, true) + "<b>" + cleanLabel(category.name) + "</b>"
                + lines(df, y, category, filter, true, true, true, true, true));
    }

    /** The hover text of an income cell: the category's flows without value changes. */
    public static String cellDetail(NumberFormat df, YearProjection y, PlanCashflows.Category category,
                                    Predicate<String> filter, boolean received, boolean transfers,
                                    boolean spending, boolean includeTotal) {
        return html(title(y, true) + "<b>" + cleanLabel(category.name) + "</b>"
                + lines(df, y, category, filter, false, received, transfers, spending, includeTotal));
    }

    /**
     * The hover text of a Debits &amp; Credits cell: the category's flows under the filters, and
     * for Savings what it paid towards other income ({@code coveredTopUps}).
     */
    public static String detailText(NumberFormat df, YearProjection y, PlanCashflows.Category category,
                                    boolean valueChanges, boolean received, boolean transfers, boolean spending,
                                    boolean includeTotal, double coveredTopUps, Predicate<String> filter,
                                    String heading) {
        String covered = "Savings".equals(category.name) && coveredTopUps >= 0.5
                ? "<br/>" + fontColored("of which " + formatAmount(df, coveredTopUps) + " topped up other income",
                subtleColor()) : "";
        return html(title(y, true) + "<b>" + (heading != null ? heading : cleanLabel(category.name)) + "</b>"
                + lines(df, y, category, filter, valueChanges, received, transfers, spending, includeTotal) + covered);
    }

    /** The hover text of a balance cell: the year-end balance and how it moved. */
    public static String balanceDetailText(NumberFormat df, YearProjection y, PlanCashflows.Category category,
                                           boolean valueChanges, boolean received, boolean transfers,
                                           boolean spending, double coveredTopUps, Predicate<String> filter,
                                           String heading) {
        String balance = "<br/>Balance at year end " + formatAmount(df, PlanCashflows.categoryBalance(y, category));
        return detailText(df, y, category, valueChanges, received, transfers, spending, true, coveredTopUps,
                filter, heading).replace("</html>", balance + "</html>");
    }

    /** The hover text of the income column: where the year's income after tax came from. */
    public static String totalText(NumberFormat df, YearProjection y, PlanCashflows.Category[] categories,
                                   Predicate<String> filter) {
        PlanCashflows.Breakdown b = PlanCashflows.breakdownFor(y, categories);
        if (b == null) return null;
        StringBuilder s = new StringBuilder(title(y, true)).append("<b>Income after tax ")
                .append(formatAmount(df, b.total())).append("</b>");
        List<PlanCashflows.BreakdownLine> sorted = new ArrayList<>(b.lines());
        if (amountOrder) sorted.sort(Comparator.comparingDouble(l -> -Math.abs(l.amount())));
        for (PlanCashflows.BreakdownLine line : sorted) {
            if (filter != null && PlanCashflows.isExcluded(filter, line.label())) continue;
            s.append("<br/>").append(formatAmount(df, line.amount())).append(" ").append(cleanLabel(line.label()))
                    .append(line.note() != null ? fontColored(SEPARATOR + line.note(), subtleColor()) : "");
        }
        return html(s.toString());
    }

    /** Every fund movement of the year, category by category: the export's "All Fund Movements". */
    public static String summaryText(YearProjection y, PlanCashflows.Category[] categories, boolean valueChanges,
                                     boolean received, boolean transfers, boolean spending, boolean byAge) {
        return with(years, !byAge, () -> html(title(y, false)
                + movements(y, categories, valueChanges, received, transfers, spending, false)));
    }

    /** The hover text of the Age column: the year's movements with the net total when asked. */
    public static String summaryBreakdown(YearProjection y, PlanCashflows.Category[] categories,
                                          boolean valueChanges, boolean received, boolean transfers,
                                          boolean spending, boolean includeTotal) {
        return html(title(y, true) + movements(y, categories, valueChanges, received, transfers, spending, includeTotal));
    }

    /** The hover text of a year: net worth at the year end, then its movements under the filters. */
    public static String yearSummaryHtml(YearProjection y, PlanCashflows.Category[] categories,
                                         boolean valueChanges, boolean received, boolean transfers,
                                         boolean spending, boolean includeTotal, boolean byAge) {
        NumberFormat df = NumberFormat.getIntegerInstance(Locale.UK);
        return with(years, !byAge, () -> html(title(y, true) + "Net worth (year end) " + formatAmount(df, y.netWorth)
                + movements(y, categories, valueChanges, received, transfers, spending, includeTotal)));
    }

    private static String movements(YearProjection y, PlanCashflows.Category[] categories, boolean valueChanges,
                                    boolean received, boolean transfers, boolean spending, boolean includeTotal) {
        NumberFormat df = NumberFormat.getIntegerInstance(Locale.UK);
        StringBuilder s = new StringBuilder();
        double total = 0;
        for (PlanCashflows.Category category : categories != null ? categories : PlanCashflows.buildCategories(y)) {
            List<PlanCashflows.Flow> flows = included(y, category, defaultFilter(), valueChanges, received, transfers, spending);
            if (flows.isEmpty()) continue;
            s.append("<br/><b>").append(cleanLabel(category.name)).append("</b>");
            for (PlanCashflows.Flow f : flows) {
                total += PlanCashflows.flowAmount(f, false);
                s.append("<br/>").append(line(df, f));
            }
        }
        if (s.length() == 0) return "<br/>" + fontColored("No money moved this year", subtleColor());
        if (includeTotal) s.append("<br/><b>Net ").append(formatAmount(df, total)).append("</b>");
        return s.toString();
    }

    private static String lines(NumberFormat df, YearProjection y, PlanCashflows.Category category,
                                Predicate<String> filter, boolean valueChanges, boolean received, boolean transfers,
                                boolean spending, boolean includeTotal) {
        StringBuilder s = new StringBuilder();
        double total = 0;
        for (PlanCashflows.Flow f : included(y, category, filter != null ? filter : defaultFilter(),
                valueChanges, received, transfers, spending)) {
            total += PlanCashflows.flowAmount(f, false);
            s.append("<br/>").append(line(df, f));
        }
        if (s.length() == 0) return "<br/>" + fontColored("No money moved this year", subtleColor());
        if (includeTotal) s.append("<br/><b>Net ").append(formatAmount(df, total)).append("</b>");
        return s.toString();
    }

    private static List<PlanCashflows.Flow> included(YearProjection y, PlanCashflows.Category category,
                                                     Predicate<String> filter, boolean valueChanges,
                                                     boolean received, boolean transfers, boolean spending) {
        List<PlanCashflows.Flow> kept = new ArrayList<>();
        for (PlanCashflows.Flow f : PlanCashflows.flowsOf(category, y, true)) {
            if (Math.abs(PlanCashflows.flowAmount(f, false)) < 0.5 || !taxAllowed(f)) continue;
            if (PlanCashflows.isFlowIncluded(f, filter, valueChanges, received, transfers, spending)) kept.add(f);
        }
        if (amountOrder) kept.sort(Comparator.comparingDouble(f -> -Math.abs(PlanCashflows.flowAmount(f, false))));
        return kept;
    }

    private static String line(NumberFormat df, PlanCashflows.Flow f) {
        double amount = PlanCashflows.flowAmount(f, false);
        String label = f.note != null && !f.note.isBlank() ? f.note
                : switch (f.kind) {
                    case INCOME -> "Spent";
                    case GROWTH -> "Growth";
                    case RECEIVED -> "From " + cleanLabel(f.counterparty);
                    default -> (amount < 0 ? "To " : "From ") + cleanLabel(f.counterparty);
                };
        String past = f.owner != null ? fontColored(SEPARATOR + f.owner, subtleColor()) : "";
        return formatAmount(df, amount) + " " + cleanLabel(label) + past;
    }

    /** Tax flows are left out while tax is hidden ({@link #withFlag}). */
    private static boolean taxAllowed(PlanCashflows.Flow f) {
        return !Boolean.FALSE.equals(taxShown.get()) || !"Tax".equals(f.category);
    }

    /** A row's label: the year, and the age unless rows go by year or the row has no age. */
    public static String yearLabel(YearProjection y) {
        return showYears() || y.age <= 0 || y.age > 2000 ? String.valueOf(y.year) : y.year + SEPARATOR + "Age " + y.age;
    }

    /** The year title, unless hidden; faded when the year is past the horizon. */
    private static String title(YearProjection y, boolean line) {
        if (isTitleHidden()) return "";
        String title = "<b>" + yearLabel(y) + "</b>" + (y.year >= horizonYear()
                ? fontColored(SEPARATOR + "faded \u2014 if you lived longer", subtleColor()) : "");
        return line ? title + "<br/>" : title;
    }

    private static String fontColored(String text, String color) {
        return "<font color='" + color + "'>" + text + "</font>";
    }

    private static String html(String body) {
        return "<html>" + body + "</html>";
    }

    private static String with(ThreadLocal<Boolean> flag, boolean value, Supplier<String> text) {
        Boolean previous = flag.get();
        flag.set(value);
        try {
            return text.get();
        } finally {
            flag.set(previous);
        }
    }
}
