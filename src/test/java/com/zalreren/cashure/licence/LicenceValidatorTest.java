/*
 * Checks LicenceValidator. Each failed check must produce its own status. A clock that has moved
 * backwards, detected through the stored last-seen day, must refuse fixed-term licences. An
 * activated licence must be saved so that a later checkStored finds it. The file store must notice
 * edits, and the preferences store must keep its copy where expected. Every validator is built
 * with key id k1 mapped to a fresh issuer key, one revoked licence id, a machine id source, a
 * store and a clock fixed at the start of a UTC day.
 */
package com.zalreren.cashure.licence;

import static com.zalreren.cashure.licence.LicenceValidator.LicenceStatus.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalreren.cashure.licence.LicenceValidator.LicenceResult;
import com.zalreren.cashure.licence.LicenceValidator.LicenceStatus;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenceValidatorTest {

    private static final String GUID = "4C4C4544-0042-3510-8052-B4C04F4E4D32";
    private static final LocalDate TODAY = LocalDate.of(2026, 6, 1);

    @TempDir Path dir;
    /**
     * JUnit creates a new instance for each test, so every test signs with its own key pair.
     */
    private final KeyPair issuer = newKeyPair();
    private LicenceStore store;

    /**
     * Wraps the checked exception because the method also runs in a field initializer.
     */
    private static KeyPair newKeyPair() {
        try {
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The store is created once per test and then reused. Validators built for different days
     * therefore share the saved licence and the last-seen day.
     */
    private LicenceValidator validator(LicenceSource source, LocalDate today) {
        if (store == null) store = new LicenceStore.FileStore(dir);
        return new LicenceValidator(Map.of("k1", issuer.getPublic()), Set.of("L-REVOKED"), source, store,
                Clock.fixed(today.atStartOfDay(ZoneOffset.UTC).toInstant(), ZoneOffset.UTC));
    }

    /**
     * The machine id is stored as its request code, which is the form the validator compares
     * against.
     */
    private static LicenceData data(String product, String id, String guid, LocalDate from, LocalDate expiry) {
        return new LicenceData(1, product, id, LicenceKey.fromMachineId(guid), from, expiry, "jo@example.com", "standard");
    }

    private static LicenceData fixedTerm(LocalDate from, LocalDate expiry) {
        return data(LicenceValidator.PRODUCT_ID, "L-1", GUID, from, expiry);
    }

    private String sign(LicenceData data) throws Exception {
        return LicenceCodec.signLicence(data, "k1", issuer.getPrivate());
    }

    @Test
    void eachFailedCheckGivesItsStatus() throws Exception {
        LicenceData good = fixedTerm(TODAY.minusDays(10), TODAY.plusDays(30));
        PrivateKey stranger = newKeyPair().getPrivate();
        // A real issuer signature over three bytes that are not licence data. The signature is
        // valid, but the payload can't be read, so the result is MALFORMED.
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(issuer.getPrivate());
        signer.update(new byte[] {1, 2, 3});
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();

        Map<String, LicenceStatus> cases = new LinkedHashMap<>();
        // A LinkedHashMap keeps the cases in the order they were written, and each assertion
        // message is the expected status name.
        cases.put("not a licence", MALFORMED);
        cases.put("RPL1.k1." + b64.encodeToString(new byte[] {1, 2, 3}) + "." + b64.encodeToString(signer.sign()), MALFORMED);
        // Signed by the issuer's key under the id k2, which the validator's key map does not hold.
        cases.put(LicenceCodec.signLicence(good, "k2", issuer.getPrivate()), UNKNOWN_KEY);
        // The known id k1, but a key that isn't the issuer's.
        cases.put(LicenceCodec.signLicence(good, "k1", stranger), BAD_SIGNATURE);
        cases.put(sign(data("otherproduct", "L-1", GUID, TODAY, null)), WRONG_PRODUCT);
        cases.put(sign(data(LicenceValidator.PRODUCT_ID, "L-REVOKED", GUID, TODAY, null)), REVOKED);
        cases.put(sign(data(LicenceValidator.PRODUCT_ID, "L-1", "another-computer", TODAY, null)), WRONG_MACHINE);
        cases.put(sign(fixedTerm(TODAY.plusDays(2), TODAY.plusDays(30))), NOT_YET_VALID);
        cases.put(sign(fixedTerm(TODAY.minusDays(30), TODAY.minusDays(1))), EXPIRED);
        LicenceValidator validator = validator(() -> GUID, TODAY);
        cases.forEach((licence, status) -> assertEquals(status, validator.activate(licence).status(), status.name()));

        // A null or blank machine id gives MACHINE_ID_UNAVAILABLE rather than a mismatch.
        assertEquals(MACHINE_ID_UNAVAILABLE, validator(() -> null, TODAY).activate(sign(good)).status());
        assertEquals(MACHINE_ID_UNAVAILABLE, validator(() -> " ", TODAY).activate(sign(good)).status());
        // A start date of tomorrow and an expiry date of today still hold.
        assertTrue(validator.activate(sign(fixedTerm(TODAY.plusDays(1), TODAY))).isValid());
    }

    @Test
    void aClockTurnedBackRefusesFixedTermLicencesOnly() throws Exception {
        LicenceValidator validator = validator(() -> GUID, TODAY);
        // Writing to the store directly stands in for an earlier run that saw a later date. One
        // day ahead is tolerated, and two days ahead counts as a clock turned back.
        store.saveLastSeen(TODAY.plusDays(1).toEpochDay());
        assertTrue(validator.activate(sign(fixedTerm(TODAY, TODAY.plusDays(30)))).isValid());
        store.saveLastSeen(TODAY.plusDays(2).toEpochDay());
        assertEquals(CLOCK_ROLLED_BACK, validator.activate(sign(fixedTerm(TODAY, TODAY.plusDays(30)))).status());
        // A licence with no expiry date is still accepted after the clock has been turned back.
        assertTrue(validator.activate(sign(fixedTerm(TODAY, null))).isValid());
    }

    @Test
    void anActivatedLicenceIsSavedAndFoundByTheNextCheck() throws Exception {
        LicenceValidator validator = validator(() -> GUID, TODAY);
        // An empty store gives MISSING.
        assertEquals(MISSING, validator.checkStored().status());
        String licence = sign(fixedTerm(TODAY, TODAY.plusDays(30)));
        // A licence wrapped across lines in an email still activates.
        assertTrue(validator.activate(licence.substring(0, 40) + "\n  " + licence.substring(40)).isValid());
        // Activation records today as the last-seen day.
        assertEquals(TODAY.toEpochDay(), store.lastSeenDay());

        // A new validator three days later reuses the same store, and a lower-case machine id
        // still matches. checkStored also moves the last-seen day forward.
        LicenceResult later = validator(() -> GUID.toLowerCase(), TODAY.plusDays(3)).checkStored();
        assertTrue(later.isValid());
        assertEquals(TODAY.plusDays(30), later.licence().getExpiresAt());
        assertEquals(TODAY.plusDays(3).toEpochDay(), store.lastSeenDay());
    }

    @Test
    void theFileStoreKeepsItsValuesAndRefusesAnEditedFile() throws Exception {
        LicenceStore written = new LicenceStore.FileStore(dir);
        written.saveLicence("RPL1.k1.abc.def");
        written.saveLastSeen(20_000);
        // A second FileStore on the same folder reads back what the first one wrote.
        LicenceStore reopened = new LicenceStore.FileStore(dir);
        assertEquals(List.of("RPL1.k1.abc.def"), reopened.licences());
        assertEquals(20_000, reopened.lastSeenDay());

        // After an outside edit, the last-seen day reads as Long.MIN_VALUE instead of the edited
        // 19000.
        Files.writeString(dir.resolve("last-seen.txt"), "19000");
        assertEquals(Long.MIN_VALUE, reopened.lastSeenDay());
        // Puts the last-seen text back so that only the licence file differs, then edits one
        // character of the licence. After that edit, no licences are returned.
        Files.writeString(dir.resolve("last-seen.txt"), "20000");
        Files.writeString(dir.resolve("licence.txt"), "RPL1.k1.abd.def");
        assertEquals(List.of(), reopened.licences());
    }

    @Test
    void thePreferencesStoreKeepsItsCopyUnderTheProgramsPackage() throws Exception {
        // The store uses the user preferences node for LicenceStore's package. Its existing keys
        // are copied first so the test can restore them.
        Preferences node = Preferences.userNodeForPackage(LicenceStore.class);
        Map<String, String> saved = new HashMap<>();
        for (String key : node.keys()) saved.put(key, node.get(key, null));
        try {
            new LicenceStore.PreferencesStore().saveLicence("RPL1.k1.abc.def");
            assertEquals("RPL1.k1.abc.def", node.get("licence", null));
        } finally {
            // Clears the node, puts back the saved keys and flushes, so the user's real
            // preferences are left as they were.
            node.clear();
            saved.forEach(node::put);
            node.flush();
        }
    }

    @Test
    void theProgramRefusesALicenceSignedWithAKeyItDoesNotHold() throws Exception {
        String licence = sign(fixedTerm(TODAY.minusDays(1), null));
        // The default validator's key map has no k1, so a licence signed by this test's issuer
        // comes back UNKNOWN_KEY.
        assertEquals(UNKNOWN_KEY, LicenceValidator.createDefault().activate(licence).status());
    }
}
