package com.zalreren.cashure;

import java.util.Arrays;

/**
 * The app's colours.
 *
 * Every colour here is a {@link ThemeColor}, which carries a light value and a
 * dark value. The value handed back is selected by the current
 * {@link ThemeMode}.
 *
 * Income-breakdown categories are described by {@link IncomeType}, which
 * carries one light and one dark colour/border per category, matched from a
 * displayed label.
 */
public final class Theme {

    /** The two colour sets a {@link ThemeColor} can resolve to. */
    public enum ThemeMode { LIGHT, DARK }

    /** The mode used for rendering. Defaults to LIGHT. */
    private static volatile ThemeMode currentMode = ThemeMode.LIGHT;

    /**
     * Reads the volatile field, so a mode set on one thread is seen by readers on any other.
     */
    public static ThemeMode getMode() { return currentMode; }

    public static void setMode(ThemeMode mode) {
        // A null mode falls back to LIGHT, so getMode() never returns null.
        currentMode = (mode == null) ? ThemeMode.LIGHT : mode;
    }

    public static boolean isDark() { return currentMode == ThemeMode.DARK; }

    // ───────────────────────────────────────────────────────────────────
    //  Base palette entries
    // ───────────────────────────────────────────────────────────────────

    /**
     * A two-valued colour: a light value and a dark value.
     *
     * Each field of {@link Theme} is a {@code ThemeColor}; calling {@link #get()}
     * asks {@link Theme#currentMode} which value to hand back for this render.
     * The light and dark values are stored as packed {@code #RRGGBB} ints.
     */
    public static final class ThemeColor {
        /**
         * Stored as given. formatHex masks to the low 24 bits when rendering, so any higher bits
         * are dropped.
         */
        private final int lightValue;
        private final int darkValue;

        private ThemeColor(int lightValue, int darkValue) {
            this.lightValue = lightValue;
            this.darkValue = darkValue;
        }

        /** The colour for the active {@link ThemeMode}. */
        public int get() { return forMode(currentMode); }

        /** The colour for an explicit mode, regardless of the active one. */
        public int forMode(ThemeMode mode) {
            return mode == ThemeMode.DARK ? darkValue : lightValue;
        }
    }

    /**
     * Every call builds a new ThemeColor. Entries are compared by value, not identity.
     */
    public static ThemeColor of(int lightValue, int darkValue) {
        return new ThemeColor(lightValue, darkValue);
    }

    /**
     * Several entries hold identical pairs, such as SLATE and SNOW, or PINE and FOREST. Changing
     * one never changes the other.
     */
    public static final ThemeColor TEAL = of(0x1F3A5F, 0x7FA7E0);
    public static final ThemeColor SLATE = of(0xFFFFFF, 0x14181E);
    public static final ThemeColor AMBER = of(0xF6F7F9, 0x14181E);
    public static final ThemeColor ICE = of(0xFFFFFF, 0x1C222A);
    public static final ThemeColor MINT = of(0xE3E6EA, 0x343C47);
    public static final ThemeColor ROSE = of(0x1F2933, 0xE6E9ED);
    public static final ThemeColor PLUM = of(0x6B7280, 0x9AA3AE);
    public static final ThemeColor CORAL = of(0x9CA3AF, 0x6B7280);
    public static final ThemeColor SAND = of(0xF1F3F5, 0x262D37);
    public static final ThemeColor PEACH = of(0xE9EDF2, 0x262D37);
    public static final ThemeColor LEMON = of(0xF3F5F8, 0x20262F);
    public static final ThemeColor SNOW = of(0xFFFFFF, 0x14181E);
    public static final ThemeColor MAUVE = of(0xC6C6CC, 0x555C68);
    public static final ThemeColor LAVENDER = of(0x9AA0A6, 0x8A929C);
    public static final ThemeColor STEEL = of(0x465573, 0xB4C0D6);

