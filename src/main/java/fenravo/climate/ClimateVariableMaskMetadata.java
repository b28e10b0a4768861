/*
 * Describes one validity mask file inside a product archive and the variables it covers. The
 * compact constructor trims and checks every field: a bare member name, one of two
 * indexed-validity formats with a matching .gz suffix rule, positive byte and record counts, a
 * required SHA-256, and an invalid count within the record count. It also refuses any mask not
 * flagged as invariant across scenarios and timeframes, so a built instance always carries true
 * there. ClimateModelDescriptor calls appliesTo with the variable each mask is stored under.
 */
package fenravo.climate;

import fenravo.models.ClimateVariable;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Validity mask shared across one or more indexed climate variables.
 *
 * <p>This resource deliberately keeps validity orthogonal to every scenario and
 * timeframe. A model that needs a different mask for either axis is not a valid
 * product of this workflow.</p>
 */
public record ClimateVariableMaskMetadata(
        String id,
        Set<ClimateVariable> variables,
        String file,
        String format,
        long bytes,
        String sha256,
        int recordCount,
        int invalidCount,
        boolean invariantAcrossScenariosAndTimeframes) {

    public static final String INDEXED_VALIDITY_CSV =
            "INDEXED_VALIDITY_CSV";
    public static final String INDEXED_VALIDITY_CSV_GZIP =
            "INDEXED_VALIDITY_CSV_GZIP";

    public ClimateVariableMaskMetadata {
        id = required(id, "mask id");
        // Copied into an unmodifiable set that keeps caller order and drops duplicates. A null set
        // throws NullPointerException rather than IllegalArgumentException.
        variables = Collections.unmodifiableSet(
                new LinkedHashSet<>(Objects.requireNonNull(variables, "variables")));
        if (variables.isEmpty()) {
            throw new IllegalArgumentException(
                    "Variable mask must apply to at least one variable");
        }
        file = normalizeFile(file);
        // The format is trimmed and upper-cased before matching, so indexed_validity_csv is
        // accepted.
        format = required(format, "mask format").toUpperCase(Locale.ROOT);
        if (!format.equals(INDEXED_VALIDITY_CSV)
                && !format.equals(INDEXED_VALIDITY_CSV_GZIP)) {
            throw new IllegalArgumentException(
                    "Unsupported variable-mask format: " + format);
        }
        // Only the gzip suffix is checked: gzip format needs .gz and plain format forbids it. No
        // .csv ending is required, so mask.txt passes as plain.
        if (format.equals(INDEXED_VALIDITY_CSV_GZIP)
                && !file.endsWith(".gz")) {
            throw new IllegalArgumentException(
                    "Gzip variable mask must use a .gz filename");
        }
        if (format.equals(INDEXED_VALIDITY_CSV)
                && file.endsWith(".gz")) {
            throw new IllegalArgumentException(
                    "Plain variable mask cannot use a .gz filename");
        }
        if (bytes <= 0) {
            throw new IllegalArgumentException(
                    "Variable-mask byte count must be positive");
        }
        // Unlike the grid resource, a mask checksum is required, and a blank value throws instead
        // of becoming null.
        sha256 = normalizeChecksum(sha256);
        if (recordCount <= 0) {
            throw new IllegalArgumentException(
                    "Variable-mask record count must be positive");
        }
        // Every record may be invalid, so 10 records allow from 0 to 10 invalid entries.
        if (invalidCount < 0 || invalidCount > recordCount) {
            throw new IllegalArgumentException(
                    "Variable-mask invalid count is outside the record range");
        }
        if (!invariantAcrossScenariosAndTimeframes) {
            throw new IllegalArgumentException(
                    "Variable masks must be invariant across scenarios and timeframes");
        }
    }

    public boolean appliesTo(ClimateVariable variable) {
        return variables.contains(variable);
    }

    private static String required(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(
                    label + " is required");
        }
        return value.trim();
    }

    private static String normalizeFile(String value) {
        String file = required(value, "mask file").replace('\\', '/');
        // Backslashes were converted first, so a Windows-style path is refused like any name that
        // contains a slash.
        if (file.startsWith("/") || file.contains("/")
                || file.equals(".") || file.equals("..")
                || file.contains("|")) {
            throw new IllegalArgumentException(
                    "Variable-mask file must be a safe archive member name: "
                            + value);
        }
        return file;
    }

    private static String normalizeChecksum(String value) {
        String checksum = required(value, "mask SHA-256")
                .toLowerCase(Locale.ROOT);
        if (!checksum.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(
                    "Invalid variable-mask SHA-256 checksum");
        }
        return checksum;
    }
}
