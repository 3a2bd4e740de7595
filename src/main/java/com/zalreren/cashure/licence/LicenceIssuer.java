/*
 * Issues a licence in one pass. It checks the request code and the email, finds the Ed25519
 * private key and decrypts it with the passphrase, and builds a LicenceData with a random id and
 * the checksummed machine id. It then signs that through LicenceCodec, appends a CSV row to the
 * ledger, and returns the reply email together with the licence. Nothing is written before signing
 * succeeds, so a bad passphrase or key file leaves the ledger untouched.
 */
package com.zalreren.cashure.licence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The issuer's side of licensing: turns a request code into a signed licence string, logs it to
 * the {@code issued-licences.csv} ledger beside the key and words the reply email.
 *
 * <p>The private key file ({@code licence-private.enc}) is an Ed25519 key in PKCS#8
 * {@code EncryptedPrivateKeyInfo} form (DER bytes), encrypted with a password-based cipher the JDK
 * reads (for example PBES2 with HMAC-SHA256 and AES-256). The program never makes such a key.
 */
public final class LicenceIssuer {

    /** The key file's name when a folder is given. */
    static final String KEY_FILE_NAME = "licence-private.enc";

    private LicenceIssuer() {}

    /** What one issue produced: the reply email's text, the licence and the ledger it was logged to. */
    public static final class IssuedLicence {
        private final String emailBody;
        private final LicenceData licence;
        private final Path path;

        IssuedLicence(String emailBody, LicenceData licence, Path path) {
            this.emailBody = emailBody;
            this.licence = licence;
            this.path = path;
        }

        public String getEmailBody() { return emailBody; }
        public LicenceData getLicence() { return licence; }
        public Path getPath() { return path; }
    }

    /**
     * Signs a licence for {@code requestCode} with the key at {@code keyLocation} (the key file, or
     * the folder holding {@code licence-private.enc}) and appends it to the ledger beside the key.
     * {@code expiresOn} is null for a licence that never expires; {@code keyId} names the key in the
     * licence string; {@code notes} go into the ledger's notes column (null for none).
     */
    public static IssuedLicence issueLicence(Path keyLocation, char[] passphrase, String email,
                                             String requestCode, LocalDate expiresOn, String edition,
                                             String keyId, String notes, LocalDate today)
            throws IOException, GeneralSecurityException {
        // normalise gives null for a code it cannot accept, which becomes a message meant for the
        // issuer.
        String machine = LicenceKey.normalise(requestCode);
        if (machine == null) {
            throw new IllegalArgumentException("That request code isn't right: check it against the one their app shows.");
        }
        if (email == null || email.isBlank()) throw new IllegalArgumentException("Enter their email address.");
        if (keyLocation == null) throw new IllegalArgumentException("Choose your key file or the folder it is in.");
        // A folder resolves to the fixed key file name inside it; any other path is taken as the
        // key file itself.
        Path keyFile = Files.isDirectory(keyLocation) ? keyLocation.resolve(KEY_FILE_NAME) : keyLocation;
        if (!Files.isRegularFile(keyFile)) throw new IOException("There is no key file at " + keyFile);
        // A wrong passphrase fails here, before a licence id is made or any file is touched.
        PrivateKey key = readPrivateKey(Files.readAllBytes(keyFile), passphrase);

        // Four random bytes, written after "L-" as eight upper-case hex digits; earlier ledger
        // rows are not checked for a repeat.
        byte[] idBytes = new byte[4];
        new SecureRandom().nextBytes(idBytes);
        String licenceId = "L-" + HexFormat.of().withUpperCase().formatHex(idBytes);
        // The stored machine id is the normalised code with its checksum added back; the reply
        // email and the ledger both show this form.
        LicenceData licence = new LicenceData(LicenceValidator.SUPPORTED_VERSION, LicenceValidator.PRODUCT_ID,
                licenceId, LicenceKey.withChecksum(machine), today, expiresOn, email.trim(),
                licenceId + " (" + edition + ", " + (expiresOn == null ? "never expires" : "expires " + expiresOn) + ")");
        // Signing comes before the ledger write, so a signing failure leaves no row behind.
        String licenceString = LicenceCodec.signLicence(licence, keyId, key);

        Path ledger = IssuedLicences.issuedLicencesFile(keyLocation);
        StringBuilder row = new StringBuilder();
        // The reader skips the header by its first cell. The second column is shown as "Email" and
        // the third as "Machine".
        if (!Files.exists(ledger)) row.append("licenseId,email,machine,issuedOn,expiresOn,notes\n");
        // A null expiry or null notes becomes an empty cell, and csvRow quotes any field that
        // holds a comma, so the six columns stay aligned.
        row.append(csvRow(List.of(licenceId, licence.email(), licence.machineId(), today.toString(),
                expiresOn == null ? "" : expiresOn.toString(), notes == null ? "" : notes))).append('\n');
        // CREATE with APPEND makes the file on first use and adds to it afterwards; because the
        // header was added only when the file was absent, it appears once.
        Files.writeString(ledger, row, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        String body = "Hello,\n\nThank you for your request. Here is your Cashure licence for the computer with "
                + "request code " + licence.machineId() + ". It "
                + (expiresOn == null ? "never expires" : "lasts until " + expiresOn) + ".\n\n"
                + "Paste the whole line below into Step 2 of Cashure's licence window and press Activate:\n\n"
                + licenceString + "\n";
        return new IssuedLicence(body, licence, ledger);
    }

    /** No licence is bundled with the program, so no current licence opens the issuing section. */
    public static boolean matchesBundledLicence(LicenceData current) {
        // Always false, whatever licence is passed.
        return false;
    }

    /** Decrypts the PKCS#8 EncryptedPrivateKeyInfo bytes with the passphrase. */
    private static PrivateKey readPrivateKey(byte[] encrypted, char[] passphrase) throws GeneralSecurityException, IOException {
        EncryptedPrivateKeyInfo info;
        try {
            // A file that is not an EncryptedPrivateKeyInfo structure fails to parse with
            // IOException, which is reported in plain words.
            info = new EncryptedPrivateKeyInfo(encrypted);
        } catch (IOException e) {
            throw new IOException("That file isn't an encrypted private key.", e);
        }
        PBEKeySpec spec = new PBEKeySpec(passphrase);
        try {
            // The algorithm named inside the file picks the secret-key factory; the decrypted
            // PKCS#8 bytes are then read as an Ed25519 key.
            return KeyFactory.getInstance("Ed25519").generatePrivate(
                    info.getKeySpec(SecretKeyFactory.getInstance(info.getAlgName()).generateSecret(spec)));
        } catch (NoSuchAlgorithmException e) {
            // This clause must stay before the broader GeneralSecurityException clause, which
            // would otherwise catch it too.
            throw e; // a cipher this JDK lacks, not a wrong passphrase
        } catch (GeneralSecurityException e) {
            throw new GeneralSecurityException("The passphrase doesn't open this key file.", e);
        } finally {
            // Runs on every path, success or failure, so the spec's copy of the password is wiped.
            spec.clearPassword();
        }
    }

    /** One RFC 4180 row: fields holding a comma, quote or line break are quoted, quotes doubled. */
    private static String csvRow(List<String> fields) {
        // The (?s) flag lets the pattern see line breaks anywhere in the field. Example: He said
        // "hi" becomes "He said ""hi""", and a field with no special character stays bare.
        return fields.stream().map(f -> f.matches("(?s).*[\",\r\n].*") ? "\"" + f.replace("\"", "\"\"") + "\"" : f)
                .collect(Collectors.joining(","));
    }
}
