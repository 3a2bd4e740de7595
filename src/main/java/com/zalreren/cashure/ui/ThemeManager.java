/*
 * Chooses between dark and light FlatLaf modes and pushes the app's palette into FlatLaf's extra
 * defaults. init reads the mode from a system property or the stored preference and applies it
 * once. applyMode persists a new choice, rebuilds the defaults, reinstalls FlatLaf, refreshes
 * every window and every component registered through track, and then rebuilds HTML label and
 * button views. Registered components are held weakly in a copy-on-write list, so each refresh
 * iterates a fixed snapshot even if track runs meanwhile.
 */
package com.zalreren.cashure.ui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.basic.BasicHTML;

public final class ThemeManager {
    private ThemeManager() {}
    /** Accent stays consistent across modes. */
    static final Color accentColor = Theme.themeColor(com.zalreren.cashure.Theme.TEAL);

    /** Active mode: the -Dcashure.themeMode override wins over the saved preference. */
    static com.zalreren.cashure.Theme.ThemeMode currentMode() {
        // Example: -Dcashure.themeMode=Dark gives DARK whatever the preference says. Any value
        // other than "dark" in any case, such as "blue", gives LIGHT. With neither the property
        // nor a preference, the default is "dark".
        String forced = System.getProperty("cashure.themeMode");
        String chosen = forced != null ? forced
                : Preferences.userNodeForPackage(ThemeManager.class).get("theme", "dark");
        return "dark".equalsIgnoreCase(chosen) ? com.zalreren.cashure.Theme.ThemeMode.DARK : com.zalreren.cashure.Theme.ThemeMode.LIGHT;
    }

    /** Initializes the saved look and feel and applies the palette. Call once at startup. */
    public static void init() {
        // The mode must be set first, because applyLafDefaults reads it to choose the palette and
        // the FlatLaf variant.
        com.zalreren.cashure.Theme.setMode(currentMode());
        applyLafDefaults();
        AppIcons.applyWindowIcons();
        UiScaler.installScaling();
        FocusRing.install();
        ListOrder.initialise();
    }

    /** Switches mode at runtime: persists the choice, swaps the LAF, and refreshes every open window. */
    public static void setMode(com.zalreren.cashure.Theme.ThemeMode mode) {
        applyMode(mode, true);
    }

    static void applyMode(com.zalreren.cashure.Theme.ThemeMode mode, boolean persist) {
        // Re-selecting the active mode returns at once, so nothing is persisted or refreshed.
        if (mode == com.zalreren.cashure.Theme.getMode()) return;
        if (persist) {
            try {
                // Stored as "dark" or "light" under the same "theme" key that currentMode reads. A
                // -Dcashure.themeMode setting still overrides it on the next start.
                Preferences.userNodeForPackage(ThemeManager.class).put("theme", mode == com.zalreren.cashure.Theme.ThemeMode.DARK ? "dark" : "light");
            } catch (RuntimeException ignored) {
                // Preference store unavailable; the switch still applies for this session.
            }
        }
        com.zalreren.cashure.Theme.setMode(mode);
        applyLafDefaults();
        // After FlatLaf refreshes its windows, the tracked loop also covers registered components
        // that may not be in any window at that moment.
        FlatLaf.updateUI();
        AppIcons.applyWindowIcons();
        // Refresh the tracked component trees, then their HTML renderers.
        for (WeakReference<JComponent> ref : trackedComponents) {
            JComponent component = ref.get();
            if (component != null) SwingUtilities.updateComponentTreeUI(component);
        }
        // HTML views are rebuilt only after every tree has its new UI, so they are built against
        // the new fonts and colors.
        refreshWindows();
        for (WeakReference<JComponent> ref : trackedComponents) {
            JComponent component = ref.get();
            if (component != null) updateHtmlRenderer(component);
        }
    }

