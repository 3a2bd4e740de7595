/*
 * Turns a machine GUID into a 16-character key with a check character, and validates keys typed
 * back in. fromMachineId hashes the GUID, packs the digest bits into characters from CHARS, and
 * hands the result to format, which groups it and appends the checksum character. normalise and
 * isSameKey work the other way: they strip separators, map look-alike letters and recompute the
 * checksum. Every method is static, and the only shared state is the CHARS alphabet.
 */
package com.zalreren.cashure.licence;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Derives a short display key from a machine GUID and checks keys typed back in.
 *
 * <p>The user-facing key is 16 unambiguous characters plus one checksum character,
 * grouped as {@code XXXX-XXXX-XXXX-XXXX-C}.
 */
public final class LicenceKey {

    private static final String CHARS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    /**
     * Hashes the trimmed, lower-cased GUID with SHA-256 and reads the digest five bits
     * at a time into a 16-character code, returned in display form.
     */
    public static String fromMachineId(String guid) {
        if (guid == null || guid.isBlank()) {
            throw new IllegalArgumentException("No machine GUID");
        }
        byte[] digest;
        try {
         // A fixed prefix is hashed in front of the GUID. Trimming and lower-casing first means
         // the same GUID gives the same key whatever its case or surrounding spaces.
         digest = MessageDigest.getInstance("SHA-256").digest(
                    ("retirementplanner/licence/machine-id/v1:" + guid.trim().toLowerCase(Locale.ROOT))
                            .getBytes(StandardCharsets.UTF_8));
       } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }

        StringBuilder code = new StringBuilder(16);
        int bits = 0;
        int value = 0;
        int index = 0;
        // Only 10 of the 32 digest bytes are used, because 16 characters of 5 bits need 80 bits.
        // Trace: pass 1 reads byte 0 (bits 8), emits its top 5 bits and keeps 3. Pass 2 reads byte
        // 1 (bits 11), emits 5 and keeps 6. Pass 3 emits 5 more without reading.
        while (code.length() < 16) {
            if (bits < 5) {
                value = (value << 8) | (digest[index++] & 0xFF);
                bits += 8;
            }
            bits -= 5;
            code.append(CHARS.charAt((value >> bits) & 31));
            // Masking off the emitted bits keeps value at 12 bits or fewer, so the shift by 8
            // never overflows.
            value &= (1 << bits) - 1;
        }
        return format(code.toString());
    }

    /**
     * Normalises a pasted key into its canonical 17-character form. Returns {@code null}
     * unless the checksum verifies, so a mistyped character is caught.
     */
    public static String normalise(String pasted) {
        if (pasted == null) return null;
        StringBuilder out = new StringBuilder();
        for (char raw : pasted.toUpperCase(Locale.ROOT).toCharArray()) {
            // Runs after upper-casing, so lower-case input and any mix of dashes or spaces give
            // the same result.
            if (raw == '-' || Character.isWhitespace(raw)) continue;
            char c = raw == 'O' ? '0' : (raw == 'I' || raw == 'L') ? '1' : raw;
            // A character outside the alphabet after mapping, U included, rejects the whole key;
            // it is not skipped.
            if (CHARS.indexOf(c) < 0) return null;
            out.append(c);
        }
        if (out.length() != 17) return null;
        // Because every weight is odd, changing any one of the first 16 characters changes the sum
        // mod 32, so a single mistyped character is always caught.
        if (checksum(out.substring(0, 16)) != out.charAt(16)) return null;
        return out.toString();
    }

    /** Groups the first 16 characters of a code and appends the checksum. */
    public static String withChecksum(String code16) {
        // Characters past the 16th, such as an old checksum, are dropped and the checksum is
        // recomputed. Input shorter than 16 characters makes substring throw.
        return format(code16.substring(0, 16));
    }

    /**
     * Keys match only when both normalise to the same valid canonical form. Two invalid keys, or
     * two nulls, never match.
     */
    public static boolean isSameKey(String a, String b) {
        String left = normalise(a);
        String right = normalise(b);
        return left != null && left.equals(right);
    }

    private static String format(String code16) {
        return code16.substring(0, 4) + "-"
                + code16.substring(4, 8) + "-"
                + code16.substring(8, 12) + "-"
                + code16.substring(12, 16) + "-"
                + checksum(code16);
    }

    /** A weighted sum of the character values, with odd weights, taken mod 32. */
    private static char checksum(String code16) {
        int sum = 0;
        for (int j = 0; j < code16.length(); j++) {
            // Example: for "0000000000000001" only position 15 is non-zero, giving weight 31 ×
            // value 1 = 31. The check character is CHARS.charAt(31), which is 'Z'. The largest
            // possible sum is 31 × 256, far below int overflow.
            sum += (j * 2 + 1) * CHARS.indexOf(code16.charAt(j));
        }
        return CHARS.charAt(sum % 32);
    }
}
