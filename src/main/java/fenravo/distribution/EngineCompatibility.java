/*
 * Holds a distribution's minimum and last-tested engine versions and compares a running engine
 * version against them using SoftwareVersion ordering. The constructor trims both values, falls
 * back to the minimum when the tested version is blank, and parses both so that any string
 * SoftwareVersion.parse rejects is rejected at construction.
 */
package fenravo.distribution;

/**
 * Declares the minimum and last-tested engine versions for a distribution.
 *
 */
public record EngineCompatibility(String minimumVersion, String testedVersion) {
    /**
     * Captures the minimum and last-tested engine versions.
     *
     * @param minimumVersion minimum required engine version
     * @param testedVersion engine version last tested; defaults to the minimum version when blank
     */
    public EngineCompatibility {
        minimumVersion = required(minimumVersion, "minimum engine version");
        testedVersion = testedVersion == null || testedVersion.isBlank()
                ? minimumVersion : testedVersion.trim();
        // The parsed results are discarded; these calls only validate, and any exception they
        // throw leaves the constructor.
        SoftwareVersion.parse(minimumVersion);
        SoftwareVersion.parse(testedVersion);
    }

    /**
     * Checks whether the running engine satisfies the declared minimum version.
     *
     * @param engineVersion current engine version
     * @return {@code true} when it is at least {@link #minimumVersion()}
     */
    public boolean supports(String engineVersion) {
        // Both sides are parsed again on every call; a version equal to the minimum also passes.
        return SoftwareVersion.parse(engineVersion).compareTo(SoftwareVersion.parse(minimumVersion)) >= 0;
    }

    /**
     * Checks whether the running engine exactly matches the last recorded test version.
     *
     * @param engineVersion current engine version
     * @return {@code true} when it is equal to {@link #testedVersion()}
     */
    public boolean testedWith(String engineVersion) {
        // Equality is judged by compareTo on the parsed versions, not by comparing the strings.
        return SoftwareVersion.parse(engineVersion).compareTo(SoftwareVersion.parse(testedVersion)) == 0;
    }

    /**
     * Rejects null or blank input with the label in the message and returns the trimmed text.
     */
    private static String required(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(label + " is required");
        }
        return value.trim();
    }
}
