package com.zalreren.cashure.ui;

import java.awt.Color;

import com.zalreren.cashure.FontSize;
import com.zalreren.cashure.Theme.IncomeType;
import com.zalreren.cashure.SwatchCache;

/**
 * Colour palette and formatting helpers shared across the UI.
 */
final class UiTheme {

    /**
     * These colours are fixed once, when the class initialises, and static fields initialise in
     * the order they are written.
     */
    static final Color statePensionColor =
            colorOf(IncomeType.STATE_PENSION);
    static final Color dbPensionColor =
            colorOf(IncomeType.DB_PENSION);
    static final Color salaryColor =
            colorOf(IncomeType.SALARY);
    static final Color inflationColor =
            colorOf(IncomeType.INFLATION);
    static final Color privatePensionColor =
            colorOf(IncomeType.PRIVATE_PENSION);
    /** Savings asset colour. */
    static final Color savingsColor =
            colorOf(IncomeType.SAVINGS);
    /** Gilts asset colour. */
    static final Color giltsColor =
            colorOf(IncomeType.GILTS);
    /** Bonds asset colour. */
    static final Color bondsColor =
            colorOf(IncomeType.BONDS);
    /** ISA asset colour. */
    static final Color isaColor =
            colorOf(IncomeType.ISA);
    /** General Investment Account asset colour. */
    static final Color giaColor =
            colorOf(IncomeType.GIA);
    /** Property asset colour. */
    static final Color propertyColor =
            colorOf(IncomeType.PROPERTY);
    /** Rental income colour. */
    static final Color rentalColor =
            colorOf(IncomeType.RENTAL);
    /** Equity release colour. */
    static final Color equityReleaseColor =
            colorOf(IncomeType.EQUITY_RELEASE);
    /** Inheritance colour. */
    static final Color inheritanceColor =
            colorOf(IncomeType.INHERITANCE);
    /** Inheritance tax colour. */
    static final Color inheritanceTaxColor =
            colorOf(IncomeType.INHERITANCE_TAX);
    /** Debts colour. */
    static final Color debtColor =
            colorOf(IncomeType.DEBT);
    /** Loans colour. */
    static final Color loanColor =
            colorOf(IncomeType.LOAN);

    /** Colour for the given income type. */
    static Color colorOf(IncomeType incomeType) {
        return SuppliedColor.of(incomeType);
    }

