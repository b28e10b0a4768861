/*
 * Holds the limits SecureZipExtractor enforces on one archive: how many entries it may hold, how
 * many bytes one entry and all entries together may expand to, and how far an entry may expand
 * relative to its compressed bytes. fromSystemProperties builds a policy from the fenravo.zip.*
 * system properties, falling back to the defaults below for any property that is not set; it is
 * read on every call, so a changed property applies to the next extraction.
 */
package fenravo.io;

import java.util.function.Function;

/**
 * Size and count limits for extracting one ZIP archive.
 *
 * @param maxEntries          most entries, directories included, the archive may hold
 * @param maxEntryBytes       most bytes one entry may expand to
 * @param maxTotalBytes       most bytes all entries together may expand to
 * @param maxCompressionRatio most expanded bytes per compressed byte for a large entry
 */
public record ZipExtractionPolicy(int maxEntries, long maxEntryBytes, long maxTotalBytes,
                                  double maxCompressionRatio) {

    public static final String MAX_ENTRIES_PROPERTY = "fenravo.zip.maxEntries";
    public static final String MAX_ENTRY_BYTES_PROPERTY = "fenravo.zip.maxEntryBytes";
    public static final String MAX_TOTAL_BYTES_PROPERTY = "fenravo.zip.maxTotalBytes";
    public static final String MAX_COMPRESSION_RATIO_PROPERTY = "fenravo.zip.maxCompressionRatio";

    /**
     * A model archive holds one file per scenario, timeframe and variable (160 for four scenarios
     * and two timeframes) plus a few metadata files, so these leave ample room while still
     * stopping an archive built to fill the disk.
     */
    public static final int DEFAULT_MAX_ENTRIES = 10_000;
    public static final long DEFAULT_MAX_ENTRY_BYTES = 1L << 30;
    public static final long DEFAULT_MAX_TOTAL_BYTES = 8L << 30;
    public static final double DEFAULT_MAX_COMPRESSION_RATIO = 100.0;

    /** Every limit must be positive; the ratio must also be finite. */
    public ZipExtractionPolicy {
        if (maxEntries <= 0 || maxEntryBytes <= 0L || maxTotalBytes <= 0L
                || !Double.isFinite(maxCompressionRatio) || maxCompressionRatio <= 0.0) {
            throw new IllegalArgumentException("ZIP extraction limits must be positive");
        }
    }

    /**
     * A property that is set but does not parse as a number throws IllegalArgumentException
     * naming it, rather than silently falling back to the default.
     */
    public static ZipExtractionPolicy fromSystemProperties() {
        return new ZipExtractionPolicy(
                property(MAX_ENTRIES_PROPERTY, DEFAULT_MAX_ENTRIES, Integer::parseInt),
                property(MAX_ENTRY_BYTES_PROPERTY, DEFAULT_MAX_ENTRY_BYTES, Long::parseLong),
                property(MAX_TOTAL_BYTES_PROPERTY, DEFAULT_MAX_TOTAL_BYTES, Long::parseLong),
                property(MAX_COMPRESSION_RATIO_PROPERTY, DEFAULT_MAX_COMPRESSION_RATIO,
                        Double::parseDouble));
    }

    /** An unset or blank property gives the default; the value is trimmed before parsing. */
    private static <T> T property(String name, T defaultValue, Function<String, T> parser) {
        String value = System.getProperty(name);
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            return parser.apply(value.trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid " + name + ": " + value, ex);
        }
    }
}
