package com.zalreren.cashure;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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

    private CellText() {
    }

    /** A filter that lets every column through. */
    public static Predicate<String> noFilter() {
        return name -> true;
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
}
