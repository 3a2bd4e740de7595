/*
 * Supplies the fonts, sizes and colours for the UI. Class initialisation installs the bundled
 * Inter fonts, takes the font family from the cashure.font system property, measures a scale
 * factor and builds the colours in declaration order, so any field that reads another must stay
 * below it. Fonts scale by FontSize.effectiveScale at each call. scaled and scaledDimension
 * instead use uiScale, which changes only in refreshScale; that method then notifies the
 * registered listeners. Colours come from SuppliedColor, either from a named theme colour or from
 * a light and dark RGB pair, and most later fields are aliases of earlier ones for particular
 * areas.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.FontSize;
import com.formdev.flatlaf.fonts.inter.FlatInterFont;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

final class Theme {
    static final String fontFamily;

    static {
        // Registers the bundled Inter faces before any font below is created.
        FlatInterFont.install();
        FlatInterFont.installSemiBold();
        fontFamily = System.getProperty("cashure.font", "Inter");
    }

    /**
     * Reads fontFamily, so it must stay below the static block that sets it.
     */
    private static final boolean isInterFamily = fontFamily.equals("Inter");
    /**
     * Checked once at class load; mediumFont falls back to the semi-bold font when this face is
     * missing.
     */
    private static final boolean hasInterMedium = Arrays.asList(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
            .contains("Inter Medium");

    static Font semiBoldFont(int size) {
        // Inter's semi-bold weight is its own family used with plain style, while other families
        // get bold style. Example: size 14 at scale 1.25 gives 17.5, rounded to 18.
        return isInterFamily ? new Font("Inter Semi Bold", Font.PLAIN, (int) Math.round(size * currentUiScale()))
                : font(Font.BOLD, size);
    }

    static Font mediumFont(int size) {
        if (isInterFamily && hasInterMedium) {
            return new Font("Inter Medium", Font.PLAIN, (int) Math.round(size * currentUiScale()));
        }
        return semiBoldFont(size);
    }

    /**
     * Access-ordered, so removeEldestEntry drops the least recently used metrics once more than 48
     * are held. Because a get reorders entries, even lookups must hold the lock.
     */
    private static final Map<Font, FontMetrics> metricsCache = new LinkedHashMap<>(32, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Font, FontMetrics> eldest) {
            return size() > 48;
        }
    };

    /**
     * Copy-on-write lets refreshScale iterate while other code adds listeners.
     */
    private static final List<Runnable> scaleListeners = new CopyOnWriteArrayList<>();

    /**
     * Must stay below metricsCache, since computeScale fills that cache during class
     * initialisation and would otherwise find it null. It is volatile so that a value set by
     * refreshScale is seen on other threads.
     */
    static volatile double uiScale = computeScale();

    static final Color amberColor = themeColor(com.zalreren.cashure.Theme.AMBER);
    static final Color iceColor = themeColor(com.zalreren.cashure.Theme.ICE);
    static final Color mintColor = themeColor(com.zalreren.cashure.Theme.MINT);
    static final Color snowColor = themeColor(com.zalreren.cashure.Theme.SNOW);
    static final Color roseColor = themeColor(com.zalreren.cashure.Theme.ROSE);
    static final Color plumColor = themeColor(com.zalreren.cashure.Theme.PLUM);
    static final Color coralColor = themeColor(com.zalreren.cashure.Theme.CORAL);
    static final Color sandColor = themeColor(com.zalreren.cashure.Theme.SAND);
    static final Color roseSurfaceColor = themeColor(com.zalreren.cashure.Theme.ROSE);

    static final Color slateColor = themeColor(com.zalreren.cashure.Theme.SLATE);
    static final Color navyColor = themeColor(com.zalreren.cashure.Theme.NAVY);
    static final Color inkColor = themeColor(com.zalreren.cashure.Theme.INK);
    static final Color skyColor = themeColor(com.zalreren.cashure.Theme.SKY);
    static final Color cloudColor = themeColor(com.zalreren.cashure.Theme.CLOUD);
    static final Color fogColor = themeColor(com.zalreren.cashure.Theme.FOG);
    static final Color duskColor = themeColor(com.zalreren.cashure.Theme.DUSK);

    /**
     * Arguments are a light-mode RGB followed by a dark-mode one.
     */
    static final Color panelBorderColor = adaptiveColor(0x1E50AA, 0x6FA0F0);
    static final Color subduedTextColor = adaptiveColor(0x8C288C, 0xC77AC7);

    static final Color accentBlue = themeColor(com.zalreren.cashure.Theme.TEAL);

    static final Color mutedFillColor = adaptiveColor(0x3C64B4, 0x7FA7E0);
    static final Color mintAccentColor = themeColor(com.zalreren.cashure.Theme.MINT);
    static final Color gridLineColor = adaptiveColor(0xB4BED2, 0x4A5360);
    static final Color headerBandColor = adaptiveColor(0x465573, 0xAAB6CC);
    static final Color hoverColor = adaptiveColor(0xD2DAEB, 0x343C47);
    static final Color selectedRowColor = adaptiveColor(0xC8D0DC, 0x3F4854);
    static final Color warningSurfaceColor = adaptiveColor(0x6496FF, 0x7FA7E0);
    static final Color strongText = themeColor(com.zalreren.cashure.Theme.TEAL);
    /**
     * The darker shade is computed inside a supplier rather than once at class initialisation.
     */
    static final Color hoverTealColor = lazyColor(() -> themeColor(com.zalreren.cashure.Theme.TEAL).darker());
    static final Color dangerSurfaceColor = adaptiveColor(0xE8EEFC, 0x232B36);

    /**
     * The light half is TEAL's light-mode value; the dark half is fixed.
     */
    static final Color tealFieldColor = adaptiveColor(
            com.zalreren.cashure.Theme.TEAL.forMode(com.zalreren.cashure.Theme.ThemeMode.LIGHT), 0x24374F);

    /**
     * Same value in both modes.
     */
    static final Color neutralColor = adaptiveColor(0x9BB4E4, 0x9BB4E4);

    // The base surfaces, text and lines that ThemeManager hands to the look and feel.
    static final Color background = themeColor(com.zalreren.cashure.Theme.SLATE);
    static final Color componentBackground = themeColor(com.zalreren.cashure.Theme.ICE);
    static final Color foreground = themeColor(com.zalreren.cashure.Theme.ROSE);
    static final Color selectionForeground = themeColor(com.zalreren.cashure.Theme.ROSE);
    static final Color disabledText = themeColor(com.zalreren.cashure.Theme.CORAL);
    static final Color separator = themeColor(com.zalreren.cashure.Theme.MINT);
    static final Color border = themeColor(com.zalreren.cashure.Theme.MAUVE);
    /**
     * Same light and dark pair as hoverColor, but a separate instance.
     */
    static final Color hover = adaptiveColor(0xD2DAEB, 0x343C47);

    // Chart and legend surfaces, text and lines (UiTheme).
    static final Color SURFACE = themeColor(com.zalreren.cashure.Theme.SLATE);
    static final Color TEXT = themeColor(com.zalreren.cashure.Theme.ROSE);
    static final Color BORDER = themeColor(com.zalreren.cashure.Theme.MAUVE);
    /**
     * An alias copies the earlier field's value at initialisation, so its source must be declared
     * above it or the alias would be null.
     */
    static final Color GRID_LINE = gridLineColor;
    static final Color AXIS = themeColor(com.zalreren.cashure.Theme.LAVENDER);
    static final Color LABEL = plumColor;
    static final Color PANEL = skyColor;
    static final Color HEADER = plumColor;
    static final Color FOOTER = coralColor;
    static final Color WARNING = duskColor;
    static final Color ERROR = skyColor;

    // Form fields and buttons (FormComponents).
    static final Color FOCUS_BORDER = accentBlue;
    static final Color ERROR_BORDER = skyColor;
    static final Color SUBDUED = plumColor;
    static final Color SECTION_LABEL = headerBandColor;
    static final Color SECTION_RULE = mintColor;
    static final Color FIELD_BACKGROUND = iceColor;
    static final Color PLACEHOLDER = coralColor;
    static final Color FILL = sandColor;
    static final Color HOVER_FILL = hoverColor;

    // Success rating: good, fair, poor, and no figure yet (PercentPanel).
    static final Color GOOD = navyColor;
    static final Color FAIR = duskColor;
    static final Color POOR = skyColor;
    static final Color SECONDARY_TEXT = plumColor;

    // Painted checkboxes, toggles, pills and rows.
    static final Color activeColor = accentBlue;
    static final Color idleColor = sandColor;
    static final Color arrowColor = roseColor;
    static final Color mutedColor = plumColor;
    static final Color hoverFill = hoverColor;
    static final Color panelFill = sandColor;
    static final Color selectedIcon = slateColor;
    static final Color idleIcon = plumColor;
    static final Color accent = accentBlue;
    static final Color bodyText = roseColor;
    static final Color highlightText = accentBlue;
    static final Color titleColor = roseColor;
    static final Color errorTextColor = cloudColor;

    // Step lists (ThemeSwatches).
    static final Color dividerColor = mintColor;
    static final Color rowHighlight = hoverColor;
    static final Color titleText = roseColor;

    // Plan-input forms, cards and event panels.
    static final Color textColor = roseColor;
    static final Color mutedText = plumColor;
    static final Color backgroundColor = slateColor;
    static final Color surfaceColor = slateColor;
    static final Color CARD_SURFACE = iceColor;
    static final Color PRIMARY_TEXT = roseColor;
    static final Color TITLE_TEXT = headerBandColor;
    static final Color LABEL_FOREGROUND = roseColor;
    static final Color cautionColor = duskColor;
    static final Color guideColor = gridLineColor;
    static final Color panelBackground = sandColor;
    static final Color positiveColor = navyColor;

    // The edit drawer (PlanInputsPanel).
    static final Color drawerBackground = sandColor;
    static final Color danger = skyColor;
    static final Color noteColor = plumColor;
    static final Color headerText = headerBandColor;
    static final Color tableHeaderBackground = sandColor;

    // Results: charts, cards, tables and the year details.
    static final Color surface = slateColor;
    static final Color BACKGROUND = slateColor;
    static final Color PANEL_BACKGROUND = slateColor;
    static final Color canvasBackground = slateColor;
    static final Color cardFill = iceColor;
    static final Color headerFill = sandColor;
    static final Color primaryText = roseColor;
    static final Color emphasisText = roseColor;
    static final Color secondaryText = plumColor;
    static final Color TEXT_SECONDARY = plumColor;
    static final Color subtleText = plumColor;
    static final Color axisText = plumColor;
    static final Color cardBorder = mintColor;
    static final Color panelBorder = mintColor;
    static final Color normalBorder = BORDER;
    static final Color borderTint = BORDER;
    static final Color gridColor = gridLineColor;
    static final Color gridLine = gridLineColor;
    static final Color axisColor = AXIS;
    static final Color zeroLine = AXIS;
    static final Color ACCENT = accentBlue;
    static final Color focusBorder = accentBlue;
    static final Color crosshairColor = accentBlue;
    static final Color edgeColor = accentBlue;
    // The ring behind the selected-run marker's accent disc.
    static final Color markerRing = slateColor;
    static final Color goodColor = navyColor;
    static final Color fairColor = duskColor;
    // A faded age in a year title of the year details (DragLock).
    static final Color SECTION_HEADER_BG = coralColor;

    static double currentUiScale() {
        // Read on every call, so fonts made after the effective scale changes use the new value,
        // unlike uiScale.
        return FontSize.effectiveScale();
    }

    static Font font(int style, int size) {
        // Example: size 12 at scale 1.5 gives an 18-point font.
        return new Font(fontFamily, style, (int) Math.round(size * currentUiScale()));
    }

    static void addScaleListener(Runnable listener) {
        // Listeners are kept for the life of the class; this class offers no way to remove one.
        scaleListeners.add(listener);
    }

    static void refreshScale() {
        // Recomputes uiScale first, so the listeners run in registration order on the calling
        // thread and already see the new value.
        uiScale = computeScale();
        for (Runnable listener : scaleListeners) {
            listener.run();
        }
    }

    private static double computeScale() {
        // Compares this sample's width in the configured plain 12-point font, which is itself
        // scaled by currentUiScale, with its width in an unscaled 12-point Verdana. baselineWidth
        // holds the configured font's width and fallbackWidth holds Verdana's.
        String sample = "The quick brown fox jumps over the lazy dog 0123456789 \u00a3";
        FontMetrics dynamicMetrics = metricsOf(font(Font.PLAIN, 12));
        FontMetrics baselineMetrics = metricsOf(new Font("Verdana", Font.PLAIN, 12));
        int baselineWidth = dynamicMetrics.stringWidth(sample);
        int fallbackWidth = baselineMetrics.stringWidth(sample);
        // Guards the division; a zero Verdana width yields a scale of 1.
        if (fallbackWidth <= 0) {
            return 1.0;
        }
        // Clamped to the range 0.90 to 3.0. Example: 500 against 600 gives 0.83, which is raised
        // to 0.90, and 660 against 600 gives 1.1.
        return Math.max(0.90, Math.min(3.0, (double) baselineWidth / fallbackWidth));
    }

    static int scaled(int size) {
        // Rounds half up: 10 at 1.25 gives 12.5, then 13.
        return (int) Math.round(size * uiScale);
    }

    static Dimension scaledDimension(int width, int height) {
        int scaledWidth = scaled(width);
        int scaledHeight = scaled(height);
        // Screen bounds are read only when not headless, since getMaximumWindowBounds throws
        // HeadlessException there; headless callers get the plain scaled size.
        if (!GraphicsEnvironment.isHeadless()) {
            Rectangle usable = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            // Caps each side at 95% of the usable screen area. Example: a scaled width of 2000 on
            // a 1920-wide area becomes 1824.
            scaledWidth = Math.min(scaledWidth, (int) (usable.width * 0.95));
            scaledHeight = Math.min(scaledHeight, (int) (usable.height * 0.95));
        }
        return new Dimension(scaledWidth, scaledHeight);
    }

    static Font monospacedFont(int size) {
        // Uses the logical Monospaced family, scaled like the other fonts.
        return new Font("Monospaced", Font.PLAIN, (int) Math.round(size * currentUiScale()));
    }

    static FontMetrics metricsOf(Font font) {
        // The lock covers only the lookup and the insert, not the measuring, so two threads may
        // both measure one font and the later put wins.
        synchronized (metricsCache) {
            FontMetrics cached = metricsCache.get(font);
            if (cached != null) {
                return cached;
            }
        }
        // A 1x1 image supplies a Graphics2D for measuring without any visible component. Disposing
        // it in finally releases it even if measuring fails.
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        FontMetrics metrics;
        try {
            metrics = graphics.getFontMetrics(font);
        } finally {
            graphics.dispose();
        }
        synchronized (metricsCache) {
            metricsCache.put(font, metrics);
        }
        return metrics;
    }

    static int maxStringWidth(Font font, String... strings) {
        FontMetrics metrics = metricsOf(font);
        // Returns 0 when no strings are passed.
        int width = 0;
        for (String string : strings) {
            width = Math.max(width, metrics.stringWidth(string));
        }
        return width;
    }

    static Color colorOf(int rgb) {
        // The int constructor makes an opaque colour, ignoring any alpha bits in rgb.
        return new Color(rgb);
    }

    static Color themeColor(com.zalreren.cashure.Theme.ThemeColor color) {
        return SuppliedColor.of(color);
    }

    static Color adaptiveColor(int light, int dark) {
        return SuppliedColor.of(light, dark);
    }

    // Takes the supplied color's RGB, dropping its alpha.
    static Color lazyColor(Supplier<Color> supplier) {
        // Example: a getRGB of 0x80112233 keeps 0x112233. The supplier is called from inside the
        // lambda, not here.
        return new SuppliedColor(() -> supplier.get().getRGB() & 0xFFFFFF);
    }
}