    /**
     * Returns {@code base} with the given alpha ({@code alpha}: 0 = invisible,
     * 255 = opaque).
     */
    static Color withAlpha(Color base, int alpha) {
        // Color throws IllegalArgumentException for any channel or alpha outside 0..255, so alpha
        // must already be in that range.
        return new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha);
    }

    /**
     * A translucent overlay: in dark mode the surface colour at double the
     * alpha (capped at 255), otherwise white at {@code alpha}.
     */
    static Color overlayColor(int alpha) {
        // Theme.isDark() is read on every call. In dark mode alpha is doubled and capped, e.g.
        // 60 gives 120 and 200 gives 255. The light branch passes alpha unchanged, so there it
        // must be 0..255.
        return com.zalreren.cashure.Theme.isDark()
            ? withAlpha(surfaceColor, Math.min(255, alpha * 2))
            : new Color(255, 255, 255, alpha);
    }

    /**
     * Shadow colour: the translucent surface colour in dark mode, translucent
     * black otherwise.
     */
    static Color shadowColor() {
        // Dark mode uses alpha 170 on the surface colour. Light mode uses alpha 90 on black.
        return com.zalreren.cashure.Theme.isDark() ? withAlpha(surfaceColor, 170) : new Color(0, 0, 0, 90);
    }

    static Color getSurfaceColor() {
        return surfaceColor;
    }

    /**
     * Static fields initialise in textual order. Nothing initialised above this line may call
     * overlayColor, shadowColor, getSurfaceColor, tint or shade, because surfaceColor would still be
     * null.
     */
    static final Color surfaceColor = Theme.SURFACE;
    static final Color textColor = Theme.TEXT;
    static final Color highlightColor = Theme.adaptiveColor(0xA5A5AA, 0x59606B);
    static final Color borderColor = Theme.BORDER;
    static final Color focusColor = Theme.themeColor(com.zalreren.cashure.Theme.ASH);
    static final Color gridLineColor = Theme.GRID_LINE;
    static final Color axisColor = Theme.AXIS;
    static final Color labelColor = Theme.LABEL;
    static final Color panelColor = Theme.PANEL;
    static final Color headerColor = Theme.HEADER;
    static final Color footerColor = Theme.FOOTER;
    static final Color accentColor = Theme.themeColor(com.zalreren.cashure.Theme.TEAL);
    /** The tick on a repaid debt's marker. */
    static final Color checkMarkColor = Theme.themeColor(com.zalreren.cashure.Theme.NAVY);
    static final Color baseTextColor = Theme.SURFACE;

    static String incomeLabel() {
        return com.zalreren.cashure.Theme.toHex(com.zalreren.cashure.Theme.CLOUD);
    }

    static String assetLabel() {
        return com.zalreren.cashure.Theme.toHex(com.zalreren.cashure.Theme.INK);
    }

    static final Color warningColor = Theme.WARNING;

    static final Color errorColor = Theme.ERROR;

    static String getFontStyle() {
        return com.zalreren.cashure.Theme.toHex(com.zalreren.cashure.Theme.DUSK);
    }

    /** Returns HTML for "value · count" in the {@link #getFontStyle()} colour. */
    static String formatValueLabel(String value, int count) {
        // For example, value "12k" and count 3 give "12k · 3" inside a font tag.
        return fontColored(value + " \u00b7 " + count, getFontStyle());
    }

    /** Wraps text in an HTML font tag with the given colour hex. */
    static String fontColored(String text, String hexColor) {
        // Text and colour are inserted verbatim, so any markup in text is rendered as HTML.
        return "<font color='" + hexColor + "'>" + text + "</font>";
    }

    /** Returns an HTML table row with a right-aligned label and a left-aligned value. */
    static String tableRow(String value, String label) {
        // The argument order is value first, yet label fills the first, right-aligned cell.
        // width=1 with nowrap shrinks the label column to fit its content.
        return "<tr><td align=\"right\" width=\"1\" nowrap style=\"padding-right:8px\">" + label
                + "</td><td align=\"left\">" + value + "</td></tr>";
    }

    static String secFontStyle() {
        return com.zalreren.cashure.Theme.toHex(com.zalreren.cashure.Theme.PLUM);
    }

    /** Returns HTML for a smaller-font table row, or an empty string when inactive. */
    static String smallTableRow(String value, String label) {
        if (!DragLock.isActive())
            return "";
        // Both cells use the same scaled 8px font size, and the non-breaking spaces indent the
        // value.
        return "<tr><td align=\"right\" width=\"1\" nowrap style=\"font-size:"
                + FontSize.scaled(8)
                + "px;padding-right:8px\">" + label + "</td><td align=\"left\" style=\"font-size:"
                + FontSize.scaled(8) + "px\">&nbsp;&nbsp;" + value + "</td></tr>";
    }

    /** Returns an HTML table row that spans two columns. */
    static String spanRow(String suffix) {
        return "<tr><td colspan=\"2\">" + suffix + "</td></tr>";
    }

    /** A label prefixed with a small colour swatch. */
    static String prefixedLabel(String text) {
        return SwatchCache.swatchHtml(text) + text;
    }

    /**
     * Several labels share a colour, e.g. "Inheritance" and "Net Inherited". Unknown labels return
     * null, which callers must handle. A null category throws NullPointerException from the
     * switch.
     */
    static Color colorForCategory(String category) {
        return switch (category) {
            case "State Pension"   -> statePensionColor;
            case "DB/Annuity"      -> dbPensionColor;
            case "DC pension", "Pension" -> privatePensionColor;
            case "Salary"          -> salaryColor;
            case "Savings"         -> savingsColor;
            case "Gilts"           -> giltsColor;
            case "Bonds",
                 "Fixed Rate Bonds" -> bondsColor;
            case "ISA"             -> isaColor;
            case "GIA"             -> giaColor;
            case "Property"        -> propertyColor;
            case "Rental", "Rental Income"  -> rentalColor;
            case "Equity release"  -> equityReleaseColor;
            case "Inheritance"     -> inheritanceColor;
            case "Debts"           -> debtColor;
            case "Loans"           -> loanColor;
            case "Inflation"       -> inflationColor;
            case "Net Inherited"         -> inheritanceColor;
            case "Inheritance Tax Due"   -> inheritanceTaxColor;
            default                -> null;
        };
    }

    /** Returns a muted background tint of the given accent colour. */
    static Color tint(Color accent) {
        // The weight is 80/255. For example, an accent red of 255 over a surface red of 0 gives
        // 80.
        return blend(accent, 0.3137254901960784);
    }

    /** Blends {@code accent} towards the surface colour by {@code weight} (0–1). */
    private static Color blend(Color accent, double weight) {
        // A weighted average of two 0..255 channels stays within 0..255 only while weight is
        // within 0..1. Outside that range Color throws.
        Color bg = surfaceColor;
        int r = (int) Math.round(accent.getRed() * weight + bg.getRed() * (1 - weight));
        int g = (int) Math.round(accent.getGreen() * weight + bg.getGreen() * (1 - weight));
        int b = (int) Math.round(accent.getBlue() * weight + bg.getBlue() * (1 - weight));
        return new Color(r, g, b);
    }

    /**
     * Returns a very faint tint derived from {@code accent}.
     *
     * @param light {@code true} to shift the tint slightly: lighter in dark
     *              mode, darker otherwise.
     */
    static Color shade(Color accent, boolean light) {
        // The weight is 40/255, half the weight tint() uses, which is why this result is fainter.
        Color tinted = blend(accent, 0.1568627450980392);
        int red = tinted.getRed();
        int green = tinted.getGreen();
        int blue = tinted.getBlue();
        if (light) {
            if (com.zalreren.cashure.Theme.isDark()) {
                // Each channel moves 3% of the way to 255, e.g. 100 + 155 × 0.03 = 104.65, which
                // rounds to 105.
                red = (int) Math.round(red + (255 - red) * 0.03);
                green = (int) Math.round(green + (255 - green) * 0.03);
                blue = (int) Math.round(blue + (255 - blue) * 0.03);
            } else {
                // Each channel is scaled by 247/255, e.g. 100 becomes 96.86, which rounds to 97.
                red = (int) Math.round(red * 0.9686274509803922);
                green = (int) Math.round(green * 0.9686274509803922);
                blue = (int) Math.round(blue * 0.9686274509803922);
            }
        }
        return new Color(red, green, blue);
    }

    static final Color hoverBackground = Theme.adaptiveColor(0xBEBEC3, 0x5A626D);

    /** Chart axes and the all-runs chart's lines and labels. */
    static final Color axisLineColor = Theme.BORDER;
    static final Color labelTextColor = Theme.LABEL;
    static final Color failureTextColor = Theme.ERROR;
    static final Color changeLabelColor = accentColor;
    static final Color selectedLineColor = accentColor;
    static final Color mutedText = Theme.mutedText;

    /** Legend colours of the income chart and the all-runs chart. */
    static final Color tax = Theme.themeColor(com.zalreren.cashure.Theme.ASH);
    static final Color surplus = Theme.positiveColor;
    static final Color targetSpending = textColor;
    static final Color runsOut = Theme.ERROR;
    static final Color selectedPercentile = accentColor;
}
