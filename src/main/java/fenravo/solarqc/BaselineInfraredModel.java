/*
 * Chooses how baseline infrared is completed: keep the source values, or model them with one of
 * two methods.
 */
package fenravo.solarqc;

import java.util.Locale;

/** Explicit source-aware baseline infrared completion policy. */
public enum BaselineInfraredModel {
    RETAIN_SOURCE,
    BRUTSAERT_1975_LINEAR_CLOUD,
    CLARK_ALLEN_WALTON;

    /** Alias for the current FWG baseline infrared model. */
    public static final BaselineInfraredModel FWG_CURRENT = BRUTSAERT_1975_LINEAR_CLOUD;

    /**
     * Input is trimmed and upper-cased, so " fwg_current " yields BRUTSAERT_1975_LINEAR_CLOUD; a
     * null or unknown name ends as IllegalArgumentException.
     */
    public static BaselineInfraredModel parse(String value) {
        try {
            String identifier = value.trim().toUpperCase(Locale.ROOT);
            return "FWG_CURRENT".equals(identifier)
                    ? FWG_CURRENT
                    : valueOf(identifier);
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException(
                    "Baseline infrared must be RETAIN_SOURCE, BRUTSAERT_1975_LINEAR_CLOUD, "
                            + "or CLARK_ALLEN_WALTON (FWG_CURRENT is accepted as an alias)",
                    ex);
        }
    }
}
