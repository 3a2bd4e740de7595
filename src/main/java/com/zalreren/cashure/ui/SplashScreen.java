/*
 * Shows a borderless window with splash.png, loaded from beside this class, and closes it on
 * request. show builds the window on the event dispatch thread and waits for it, recording the
 * window and the time it appeared in static fields. hide, queued on the event thread, reads those
 * fields and disposes the window once a 1.5-second minimum has passed. Any failure leaves window
 * null, which makes hide do nothing.
 */
package com.zalreren.cashure.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** The startup splash window. */
public final class SplashScreen {
    private SplashScreen() {}

    private static JWindow window;
    private static long shownAt;

    /** Shows the splash image centred on screen. */
    public static void show() {
        BufferedImage image = loadSplashImage();
        // A missing or unreadable image means no splash at all.
        if (image == null) return;
        Runnable create = () -> {
            try {
                JWindow splash = new JWindow();
                JComponent content = new JComponent() {
                    @Override
                    protected void paintComponent(Graphics g) {
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                        // The image is drawn at the component's size, which matches the image
                        // because the preferred size equals it.
                        g2.drawImage(image, 0, 0, getWidth(), getHeight(), null);
                        g2.dispose();
                    }
                };
                content.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
                splash.setContentPane(content);
                splash.pack();
                splash.setLocationRelativeTo(null);
                // The splash cannot take keyboard focus from other windows.
                splash.setFocusableWindowState(false);
                splash.setVisible(true);
                // Painting now, instead of waiting for a queued repaint, shows the image even if
                // the event thread stays busy afterwards.
                content.paintImmediately(0, 0, content.getWidth(), content.getHeight());
                window = splash;
                shownAt = System.currentTimeMillis();
            } catch (RuntimeException e) {
                // No display (headless) or broken rendering: skip the splash, app still runs.
                window = null;
            }
        };
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                create.run();
            } else {
                // invokeAndWait blocks the caller until the window exists, so a later hide finds
                // it.
                SwingUtilities.invokeAndWait(create);
            }
        } catch (Exception ignored) {
            // No splash this run.
        }
    }

    /** Closes the splash once it has been on screen for at least 1.5 seconds. */
    public static void hide() {
        SwingUtilities.invokeLater(() -> {
            JWindow splash = window;
            if (splash == null) return;
            // The field is cleared first, so a second hide call finds null and returns.
            window = null;
            // Hiding 400 ms after showing starts a 1100 ms timer. Hiding at 2000 ms gives -500,
            // and the window closes at once.
            long remaining = 1500 - (System.currentTimeMillis() - shownAt);
            if (remaining <= 0) {
                splash.dispose();
                return;
            }
            Timer close = new Timer((int) remaining, e -> splash.dispose());
            // Fires once; the timer is not restarted.
            close.setRepeats(false);
            close.start();
        });
    }

    private static BufferedImage loadSplashImage() {
        try (InputStream in = SplashScreen.class.getResourceAsStream("splash.png")) {
            // A missing resource gives a null stream and returns null instead of throwing.
            return in == null ? null : ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }

}
