/*
 * A parsed version number such as 1.0.0: one or more dot-separated non-negative integers.
 * Versions compare numerically part by part, missing parts counting as zero, so 1.10 is newer
 * than 1.9 and 1.0 compares equal to 1.0.0.
 */
package fenravo.distribution;

/** Comparable version used for engine compatibility checks. */
public final class SoftwareVersion implements Comparable<SoftwareVersion> {
    private final int[] parts;

    private SoftwareVersion(int[] parts) {
        this.parts = parts;
    }

    /** Throws IllegalArgumentException for null, blank or malformed text such as "1..2" or "v1". */
    public static SoftwareVersion parse(String value) {
        if (value == null || !value.trim().matches("[0-9]{1,9}(\\.[0-9]{1,9})*")) {
            throw new IllegalArgumentException("Invalid version: " + value);
        }
        String[] tokens = value.trim().split("\\.");
        int[] parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) parts[i] = Integer.parseInt(tokens[i]);
        return new SoftwareVersion(parts);
    }

    @Override
    public int compareTo(SoftwareVersion other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int left = i < parts.length ? parts[i] : 0;
            int right = i < other.parts.length ? other.parts[i] : 0;
            if (left != right) return Integer.compare(left, right);
        }
        return 0;
    }
}
