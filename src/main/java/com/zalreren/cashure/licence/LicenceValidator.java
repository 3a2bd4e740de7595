/*
 * Validates licence strings offline. It parses the string, checks its signature with the key named
 * by the string's key id, then checks the payload version and product, revocation, the machine
 * binding, the validity dates and a clock rollback against the stored last-seen day, returning the
 * first failure found. checkStored ranks every stored licence and, when the best one is valid,
 * copies it to any store that lacks it and records today. activate validates a pasted string and
 * saves it with the whitespace removed. The Clock is injected, so every date check follows
 * whatever clock the caller supplies.
 */
package com.zalreren.cashure.licence;

import java.security.PublicKey;
import java.time.Clock;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

/**
 * Decides whether Cashure is licensed, entirely offline. Every state other
 * than {@link LicenceStatus#VALID} explains why the licence was not accepted.
 */
public final class LicenceValidator {

    /** The product id this app accepts. */
    public static final String PRODUCT_ID = "retirementplanner";

    /** The only licence version this app understands. */
    public static final int SUPPORTED_VERSION = 1;

    /**
     * The messages are user-facing text for each outcome.
     */
    public enum LicenceStatus {
        VALID("Licence valid."),
        MISSING("This copy of Cashure has not been licensed yet."),
        MALFORMED("That doesn't look like a licence string. Please paste it exactly as you received it."),
        UNKNOWN_KEY("This licence was issued with a key this version doesn't know. Please update the app or ask for a new licence."),
        BAD_SIGNATURE("This licence is not genuine (its signature doesn't verify)."),
        WRONG_PRODUCT("This licence is for a different product."),
        REVOKED("This licence has been withdrawn."),
        WRONG_MACHINE("This licence was issued for a different computer."),
        NOT_YET_VALID("This licence isn't valid yet. Check that the computer's date is correct."),
        EXPIRED("This licence has expired."),
        CLOCK_ROLLED_BACK("The computer's date is earlier than when this app last ran. Correct the date, or ask for a new licence."),
        MACHINE_ID_UNAVAILABLE("This computer's identity could not be read, so it can't be licensed.");

        public final String message;

        LicenceStatus(String message) {
            this.message = message;
        }
    }

    /** A validation outcome plus the decoded payload when it was readable. */
    public record LicenceResult(LicenceStatus status, LicenceData licence) {
        public boolean isValid() {
            return status == LicenceStatus.VALID;
        }
    }

    private final Map<String, PublicKey> publicKeys;
    private final Set<String> revokedIds;
    private final LicenceSource licenceSource;
    private final LicenceStore store;
    private final Clock clock;

    public LicenceValidator(Map<String, PublicKey> publicKeys,
                            Set<String> revokedIds,
                            LicenceSource licenceSource,
                            LicenceStore store,
                            Clock clock) {
        this.publicKeys = publicKeys;
        this.revokedIds = revokedIds;
        this.licenceSource = licenceSource;
        this.store = store;
        this.clock = clock;
    }

    /** The default wiring: built-in keys, the system's machine id and the system clock. */
    public static LicenceValidator createDefault() {
        return new LicenceValidator(KeyRegistry.publicKeys(), KeyRegistry.revokedIds(),
                LicenceSource.createDefault(), LicenceStore.createDefault(), Clock.systemDefaultZone());
    }

    /** The machine id shown on the locked screen, or {@code null} if unreadable. */
    public String machineId() {
        // A blank id counts as unreadable; any other id goes through LicenceKey.fromMachineId
        // before use.
        String mid = licenceSource.readMachineId();
        return mid == null || mid.isBlank() ? null : LicenceKey.fromMachineId(mid);
    }

    /** Re-checks the stored licences and returns the best result. */
    public LicenceResult checkStored() {
        LicenceResult best = null;
        String bestString = null;
        for (String s : store.licences()) {
            if (s == null || s.isBlank()) {
                continue;
            }
            LicenceResult r = validate(s);
            // The first result is always taken; a later one replaces it only if it is valid and
            // the current best is invalid or expires earlier. A perpetual licence beats a dated
            // one through LocalDate.MAX, and an invalid result never replaces another, so the
            // first failure's status is the one reported.
            if (best == null || (r.isValid() && (!best.isValid() || expiryOf(r).isAfter(expiryOf(best))))) {
                best = r;
                bestString = s;
            }
        }
        // No stored strings, or only blank ones.
        if (best == null) {
            return new LicenceResult(LicenceStatus.MISSING, null);
        }
        if (best.isValid()) {
            // Copy the licence into any store that lacks it, then record today.
            store.syncLicence(bestString);
            recordToday();
        }
        return best;
    }

