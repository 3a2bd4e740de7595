/*
 * Writes a licence's fields as a fixed sequence of DataOutputStream values so the same bytes can
 * be signed, reads them back in the same order, and answers expiry questions for a given day.
 * parse and toPayloadBytes must keep an identical field order, and a change to one needs the same
 * change in the other.
 */
package com.zalreren.cashure.licence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Map;

/**
 * What a licence grants: the signed payload of a licence string.
 *
 * <p>{@code expiryDate} is null for a perpetual licence; otherwise the licence
 * still holds on its expiry day.
 */
public record LicenceData(int version, String product, String licenceId, String machineId,
                          LocalDate validFrom, LocalDate expiryDate, String email, String description) {

    /** Reads the bytes written by {@link #toPayloadBytes()}; throws IllegalArgumentException on any other bytes. */
    public static LicenceData parse(byte[] payload) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            // The arguments are read left to right, in the order toPayloadBytes writes them.
            LicenceData data = new LicenceData(in.readInt(), in.readUTF(), in.readUTF(), in.readUTF(),
                    LocalDate.parse(in.readUTF()), dateOrNull(in.readUTF()), in.readUTF(), in.readUTF());
            // Rejecting leftover bytes means the parsed record accounts for every signed byte, so
            // nothing can be appended to the payload unnoticed.
            if (in.available() > 0) throw new IllegalArgumentException("Trailing bytes in the licence payload");
            return data;
        } catch (IOException | DateTimeParseException e) {
            // A payload cut short ends in EOFException, which is an IOException, so truncated
            // input is reported here as well.
            throw new IllegalArgumentException("Unreadable licence payload", e);
        }
    }

    /** The bytes that are signed and embedded in a licence string. */
    public byte[] toPayloadBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // writeUTF stores a two-byte length before each string, so any one string is limited
            // to 65,535 encoded bytes, and a longer one makes the write throw.
            out.writeInt(version);
            out.writeUTF(product);
            out.writeUTF(licenceId);
            out.writeUTF(machineId);
            out.writeUTF(validFrom.toString());
            // An empty date stands for "never expires".
            out.writeUTF(expiryDate == null ? "" : expiryDate.toString());
            out.writeUTF(email);
            out.writeUTF(description);
        } catch (IOException e) {
            // ByteArrayOutputStream does not fail on write, so this is reached only when writeUTF
            // refuses an over-long string.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public boolean isPerpetual() { return expiryDate == null; }

    /** True when a fixed-term licence has lapsed as of {@code today}. */
    public boolean isExpiredOn(LocalDate today) {
        // A null expiry never lapses. On the expiry day itself isBefore is false, so the licence
        // still counts as valid that day.
        return expiryDate != null && expiryDate.isBefore(today);
    }

    /** Days from {@code today} to the expiry day: 0 on the day itself, negative once expired. */
    public long daysUntilExpiry(LocalDate today) {
        // Example: today on the 1st and expiry on the 3rd gives 2. A non-null expiry is required
        // here, so callers check isPerpetual first.
        return ChronoUnit.DAYS.between(today, expiryDate);
    }

    public LocalDate getExpiresAt() { return expiryDate; }
    public String getUserEmail() { return email; }

    /**
     * Revoked licence ids with their notes, from the revocation list built into the program.
     * That list ships obscured and is not part of these sources, and nothing here decodes it,
     * so no licence is revoked.
     */
    public static Map<String, String> loadRevocationNotes() {
        return Map.of();
    }

    private static LocalDate dateOrNull(String text) {
        // The empty text written for a perpetual licence reads back as null. Any other text must
        // be an ISO date, or parse reports the payload as unreadable.
        return text.isEmpty() ? null : LocalDate.parse(text);
    }
}
