package com.zalreren.cashure.licence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Read-only access to the {@code issued-licences.csv} ledger of issued licences.
 */
public final class IssuedLicences {

    /** One row of {@code issued-licences.csv}. */
    public record LicenceRecord(String licenceId, String licensee, String email,
                                LocalDate issuedOn, LocalDate expiresOn, String notes) {

        public boolean isPerpetual() { return expiresOn == null; }

        /** True when a fixed-term licence has lapsed as of {@code today}. */
        public boolean isExpiredOn(LocalDate today) {
            return expiresOn != null && expiresOn.isBefore(today);
        }

        public String getLicenceId() { return licenceId; }
        public String getLicensee() { return licensee; }
        public String getEmail() { return email; }
        public LocalDate getIssuedOn() { return issuedOn; }
        public LocalDate getExpiresOn() { return expiresOn; }
    }

    /**
     * Resolve the ledger path: inside the given directory, or beside the
     * given file.
     */
    public static Path issuedLicencesFile(Path privateKeyFile) {
        // A null path gives a null ledger path, which readLicences treats as an empty ledger.
        if (privateKeyFile == null) return null;
        // A directory is used as it is. For a file, its parent is taken after making the path
        // absolute, so a bare filename resolves against the working directory.
        Path directory = Files.isDirectory(privateKeyFile) ? privateKeyFile
                : privateKeyFile.toAbsolutePath().getParent();
        return directory == null ? null : directory.resolve("issued-licences.csv");
    }

    /** Parse the ledger. Returns an empty list if the file doesn't exist yet. */
    public static List<LicenceRecord> readLicences(Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) return List.of();
        List<LicenceRecord> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            List<String> f = parseCsvLine(line);
            // Skips rows with fewer than five fields, rows whose first cell is exactly
            // "licenseId", and rows with a blank id.
            if (f.size() < 5 || f.get(0).equals("licenseId") || f.get(0).isBlank()) continue; // header / blank
            try {
                out.add(new LicenceRecord(
                        f.get(0), f.get(1), f.get(2), LocalDate.parse(f.get(3)),
                        f.get(4).isBlank() ? null : LocalDate.parse(f.get(4)),
                        f.size() > 5 ? f.get(5) : ""));
            } catch (DateTimeParseException ignored) {
                // skip rows with malformed dates rather than aborting the whole read
            }
        }
        return out;
    }

    /** RFC 4180-style split honouring double-quoted fields with "" escapes. */
    static List<String> parseCsvLine(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQuotes) {
                // Inside quotes, a doubled quote becomes one literal quote. Example: "a""b" parses
                // to a"b.
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cur.append('"'); i++;            // escaped quote
                } else if (c == '"') {
                    inQuotes = false;
                } else {
                    cur.append(c);
                }
            } else if (c == '"') {
                // A quote may open mid-field, and the quote character itself is never kept.
                inQuotes = true;
            } else if (c == ',') {
                fields.add(cur.toString()); cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        // The last field is always added, so an empty line yields one empty field and a trailing
        // comma yields a trailing empty field.
        fields.add(cur.toString());
        return fields;
    }
}
