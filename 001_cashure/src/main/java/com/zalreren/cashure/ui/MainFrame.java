package com.zalreren.cashure.ui;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** The program's main window. */
public final class MainFrame extends JFrame {

    /** Created by launchApp and shown by showMainFrame, both on the event thread. */
    private static MainFrame window;

    private MainFrame() {
        super("Cashure");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(Theme.scaledDimension(1280, 800));
        setLocationRelativeTo(null);
        // AppIcons.applyWindowIcons covers only the windows already open.
        setIconImages(AppIcons.appIconImages());
        // A theme or text-size change refreshes and rescales the tracked window's tree.
        ThemeManager.track(getRootPane());
    }

    /** Builds the main window once the licence check has passed. Called on the main thread. */
    public static void launchApp() {
        runOnEventThread(() -> window = new MainFrame());
    }

    /** Shows the main window and closes the splash screen. Called on the main thread. */
    public static void showMainFrame() {
        runOnEventThread(() -> {
            window.setVisible(true);
            // Nothing else closes the splash when start-up succeeds.
            SplashScreen.hide();
        });
    }

    /** Runs {@code action} on the event thread and waits for it to finish. */
    private static void runOnEventThread(Runnable action) {
        try {
            SwingUtilities.invokeAndWait(action);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