    private static LocalDate expiryOf(LicenceResult r) {
        // Perpetual licences map to LocalDate.MAX so they always compare as expiring last.
        return r.licence().isPerpetual() ? LocalDate.MAX : r.licence().expiryDate();
    }

    /** Validates a pasted licence and saves it if it's good. */
    public LicenceResult activate(String licenceString) {
        LicenceResult result = validate(licenceString);
        if (result.isValid()) {
            // The saved form has no whitespace, and that saved form is what checkStored validates
            // on later runs.
            store.saveLicence(licenceString.replaceAll("\\s+", ""));
            recordToday();
        }
        return result;
    }

    /** All the licence checks, in order. */
    LicenceResult validate(String licenceString) {
        LicenceCodec.SignedLicence signed;
        try {
            signed = LicenceCodec.parseLicence(licenceString);
        } catch (LicenceCodec.LicenceFormatException e) {
            return new LicenceResult(LicenceStatus.MALFORMED, null);
        }

        // The issuer puts its key id in the string's middle part, which the codec calls licenceId.
        PublicKey key = publicKeys.get(signed.licenceId());
        if (key == null) {
            return new LicenceResult(LicenceStatus.UNKNOWN_KEY, null);
        }
        if (!LicenceCodec.verifyLicence(signed, key)) {
            return new LicenceResult(LicenceStatus.BAD_SIGNATURE, null);
        }

        LicenceData data;
        try {
            data = LicenceData.parse(signed.payload());
        } catch (IllegalArgumentException e) {
            return new LicenceResult(LicenceStatus.MALFORMED, null);
        }
        // A version mismatch is also reported as WRONG_PRODUCT.
        if (data.version() != SUPPORTED_VERSION || !PRODUCT_ID.equals(data.product())) {
            return new LicenceResult(LicenceStatus.WRONG_PRODUCT, data);
        }
        if (revokedIds.contains(data.licenceId())) {
            return new LicenceResult(LicenceStatus.REVOKED, data);
        }

        String machineId = machineId();
        if (machineId == null) {
            return new LicenceResult(LicenceStatus.MACHINE_ID_UNAVAILABLE, data);
        }
        // Compared with LicenceKey.isSameKey rather than equals.
        if (!LicenceKey.isSameKey(data.machineId(), machineId)) {
            return new LicenceResult(LicenceStatus.WRONG_MACHINE, data);
        }

        // Dates are whole days; the start date has a one-day tolerance.
        LocalDate today = LocalDate.now(clock);
        // Example: today is the 10th; a validFrom of the 11th passes, the 12th does not.
        if (data.validFrom().isAfter(today.plusDays(1))) {
            return new LicenceResult(LicenceStatus.NOT_YET_VALID, data);
        }
        if (data.isExpiredOn(today)) {
            return new LicenceResult(LicenceStatus.EXPIRED, data);
        }

        // A date more than a day before the last recorded one means the clock
        // was turned back. Perpetual licences skip this check.
        long lastSeen = store.lastSeenDay();
        // Example: with lastSeen 100, today 99 passes and 98 fails; Long.MIN_VALUE means nothing
        // is recorded, so the check is skipped.
        boolean rolledBack = !data.isPerpetual() && lastSeen != Long.MIN_VALUE
                && today.toEpochDay() < lastSeen - 1;
        if (rolledBack) {
            return new LicenceResult(LicenceStatus.CLOCK_ROLLED_BACK, data);
        }

        return new LicenceResult(LicenceStatus.VALID, data);
    }

    /** Epoch-day of today, for recording by the caller. */
    public long todayEpochDay() {
        return LocalDate.now(clock).toEpochDay();
    }

    private void recordToday() {
        long today = todayEpochDay();
        // The recorded day only moves forward; running on an earlier date never overwrites a later
        // one.
        if (today > store.lastSeenDay()) {
            store.saveLastSeen(today);
        }
    }
}