    public static final ThemeColor NAVY = of(0x1E8E5A, 0x3DB97C);
    public static final ThemeColor INK = of(0x187548, 0x3DB97C);
    public static final ThemeColor SKY = of(0xC8453B, 0xE0675C);
    public static final ThemeColor CLOUD = of(0xC8453B, 0xE47B71);
    /** The red of alert markers, as a plain RGB int: SKY's light value. */
    public static final int alertTone = SKY.forMode(ThemeMode.LIGHT);
    /**
     * FOG, STONE and ASH resolve to the same value in both modes.
     */
    public static final ThemeColor FOG = of(0xD4922A, 0xD4922A);
    public static final ThemeColor DUSK = of(0x8F5E0F, 0xD4922A);
    public static final ThemeColor STONE = of(0x8DB3E0, 0x8DB3E0);
    public static final ThemeColor GRAPHITE = of(0x3F6FA8, 0x8DB3E0);
    public static final ThemeColor MOSS = of(0x8A7F74, 0xA39A90);
    public static final ThemeColor SAGE = of(0x6E655C, 0xA39A90);
    public static final ThemeColor PINE = of(0x2F5D9E, 0x6C9BE0);
    public static final ThemeColor FOREST = of(0x2F5D9E, 0x6C9BE0);
    public static final ThemeColor ASH = of(0xB8BEC6, 0xB8BEC6);

    public static final ThemeColor CREAM = of(0xFFFCEB, 0x2B323C);
    public static final ThemeColor CHARCOAL = of(0xC9C9A0, 0x3F4854);

    // ───────────────────────────────────────────────────────────────────
    //  Income-breakdown categories
    // ───────────────────────────────────────────────────────────────────

    /**
     * One income-breakdown category, owning its fill and border in both
     * palettes. A category is matched from a displayed label via
     * {@link #findCategory(String)}.
     */
    public enum IncomeType {
        /**
         * Declaration order is the sort order used by sortOrder and orderOf, so reordering
         * constants reorders sorted output. If a label appears under two types, findCategory
         * returns the one declared first.
         */
        SALARY(0xA63D6F, 0xD0679A, 0xA63D6F, 0xD77CA8, "Salary", "Earnings"),
        RENTAL(0xE08BB0, 0xE08BB0, 0xB0507E, 0xE08BB0, "Rental", "Rental Income", "Room rental"),
        STATE_PENSION(0x8DB3E0, 0x8DB3E0, 0x3F6FA8, 0x8DB3E0, "State Pension", "State pension"),
        DB_PENSION(0x5C89C4, 0x5C89C4, 0x325B91, 0x749BCD, "DB/Annuity", "DB pension / annuity", "Guaranteed income"),
        PRIVATE_PENSION(0x2F5D9E, 0x4F82D1, 0x2F5D9E, 0x709ADA, "DC pension", "Pension", "Private Pension", "Pensions"),
        SAVINGS(0x2A9D8F, 0x2A9D8F, 0x1D7A6E, 0x44A99C, "Savings", "Cash & bonds", "From your savings", "Savings & investments"),
        GILTS(0x9C6B22, 0xC08A3E, 0x6B4A16, 0xC38F46, "Gilts", "Gilt"),
        BONDS(0xE3AE55, 0xE3AE55, 0x9A6A12, 0xE3AE55, "Fixed Rate Bonds", "Bonds"),
        ISA(0x5B4596, 0x8A72CC, 0x5B4596, 0xA18ED6, "ISA", "Shares & funds"),
        GIA(0xA895D3, 0xA895D3, 0x7560A8, 0xA895D3, "GIA"),
        PROPERTY(0xC36490, 0xD87AA5, 0xAB4676, 0xD97DA7, "Property", "Property & other", "Home & property"),
        /**
         * This is the only constant built with the six-argument constructor. The fifth int is its
         * sortRank rather than a colour, so hasSortRank() is true here and false for every other
         * type.
         */
        EQUITY_RELEASE(0xF3C6DA, 0xF3C6DA, 0x8C3A64, 0xF3C6DA, 0x7A2E55, "Equity release"),
        INHERITANCE(0x9A9A3A, 0x9A9A3A, 0x6B6A1E, 0x9D9D40, "Inheritance", "Net Inherited"),
        INHERITANCE_TAX(0x7C8591, 0x8E97A3, 0x4B5563, 0x919AA6, "Inheritance Tax", "Inheritance Tax Due"),
        DEBT(0x4A6572, 0x7C9AAA, 0x3B5260, 0x809DAD, "Debts"),
        LOAN(0x7FA7B5, 0x7FA7B5, 0x3E6E80, 0x7FA7B5, "Loans"),
        INFLATION(0xA39A90, 0xA39A90, 0x6E655C, 0xA39A90, "Inflation");

        private final int lightColor;
        private final int darkColor;
        private final int lightBorder;
        private final int darkBorder;
        private final int sortRank;
        private final String[] labels;

