package com.zalreren.cashure.licence;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 integrity tag over a document's text and its write counter.
 */
final class IntegrityTag {

    /** Fixed HMAC key. */
    private static final byte[] integrityKey =
            "RetirementPlanner.store-integrity-v1".getBytes(StandardCharsets.UTF_8);

    /**
     * Computes the HMAC integrity tag for the given plaintext and write counter.
     *
     * @param plaintext the document text
     * @param counter   the write counter
     * @return the tag as a 64-character lowercase hex string
     */
    static String computeTag(String plaintext, long counter) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(integrityKey, "HmacSHA256"));
            // The NUL separator keeps text and counter apart. Example: "a1" with counter 2 and "a"
            // with counter 12 hash different inputs.
            mac.update((plaintext + "\0" + counter).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(mac.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 should always be available", e);
        }
    }

    /**
     * Verifies the HMAC integrity tag. Returns {@code true} when the tag matches,
     * {@code false} when it is null or does not match.
     *
     * @param plaintext the document text
     * @param counter   the write counter
     * @param tag       the expected tag value
     */
    static boolean verifyTag(String plaintext, long counter, String tag) {
        // Recomputes the tag and compares the hex text exactly, so an uppercase hex tag does not
        // match.
        return tag != null && tag.equals(computeTag(plaintext, counter));
    }
}
