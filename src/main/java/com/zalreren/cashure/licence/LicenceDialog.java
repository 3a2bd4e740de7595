package com.zalreren.cashure.licence;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The licence-facing user interface: the Swing dialog where a licence is
 * entered, the periodic recheck of the stored licence, and the notice shown
 * as a licence nears expiry.
 */
public final class LicenceDialog {

    /**
     * Written on the event thread and read from any thread through getCurrentLicence.
     */
    private static volatile LicenceData currentLicence;
    private static Timer recheckTimer;

    /**
     * Runs the startup licence check. Returns true when a valid licence is in
     * place; it can then be read with {@link #getCurrentLicence}.
     *
     * <p>If the stored licence is not valid, a dialog explains and offers
     * activation against this machine's request code. If the user exits or no
     * valid licence is entered, this returns false.
     */
    public static boolean checkLicence() {
        return validateLicence(LicenceValidator.createDefault());
    }

    /** Core of {@link #checkLicence()} for a given validator. */
    static boolean validateLicence(LicenceValidator validator) {
        // A one-element array lets the lambda hand its result back to this thread.
        final boolean[] result = new boolean[1];
        runOnEventThread(() -> result[0] = acceptLicence(validator));
        // Success also requires that a licence is actually set.
        return result[0] && getCurrentLicence() != null;
    }

    /** Null when no valid licence is in place. */
    public static LicenceData getCurrentLicence() { return currentLicence; }

    private static boolean acceptLicence(LicenceValidator validator) {
        LicenceValidator.LicenceResult verdict = validator.checkStored();
        if (!verdict.isValid()) {
            // The failed verdict's message becomes the dialog headline. Closing or choosing Exit
            // returns false.
            verdict = showLicenceDialog(validator, verdict.status().message, "Exit");
            if (verdict == null || !verdict.isValid()) return false;
        }
        currentLicence = verdict.licence();

        // Expiry is judged by the validator's own day, the same clock it validates with.
        String warning = expiryWarning(verdict.licence(), LocalDate.ofEpochDay(validator.todayEpochDay()));
        if (warning != null) {
            JOptionPane.showMessageDialog(null, warning, "Cashure – Licence", JOptionPane.INFORMATION_MESSAGE);
        }
        // Rechecking starts only once a valid licence has been accepted.
        scheduleRecheck(validator);
        return currentLicence != null;
    }

    // Rechecks the stored licence every 30 minutes unless cashure.noFocus is set.
    private static void scheduleRecheck(LicenceValidator validator) {
        // Setting this system property turns off periodic rechecks entirely.
        if (Boolean.getBoolean("cashure.noFocus")) return;
        // Any earlier timer is stopped, so repeated scheduling never leaves two running.
        if (recheckTimer != null) recheckTimer.stop();
        // A Swing Timer repeats by default and fires on the event thread, so recheckLicence can
        // open its dialog directly.
        recheckTimer = new Timer(1800000,
                e -> recheckLicence(validator));
        recheckTimer.start();
    }

    private static void recheckLicence(LicenceValidator validator) {
        LicenceValidator.LicenceResult verdict = validator.checkStored();
        if (verdict.isValid()) {
            currentLicence = verdict.licence();
            return;
        }
        // The timer stops before the modal dialog opens, so further ticks cannot stack more
        // dialogs while it is showing.
        if (recheckTimer != null) recheckTimer.stop();
        verdict = showLicenceDialog(validator, verdict.status().message, "Exit");
        if (verdict != null && verdict.isValid()) {
            currentLicence = verdict.licence();
            scheduleRecheck(validator);
            return;
        }
        // Ends the whole application when the stored licence fails and no valid one is entered.
        System.exit(0);
    }

    /**
     * Opens the licence dialog so a new licence can be entered on demand.
     * Returns true if a valid licence was entered; false if cancelled or the
     * code didn't verify.
     */
    public static boolean promptNewLicence() {
        final boolean[] accepted = new boolean[1];
        runOnEventThread(() -> {
            // Uses a fresh default validator. Cancelling leaves the current licence and the
            // recheck timer as they were.
            LicenceValidator.LicenceResult verdict = showLicenceDialog(LicenceValidator.createDefault(),
                    "Paste your new licence below, or Cancel to keep the current one.", "Cancel");
            if (verdict != null && verdict.isValid()) {
                currentLicence = verdict.licence();
                accepted[0] = true;
            }
        });
        return accepted[0];
    }

    /**
     * Returns the notice to show when a fixed-term licence has 14 days or
     * fewer left, or null when there's nothing to report (no licence, a
     * perpetual licence, or plenty of time left).
     */
    static String expiryWarning(LicenceData licence, LocalDate today) {
        if (licence == null || licence.isPerpetual()) return null;
        long daysLeft = licence.daysUntilExpiry(today);
        // Example: 15 days left gives null, 14 gives "in 14 days", 1 gives "in 1 day", and 0 or
        // fewer gives "today".
        if (daysLeft > 14) return null;
        String timing = daysLeft <= 0 ? "today" : "in " + daysLeft + (daysLeft == 1 ? " day" : " days");
        return "Your licence expires " + timing + " (" + licence.getExpiresAt() + ").\n"
                + "Email sales@licensing.example for a renewal, then paste it in under\n"
                + "Settings → General → Licence → Enter a new licence.";
    }

