/*
 * Builds the licence administration view: a panel listing each licence-related file with its path
 * and whether it exists, plus two read-only tables of issued and revoked licences. refresh() is
 * the single update path. It rereads the file statuses through the suppliers registered by
 * addFileRow, reloads the issued-licences log and the revocation notes, and refills both table
 * models and their notes. The tables from grantedPanel and revokedPanel share the models held
 * here, so a refresh from either tab updates both. The key location comes from the constructor's
 * supplier and is asked again on every refresh, so the view follows a newly chosen key.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.licence.IssuedLicences;
import com.zalreren.cashure.licence.LicenceData;
import com.zalreren.cashure.licence.LicenceStore;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Shows where the licence files live, whether they exist, and the tables of issued and revoked
 * licences.
 */
final class LicencePanel {

    /**
     * refresh adds six values to each row, matched to these six headers by position.
     */
    private static final String[] GRANTED_COLUMNS =
            {"Licence", "Email", "Machine", "Issued", "Expires", "Status"};
    private static final String[] REVOKED_COLUMNS =
            {"Licence", "Email", "Machine", "Issued", "Expires", "Note"};
    /**
     * Applied by index in buildTable to both tables; its length must not exceed either table's
     * column count, or getColumn throws.
     */
    private static final int[] COLUMN_WIDTHS = {90, 190, 150, 80, 80, 90};

    /** Resolves the chosen key file or folder; null when none is chosen. */
    private final Supplier<Path> keyFolder;

    /**
     * Both models are created once and refilled in place by refresh, so tables built from them
     * stay current.
     */
    private final DefaultTableModel grantedModel = createModel(GRANTED_COLUMNS);

    private final DefaultTableModel revokedModel = createModel(REVOKED_COLUMNS);

    /**
     * Explanatory notes above the tables; {@link #refresh()} rewrites their text in place.
     */
    private final FormComponents.WrappingLabel grantedNote = createNote("grantedLicencesNote");

    private final FormComponents.WrappingLabel revokedNote = createNote("revokedLicencesNote");

    LicencePanel(Supplier<Path> keyFolder) {
        this.keyFolder = keyFolder;
        // Field initialisers have already run, so the models, the notes and the still-empty
        // fileRows exist. This fills both tables and notes before any view is built, while
        // updateFileRows finds no rows yet.
        refresh();
    }

    /**
     * One licence file entry: its caption, the read-only field showing the path, the status label,
     * and the suppliers of the path and the status text.
     */
    private record FileRow(String caption, JTextField fieldText, JLabel textField,
            Supplier<String> statusLabel, Supplier<String> statusSupplier) {}

    /**
     * Filled by addFileRow during buildPanel and walked by updateFileRows on each refresh.
     */
    private final List<FileRow> fileRows = new ArrayList<>();

