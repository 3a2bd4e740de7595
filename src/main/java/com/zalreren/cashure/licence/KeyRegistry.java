/*
 * Supplies the verification keys, by key id, and the revoked licence ids that the licence checks
 * read.
 */
package com.zalreren.cashure.licence;

import java.security.PublicKey;
import java.util.Map;
import java.util.Set;

/**
 * The issuer's public keys, by key id, and the revoked licence ids that the program trusts.
 */
final class KeyRegistry {

    /**
     * None: the maker's public keys ship obscured and are not part of these sources. No key is
     * read from a file, resource, property or preference, so every licence string is refused as
     * issued with an unknown key.
     */
    static Map<String, PublicKey> publicKeys() {
        // An empty immutable map, so every lookup by key id finds nothing.
        return Map.of();
    }

    /** The ids of the built-in revocation list. */
    static Set<String> revokedIds() {
        // Only the ids are kept, and the notes held in the map's values are dropped.
        return LicenceData.loadRevocationNotes().keySet();
    }
}
