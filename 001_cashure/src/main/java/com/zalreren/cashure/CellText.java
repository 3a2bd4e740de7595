package com.zalreren.cashure;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Cell text, tooltips and filters shared by the result tables and the year details.
 *
 * <p>A row's note travels inside the report html as the row's {@code title} attribute: {@link
 * #rowAttributes} packs it there and {@link #decode} unpacks what the tooltip reads back, so the
 * note's own markup survives the attribute.
 */
public final class CellText {

    private CellText() {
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
}
