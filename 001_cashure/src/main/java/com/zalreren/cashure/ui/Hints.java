package com.zalreren.cashure.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

/** Short notes shown beside a field. */
final class Hints {

    /** A note in the given font and colour, whose text follows the field it sits by. */
    static final class HintLabel extends JLabel {
        HintLabel(String hint, Font font, Color color) {
            super(hint);
            setFont(font);
            setForeground(color);
        }

        void setHint(String hint) {
            setText(hint);
        }
    }
}
