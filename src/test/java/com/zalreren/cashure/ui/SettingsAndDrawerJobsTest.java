/*
 * Runs the main window once for the whole class, then drives the edit drawer, the settings dialog
 * and the licence issue panel through their named components. Two preference nodes are snapshotted
 * before launch and rebuilt afterwards. Before that rebuild, the static settings (theme, list
 * order, detail level, font size) are set back through their own setters, so the live state and
 * the stored values agree again. Work on components happens inside onEdt. Clicks that open modal
 * dialogs are answered by a Swing timer, which keeps firing inside the modal loop.
 */
package com.zalreren.cashure.ui;

import static com.zalreren.cashure.ui.Edt.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalreren.cashure.DetailLevel;
import com.zalreren.cashure.FontSize;
import com.zalreren.cashure.Theme.ThemeMode;
import com.zalreren.cashure.licence.LicenceCodec;
import com.zalreren.cashure.licence.LicenceIssuerTest;
import com.zalreren.cashure.licence.LicenceKey;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The edit drawer, the settings dialog and licence issuing, in the main window; run under Xvfb. */
@Timeout(60)
class SettingsAndDrawerJobsTest {

    /**
     * The detail-level and theme preference nodes; their index here matches the snapshot index in
     * saved.
     */
    private static final Preferences[] NODES = {Preferences.userNodeForPackage(DetailLevel.class),
            Preferences.userNodeForPackage(ThemeManager.class)};
    /**
     * One snapshot map per node, in the same order as NODES.
     */
    private static final List<Map<String, String>> saved = new ArrayList<>();
    private static MainFrame frame;

    @TempDir static Path folder;

    @BeforeAll
    static void startBehindTheCheck() throws Exception {
        for (Preferences node : NODES) {
            Map<String, String> values = new HashMap<>();
            for (String key : node.keys()) values.put(key, node.get(key, null));
            saved.add(values);
        }
        // Points saving at the temp folder before the app starts, so its autosave never reaches
        // the real folder.
        System.setProperty("cashure.scenarioFolder", folder.toString());
        ThemeManager.init();
        MainFrame.launchApp();
        // Reuses the other test class's helper to show the window and get the frame.
        frame = ScenarioJobsTest.shown();
    }

    @AfterAll
    static void restore() throws Exception {
        // The stored names are read back into enums; when a key was absent, HIGH and DEFAULT are
        // used.
        DetailLevel level = DetailLevel.valueOf(saved.get(0).getOrDefault("detailLevel", "HIGH"));
        FontSize size = FontSize.valueOf(saved.get(0).getOrDefault("fontSizeLevelV2", "DEFAULT"));
        // The setters run before the nodes are rebuilt; anything they store is then replaced by
        // the snapshot.
        onEdt(() -> {
            for (Window window : Window.getWindows()) window.dispose();
            ThemeManager.setMode(ThemeMode.LIGHT);
            ListOrder.setSortMode(ListOrder.SortMode.CHART);
            DetailLevel.setLevel(level);
            FontSize.setLevel(size);
            return null;
        });
        for (int i = 0; i < NODES.length; i++) {
            NODES[i].clear();
            saved.get(i).forEach(NODES[i]::put);
        }
    }

