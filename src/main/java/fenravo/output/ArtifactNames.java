/*
 * Turns arbitrary text into file-name stems. safeStem replaces characters not allowed in names,
 * protects reserved device names and tags any changed name with a digest of the original. bounded
 * cuts a name to a UTF-8 byte budget and appends a digest, so long names sharing a prefix still
 * differ.
 */
package fenravo.output;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Sanitizes artifact names and bounds their UTF-8 byte length. */
public final class ArtifactNames {
    private ArtifactNames() {}

    /**
     * Returns the value unchanged if it fits in maximumBytes UTF-8 bytes, otherwise a code-point-safe
     * prefix followed by a digest suffix, together at most maximumBytes long.
     */
    public static String bounded(String raw, int maximumBytes) {
        // The suffix is 17 bytes ("-" plus 16 hex characters), so 18 leaves room for at least one
        // byte of prefix.
        if (maximumBytes < 18) throw new IllegalArgumentException("Filename budget is too small");
        if (raw.getBytes(StandardCharsets.UTF_8).length <= maximumBytes) return raw;
        String suffix = "-" + digest(raw).substring(0, 16);
        int used = 0, index = 0;
        // Walks whole code points so a surrogate pair is never split, stopping at the first one
        // that would overflow the space left for the prefix.
        while (index < raw.length()) {
            int next = index + Character.charCount(raw.codePointAt(index));
            int bytes = raw.substring(index, next).getBytes(StandardCharsets.UTF_8).length;
            if (used + bytes > maximumBytes - suffix.length()) break;
            used += bytes; index = next;
        }
        return raw.substring(0, index) + suffix;
    }

    /** Sanitized stem of the source file name without its extension, bounded to 70 bytes. */
    public static String solarStem(Path source) {
        String name = source.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return bounded(safeStem(dot < 0 ? name : name.substring(0, dot)), 70);
    }

    public static Path companion(Path directory, String stem, String suffix) {
        // Keeps stem plus suffix within 240 bytes; a suffix longer than 222 bytes makes bounded
        // throw.
        return directory.resolve(bounded(stem, 240 - suffix.getBytes(StandardCharsets.UTF_8).length) + suffix);
    }

    public static String digest(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }

    public static String safeStem(String original) {
        String raw = original == null ? "" : original;
        String safe = raw.replaceAll("[<>:\"/\\\\|?*\\p{Cntrl}]", "-").replaceAll("[ .]+$", "");
        if (safe.isBlank()) safe = "weather";
        if (safe.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\..*)?")) safe = "_" + safe;
        // Any change appends 12 hex digits of the original's digest, so different names that
        // sanitize alike still give distinct stems.
        if (!safe.equals(raw)) safe = safe + "-" + digest(raw).substring(0, 12);
        return bounded(safe, 100);
    }
}
