/*
 * Holds the companion grid file's leaf name, format, optional SHA-256, byte size and record count.
 * Each value is normalised and inconsistent combinations are rejected at construction. An empty
 * file name marks an internal resource: external() tests only for it, and internalLegacy() builds
 * it with CSV format and zero sizes.
 */
package fenravo.climate;

import java.util.Locale;

/**
 * Physical companion grid file resolved from a versioned climate-resource
 * schema. Legacy model manifests use the internal-resource sentinel.
 */
public record ClimateGridResource(
        String file,
        String format,
        String sha256,
        long bytes,
        int recordCount) {
    public ClimateGridResource {
        // A null or blank name becomes empty. Any other name must be a bare leaf, and backslashes
        // are turned into slashes first so they are rejected in the same way.
        file = file == null || file.isBlank() ? "" : normalizeLeaf(file);
        // Inference runs on the already normalised file, so an empty file infers CSV.
        format = format == null || format.isBlank()
                ? inferFormat(file) : format.trim().toUpperCase(Locale.ROOT);
        if (!file.isEmpty() && !format.equals("CSV")
                && !format.equals("CSV_GZIP")) {
            throw new IllegalArgumentException(
                    "Unsupported grid resource format: " + format);
        }
        // This check also runs when the file is empty, so an explicit CSV_GZIP format with no file
        // is rejected. A name such as data.gz infers CSV_GZIP and then fails here because it lacks
        // .csv.gz.
        if (format.equals("CSV_GZIP") && !file.endsWith(".csv.gz")) {
            throw new IllegalArgumentException(
                    "CSV_GZIP grid filename must end with .csv.gz");
        }
        if (format.equals("CSV")
                && !file.isEmpty()
                && !file.endsWith(".csv")) {
            throw new IllegalArgumentException(
                    "CSV grid filename must end with .csv");
        }
        // The checksum is optional: blank becomes null, and anything else must be 64 hex digits
        // after lower-casing.
        sha256 = normalizeChecksum(sha256);
        if (bytes < 0) {
            throw new IllegalArgumentException("Grid byte count cannot be negative");
        }
        if (recordCount < 0) {
            throw new IllegalArgumentException("Grid record count cannot be negative");
        }
    }

    public static ClimateGridResource internalLegacy() {
        return new ClimateGridResource("", "CSV", null, 0L, 0);
    }

    public boolean external() {
        return !file.isEmpty();
    }

    private static String inferFormat(String file) {
        return file != null && file.endsWith(".gz") ? "CSV_GZIP" : "CSV";
    }

    private static String normalizeLeaf(String value) {
        String normalized = value.trim().replace('\\', '/');
        if (normalized.isBlank() || normalized.contains("/")
                || normalized.equals(".") || normalized.equals("..")
                || normalized.contains("|")) {
            throw new IllegalArgumentException(
                    "Invalid grid resource filename: " + value);
        }
        return normalized;
    }

    private static String normalizeChecksum(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String checksum = value.trim().toLowerCase(Locale.ROOT);
        if (!checksum.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid grid SHA-256 checksum");
        }
        return checksum;
    }
}
