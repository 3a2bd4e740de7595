/*
 * Separates how this computer's id is read from the validator, so another source can be supplied.
 * The default source runs the Windows reg tool, scans its text output for the MachineGuid value
 * line, and gives null whenever any step fails or times out.
 */
package com.zalreren.cashure.licence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Where the validator reads this computer's identity from.
 */
public interface LicenceSource {

    /** This computer's machine GUID, or {@code null} when it can't be read. */
    String readMachineId();

    /**
     * The Windows machine GUID from the registry. Cashure can only be licensed on Windows, so
     * every other system has no machine id.
     */
    static LicenceSource createDefault() {
        return () -> {
            // Any os.name containing "win" counts as Windows; a missing property falls back to the
            // empty default and so gives null.
            if (!System.getProperty("os.name", "").toLowerCase().contains("win")) {
                return null;
            }
            try {
                // Merging stderr into stdout lets one read drain both streams, and error text
                // simply fails to match the value line below.
                Process process = new ProcessBuilder("reg", "query",
                        "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                        .redirectErrorStream(true).start();
                // Drain the output so the child process cannot block on a full pipe.
                String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // Bounded wait: a child process that never exits is killed.
                if (!process.waitFor(10, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    return null;
                }
                // The value line reads "    MachineGuid    REG_SZ    <guid>".
                for (String line : output.split("\\R")) {
                    // The line must split into exactly three parts, so output in any other layout
                    // yields no id.
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length == 3 && parts[0].equals("MachineGuid")) return parts[2];
                }
            } catch (IOException e) {
                // No registry tool: the machine id stays unreadable.
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it; the method then falls
                // through to return null.
                Thread.currentThread().interrupt();
            }
            return null;
        };
    }
}
