/*
 * Keeps the licence string and a last-seen epoch day in two independent places, a per-user
 * preferences node and a machine-wide directory, behind one interface. CompositeStore passes every
 * call on to both. On every save, each store writes an integrity tag over its licence and
 * last-seen day, and it checks that tag on every read; a pair that no longer matches its tag reads
 * as no licence and Long.MIN_VALUE, while a missing tag is accepted. Reads merge the stores:
 * licences are de-duplicated in store order, and the last-seen day is the maximum. All I/O
 * failures are swallowed, so reads fall back to empty results and a write may silently not happen.
 */
package com.zalreren.cashure.licence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Where the licence string and the "last seen" date live between runs.
 *
 * <p>Two copies are kept and the later last-seen date wins. Each store keeps
 * an integrity MAC over its licence and last-seen date; values whose MAC does
 * not verify are ignored.
 */
public interface LicenceStore {

    /** Every stored licence string (one per store), possibly empty. */
    List<String> licences();

    /** Saves the licence string. */
    void saveLicence(String licenceString);

    /**
     * Saves {@code licenceString} into any store that does not offer it yet.
     * A no-op by default.
     */
    default void syncLicence(String licenceString) {
    }

    /** The highest last-seen epoch day recorded, or {@link Long#MIN_VALUE}. */
    long lastSeenDay();

    /** Records a last-seen epoch day. */
    void saveLastSeen(long epochDay);

    /** Both stores: the platform-native directory first, then preferences. */
    static LicenceStore createDefault() {
        // The file store comes first, so its licence is listed first by licences().
        return new CompositeStore(List.of(FileStore.platformDirectory(), new PreferencesStore()));
    }

    /** The file store's directory used by {@link #createDefault()}. */
    static Path defaultDirectory() {
        // Builds a throwaway FileStore only to read its directory.
        return FileStore.platformDirectory().dir;
    }

    /** Keeps the values in the Java user preferences. */
    final class PreferencesStore implements LicenceStore {

        private static final String KEY_LICENCE = "licence";
        private static final String KEY_LAST_SEEN = "lastSeenEpochDay";
        private static final String KEY_MAC = "integrityMac";

        /** Per-user preferences node. */
        private final Preferences prefs = Preferences.userRoot().node("com/zalreren/cashure/licence");

        @Override
        public List<String> licences() {
            String value = readLicence();
            if (value == null) {
                return List.of();
            }
            // A licence whose MAC does not verify is treated as absent.
            return verifyMac(value, readLastSeen()) ? List.of(value) : List.of();
        }

        @Override
        public void saveLicence(String licenceString) {
            // The tag covers both values, so saving one rereads the other and re-tags the pair;
            // otherwise the stored tag would stop verifying.
            long lastSeen = readLastSeen();
            putValue(KEY_LICENCE, licenceString);
            saveMac(licenceString, lastSeen);
        }

        @Override
        public long lastSeenDay() {
            long day = readLastSeen();
            // A missing licence is tagged and verified as "", the same substitution saveMac makes,
            // so a last-seen day stored without a licence still verifies.
            String licence = readLicence();
            return verifyMac(licence == null ? "" : licence, day) ? day : Long.MIN_VALUE;
        }

        @Override
        public void saveLastSeen(long epochDay) {
            String licence = readLicence();
            putValue(KEY_LAST_SEEN, Long.toString(epochDay));
            saveMac(licence, epochDay);
        }

        private String readLicence() {
            String value = prefs.get(KEY_LICENCE, null);
            // A blank value counts as absent; unlike the file store, the value is not trimmed.
            return value == null || value.isBlank() ? null : value;
        }

        private long readLastSeen() {
            // Long.MIN_VALUE stands for no day recorded; Preferences.getLong also returns it for
            // an unparsable value.
            return prefs.getLong(KEY_LAST_SEEN, Long.MIN_VALUE);
        }

        private void saveMac(String licence, long lastSeen) {
            putValue(KEY_MAC, IntegrityTag.computeTag(licence == null ? "" : licence, lastSeen));
        }

        private boolean verifyMac(String licence, long lastSeen) {
            String mac = prefs.get(KEY_MAC, null);
            // A missing tag is accepted, as in the file store.
            return mac == null || IntegrityTag.verifyTag(licence, lastSeen, mac);
        }

        private void putValue(String key, String value) {
            prefs.put(key, value);
            try {
                // flush pushes the change to the backing store at once rather than whenever
                // Preferences would do so itself.
                prefs.flush();
            } catch (BackingStoreException e) {
                // Best-effort: a failed flush is ignored.
            }
        }
    }

    /**
     * File store in a machine-wide directory: {@code RetirementPlanner} under
     * {@code %ProgramData%} on Windows (or under the user's home when that
     * variable is unset), and {@code /Users/Shared/Cashure/} on macOS.
     */
    final class FileStore implements LicenceStore {

        private final Path dir;

        FileStore(Path dir) {
            this.dir = dir;
        }

        /** Picks the store directory for the current platform. */
        static FileStore platformDirectory() {
            // Any os.name containing "mac" uses the shared path; every other system uses
            // ProgramData, or failing that user.home, so on a system without that variable the
            // store ends up under the home directory.
            if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
                return new FileStore(Path.of("/Users/Shared/Cashure"));
            }

            String programData = System.getenv("ProgramData");
            Path machineWide = programData != null
                    ? Path.of(programData)
                    : Path.of(System.getProperty("user.home"));
            return new FileStore(machineWide.resolve("RetirementPlanner"));
        }

        @Override
        public List<String> licences() {
            String value = readLicence();
            if (value == null) {
                return List.of();
            }
            // A licence whose MAC does not verify is treated as absent.
            return verifyMac(value, readLastSeen()) ? List.of(value) : List.of();
        }

