/*
 * Builds a form that turns a request code, an email address, a licence length and a key file plus
 * passphrase into a signed licence, then shows the reply email with copy and mail buttons. The
 * constructor lays out the inputs, and the Generate button starts generate, which reads every
 * input on the event thread and hands them to a SwingWorker that calls LicenceIssuer.issueLicence.
 * The worker's done method fills the reply area, enables the reply buttons, remembers the key
 * location in user preferences and reports success or the error in the status label. The onChange
 * hook lets the owner react when the key location is edited or browsed to, or a licence is made.
 */
package com.zalreren.cashure.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

import com.zalreren.cashure.licence.LicenceIssuer;

/**
 * The "issue a licence" tab: turns a request code into a signed licence and
 * shows the reply ready to send back. Signing runs on a
 * {@link javax.swing.SwingWorker} off the EDT, and the passphrase array is
 * overwritten with zeros in a {@code finally} block once it has been used.
 */
final class LicenceIssuePanel extends JPanel {

    // inputs
    private final JTextField requestCodeField = new JTextField(22);
    private final JTextField emailField = new JTextField(22);
    private final JRadioButton daysButton = new JRadioButton("Days:", true),
            perpetualButton = new JRadioButton("Never expires");
    private final JSpinner dayCountSpinner = new JSpinner(new SpinnerNumberModel(365, 1, 36_500, 1));
    private final JTextField keyLocationField = new JTextField(22);
    private final JPasswordField passphraseField = new JPasswordField(22);
    private final JButton generateButton = new JButton("Generate licence");
    private final FormComponents.WrappingLabel statusLabel = new FormComponents.WrappingLabel(" ");

    // the last issued licence, ready to act on
    private final JTextArea replyArea = new JTextArea(9, 30);
    private final JButton copyButton = new JButton("Copy reply"), mailButton = new JButton("Email reply...");
    private LicenceIssuer.IssuedLicence issuedLicence;

    // run when the key location field loses focus or is browsed to, and after
    // a licence is made
    private Runnable onChange = () -> {};

    /** Sets what runs after key-location changes, or after a licence is made. */
    void setOnChange(Runnable onChange) {
        // A null hook is replaced by a no-op, so the focus, browse and success paths can run
        // onChange without checking.
        this.onChange = onChange == null ? () -> {} : onChange;
    }

    /** The configured key file/folder location (as typed/loaded): may be blank or invalid. */
    Path getKeyLocationPath() {
        String text = keyLocationField.getText().trim();
        // Path.of throws an unchecked exception for text the file system cannot parse; that case
        // and a blank field both give null.
        try { return text.isEmpty() ? null : Path.of(text); } catch (RuntimeException e) { return null; }
    }

