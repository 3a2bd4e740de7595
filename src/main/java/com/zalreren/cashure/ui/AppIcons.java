package com.zalreren.cashure.ui;

import com.zalreren.cashure.Theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * The app's icon artwork: glyph drawing and icon loading.
 */
final class AppIcons {
    private AppIcons() {}

    /**
     * A downward arrow filling a {@code size} square.
     *
     * @param fill the arrow's colour
     */
    static Icon markerIcon(int size, Color fill) {
        return new Icon() {
            public int getIconWidth() { return size; }
            public int getIconHeight() { return size; }
            public void paintIcon(Component c, Graphics g, int x, int y) {
                // Working on a copy keeps the antialiasing and colour from leaking into the
                // caller's Graphics.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(fill);
                double cx = x + size / 2.0;
                // The stem is 28% of the size and the head spans the full width. At size 20 the
                // stem is 5.6 wide, the head starts at y+10 and the tip is at y+20.
                double bandH = size * 0.28;
                Path2D.Double marker = new Path2D.Double();
                // The stem down to half height, then the arrowhead.
                marker.moveTo(cx - bandH / 2, y);
                marker.lineTo(cx + bandH / 2, y);
                marker.lineTo(cx + bandH / 2, y + size * 0.5);
                marker.lineTo(cx + size * 0.5, y + size * 0.5);
                marker.lineTo(cx, y + size);
                marker.lineTo(cx - size * 0.5, y + size * 0.5);
                marker.lineTo(cx - bandH / 2, y + size * 0.5);
                marker.closePath();
                g2.fill(marker);
                g2.dispose();
            }
        };
    }

    /** The app icon at several sizes so the OS picks a crisp one for taskbar/dock/alt-tab. */
    static List<Image> appIconImages() {
        List<Image> icons = new ArrayList<>();
        // This is loaded once and reused for every size. When it is null, each size is drawn from
        // scratch.
        BufferedImage master = loadIconResource();
        for (int size : new int[] {16, 24, 32, 48, 64, 128, 256}) {
            // Each scale is smoothed separately so small sizes stay crisp.
            icons.add(master != null ? scaleIcon(master, size) : drawCoinIcon(size));
        }
        return icons;
    }

    /**
     * Installs the app icon on the root frame and on any windows already open.
     */
    static void applyWindowIcons() {
        List<Image> icons = appIconImages();
        // Dialogs from JOptionPane without a parent use this shared frame. Windows opened later
        // are not covered by the loop below.
        JOptionPane.getRootFrame().setIconImages(icons);
        for (Window w : Window.getWindows()) w.setIconImages(icons);
    }

    /**
     * The packaged app icon for the current appearance. Returns {@code null} if missing
     * or unreadable so the caller can draw a fallback.
     */
    private static BufferedImage loadIconResource() {
        // A bare name resolves against this class's package.
        String name = Theme.isDark() ? "app-icon.png" : "app-icon-light.png";
        try (InputStream in = AppIcons.class.getResourceAsStream(name)) {
            // ImageIO.read also returns null for data it cannot decode, and that takes the same
            // fallback path.
            return in == null ? null : ImageIO.read(in);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Resamples the master toward {@code size} by repeated halving so downscaling doesn't
     * alias. The final pass smooths to the exact target size.
     */
    static BufferedImage scaleIcon(BufferedImage src, int size) {
        BufferedImage cur = src;
        int w = src.getWidth(), h = src.getHeight();
        // Going from 1024 to 32 halves through 512, 256, 128 and 64, then makes one final pass to
        // 32. A master no larger than twice the size is resized once.
        while (w > size * 2 || h > size * 2) {
            // The floor at size keeps a non-square master from dropping below the target on its
            // shorter side.
            w = Math.max(size, w / 2);
            h = Math.max(size, h / 2);
            cur = resize(cur, w, h);
        }
        return resize(cur, size, size);
    }

    private static BufferedImage resize(BufferedImage src, int w, int h) {
        // ARGB keeps the icon's transparent corners.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** Fallback artwork: a gold pound coin with a green tick badge (used only if the resource is missing). */
    static BufferedImage drawCoinIcon(int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        g.setColor(new Color(0xD4AF37));
        g.fillOval(0, 0, size, size);
        g.setColor(new Color(0xA07A14));
        // The stroke is never thinner than 1 pixel at small sizes.
        g.setStroke(new BasicStroke(Math.max(1f, size / 24f)));
        // A 1-pixel inset keeps the outline inside the image bounds.
        g.drawOval(1, 1, size - 2, size - 2);

        g.setColor(new Color(0x462E00));
        g.setFont(new Font(Font.SERIF, Font.BOLD, (int) Math.round(size * 0.62)));
        FontMetrics fm = g.getFontMetrics();
        // The baseline is the top of a vertically centred text box plus the ascent.
        String pound = "\u00A3";
        g.drawString(pound, (size - fm.stringWidth(pound)) / 2,
                (size - fm.getHeight()) / 2 + fm.getAscent());

        // The badge sits flush in the bottom-right corner. At size 16, b is 9 and the badge covers
        // 7 to 16 on both axes.
        int b = (int) Math.round(size * 0.56);
        int bx = size - b;
        int by = size - b;
        g.setColor(Color.WHITE);
        // A white ring one pixel wider separates the badge from the coin.
        g.fillOval(bx - 1, by - 1, b + 2, b + 2);
        g.setColor(new Color(0x1E963C));
        g.fillOval(bx, by, b, b);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(Math.max(1.5f, b / 7f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Path2D tick = new Path2D.Float();
        tick.moveTo(bx + b * 0.22, by + b * 0.54);
        tick.lineTo(bx + b * 0.42, by + b * 0.74);
        tick.lineTo(bx + b * 0.80, by + b * 0.28);
        g.draw(tick);

        g.dispose();
        return img;
    }
}