        @Override
        public void saveLicence(String licenceString) {
            long lastSeen = readLastSeen();
            writeFile("licence.txt", licenceString);
            saveMac(licenceString, lastSeen);
        }

        @Override
        public long lastSeenDay() {
            long day = readLastSeen();
            String licence = readLicence();
            return verifyMac(licence == null ? "" : licence, day) ? day : Long.MIN_VALUE;
        }

        @Override
        public void saveLastSeen(long epochDay) {
            String licence = readLicence();
            writeFile("last-seen.txt", Long.toString(epochDay));
            saveMac(licence, epochDay);
        }

        private String readLicence() {
            String value = readFile("licence.txt");
            // Trimmed, so a trailing newline in the file does not change the string that the tag
            // covers.
            return value == null || value.isBlank() ? null : value.trim();
        }

        private long readLastSeen() {
            String value = readFile("last-seen.txt");
            if (value == null) {
                return Long.MIN_VALUE;
            }
            try {
                // Unparsable text is treated like a missing file.
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return Long.MIN_VALUE;
            }
        }

        private void saveMac(String licence, long lastSeen) {
            writeFile("integrity.txt", IntegrityTag.computeTag(licence == null ? "" : licence, lastSeen));
        }

        private boolean verifyMac(String licence, long lastSeen) {
            String mac = readFile("integrity.txt");
            // A store without a MAC is accepted.
            return mac == null || IntegrityTag.verifyTag(licence, lastSeen, mac.trim());
        }

        private String readFile(String name) {
            try {
                // A missing or unreadable file surfaces as null through the catch.
                return Files.readString(dir.resolve(name), StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        private void writeFile(String name, String content) {
            try {
                // Checked before createDirectories. If the path exists as a regular file,
                // createDirectories throws and the whole write is skipped.
                boolean createdNow = !Files.isDirectory(dir);
                Files.createDirectories(dir);
                if (createdNow) {
                    // Only a directory created here is opened up to other accounts.
                    grantAccess(dir);
                }
                Path file = dir.resolve(name);
                // writeString replaces any earlier content of the file.
                Files.writeString(file, content, StandardCharsets.UTF_8);
                // Let other local accounts read and write the file too.
                if (supportsPosix()) {
                    // Permissions are reapplied on every write, not only when the file is created.
                    restrictPermissions(file);
                }
            } catch (IOException | RuntimeException e) {
                // Writing a store is best-effort.
            }
        }

        private static boolean supportsPosix() {
            return FileSystems.getDefault()
                    .supportedFileAttributeViews().contains("posix");
        }

        private static void restrictPermissions(Path path) {
            try {
                Files.setPosixFilePermissions(path,
                        PosixFilePermissions.fromString(Files.isDirectory(path) ? "rwxrwxrwx" : "rw-rw-rw-"));
            } catch (IOException | RuntimeException e) {
                // Best-effort; the file stays with its default permissions.
            }
        }

        /**
         * Makes the store usable from any local account: POSIX permissions
         * where supported, otherwise an inheritable Modify grant for
         * BUILTIN\Users through icacls on Windows. Best-effort.
         */
        private static void grantAccess(Path dir) {
            // On POSIX file systems only the permission bits are set, and icacls is never run.
            if (supportsPosix()) {
                restrictPermissions(dir);
                return;
            }
            // A system that is neither POSIX nor Windows gets no change.
            if (!System.getProperty("os.name", "").toLowerCase().contains("win")) {
                return;
            }
            try {
                // BUILTIN\Users (S-1-5-32-545), Modify; (OI)(CI) makes the
                // entry inheritable by files and folders created later.
                Process process = new ProcessBuilder("icacls", dir.toString(),
                        "/grant", "*S-1-5-32-545:(OI)(CI)M")
                        .redirectErrorStream(true).start();
                // Drain the output so the child process cannot block on a full pipe.
                process.getInputStream().readAllBytes();
                // Bounded wait: a child process that never exits is killed.
                if (!process.waitFor(10, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (java.io.IOException e) {
                // No ACL tooling: the directory keeps its inherited ACLs.
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so code further up can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Passes every call on to several stores; the highest last-seen date wins. */
    final class CompositeStore implements LicenceStore {

        private final List<LicenceStore> stores;

        public CompositeStore(List<LicenceStore> stores) {
            // List.copyOf makes an unmodifiable copy and throws on null elements.
            this.stores = List.copyOf(stores);
        }

        @Override
        public List<String> licences() {
            List<String> out = new ArrayList<>();
            // Store order is kept, and duplicates are dropped by equals.
            for (LicenceStore store : stores) {
                for (String licence : store.licences()) {
                    if (!out.contains(licence)) {
                        out.add(licence);
                    }
                }
            }
            return out;
        }

        @Override
        public void saveLicence(String licenceString) {
            for (LicenceStore store : stores) {
                store.saveLicence(licenceString);
            }
        }

        @Override
        public void syncLicence(String licenceString) {
            // Save only into the stores that don't already offer the licence.
            for (LicenceStore store : stores) {
                // Each store is asked itself: a store whose tag fails reports no licence, so it is
                // rewritten here and re-tagged.
                if (!store.licences().contains(licenceString)) {
                    store.saveLicence(licenceString);
                }
            }
        }

        @Override
        public long lastSeenDay() {
            long highest = Long.MIN_VALUE;
            for (LicenceStore store : stores) {
                // Long.MIN_VALUE when every store lacks a day or fails its check.
                highest = Math.max(highest, store.lastSeenDay());
            }
            return highest;
        }

        @Override
        public void saveLastSeen(long epochDay) {
            for (LicenceStore store : stores) {
                store.saveLastSeen(epochDay);
            }
        }
    }
}