    /**
     * Lays out seven file rows, each taking two grid rows (caption at row*2, path at row*2+1), so
     * they use grid rows 0 to 13, then closes with an explanatory note.
     */
    JComponent buildPanel() {

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        // Folder holding the editable sources of the public key and the revoked-licence list.
        Path resourcesDir = Path.of("tools", "licence-resources");

        // The key supplier may name a folder or the key file itself: a folder such as keys
        // resolves to keys/licence-private.enc, and any other path is used as is. Both lambdas
        // call the supplier each time, so a new choice shows on the next refresh.
        addFileRow(panel, 0, "Private key (signs licences)", () -> {
            Path keyFolder = this.keyFolder.get();
            if (keyFolder == null) return "";
            Path keyFile = Files.isDirectory(keyFolder) ? keyFolder.resolve("licence-private.enc") : keyFolder;
            return keyFile.toString();
        }, () -> {
            Path keyFolder = this.keyFolder.get();
            if (keyFolder == null) return "not chosen yet";
            Path keyFile = Files.isDirectory(keyFolder) ? keyFolder.resolve("licence-private.enc") : keyFolder;
            return Files.isRegularFile(keyFile) ? "found" : "not found";
        });
        // A null log path means no key is chosen. A chosen key with no log file beside it reads
        // "none yet" rather than "not found".
        addFileRow(panel, 1, "Issued-licences log", () -> {
            Path path = IssuedLicences.issuedLicencesFile(this.keyFolder.get());
            return path == null ? "" : path.toString();
        }, () -> {
            Path path = IssuedLicences.issuedLicencesFile(this.keyFolder.get());
            return path == null ? "not chosen yet" : Files.isRegularFile(path) ? "found" : "none yet";
        });
        // These relative paths resolve against the process's working directory, so they report
        // found only when the app runs from the folder that holds tools.
        addFileRow(panel, 2, "Public key the app trusts (editable source)",
                () -> resourcesDir.resolve("public-keys.properties").toString(),
                () -> Files.isRegularFile(resourcesDir.resolve("public-keys.properties")) ? "found" : "not found");
        addFileRow(panel, 3, "Revoked licences (editable source)",
                () -> resourcesDir.resolve("revoked-licences.txt").toString(),
                () -> Files.isRegularFile(resourcesDir.resolve("revoked-licences.txt")) ? "found" : "not found");

        // Resolved once when the panel is built; the suppliers below reuse it.
        Path storeDir = LicenceStore.defaultDirectory();
        addFileRow(panel, 4, "This PC's licence (all users)",
                () -> storeDir.resolve("licence.txt").toString(),
                () -> Files.isRegularFile(storeDir.resolve("licence.txt")) ? "found" : "not found");
        addFileRow(panel, 5, "Last-run date (clock check)",
                () -> storeDir.resolve("last-seen.txt").toString(),
                () -> Files.isRegularFile(storeDir.resolve("last-seen.txt")) ? "found" : "not found");
        // A fixed text with a fixed status: nothing here checks the registry.
        addFileRow(panel, 6, "This user's licence copy",
                () -> "HKEY_CURRENT_USER\\Software\\JavaSoft\\Prefs\\com\\zalreren\\cashure\\licence",
                () -> "registry fallback");

        FormComponents.WrappingLabel note = new FormComponents.WrappingLabel(
                "Edit the public key and revoked-licences files above, then run "
                + "tools\\licence.cmd obscure and rebuild for the change to reach users (they ship "
                + "obscured, not as plain text -- see " + resourcesDir + "\\README.txt). The "
                + "registry key holds the values licence, lastSeenEpochDay and integrityMac.");
        note.setFont(Theme.font(Font.PLAIN, 11));
        note.setForeground(CardListPanel.SUBTLE_TEXT);
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        // Any row past 13 puts the note last; the gap of empty grid rows takes no space.
        g.gridy = 100;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.weightx = 1.0;
        g.anchor = GridBagConstraints.WEST;
        g.insets = new Insets(8, 0, 0, 0);
        panel.add(note, g);

        // Fills the new fields and status labels now rather than waiting for the next refresh.
        updateFileRows();
        return panel;
    }

    /**
     * Registers the row so later refreshes update it; nothing is read from the suppliers until
     * updateFileRows runs.
     */
    private void addFileRow(JPanel panel, int row, String caption,
            Supplier<String> pathSupplier, Supplier<String> statusSupplier) {
        JTextField pathField = new JTextField();
        pathField.setEditable(false);
        pathField.setName("licenceFile" + row);
        pathField.setFont(Theme.font(Font.PLAIN, 12));
        JLabel status = new JLabel(" ");
        status.setFont(Theme.font(Font.PLAIN, 11));
        status.setForeground(CardListPanel.SUBTLE_TEXT);
        JLabel label = new JLabel(caption);
        label.setFont(Theme.font(Font.PLAIN, 12));
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = row * 2;
        g.gridx = 0;
        g.anchor = GridBagConstraints.WEST;
        // Only the first row has no top gap, so later rows sit 6 pixels apart.
        g.insets = new Insets(row == 0 ? 0 : 6, 0, 2, 0);
        g.fill = GridBagConstraints.HORIZONTAL;
        g.weightx = 1.0;
        // The caption and its status sit on one line, above the path field.
        JPanel captionRow = new JPanel(new BorderLayout(8, 0));
        captionRow.setOpaque(false);
        captionRow.add(label, BorderLayout.WEST);
        captionRow.add(status, BorderLayout.CENTER);
        panel.add(captionRow, g);
        g.gridy = row * 2 + 1;
        g.insets = new Insets(0, 0, 0, 0);
        panel.add(pathField, g);
        fileRows.add(new FileRow(caption, pathField, status, pathSupplier, statusSupplier));
    }