    /** Re-pushes the palette into FlatLaf's global defaults and refreshes every tracked component tree. */
    static void refreshAll() {
        // Unlike applyMode, this leaves the mode, the window icons and the HTML views as they are.
        applyLafDefaults();
        FlatLaf.updateUI();
        for (WeakReference<JComponent> ref : trackedComponents) {
            JComponent component = ref.get();
            if (component != null) SwingUtilities.updateComponentTreeUI(component);
        }
    }

    /** Registers a component, held weakly, whose tree is refreshed on a theme switch. */
    static void track(JComponent component) {
        // Null is ignored. Tracking the same component twice adds two entries, and it is refreshed
        // twice.
        if (component != null) trackedComponents.add(new WeakReference<>(component));
    }

    /** The panels currently registered via track(), skipping entries that have been collected. */
    static List<JComponent> liveComponents() {
        // Returns a fresh list holding strong references, safe to iterate while tracking
        // continues.
        List<JComponent> live = new ArrayList<>();
        for (WeakReference<JComponent> ref : trackedComponents) {
            JComponent component = ref.get();
            if (component != null) live.add(component);
        }
        return live;
    }

    /** Rebuilds the HTML renderers of every window and every tracked component. */
    static void refreshAllHtml() {
        // Windows go first, then tracked components, so a tracked component inside a window is
        // rebuilt twice.
        refreshWindows();
        for (JComponent component : liveComponents()) {
            updateHtmlRenderer(component);
        }
    }

    /** Components registered through track(), held weakly so retired panels can be collected. */
    private static final List<WeakReference<JComponent>> trackedComponents =
            new CopyOnWriteArrayList<>();

    /** Rebuilds the HTML renderers in every window. */
    private static void refreshWindows() {
        for (Window window : Window.getWindows()) updateHtmlRenderer(window);
    }

