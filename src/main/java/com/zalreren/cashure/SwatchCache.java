/*
 * Builds small HTML snippets that show a 10×10 colour swatch for an income category, the neutral
 * colour or the tax colour. Each swatch is drawn once to a PNG in a temporary directory and
 * referenced through an img tag. The snippet is cached under a key made of the swatch name and the
 * current theme mode. If drawing or writing fails, a coloured text square is cached in its place.
 * Every public method is synchronized, which guards the shared cache and the lazily created
 * directory.
 */
package com.zalreren.cashure;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public final class SwatchCache {
    /**
     * Entries are never removed, and a fallback snippet is cached like a real one, so a failed
     * write is not retried. Because the theme mode is part of every key, switching mode builds a
     * separate set of swatches.
     */
    private static final Map<String, String> CACHE = new HashMap<>();
    /**
     * Null until the first swatch is written; whichever writer runs first creates it.
     */
    private static Path tempDirectory;
    
    private static String keyFor(Theme.IncomeType type) {
        // The key is the lower-case category name, a hyphen and the lower-case theme mode;
        // swatchHtmlFor appends "-faded" for the faded variant, and writeSwatchFor uses the same
        // string as the PNG file name.
        return type.name().toLowerCase() + "-" + Theme.getMode().name().toLowerCase();
    }
    
    public static synchronized String swatchHtml(String categoryLabel) {
        Theme.IncomeType type = Theme.findCategory(categoryLabel);
        // An unknown label gives an empty string, so callers can concatenate the result without a
        // null check.
        return type == null ? "" : swatchHtml(type);
    }
    
    public static synchronized String swatchHtml(Theme.IncomeType type) {
        return swatchHtmlFor(type, false);
    }
    
    /**
     * The same swatch, but rendered at reduced opacity.
     */
    public static synchronized String fadedSwatchHtml(String categoryLabel) {
        Theme.IncomeType type = Theme.findCategory(categoryLabel);
        return type == null ? "" : swatchHtmlFor(type, true);
    }
    
    /** Solid swatch in the neutral colour. */
    public static synchronized String neutralSwatch() {
        return colorSwatchHtml("neutral", Theme.PLUM.get(), false);
    }
    
    /** Hatched swatch in the tax colour. */
    public static synchronized String taxSwatch() {
        return colorSwatchHtml("tax", Theme.ASH.get(), true);
    }
    
    /** Hatched tax swatch, drawn at reduced opacity. */
    public static synchronized String taxFadedSwatch() {
        // In writeColorSwatch the boolean selects the hatched pattern and the word "faded" in the
        // name selects reduced opacity, so this gives the hatched tax swatch at 22% opacity.
        return colorSwatchHtml("tax-faded", Theme.ASH.get(), true);
    }
    
    private static String colorSwatchHtml(String name, int color, boolean faded) {
        String key = name + "-" + Theme.getMode().name().toLowerCase();
        String html = CACHE.get(key);
        if (html != null) {
            return html;
        }
        String generatedHtml;
        try {
            generatedHtml = "<img src=\"" + writeColorSwatch(key, color, faded).toUri() + "\" width=\"10\" height=\"10\">&nbsp;";
        } catch (IOException | RuntimeException ex) {
            // Masking drops the alpha byte, so a colour of 0xFF123456 prints as #123456.
            generatedHtml = "<font color=\"" + String.format("#%06X", color & 0xFFFFFF) + "\">■</font>&nbsp;";
        }
        CACHE.put(key, generatedHtml);
        return generatedHtml;
    }
    
    private static Path writeColorSwatch(String name, int color, boolean faded) throws IOException {
        if (tempDirectory == null) {
            tempDirectory = Files.createTempDirectory("cashure-swatches");
            // deleteOnExit removes paths in reverse order of registration, so the PNGs registered
            // later are deleted before this directory, which can only go once it is empty.
            tempDirectory.toFile().deleteOnExit();
        }
        
        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Opacity is chosen from the name rather than the boolean; only a name such as
            // "tax-faded" draws at 22%.
            if (name.contains("faded")) {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.22f));
            }
            
            RoundRectangle2D.Float shape = new RoundRectangle2D.Float(0, 0, 10, 10, 3, 3);
            
            if (faded) {
                // The hatched style first fills the shape with the colour at alpha 0x33, then
                // clips to the rounded shape. It then draws diagonals 4 px apart, with x running
                // from -10 to 18 so that the lines from (x,10) to (x+10,0) cover the whole square.
                g.setColor(new Color((color & 0xFFFFFF) | 0x33000000, true));
                g.fill(shape);
                g.clip(shape);
                g.setColor(new Color(color));
                g.setStroke(new BasicStroke(1.2f));
                for (int x = -10; x < 20; x += 4) {
                    g.drawLine(x, 10, x + 10, 0);
                }
            } else {
                g.setColor(new Color(color));
                g.fill(shape);
            }
        } finally {
            g.dispose();
        }
        
        Path path = tempDirectory.resolve(name + ".png");
        ImageIO.write(image, "png", path.toFile());
        path.toFile().deleteOnExit();
        new ImageIcon(path.toUri().toURL()).getImage(); // Warm cache
        return path;
    }
    
    private static String swatchHtmlFor(Theme.IncomeType type, boolean faded) {
        String key = keyFor(type) + (faded ? "-faded" : "");
        String html = CACHE.get(key);
        if (html != null) {
            return html;
        }
        String generatedHtml;
        try {
            generatedHtml = "<img src=\"" + writeSwatchFor(type, faded).toUri() + "\" width=\"10\" height=\"10\">&nbsp;";
        } catch (IOException | RuntimeException ex) {
            // Without an image, the faded variant falls back to the fixed mauve colour and the
            // solid variant to the category's own hex colour.
            generatedHtml = "<font color=\"" + (faded
                    ? Theme.formatHex(Theme.MAUVE.get()) : type.colorHex()) + "\">■</font>&nbsp;";
        }
        CACHE.put(key, generatedHtml);
        return generatedHtml;
    }
    
    /**
     * Draws a category swatch: a rounded square in the category's colour,
     * overlaid with a staggered dot texture for categories that have one.
     * Faded variants are composited at reduced opacity.
     */
    private static Path writeSwatchFor(Theme.IncomeType type, boolean faded) throws IOException {
        if (tempDirectory == null) {
            tempDirectory = Files.createTempDirectory("cashure-swatches");
            tempDirectory.toFile().deleteOnExit();
        }
        
        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (faded) {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.22f));
            }
            
            RoundRectangle2D.Float shape = new RoundRectangle2D.Float(0, 0, 10, 10, 3, 3);
            g.setColor(new Color(type.currentColor()));
            g.fill(shape);
            
            // The dots sit on rows y = 1, 5 and 9, and odd rows start 2 px further right. That
            // gives x = 1, 5, 9 on rows 0 and 2 and x = 3, 7 on row 1, each 2 px across and kept
            // inside the rounded corners by the clip.
            if (type.hasSortRank()) {
                g.clip(shape);
                g.setColor(new Color(type.getSortRank()));
                for (int y = 1, row = 0; y < 10; y += 4, row++) {
                    int startX = 1 + (row % 2 == 0 ? 0 : 2); // stagger alternate rows
                    for (int x = startX; x < 10; x += 4) {
                        g.fill(new Ellipse2D.Float(x, y, 2.0f, 2.0f));
                    }
                }
            }
        } finally {
            g.dispose();
        }
        
        // The file name matches the cache key, so each category, mode and fade combination has its
        // own PNG.
        Path path = tempDirectory.resolve(keyFor(type) + (faded ? "-faded" : "") + ".png");
        ImageIO.write(image, "png", path.toFile());
        path.toFile().deleteOnExit();
        new ImageIcon(path.toUri().toURL()).getImage(); // Warm cache
        return path;
    }
}
