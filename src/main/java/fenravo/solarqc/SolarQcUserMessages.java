/*
 * Holds the fixed user-facing wording for SolarQC outcomes and for the preflight step that runs
 * before final verification. finalOutcome picks one text per status. For the caution, findings and
 * rejection statuses it appends the caller's diagnostic through appendDiagnostic; the unchanged,
 * corrected and no-findings texts ignore it. The preflight methods return constants and take no
 * input.
 */
package fenravo.solarqc;

import java.util.Objects;

public final class SolarQcUserMessages {
    private static final String UNCHANGED =
            "Original EPW passed SolarQC unchanged. The source file is used as the validated baseline for morphing.";
    private static final String CORRECTED =
            "Accepted after SolarQC correction. The original EPW did not pass unchanged; FWG generated and "
                    + "revalidated a corrected baseline for morphing.";
    private static final String NOT_CORRECTABLE =
            "No automatically validated correction is available. The original EPW was not accepted for morphing.";
    private static final String PREFLIGHT_PASSED =
            "Initial EPW preflight passed. Final SolarQC verification will determine whether the source is used "
                    + "unchanged or a corrected baseline is required.";
    private static final String PREFLIGHT_CORRECTION_CANDIDATE =
            "Initial EPW preflight found issues that appear automatically correctable. FWG will generate and "
                    + "revalidate a corrected baseline before morphing; acceptance is not confirmed until that "
                    + "step succeeds.";

    private SolarQcUserMessages() {
    }

    /**
     * status must be non-null, or a NullPointerException with a short message is thrown. Any
     * status not matched earlier in the chain falls to the rejection text; among the enum's
     * values, that is only NOT_CORRECTABLE.
     */
    public static String finalOutcome(SolarQcStatus status, String diagnostic) {
        // The nested conditional tests statuses in enum declaration order, and attaches the
        // diagnostic only for CAUTION, ASSESSED_WITH_FINDINGS and the final fallback.
        return
                Objects.requireNonNull(status, "SolarQC status is required") == SolarQcStatus.VALID_UNCHANGED
                        ? UNCHANGED
                        : status == SolarQcStatus.CAUTION
                                ? appendDiagnostic(
                                        "Canonical EPW verified with cautions. The source is used without "
                                                + "generating a duplicate corrected file.",
                                        diagnostic)
                                : status == SolarQcStatus.CORRECTED
                                        ? CORRECTED
                                        : status == SolarQcStatus.ASSESSED_NO_FINDINGS
                                                ? "SolarQC assessment completed without recorded findings. "
                                                        + "Reporting only: the original EPW is used without "
                                                        + "SolarQC corrections or an acceptance gate."
                                                : status == SolarQcStatus.ASSESSED_WITH_FINDINGS
                                                        ? appendDiagnostic(
                                                                "WARNING: SolarQC assessment identified "
                                                                        + "potential inconsistencies. Reporting "
                                                                        + "only: generation proceeds from the "
                                                                        + "original EPW without SolarQC "
                                                                        + "corrections or an acceptance gate. "
                                                                        + "Review the saved assessment.",
                                                                diagnostic)
                                                        : appendDiagnostic(NOT_CORRECTABLE, diagnostic);
    }

    public static String preflightPassed() {
        return PREFLIGHT_PASSED;
    }

    public static String preflightCorrectionCandidate() {
        return PREFLIGHT_CORRECTION_CANDIDATE;
    }

    /**
     * A null or blank diagnostic leaves the outcome as it is. Otherwise the diagnostic is trimmed
     * and added after " Reason: ", so "  drift " gives "... Reason: drift".
     */
    private static String appendDiagnostic(String outcome, String diagnostic) {
        return diagnostic == null || diagnostic.isBlank()
                ? outcome
                : outcome + " Reason: " + diagnostic.trim();
    }
}
