package com.zalreren.cashure.ui;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.zalreren.cashure.YearProjection;

/** The program's main window. */
public final class MainFrame extends JFrame {

    /** The growth, inflation and real-growth series of the growth chart: lines and hover text. */
    static final Color growthColor = ScenarioCatalog.equityColor;
    static final Color inflationColor = ScenarioCatalog.cumulativeColor;
    static final Color realGrowthColor = ScenarioCatalog.dataColor;
    static final Color equityColor = ScenarioCatalog.equityColor;
    static final Color cumulativeColor = ScenarioCatalog.cumulativeColor;
    static final Color dataColor = ScenarioCatalog.dataColor;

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

    /** The rows from {@code startAge} on: the page of results that starts at that age. */
    static List<YearProjection> withAgeFrom(List<YearProjection> rows, int startAge) {
        return rows.stream().filter(row -> row.age >= startAge).toList();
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
