/*
 * Checks that LicenceIssuer.issueLicence signs a licence with a passphrase-protected Ed25519 key
 * read from a folder or a key file path. The issued email must carry a verifiable licence line,
 * and each licence is appended to an issued-licences.csv ledger beside the key. A wrong passphrase
 * or a mistyped request code must be refused before anything is written. writeKey produces the key
 * file that issueLicence reads.
 */
package com.zalreren.cashure.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LicenceIssuerTest {

    /**
     * A request code derived from a fixed machine id, as a customer's program would send it.
     */
    private static final String CODE = LicenceKey.fromMachineId("4C4C4544-0042-3510-8052-B4C04F4E4D32");
    private static final LocalDate TODAY = LocalDate.of(2026, 6, 1);

    /**
     * JUnit gives every test an empty folder, so each test writes its own key file and ledger.
     */
    @TempDir Path dir;

    /** Writes the test's own private key as a passphrase-encrypted PKCS#8 file into the folder. */
    public static KeyPair writeKey(Path dir, char[] passphrase) throws Exception {
        // The public half is returned so the test can verify what the issuer signs with the
        // private half.
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // A password-based AES-256 scheme with HMAC-SHA256 key derivation at 10,000 iterations.
        String alg = "PBEWithHmacSHA256AndAES_256";
        Cipher cipher = Cipher.getInstance(alg);
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(passphrase)),
                new PBEParameterSpec(new byte[16], 10_000, new IvParameterSpec(new byte[16])));
        byte[] encrypted = cipher.doFinal(pair.getPrivate().getEncoded());
        // Wraps the cipher's parameters as PBES2 AlgorithmParameters so that
        // EncryptedPrivateKeyInfo records the algorithm and its parameters alongside the
        // ciphertext.
        AlgorithmParameters pbes2 = AlgorithmParameters.getInstance("PBES2");
        pbes2.init(cipher.getParameters().getEncoded());
        // issueLicence looks for this file name when it is given the folder instead of a file.
        Files.write(dir.resolve("licence-private.enc"), new EncryptedPrivateKeyInfo(pbes2, encrypted).getEncoded());
        return pair;
    }

    @Test
    void issuesASignedLicenceAndLogsIt() throws Exception {
        KeyPair pair = writeKey(dir, "secret".toCharArray());
        // The request code is passed in lower case to show that case is not significant. The
        // expiry is 365 days out, with no notes.
        LicenceIssuer.IssuedLicence issued = LicenceIssuer.issueLicence(dir, "secret".toCharArray(),
                "jo@example.com", CODE.toLowerCase(), TODAY.plusDays(365), "standard", "k1", null, TODAY);

        // The email body can hold other text, so the licence is the line with the RPL1. prefix;
        // orElseThrow fails the test if that line is missing.
        String line = issued.getEmailBody().lines().filter(l -> l.startsWith("RPL1.")).findFirst().orElseThrow();
        LicenceCodec.SignedLicence signed = LicenceCodec.parseLicence(line);
        // The signature checks against the generated public key, and the payload parses back to
        // exactly the licence that was returned.
        assertTrue(LicenceCodec.verifyLicence(signed, pair.getPublic()));
        assertEquals(issued.getLicence(), LicenceData.parse(signed.payload()));
        assertTrue(LicenceKey.isSameKey(CODE, issued.getLicence().machineId()));

        // The second call passes the key file path instead of the folder and has no expiry. Its
        // notes contain a comma and quotes, which the ledger has to escape and read back intact.
        LicenceIssuer.issueLicence(dir.resolve("licence-private.enc"), "secret".toCharArray(),
                "al@example.com", CODE, null, "standard", "k1", "a, \"note\"", TODAY);
        List<IssuedLicences.LicenceRecord> rows = IssuedLicences.readLicences(issued.getPath());
        assertEquals(dir.resolve("issued-licences.csv"), issued.getPath());
        assertEquals(2, rows.size());
        // A null note is stored as an empty field, and the row records the issue and expiry dates.
        assertEquals(new IssuedLicences.LicenceRecord(issued.getLicence().licenceId(), "jo@example.com",
                issued.getLicence().machineId(), TODAY, TODAY.plusDays(365), ""), rows.get(0));
        assertEquals("a, \"note\"", rows.get(1).notes());
        // No expiry date makes the ledger row perpetual.
        assertTrue(rows.get(1).isPerpetual());
    }

    @Test
    void wrongPassphraseAndMistypedCodeAreRefused() throws Exception {
        writeKey(dir, "secret".toCharArray());
        GeneralSecurityException wrong = assertThrows(GeneralSecurityException.class, () -> LicenceIssuer.issueLicence(
                dir, "guess".toCharArray(), "jo@example.com", CODE, null, "standard", "k1", null, TODAY));
        assertEquals("The passphrase doesn't open this key file.", wrong.getMessage());
        // Changes the fourth character to A or B, whichever differs, so the code carries a
        // single-character typo.
        String typo = CODE.substring(0, 3) + (CODE.charAt(3) == 'A' ? 'B' : 'A') + CODE.substring(4);
        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class, () -> LicenceIssuer.issueLicence(
                dir, "secret".toCharArray(), "jo@example.com", typo, null, "standard", "k1", null, TODAY));
        assertTrue(bad.getMessage().startsWith("That request code isn't right"));
        // Neither refused call leaves a ledger behind.
        assertTrue(Files.notExists(dir.resolve("issued-licences.csv")));
    }
}