    /**
     * statusLabel supplies the path and statusSupplier the status text. An empty path shows a
     * placeholder and no tooltip.
     */
    private void updateFileRows() {
        for (FileRow row : fileRows) {
            String path = row.statusLabel().get();
            row.fieldText().setText(path.isEmpty() ? "(choose your key file above)" : path);
            row.fieldText().setCaretPosition(0); // show the start of a long path
            row.fieldText().setToolTipText(path.isEmpty() ? null : path);
            row.textField().setText(row.statusSupplier().get());
        }
    }

    /**
     * The <em>Licences granted</em> tab: one row per licence in the issued-licences log (newest
     * first), with its status.
     */
    JComponent grantedPanel() {
        return buildTable(grantedModel, grantedNote, "grantedLicences");
    }

    /** The <em>Revoked licences</em> tab: the current revocation list, annotated from the log. */
    JComponent revokedPanel() {
        return buildTable(revokedModel, revokedNote, "revokedLicences");
    }

    /**
     * Rereads everything from disk and rebuilds both tables from scratch. The granted note gets
     * new text on every branch, including the error branch.
     */
    void refresh() {
        updateFileRows();

        LocalDate today = LocalDate.now();
        Map<String, String> revoked = LicenceData.loadRevocationNotes();
        grantedModel.setRowCount(0);
        List<IssuedLicences.LicenceRecord> issued = new ArrayList<>();
        Path log = IssuedLicences.issuedLicencesFile(keyFolder.get());
        // The log is read before the null check. If reading throws, addAll never runs, so issued
        // stays empty and neither table gets details from the log.
        try {
            issued.addAll(IssuedLicences.readLicences(log));
            if (log == null) {
                grantedNote.setHtmlText("Choose your key file above to list the licences "
                        + "you have issued.");
            } else if (!Files.isRegularFile(log)) {
                grantedNote.setHtmlText("No licences issued yet: there is no "
                        + log.getFileName() + " beside the key file.");
            } else {
                grantedNote.setHtmlText(issued.size() + (issued.size() == 1 ? " licence" : " licences")
                        + " issued (newest first; the log's location is under Licence and key files below).");
            }
        } catch (IOException ex) {
            grantedNote.setHtmlText("Couldn't read the issued-licences log: " + ex.getMessage());
        }
        // Reversal puts the log's last line first, which the note calls newest first, and
        // putIfAbsent then keeps that last-written record for each id. For example, log lines A1
        // then A2 for id A reverse to A2, A1, and A2 is kept.
        Collections.reverse(issued);
        // The newest record for each id wins — the revoked table borrows its details from there,
        // when something got issued under that id.
        Map<String, IssuedLicences.LicenceRecord> latestById = new LinkedHashMap<>();
        for (IssuedLicences.LicenceRecord record : issued) {
            latestById.putIfAbsent(record.getLicenceId(), record);
            // Revocation wins over expiry: a revoked licence past its expiry date still shows
            // Revoked.
            String status = revoked.containsKey(record.getLicenceId()) ? "Revoked"
                    : record.isExpiredOn(today) ? "Expired" : "Active";
            grantedModel.addRow(new Object[]{record.getLicenceId(), record.getLicensee(),
                    record.getEmail(), record.getIssuedOn(), expiryLabel(record), status});
        }

        revokedModel.setRowCount(0);
        // Follows the revocation map's own order. An id with no record in the log, or with no
        // note, shows an en dash in those cells.
        for (Map.Entry<String, String> entry : revoked.entrySet()) {
            IssuedLicences.LicenceRecord record = latestById.get(entry.getKey());
            revokedModel.addRow(new Object[]{entry.getKey(),
                    record == null ? "\u2013" : record.getLicensee(),
                    record == null ? "\u2013" : record.getEmail(),
                    record == null ? "\u2013" : record.getIssuedOn(),
                    record == null ? "\u2013" : expiryLabel(record),
                    entry.getValue().isEmpty() ? "\u2013" : entry.getValue()});
        }
        // The count picks the wording: 1 gives "1 licence is", 2 gives "2 licences are".
        revokedNote.setHtmlText(revoked.isEmpty()
                ? "No licences are revoked. To revoke one, add its id (and a note after a #) to "
                    + "revoked-licences.txt in tools/licence-resources, run tools\\licence.cmd "
                    + "obscure, then build and ship a new release: a revocation only takes effect "
                    + "in builds that contain it."
                : revoked.size() + (revoked.size() == 1 ? " licence is" : " licences are")
                    + " revoked in this build. Add more in revoked-licences.txt "
                    + "(tools/licence-resources), run tools\\licence.cmd obscure, and ship a new "
                    + "release: a revocation only takes effect in builds that contain it.");
    }