    /**
     * Unlike the showing-only search in ScenarioJobsTest, this walks hidden components too, the
     * root included.
     */
    private static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container box) for (Component c : box.getComponents()) found.addAll(all(c, type));
        return found;
    }

    private static <T extends Component> T named(Component root, Class<T> type, String name) {
        // Fails with the missing name, so a renamed component shows plainly in the test report.
        return all(root, type).stream().filter(c -> name.equals(c.getName())).findFirst().orElseThrow(() -> new AssertionError(name));
    }

    private static AbstractButton button(Component root, String text) {
        return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow(() -> new AssertionError(text));
    }

    /** Clicks {@code text} in the next modal dialog, from a timer, as a user would. */
    private static void answerNextDialog(String text) {
        // The timer fires on the event thread every 50 ms and keeps firing inside a modal dialog's
        // event loop, so it can answer the dialog.
        Timer timer = new Timer(50, null);
        timer.addActionListener(e -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isModal() && d.isShowing()) {
                    // Stopped before the click, so it answers exactly one dialog.
                    timer.stop();
                    button(d, text).doClick();
                }
        });
        timer.start();
    }

    @Test
    void theDrawerMovesBetweenPeopleAndTabsAndDeletesAPersonOnlyOnceConfirmed() throws Exception {
        PlanInputsPanel plan = frame.plan();
        JTabbedPane people = onEdt(() -> {
            // High detail shows every tab, which the tab-title check relies on.
            DetailLevel.setLevel(DetailLevel.HIGH);
            button(plan.personToggleRow, "+ Add Person").doClick();
            plan.slots[0].firstName.setText("Alex");
            // Fires the field's action so the name is taken up and titles the person's tab.
            plan.slots[0].firstName.postActionEvent();
            button(plan.personToggleRow, "+ Add Partner").doClick();
            plan.slots[1].firstName.setText("Sam");
            plan.slots[1].firstName.postActionEvent();
            // The drawer is whatever sits in the EAST region of the content pane's BorderLayout.
            Component drawer = ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.EAST);
            return all(drawer, JTabbedPane.class).get(0);
        });
        assertEquals(List.of("Alex", "Sam"), onEdt(() -> List.of(people.getTitleAt(0), people.getTitleAt(1))));
        // Adding the partner selects the partner's tab.
        assertEquals(1, people.getSelectedIndex());
        onEdt(() -> {
            people.setSelectedIndex(0);
            // A person's sub-tabs are the first child of that person's page.
            JTabbedPane tabs = (JTabbedPane) ((JComponent) people.getSelectedComponent()).getComponent(0);
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.setSelectedIndex(i);
                titles.add(tabs.getTitleAt(i));
                // Each selected sub-tab must really be on screen, not just selected.
                assertTrue(tabs.getSelectedComponent().isShowing());
            }
            assertEquals(List.of("Personal", "Assets", "Debts & Loans", "Strategy"), titles);
            people.setSelectedIndex(1); // Sam opens on the sub-tab last chosen
            // Index 3 is Strategy, the last sub-tab picked in the loop above.
            assertEquals(3, ((JTabbedPane) ((JComponent) people.getSelectedComponent()).getComponent(0)).getSelectedIndex());
            assertTrue(plan.growthScenario.isShowing());
            return null;
        });

        // The answer is armed before the click, since the click blocks until the modal question
        // closes.
        answerNextDialog("Cancel");
        onEdt(() -> { button(frame, "Delete Sam…").doClick(); return null; });
        // Cancel leaves both people in place.
        assertEquals(2, onEdt(people::getTabCount));
        answerNextDialog("Delete");
        onEdt(() -> { people.setSelectedIndex(0); button(frame, "Delete Alex…").doClick(); return null; });
        assertEquals(List.of("Sam"), onEdt(() -> List.of(people.getTitleAt(0))));
        // Deleting the first person moves the partner into slot 0 and empties slot 1.
        assertEquals("Sam", plan.slots[0].firstName.getText());
        assertFalse(plan.slots[1].filled);
        // button() throws when it finds nothing, so this checks that the add-partner button is
        // back.
        onEdt(() -> button(plan.personToggleRow, "+ Add Partner"));
    }

    @Test
    void theSettingsDialogChangesTakeEffectAndShowNoLicenceSection() throws Exception {
        PlanInputsPanel plan = frame.plan();
        JDialog dialog = onEdt(() -> {
            // Fixed starting values, so each change below can be seen as a change.
            ThemeManager.setMode(ThemeMode.LIGHT);
            DetailLevel.setLevel(DetailLevel.HIGH);
            ListOrder.setSortMode(ListOrder.SortMode.CHART);
            FontSize.setLevel(FontSize.DEFAULT);
            // Returns while the dialog is showing, so it can be picked from the open windows.
            plan.showSettingsDialog(frame.getRootPane());
            for (Window w : Window.getWindows()) if (w instanceof JDialog d && d.isShowing()) return d;
            return null;
        });
        JTabbedPane tabs = onEdt(() -> all(dialog, JTabbedPane.class).get(0));
        // The background and font size are taken before any change, to compare after.
        var background = onEdt(() -> frame.getContentPane().getBackground());
        int fontSize = onEdt(() -> button(frame, "Settings").getFont().getSize());
        onEdt(() -> {
            named(dialog, AbstractButton.class, "themeDark").doClick();
            named(dialog, AbstractButton.class, "listOrderAmount").doClick();
            named(dialog, AbstractButton.class, "detailLow").doClick();
            // The slider's value is the FontSize ordinal.
            named(dialog, JSlider.class, "textSizeSlider").setValue(FontSize.LARGER.ordinal());
            return null;
        });
        onEdt(() -> null); // the detail-level listeners' queued refresh
        assertEquals(ThemeMode.DARK, ThemeManager.currentMode());
        assertNotEquals(background, onEdt(() -> frame.getContentPane().getBackground()));
        assertTrue(ListOrder.isAmountOrder());
        // NODES[1] is the theme node, which stores the list order by name.
        assertEquals("AMOUNT", NODES[1].get("listOrder", null));
        assertEquals(DetailLevel.LOW, DetailLevel.current());
        assertEquals(1, onEdt(tabs::getTabCount)); // Tax shows from Medium detail up
        assertEquals(FontSize.LARGER, FontSize.getLevel());
        // A larger text size must grow the fonts already in the window.
        assertTrue(onEdt(() -> button(frame, "Settings").getFont().getSize()) > fontSize);
        onEdt(() -> { named(dialog, AbstractButton.class, "detailHigh").doClick(); return null; });
        onEdt(() -> null);
        // Back at high detail, Tax comes back as the second tab.
        assertEquals("Tax", onEdt(() -> tabs.getTitleAt(1)));
        // No licence is entered, so the licence section isn't there.
        assertTrue(onEdt(() -> all(dialog, JComponent.class).stream().noneMatch(c -> "licenceSummary".equals(c.getName())
                || "licenceEnterNew".equals(c.getName()))));
    }

    @Test
    void theIssuePanelSignsAVerifiableLicenceLogsItAndShowsItsErrors(@TempDir Path keys) throws Exception {
        // Writes a signing key protected by the passphrase "secret" and keeps the pair to verify
        // with later.
        KeyPair pair = LicenceIssuerTest.writeKey(keys, "secret".toCharArray());
        // The request code the panel expects, made from a machine id.
        String code = LicenceKey.fromMachineId("4C4C4544-0042-3510-8052-B4C04F4E4D32");
        LicenceIssuePanel panel = onEdt(LicenceIssuePanel::new);
        // The licence panel reads its key location from the issue panel, so both look at the same
        // folder.
        LicencePanel licences = onEdt(() -> new LicencePanel(panel::getKeyLocationPath));
        JTable granted = onEdt(() -> {
            // Refreshes the granted list whenever the issue panel reports a change.
            panel.setOnChange(licences::refresh);
            named(panel, JTextComponent.class, "issueEmail").setText("jo@example.com");
            named(panel, JTextComponent.class, "issueKeyLocation").setText(keys.toString());
            return all(licences.grantedPanel(), JTable.class).get(0);
        });
        // Changes only the fourth character to another letter, so the code stays the same length
        // but is wrong.
        String typo = code.substring(0, 3) + (code.charAt(3) == 'A' ? 'B' : 'A') + code.substring(4);
        assertTrue(issue(panel, code, "guess").contains("The passphrase doesn't open this key file."));
        assertTrue(issue(panel, typo, "secret").contains("That request code isn't right"));
        // Neither failed try adds a granted licence.
        assertEquals(0, onEdt(granted::getRowCount));
        assertTrue(issue(panel, code, "secret").contains("made and logged to issued-licences.csv"));

        String reply = onEdt(() -> named(panel, JTextArea.class, "issueReply").getText());
        // The licence is the reply line that starts with the RPL1. prefix.
        String line = reply.lines().filter(l -> l.startsWith("RPL1.")).findFirst().orElseThrow();
        // The issued licence must verify against the public half of the key pair written above.
        assertTrue(LicenceCodec.verifyLicence(LicenceCodec.parseLicence(line), pair.getPublic()));
        // After one good issue the log holds two lines, so the failed tries logged nothing.
        assertEquals(2, Files.readAllLines(keys.resolve("issued-licences.csv")).size());
        // Column 1 of the granted table holds the email the licence was issued to.
        assertEquals(List.of(1, "jo@example.com"), onEdt(() -> List.of(granted.getRowCount(), granted.getValueAt(0, 1))));
    }

    /** Fills the code and passphrase, presses Generate and returns the status once signing is done. */
    private static String issue(LicenceIssuePanel panel, String code, String passphrase) throws Exception {
        AbstractButton generate = onEdt(() -> {
            named(panel, JTextComponent.class, "issueRequestCode").setText(code);
            named(panel, JTextComponent.class, "issuePassphrase").setText(passphrase);
            AbstractButton b = named(panel, AbstractButton.class, "issueGenerate");
            // Starts signing; the button stays disabled until it is done.
            b.doClick();
            return b;
        });
        // Polls every 25 ms for up to 200 tries, about 5 s, until Generate is enabled again.
        for (int i = 0; i < 200 && !onEdt(generate::isEnabled); i++) Thread.sleep(25);
        // Gives an empty string when the status component isn't a label.
        return onEdt(() -> named(panel, JComponent.class, "issueStatus") instanceof javax.swing.JLabel l ? l.getText() : "");
    }
}
