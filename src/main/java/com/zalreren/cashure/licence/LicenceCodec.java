package com.zalreren.cashure.licence;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;

/**
 * Encodes, parses, and Ed25519-verifies licence strings of the form
 * {@code RPL1.<licenceId>.<payloadBase64>.<signatureBase64>}, using URL-safe
 * Base64 without padding. The signature covers the payload bytes.
 */
public final class LicenceCodec {

    /** A licence string split into its three components. */
    public record SignedLicence(String licenceId, byte[] payload, byte[] signature) {}

    /** Thrown when the licence string itself can't be parsed (not its signature). */
    public static final class LicenceFormatException extends Exception {
        public LicenceFormatException(String message) { super(message); }
    }

    /** Signs {@code licence} with the issuer's private key into a licence string. */
    public static String signLicence(LicenceData licence, String licenceId,
                                     PrivateKey privateKey)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // The signature covers the exact bytes embedded in the string, so verification checks what
        // it decodes rather than a re-serialised copy.
        byte[] payload = licence.toPayloadBytes();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(privateKey);
        signer.update(payload);
        // The URL-safe alphabet without padding keeps '+', '/' and '=' out, and the dot separator
        // never occurs inside a part.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        byte[] sig = signer.sign();
        return "RPL1."
                + licenceId + "."
                + b64.encodeToString(payload) + "."
                + b64.encodeToString(sig);
    }

    /**
     * Splits a licence string into its parts. Whitespace is ignored; only the
     * structure is checked, not the signature.
     */
    public static SignedLicence parseLicence(String licenceString) throws LicenceFormatException {
        if (licenceString == null) throw new LicenceFormatException("Empty");
        // Stripping all whitespace lets a licence wrapped across lines still parse. A limit of -1
        // keeps trailing empty parts, so the count check sees them.
        String[] parts = licenceString.replaceAll("\\s+", "").split("\\.", -1);
        if (parts.length != 4 || !"RPL1".equals(parts[0]) || parts[1].isEmpty()) {
            throw new LicenceFormatException("Not a licence string");
        }
        try {
            // A character outside the URL-safe alphabet throws IllegalArgumentException, which is
            // reported as a format error.
            Base64.Decoder b64 = Base64.getUrlDecoder();
            return new SignedLicence(parts[1], b64.decode(parts[2]), b64.decode(parts[3]));
        } catch (IllegalArgumentException e) {
            throw new LicenceFormatException("Not a licence string");
        }
    }

    /** True when the licence's signature is valid under {@code publicKey}. */
    public static boolean verifyLicence(SignedLicence licence, PublicKey publicKey) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(licence.payload());
            return verifier.verify(licence.signature());
        } catch (GeneralSecurityException unused) {
            return false;
        }
    }
}