    /** Rebuilds the HTML view of labels and buttons whose text starts with "<html" in any case,
     *  recursing into containers. */
    private static void updateHtmlRenderer(Component component) {
        // Only the text of a JLabel or AbstractButton is examined; every other component is just
        // recursed into.
        String text = component instanceof JLabel label ? label.getText()
                : component instanceof AbstractButton button ? button.getText() : null;
        // A case-insensitive check on the first five characters: "<HTML><b>x" matches, but "
        // <html>" with a leading space does not.
        if (text != null && text.regionMatches(true, 0, "<html", 0, 5)) {
            // The cast holds because both JLabel and AbstractButton extend JComponent.
            BasicHTML.updateRenderer((JComponent) component, text);
            component.repaint();
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) updateHtmlRenderer(child);
        }
    }

    private static void applyLafDefaults() {
        boolean dark = com.zalreren.cashure.Theme.isDark();
        // Keys starting with '@' are FlatLaf variables that other properties refer to, plain keys
        // set UI defaults directly, and values starting with '$' copy another key's value.
        Map<String, String> defaults = new HashMap<>();
        // One accent color.
        defaults.put("@accentColor", toHex(accentColor));
        // Base surfaces follow the active palette.
        if (dark) {
            defaults.put("@background", toHex(Theme.background));
            defaults.put("@foreground", toHex(Theme.foreground));
            defaults.put("@componentBackground", toHex(Theme.componentBackground));
            defaults.put("@selectionForeground", toHex(Theme.selectionForeground));
            defaults.put("@disabledText", toHex(Theme.disabledText));
            // Base buttons to one surface so secondary buttons read as a single tone.
            defaults.put("Button.background", "#262D37");
            defaults.put("Button.hoverBackground", "#2E3642");
            defaults.put("Button.pressedBackground", "#38414E");
            defaults.put("Panel.background", toHex(Theme.background));
            defaults.put("ComboBox.background", toHex(Theme.componentBackground));
            defaults.put("PopupMenu.background", "#262D37");
            defaults.put("Separator.foreground", toHex(Theme.separator));
            defaults.put("TabbedPane.background", toHex(Theme.background));
            defaults.put("TabbedPane.underlineColor", toHex(accentColor));
        } else {
            // Light mode overrides only the foreground here; its other surfaces keep
            // FlatLightLaf's own values.
            defaults.put("@foreground", toHex(Theme.foreground));
        }

        // Soften geometry for a modern look.
        defaults.put("Component.arc", "8");
        defaults.put("Button.arc", "8");
        defaults.put("TextComponent.arc", "6");
        defaults.put("CheckBox.arc", "4");

        // Shared component border colour; focus uses the accent.
        defaults.put("Component.borderColor", toHex(Theme.border));
        defaults.put("Component.focusedBorderColor", toHex(accentColor));

        // Buttons: accent border on hover; focus keeps the normal border and background.
        defaults.put("Button.borderColor", toHex(Theme.border));
        defaults.put("Button.hoverBorderColor", toHex(accentColor));
        // These '$' references make a focused button reuse its normal border and background, so
        // focus does not recolor it.
        defaults.put("Button.focusedBorderColor", "$Button.borderColor");
        defaults.put("Button.focusedBackground", "$Button.background");
        defaults.put("Button.default.focusedBorderColor", "$Button.default.borderColor");
        defaults.put("Button.default.focusedBackground", "$Button.default.background");

        // Selected tab: accent as an underline.
        defaults.put("TabbedPane.selectedForeground", toHex(accentColor));
        defaults.put("TabbedPane.underlineColor", toHex(accentColor));
        defaults.put("TabbedPane.inactiveUnderlineColor", toHex(accentColor));
        defaults.put("TabbedPane.tabSelectionHeight", "2");
        defaults.put("TabbedPane.hoverColor", toHex(Theme.hover));

        // Tooltip colors and UI delegate.
        defaults.put("ToolTip.background", com.zalreren.cashure.Theme.toHex(com.zalreren.cashure.Theme.CREAM));
        defaults.put("ToolTip.foreground", com.zalreren.cashure.Theme.toHex(com.zalreren.cashure.Theme.ROSE));
        defaults.put("ToolTipUI", WrappingToolTipUI.class.getName());

        // Rounded scroll bar thumbs.
        defaults.put("ScrollBar.thumbArc", "999");
        defaults.put("ScrollBar.thumbInsets", "2,2,2,2");
        // The scroll bar thumb colors are chosen per mode, unlike the shared geometry keys above.
        defaults.put("ScrollBar.thumb", dark ? "#3A4350" : "#C5CDDB");
        defaults.put("ScrollBar.hoverThumbColor", dark ? "#4A5563" : "#A9B4C8");
        defaults.put("ScrollBar.pressedThumbColor", dark ? "#5A6676" : "#8F9CB5");

        // -Dcashure.theme=<file> overrides any of these defaults from a properties file.
        String themeFile = System.getProperty("cashure.theme");
        // The file is read after all built-in entries, so its keys replace any of them and can add
        // new ones, with values trimmed. A file that fails to open or parse contributes nothing;
        // the error goes to standard error and the built-in defaults stay.
        if (themeFile != null) {
            Properties palette = new Properties();
            try (InputStream in = Files.newInputStream(Paths.get(themeFile))) {
                palette.load(in);
                for (String name : palette.stringPropertyNames())
                    defaults.put(name, palette.getProperty(name).trim());
            } catch (IOException | RuntimeException e) {
                System.err.println("Ignoring unreadable theme file " + themeFile + ": " + e);
            }
        }
        // Put before setup so the installed look and feel takes it as the default font.
        UIManager.put("defaultFont", new FontUIResource(Theme.font(Font.PLAIN, 12)));
        // The extra defaults must be registered before setup, which installs the look and feel
        // that applies them.
        FlatLaf.setGlobalExtraDefaults(defaults);
        if (dark) FlatDarkLaf.setup();
        else FlatLightLaf.setup();
    }

    private static String toHex(Color color) {
        // Alpha is dropped. For example, Color(255,128,0) becomes "#FF8000".
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }
}
