/*
 * Defines a wrapping label that escapes its text so ampersands and less-than signs show as typed,
 * even inside HTML.
 */
package com.zalreren.cashure.ui;

import java.awt.Color;
import java.awt.Font;

/** Text that wraps to the width it is given. */
final class TextComponents {

    /** Plain text in the given font and colour, wrapped to the label's width. */
    static final class WrapLabel extends FormComponents.WrappingLabel {
        /**
         * The width the labels built next wrap at until they are laid out; 0 leaves them on one
         * line until then. A panel sets it while it builds its labels and puts it back to 0.
         */
        static int wrapWidth;

        WrapLabel(String text, Font font, Color color) {
            super(escape(text));
            setFont(font);
            setForeground(color);
            // While the shared static wrapWidth is above zero, the text is set again inside an
            // HTML body of that pixel width, so it wraps before the label is first laid out.
            if (wrapWidth > 0) {
                setText("<html><body style='width:" + wrapWidth + "px'>" + escape(text) + "</body></html>");
            }
        }

        /**
         * The text is escaped the same way, so text such as A & <b> shows literally.
         */
        void setWrappedText(String text) {
            setHtmlText(escape(text));
        }

        // The ampersand goes first, so the entity added for "<" is not escaped again.
        private static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;");
        }
    }
}
