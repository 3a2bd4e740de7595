/*
 * Drives the running app's UI foundation end to end: the class starts the real main window in
 * light mode, then each test changes a shared setting (theme, text size level or tooltip kind) on
 * the event thread and checks the effect on live Swing components. Every Swing access goes through
 * onEdt, which runs the callable on the event thread and returns its value, so it also acts as a
 * wait. Each test restores what it changed in a finally block, and the user's stored theme is put
 * back after all tests.
 */
package com.zalreren.cashure.ui;

import static com.zalreren.cashure.ui.Edt.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalreren.cashure.FontSize;
import com.zalreren.cashure.Theme.ThemeMode;
import com.zalreren.cashure.ui.TooltipSettings.TooltipKind;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The UI foundation's jobs on the main window and real components; run under Xvfb. */
class UiFoundationTest {

    /**
     * ThemeManager stores the theme in this same node, so the tests read it here to check that a
     * switch is saved.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(ThemeManager.class);
    private static String savedTheme;

    @BeforeAll
    static void startLight() throws Exception {
        // Kept so restore can put back the user's own choice; null means the key was absent, and
        // restore removes it again.
        savedTheme = PREFS.get("theme", null);
        // Starting light makes the dark switch a visible change and gives a light colour to
        // compare against on the way back.
        PREFS.put("theme", "light");
        // The main window asks for a scenario folder unless one is given.
        System.setProperty("cashure.scenarioFolder", java.nio.file.Files.createTempDirectory("cashure").toString());
        // As Cashure.main does after the licence check.
        ThemeManager.init();
        MainFrame.launchApp();
        MainFrame.showMainFrame();
    }

    @AfterAll
    static void restore() throws Exception {
        // Disposes every window on the event thread, both the test hosts and the main frame,
        // before the preference is restored.
        onEdt(() -> {
            for (Window window : Window.getWindows()) window.dispose();
            return null;
        });
        if (savedTheme == null) PREFS.remove("theme");
        else PREFS.put("theme", savedTheme);
    }

    /**
     * Only a showing MainFrame counts, so a hidden or disposed frame fails the test.
     */
    private static JFrame mainWindow() {
        for (Window window : Window.getWindows())
            if (window instanceof MainFrame frame && frame.isShowing()) return frame;
        throw new AssertionError("the main window is not showing");
    }

    @Test
    void switchingToDarkRestylesTheOpenMainWindowAndIsSaved() throws Exception {
        JFrame frame = mainWindow();
        // The root pane must be registered with ThemeManager, or setMode would not reach it.
        assertTrue(ThemeManager.liveComponents().contains(frame.getRootPane()));
        assertEquals(7, frame.getIconImages().size());
        Color light = onEdt(() -> frame.getContentPane().getBackground());

        onEdt(() -> { ThemeManager.setMode(ThemeMode.DARK); return null; });
        assertEquals(new Color(0x14181E), onEdt(() -> frame.getContentPane().getBackground()));
        assertEquals("dark", PREFS.get("theme", null));
        assertEquals(ThemeMode.DARK, ThemeManager.currentMode());

        // Switching back to light lets the test compare against the colour captured above, and the
        // later tests also run in the light theme.
        onEdt(() -> { ThemeManager.setMode(ThemeMode.LIGHT); return null; });
        assertEquals(light, onEdt(() -> frame.getContentPane().getBackground()));
        assertEquals("light", PREFS.get("theme", null));
    }