    LicenceIssuePanel() {
        super(new GridBagLayout());
        setOpaque(false);

        requestCodeField.setName("issueRequestCode");
        requestCodeField.setToolTipText("The request code the other person's app shows (Step 1 of its licence window)");
        emailField.setName("issueEmail");
        emailField.setToolTipText("Their email address: it is written into the licence and shown in their Settings");

        daysButton.setName("issueDays");
        perpetualButton.setName("issuePerpetual");
        dayCountSpinner.setName("issueDayCount");
        ButtonGroup lengthGroup = new ButtonGroup();
        lengthGroup.add(daysButton);
        lengthGroup.add(perpetualButton);
        // Only the Days choice uses the spinner, so the spinner is enabled only while that button
        // is selected.
        daysButton.addActionListener(_ -> dayCountSpinner.setEnabled(true));
        perpetualButton.addActionListener(_ -> dayCountSpinner.setEnabled(false));
        JPanel lengthRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        lengthRow.setOpaque(false);
        lengthRow.add(daysButton);
        lengthRow.add(dayCountSpinner);
        lengthRow.add(perpetualButton);

        keyLocationField.setName("issueKeyLocation");
        // Starts from the saved preference, else from the LicenceKeys folder in the home
        // directory, else blank.
        keyLocationField.setText(loadKeyLocation());
        keyLocationField.setToolTipText("Your licence-private.enc file, or the folder it is in (keep it outside OneDrive)");
        keyLocationField.addFocusListener(new FocusAdapter() {
            // Runs the hook only when the field loses focus, not on every keystroke.
            @Override public void focusLost(FocusEvent e) { onChange.run(); }
        });
        JButton browseButton = new JButton("Browse...");
        browseButton.setName("issueKeyBrowse");
        browseButton.addActionListener(_ -> browseKeyLocation());
        JPanel keyRow = new JPanel(new GridBagLayout());
        keyRow.setOpaque(false);
        GridBagConstraints rc = new GridBagConstraints();
        rc.fill = GridBagConstraints.HORIZONTAL;
        // The field takes all the spare width; the browse button is reset to zero weight so it
        // keeps its natural size.
        rc.weightx = 1;
        keyRow.add(keyLocationField, rc);
        rc.weightx = 0;
        rc.insets = new Insets(0, 6, 0, 0);
        keyRow.add(browseButton, rc);

        passphraseField.setName("issuePassphrase");
        passphraseField.setToolTipText("The key file's passphrase. It is used to sign this licence and is not stored");

        // form layout: label in column 0, field in column 1
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(0, 0, 6, 8);
        int y = 0;
        // Each call fills one label/field row and returns the next free row index, so rows stack
        // in the order written here.
        y = addFormRow(gc, y, "Request code", requestCodeField);
        y = addFormRow(gc, y, "Their email", emailField);
        y = addFormRow(gc, y, "Lasts", lengthRow);
        y = addFormRow(gc, y, "Key file", keyRow);
        y = addFormRow(gc, y, "Passphrase", passphraseField);
        generateButton.setName("issueGenerate");
        generateButton.addActionListener(_ -> generate());
        statusLabel.setName("issueStatus");
        // Hidden until the first showStatus call; the single space keeps the label from having
        // zero height once shown.
        statusLabel.setVisible(false);
        JPanel generateRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        generateRow.setOpaque(false);
        generateRow.add(generateButton);
        // Column 1 puts the button under the input fields rather than under their labels.
        gc.gridx = 1;
        gc.gridy = y++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1;
        gc.insets = new Insets(2, 0, 6, 0);
        add(generateRow, gc);
        gc.gridx = 0;
        gc.gridy = y++;
        // The status message spans both columns so long messages can use the full width.
        gc.gridwidth = 2;
        gc.insets = new Insets(0, 0, 6, 0);
        add(statusLabel, gc);
        gc.gridwidth = 1;

        // the reply to mail back
        replyArea.setName("issueReply");
        replyArea.setEditable(false);
        replyArea.setLineWrap(true);
        replyArea.setWrapStyleWord(true);
        // Monospaced so the licence text lines up, at the same point size as the theme's 12-point
        // font.
        replyArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Theme.font(Font.PLAIN, 12).getSize()));
        replyArea.setToolTipText("The email to send them, with the licence in it");
        copyButton.setName("issueCopy");
        // Both reply buttons stay disabled until a licence has been issued, since there is nothing
        // to copy or mail before that.
        copyButton.setEnabled(false);
        copyButton.addActionListener(_ -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(replyArea.getText()), null));
        mailButton.setName("issueMail");
        mailButton.setEnabled(false);
        mailButton.addActionListener(_ -> emailReply());
        JPanel replyButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        replyButtons.setOpaque(false);
        replyButtons.add(copyButton);
        replyButtons.add(mailButton);

        JScrollPane replyScroll = new JScrollPane(replyArea);
        replyScroll.setName("issueReplyScroll");
        replyScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        replyScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // a small minimum width, keeping the preferred height
        Dimension replySize = replyScroll.getPreferredSize();
        // When the panel is narrower than its preferred width, GridBagLayout falls back to minimum
        // sizes; a 50-pixel minimum width lets the reply area shrink sideways while keeping its
        // preferred height.
        replyScroll.setMinimumSize(new Dimension(50, replySize.height));
        gc.gridx = 0;
        gc.gridy = y++;
        gc.gridwidth = 2;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1;
        gc.insets = new Insets(0, 0, 6, 0);
        add(replyScroll, gc);
        // Reuses the reply area's two-column span and full-width fill, one row further down.
        gc.gridy = y;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(0, 0, 0, 0);
        add(replyButtons, gc);
    }

    /**
     * Mutates the shared constraints, so any field set here (gridwidth, weightx, fill) stays in
     * force for the caller's later add calls unless reset.
     */
    private int addFormRow(GridBagConstraints gc, int y, String labelText, Component field) {
        gc.gridx = 0;
        gc.gridy = y;
        gc.gridwidth = 1;
        gc.weightx = 0;
        gc.fill = GridBagConstraints.NONE;
        add(new JLabel(labelText), gc);
        gc.gridx = 1;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        add(field, gc);
        return y + 1;
    }

    /** Reads the inputs, then issues on a background worker. */
    private void generate() {
        // Capture everything on the EDT, before going off-thread.
        LocalDate today = LocalDate.now();
        // Null means no expiry; otherwise the spinner's day count, between 1 and 36,500, is added
        // to today, so 365 gives the date one year of days ahead.
        LocalDate expiresOn = perpetualButton.isSelected() ? null
                : today.plusDays(((Number) dayCountSpinner.getValue()).longValue());
        // A blank field gives a null key location to the issuer.
        Path keyLocation = keyLocationField.getText().isBlank() ? null : Path.of(keyLocationField.getText().trim());
        // getPassword hands back a fresh array; this copy is the one the worker overwrites after
        // use.
        char[] passphrase = passphraseField.getPassword();
        final String requestCode = requestCodeField.getText();
        final String email = emailField.getText();

        // Disabling the button stops a second signing from starting while one is running; done
        // re-enables it whatever the outcome.
        generateButton.setEnabled(false);
        showStatus("Signing...", false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        new SwingWorker<LicenceIssuer.IssuedLicence, Void>() {
            @Override protected LicenceIssuer.IssuedLicence doInBackground()
                    throws IOException, GeneralSecurityException {
                try {
                    // All inputs were captured above on the event thread, so the background thread
                    // reads no Swing components.
                    return LicenceIssuer.issueLicence(keyLocation, passphrase, email, requestCode,
                            expiresOn, "standard", "k1", null, today);
                } finally {
                    Arrays.fill(passphrase, '\0'); // runs whether signing succeeds, throws, or never signs
                }
            }

            // done runs back on the event thread, so it may update the components directly.
            @Override protected void done() {
                setCursor(Cursor.getDefaultCursor());
                generateButton.setEnabled(true);
                try {
                    LicenceIssuer.IssuedLicence issued = get();
                    issuedLicence = issued;
                    replyArea.setText(issued.getEmailBody());
                    replyArea.setCaretPosition(0); // read the email from its start
                    copyButton.setEnabled(true);
                    mailButton.setEnabled(true);
                    // The key location is only remembered after a successful signing, so a wrong
                    // path is not saved.
                    saveKeyLocation(keyLocationField.getText().trim()); // remember for next time
                    onChange.run();
                    showStatus("Licence " + issued.getLicence().description() + " made and logged to "
                            + issued.getPath().getFileName(), false);
                } catch (InterruptedException e) {
                    // Re-asserts the interrupt flag rather than swallowing it; no status is shown
                    // in this case.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // Argument, security and I/O failures are shown by their own message alone;
                    // any other cause is shown with its full toString after a fixed prefix.
                    boolean userError = cause instanceof IllegalArgumentException
                            || cause instanceof GeneralSecurityException
                            || cause instanceof IOException;
                    showStatus(userError ? cause.getMessage()
                            : ("Couldn't make the licence: " + cause), true);
                }
            }
        }.execute();
    }

    private void showStatus(String text, boolean isError) {
        // The wrapping label takes the message as HTML text; shown in the error colour or the
        // subtle colour.
        statusLabel.setHtmlText(text);
        statusLabel.setForeground(isError ? Theme.ERROR : CardListPanel.SUBTLE_TEXT);
        statusLabel.setVisible(true);
        // Revalidation is needed because the label may have just become visible or changed height.
        revalidate();
        repaint();
    }

    private void browseKeyLocation() {
        String current = keyLocationField.getText().trim();
        // Opens in the folder containing the current entry; with a blank field or no parent, null
        // makes the chooser use its default directory.
        JFileChooser chooser = new JFileChooser(
                current.isEmpty() ? null : new File(current).getParentFile());
        chooser.setDialogTitle("Your licence key file (or the folder it is in)");
        int files = JFileChooser.FILES_AND_DIRECTORIES;
        chooser.setFileSelectionMode(files);
        // Cancelling leaves the field and hook untouched; only an approved choice updates the
        // field and runs onChange.
        if (chooser.showDialog(this, "Use this") == JFileChooser.APPROVE_OPTION) {
            keyLocationField.setText(chooser.getSelectedFile().getPath());
            onChange.run();
        }
    }

    /**
     * Opens the default mail client with their email address and the licence
     * already filled in; shows an error status if that fails.
     */
    private void emailReply() {
        // Nothing has been issued yet, so there is no reply to mail.
        if (issuedLicence == null) return;
        String subject = "Your Cashure licence";
        try {
            String recipient = issuedLicence.getLicence().email();
            // The recipient, subject and body are each percent-encoded before being joined into
            // one mailto URI, so characters such as spaces, ampersands and line breaks in the body
            // cannot break the query.
            Desktop.getDesktop().mail(URI.create("mailto:" + encodeForMailto(recipient)
                    + "?subject=" + encodeForMailto(subject)
                    + "&body=" + encodeForMailto(issuedLicence.getEmailBody())));
        } catch (Exception e) {
            // Any failure, including a desktop without mail support or a malformed URI, ends here
            // with a hint to copy the reply instead.
            showStatus("Couldn't open your email program: use Copy reply and paste it into an email.", true);
        }
    }

    /** Percent-encodes for a {@code mailto:} query; URLEncoder's {@code +} for spaces becomes {@code %20}. */
    private static String encodeForMailto(String value) {
        // For "a b+c", URLEncoder gives "a+b%2Bc" and the replace gives "a%20b%2Bc"; a literal
        // plus is already %2B, so only the plus that stands for a space is changed.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The saved key location, if any. */
    private static String loadKeyLocation() {
        try {
            // Read from this package's node in the user's preferences, under one fixed key; a
            // missing key gives the empty default.
            String saved = Preferences.userNodeForPackage(LicenceIssuePanel.class)
                    .get("licenceKeyLocation", "");
            if (!saved.isBlank()) return saved;
        } catch (RuntimeException ignored) {}
        // otherwise the LicenceKeys folder in the home directory, if it exists; else blank
        Path convention = Path.of(System.getProperty("user.home"), "LicenceKeys");
        // Files.isDirectory returns false for a missing folder, so the field then starts blank.
        return Files.isDirectory(convention) ? convention.toString() : "";
    }

    private static void saveKeyLocation(String location) {
        try {
            // A failure to save is ignored; the location is then just not offered next time.
            Preferences.userNodeForPackage(LicenceIssuePanel.class).put("licenceKeyLocation", location);
        } catch (RuntimeException ignored) {}
    }
}