    /**
     * Perpetual records never reach getExpiresOn.
     */
    private static String expiryLabel(IssuedLicences.LicenceRecord record) {
        return record.isPerpetual() ? "Never" : record.getExpiresOn().toString();
    }

    private JComponent buildTable(DefaultTableModel model,
            FormComponents.WrappingLabel note, String name) {
        JTable table = new JTable(model);
        table.setName(name);
        // With auto-resize off, the preferred widths below stay as set, and the scroll pane
        // scrolls sideways when the columns outgrow it.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getTableHeader().setReorderingAllowed(false);
        Font rowFont = Theme.font(Font.PLAIN, 12);
        table.setFont(rowFont);
        table.getTableHeader().setFont(Theme.semiBoldFont(12));
        // Row height follows the chosen font.
        table.setRowHeight(table.getFontMetrics(rowFont).getHeight() + 6);
        for (int i = 0; i < COLUMN_WIDTHS.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(COLUMN_WIDTHS[i]);
        }
        JScrollPane scroll = new JScrollPane(table);
        scroll.setName(name + "Scroll");
        // Sized for six rows.
        int scrollHeight = table.getTableHeader().getPreferredSize().height
                + 6 * table.getRowHeight() + 4;
        // The height adds the header, six rows and 4 pixels: a 24-pixel header and 22-pixel rows
        // give 24 + 132 + 4 = 160. The narrow width leaves width to the layout, and the equal
        // minimum stops the layout squeezing the table below six rows.
        scroll.setPreferredSize(new Dimension(50, scrollHeight));
        scroll.setMinimumSize(new Dimension(50, scrollHeight));

        JButton refresh = new JButton("Refresh");
        refresh.setName(name + "Refresh");
        // Rebuilds both tables, not only the one beside this button, because refresh refills both
        // shared models.
        refresh.addActionListener(e -> refresh());
        JPanel south = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        south.setOpaque(false);
        south.add(refresh);

        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.setOpaque(false);
        panel.add(note, BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);
        panel.add(south, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Starts with no rows and refuses every edit, so cells change only through refresh.
     */
    private static DefaultTableModel createModel(String[] columns) {
        return new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) { return false; }
        };
    }

    /**
     * The single-space text is replaced by the constructor's refresh, which sets both notes on
     * every path.
     */
    private static FormComponents.WrappingLabel createNote(String name) {
        FormComponents.WrappingLabel note = new FormComponents.WrappingLabel(" ");
        note.setName(name);
        note.setFont(Theme.font(Font.PLAIN, 11));
        note.setForeground(CardListPanel.SUBTLE_TEXT);
        return note;
    }
}