    /** Human-readable licensee and expiry line. */
    public static String licenceSummary(LicenceData licence, LocalDate today) {
        if (licence == null) return "";
        String expiry;
        if (licence.isPerpetual()) {
            expiry = "never expires";
        } else {
            long daysLeft = licence.daysUntilExpiry(today);
            // A negative count reads as expired and zero as today.
            if (daysLeft < 0) expiry = "expired " + licence.getExpiresAt();
            else expiry = "expires " + licence.getExpiresAt() + " ("
                    + (daysLeft == 0 ? "today" : daysLeft + (daysLeft == 1 ? " day left" : " days left")) + ")";
        }
        return "Licensed to " + licence.getUserEmail() + " – " + expiry;
    }

    /**
     * Shared activation dialog, used by both the startup check and the
     * on-demand prompt. Returns null if the user closed it or chose
     * {@code cancelLabel}, the new verdict if they activated. This method only
     * presents the dialog and returns the user's choice.
     */
    private static LicenceValidator.LicenceResult showLicenceDialog(LicenceValidator validator, String headline, String cancelLabel) {
        // A null machine id hides the request-code steps and disables both the paste area and
        // Activate.
        final String machineId = validator.machineId();
        final LicenceValidator.LicenceResult[] result = new LicenceValidator.LicenceResult[1];

        // The dialog is modal with no owner. setVisible blocks until dispose, so result[0] is
        // settled once it returns.
        JDialog dialog = new JDialog((Frame) null, "Cashure – Licence", true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(BorderFactory.createEmptyBorder(16, 18, 8, 18));

        body.add(htmlLabel("<b>" + headline + "</b>"));
        body.add(Box.createVerticalStrut(10));

        JLabel error = new JLabel(" ");
        error.setForeground(new Color(0xc0, 0x39, 0x2b));
        JButton activateButton = new JButton("Activate");
        JTextArea pasteArea = new JTextArea(4, 40);

        if (machineId == null) {
            body.add(htmlLabel("Cashure can only be licensed on Windows."));
            activateButton.setEnabled(false);
        } else {
            body.add(htmlLabel("<b>Step 1.</b> Email this request code to <b>sales@licensing.example</b> to receive a licence for this computer:"));
            body.add(Box.createVerticalStrut(6));

            JTextField codeField = new JTextField(machineId);
            codeField.setEditable(false);
            codeField.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));

            JButton copyButton = new JButton("Copy");
            copyButton.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(machineId), null));

            JButton emailButton = new JButton("Email request…");
            emailButton.addActionListener(e -> emailRequest(dialog, machineId));

            JPanel row = new JPanel(new BorderLayout(6, 0));
            row.add(codeField, BorderLayout.CENTER);
            JPanel copyButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            copyButtons.add(copyButton);
            copyButtons.add(emailButton);     // prefills the address and a request-code-included body
            row.add(copyButtons, BorderLayout.EAST);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            body.add(row);

            body.add(Box.createVerticalStrut(14));
            body.add(htmlLabel("<b>Step 2.</b> Paste the licence you receive back:"));
            body.add(Box.createVerticalStrut(6));
        }

        pasteArea.setLineWrap(true);
        pasteArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        pasteArea.setEnabled(machineId != null);
        JScrollPane pasteScroll = new JScrollPane(pasteArea);
        pasteScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(pasteScroll);
        body.add(Box.createVerticalStrut(6));

        error.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(error);

        activateButton.addActionListener(e -> {
            LicenceValidator.LicenceResult v = validator.activate(pasteArea.getText());
            if (v.isValid()) {
                result[0] = v;
                dialog.dispose();
            } else {
                // The html wrapper lets a long message wrap, and pack resizes the dialog to fit
                // it.
                error.setText("<html>" + v.status().message + "</html>");
                dialog.pack();
            }
        });
        JButton cancelButton = new JButton(cancelLabel);
        cancelButton.addActionListener(e -> dialog.dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        buttons.add(activateButton);
        buttons.add(cancelButton);

        dialog.getContentPane().add(body, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(activateButton);

        // A zero minimum height lets pack choose the height while the width stays at least 560.
        dialog.setMinimumSize(new Dimension(560, 0));
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);

        return result[0];
    }

    private static JLabel htmlLabel(String html) {
        // The fixed-width div makes Swing wrap the label text at 480 pixels.
        JLabel label = new JLabel("<html><div style='width:480px'>" + html + "</div></html>");
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /**
     * Opens the user's default mail client with the sales address, subject, and
     * body (including the request code) pre-filled, via a mailto: URI. If that
     * fails, shows a message asking the user to send the code themselves.
     */
    private static void emailRequest(JDialog dialog, String machineId) {
        String subject = "Cashure licence request";
        String body = "Please send me a licence for Cashure.\n\nRequest code: " + machineId + "\n";
        try {
            URI mailto = URI.create("mailto:sales@licensing.example"
                    + "?subject=" + urlEncode(subject) + "&body=" + urlEncode(body));
            Desktop.getDesktop().mail(mailto);
        } catch (Exception unusable) {
            JOptionPane.showMessageDialog(dialog,
                    "Couldn't open your email program. Copy the request code and email it to\n"
                            + "sales@licensing.example yourself.",
                    "Cashure – Licence", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /** Percent-encodes for a mailto: query (space → %20, not '+', which shows literally). */
    private static String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Runs {@code action} on the AWT event dispatch thread: inline when already
     * on it, otherwise via invokeAndWait, blocking until it has finished.
     */
    private static void runOnEventThread(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(action);
        } catch (InterruptedException e) {
            // The interrupt flag is restored. The action may not have run, so callers see their
            // default false result.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            // An exception thrown by the action is unwrapped and rethrown inside an
            // IllegalStateException.
            throw new IllegalStateException(e.getCause());
        }
    }
}