        /**
         * Types given no sortRank get -1, which hasSortRank() treats as absent.
         */
        IncomeType(int lightColor, int darkColor, int lightBorder, int darkBorder, String... labels) {
            this(lightColor, darkColor, lightBorder, darkBorder, -1, labels);
        }

        /**
         * @param sortRank an optional extra value for this type, or {@code -1}
         *                 when it has none
         */
        IncomeType(int lightColor, int darkColor, int lightBorder, int darkBorder,
                   int sortRank, String... labels) {
            this.lightColor = lightColor;
            this.darkColor = darkColor;
            this.lightBorder = lightBorder;
            this.darkBorder = darkBorder;
            this.sortRank = sortRank;
            this.labels = labels;
        }

        /** Fill colour for the active {@link ThemeMode}. */
        public int currentColor() { return colorFor(currentMode); }

        /** Fill colour for an explicit mode, regardless of the active one. */
        public int colorFor(ThemeMode mode) {
            return mode == ThemeMode.DARK ? darkColor : lightColor;
        }

        /** Border colour for the active {@link ThemeMode}. */
        public int currentBorder() { return borderFor(currentMode); }

        /** Border colour for an explicit mode, regardless of the active one. */
        public int borderFor(ThemeMode mode) {
            return mode == ThemeMode.DARK ? darkBorder : lightBorder;
        }

        /** Fill colour for the active mode as a {@code #rrggbb} string. */
        public String colorHex() { return formatHex(currentColor()); }

        /** Border colour for the active mode as a {@code #rrggbb} string. */
        public String borderHex() { return formatHex(currentBorder()); }

        /** The extra value of this type, or {@code -1} if it has none. */
        public int getSortRank() { return sortRank; }

        /** {@code true} when this type has an extra value. */
        public boolean hasSortRank() { return sortRank != -1; }
    }

    /**
     * Looks up the income-breakdown category for a displayed label.
     */
    public static IncomeType findCategory(String label) {
        // A null label matches nothing.
        if (label == null) {
            return null;
        }
        for (IncomeType type : IncomeType.values()) {
            for (String candidate : type.labels) {
                // Matching is exact and case-sensitive: "salary" or "Salary " finds no type.
                if (candidate.equals(label)) {
                    return type;
                }
            }
        }
        return null;
    }

    /** Formats a packed {@code #RRGGBB} int as a {@code #rrggbb} string. */
    public static String formatHex(int color) {
        // The output is always lowercase and zero-padded to six digits. For example, 0x1F3A5F
        // gives "#1f3a5f", and 0xFF000A0B gives "#000a0b".
        return String.format("#%06x", color & 0xFFFFFF);
    }

    /** A {@code #rrggbb} string for the active mode. */
    public static String toHex(ThemeColor color) { return formatHex(color.get()); }

    /**
     * The border colour for a displayed label, or {@code null} for an
     * unrecognised label.
     */
    public static String hexForLabel(String label) {
        IncomeType type = findCategory(label);
        // This returns the border colour, not the fill, for the active mode.
        return type == null ? null : type.borderHex();
    }

    // ───────────────────────────────────────────────────────────────────
    //  Income-category sort order
    // ───────────────────────────────────────────────────────────────────

    /**
     * The permutation that orders entries by income-breakdown category, in the
     * declaration order of {@link IncomeType}; a label outside the enum sorts
     * after all of them, keeping its relative order.
     */
    public static int[] sortOrder(String[] labels) {
        // An empty array gives an empty result. result[k] is the input index placed at position k.
        Integer[] order = new Integer[labels.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Arrays.sort on objects is stable, which keeps unmatched labels, and repeated labels, in
        // their input order. For example, ["Loans","Salary","X","Gilts"] has keys 15, 0, 17, 6,
        // giving [1,3,0,2].
        java.util.Arrays.sort(order, (a, b) ->
                Integer.compare(indexOf(labels[a]), indexOf(labels[b])));
        int[] result = new int[order.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = order[i];
        }
        return result;
    }

    /** The sort position of a displayed label, for comparators that need one. */
    public static int orderOf(String label) {
        return indexOf(label);
    }

    private static int indexOf(String label) {
        IncomeType type = findCategory(label);
        // Unknown labels get values().length (17), one past the last ordinal, so they sort after
        // every category. Ordering uses ordinal, never sortRank.
        return type == null ? IncomeType.values().length : type.ordinal();
    }
}