    @Test
    void aTextSizeLevelRescalesTrackedComponentsWithoutDrift() throws Exception {
        FontSize saved = FontSize.getLevel();
        // Starting at the default level makes the 12-point font and the 100 by 20 size the
        // unscaled baseline.
        FontSize.setLevel(FontSize.DEFAULT, false);
        JLabel label = onEdt(() -> {
            JLabel l = new JLabel("State Pension");
            l.setFont(Theme.font(Font.PLAIN, 12));
            l.setPreferredSize(new Dimension(100, 20));
            JPanel panel = new JPanel();
            panel.add(l);
            // Tracking the panel is what lets a level change reach the label inside it.
            ThemeManager.track(panel);
            return l;
        });
        try {
            FontSize.setLevel(FontSize.HUGE, false);
            // HUGE scales by 1.5 here, so 12 becomes 18 and 100 by 20 becomes 150 by 30.
            assertEquals(18f, onEdt(() -> label.getFont().getSize2D()));
            assertEquals(new Dimension(150, 30), label.getPreferredSize());

            // Going back must give exactly 12 and 100 by 20, so scaling must start from the base
            // values each time and not from the last result.
            FontSize.setLevel(FontSize.DEFAULT, false);
            assertEquals(12f, onEdt(() -> label.getFont().getSize2D()));
            assertEquals(new Dimension(100, 20), label.getPreferredSize());
        } finally {
            FontSize.setLevel(saved, false);
            // Because onEdt waits, this empty task returns only after the restore's queued
            // event-thread work has run.
            onEdt(() -> null);
        }
    }

    @Test
    void aLongPlainTooltipWrapsOntoSeveralLines() throws Exception {
        JToolTip tip = onEdt(() -> new JLabel("Income").createToolTip());
        assertInstanceOf(WrappingToolTipUI.class, tip.getUI());
        // The height of a short tip on one line is the unit used to judge the wrap.
        int oneLine = onEdt(() -> {
            tip.setTipText("Your state pension starts at 67.");
            return tip.getPreferredSize().height;
        });
        Dimension wrapped = onEdt(() -> {
            tip.setTipText("The yearly amount you expect from the state pension, in today's money. "
                    .repeat(4));
            return tip.getPreferredSize();
        });
        // Long text is wrapped in HTML with a set body width, and that width is what makes it
        // break into lines.
        assertTrue(tip.getTipText().startsWith("<html><body style='width:"));
        assertTrue(wrapped.height >= 3 * oneLine, wrapped + " against one line of " + oneLine);
        assertTrue(wrapped.width < 3 * Theme.scaled(300));
    }

    @Test
    void aTooltipKindTurnedOffStaysHiddenUntilTurnedBackOn() throws Exception {
        JLabel input = new JLabel("Salary"), chart = new JLabel("Net worth");
        GrowthChart growth = onEdt(() -> {
            JPanel people = new JPanel();
            people.add(input);
            TooltipSettings.applyKind(people, TooltipKind.PEOPLE_INPUTS);
            GrowthChart g = new GrowthChart();
            JFrame host = new JFrame();
            host.add(people, "North");
            host.add(chart);
            host.add(g, "South");
            host.pack();
            host.setVisible(true);
            return g;
        });
        Callable<Boolean> hoverInput = () -> hover(input), hoverChart = () -> hover(chart);
        try {
            // With the people-inputs kind off, hovering the input turns the shared manager off and
            // hovering the chart turns it back on, so the setting is checked on every move.
            onEdt(() -> { TooltipSettings.setKindEnabled(TooltipKind.PEOPLE_INPUTS, false); return null; });
            assertFalse(onEdt(hoverInput));
            assertTrue(onEdt(hoverChart));
            assertFalse(onEdt(hoverInput));
            onEdt(() -> { TooltipSettings.setKindEnabled(TooltipKind.PEOPLE_INPUTS, true); return null; });
            assertTrue(ToolTipManager.sharedInstance().isEnabled());
            // A showing chart bubble of a kind turned off goes at once.
            growth.tipText = "Growth 6%";
            // Turning off the chart's kind must clear its text straight away.
            onEdt(() -> { TooltipSettings.setKindEnabled(TooltipKind.SETTINGS_CHARTS, false); return null; });
            assertEquals(null, growth.tipText);
        } finally {
            onEdt(() -> {
                // Every kind is switched back on, because these settings are shared with the other
                // tests.
                for (TooltipKind kind : TooltipKind.values()) TooltipSettings.setKindEnabled(kind, true);
                SwingUtilities.getWindowAncestor(growth).dispose();
                return null;
            });
        }
    }

    /** Moves the mouse over {@code c}; answers whether tooltips may show there. */
    private static boolean hover(JLabel c) {
        // The event has time 0, no modifiers, point (2, 2) inside the label, no clicks and no
        // popup trigger, and dispatching it runs the label's mouse listeners at once.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, 2, 2, 0, false));
        return ToolTipManager.sharedInstance().isEnabled();
    }
}
