/*
 * Decides whether a baseline EPW read result qualifies for automatic preprocessing. With a time
 * axis in the validation report, the answer is whether the capability analyzer rates it as full
 * morphing; without one, it falls back to checks on record count, data periods, minute values and
 * the codes of error-level issues.
 */
package fenravo.gui;

import fenravo.epw.EpwCapabilityAnalyzer;
import fenravo.epw.EpwReadIssue;
import fenravo.epw.EpwReadResult;
import fenravo.epw.ProcessingCapability;

import java.util.Set;

/**
 * Decides whether a baseline EPW read result can be preprocessed automatically.
 */
final class BaselinePreflightEligibility {
    /**
     * Error codes tolerated when every record's minute field is 0.
     */
    private static final Set<String> UNIFORM_N5_ZERO_ERRORS = Set.of(
            "N5_OUT_OF_RANGE", "TIMESTAMP_SEQUENCE_ADDITIONAL_ERRORS");
    /**
     * Error codes tolerated when every record's minute field is 30.
     */
    private static final Set<String> UNIFORM_N5_THIRTY_ERRORS = Set.of(
            "MINUTE_SEQUENCE_MISMATCH", "TIMESTAMP_SEQUENCE_ADDITIONAL_ERRORS");

    private BaselinePreflightEligibility() {
    }

    static boolean canBeAutomaticallyPreprocessed(EpwReadResult result) {
        // A null result, or one with no location or no data periods, is rejected before the report
        // is read.
        if (result == null || result.getLocation() == null || result.getDataPeriods() == null) {
            return false;
        }
        if (result.getValidationReport().timeAxis().isPresent()) {
            // The capability assessment decides once the EPW time axis is known.
            return EpwCapabilityAnalyzer.assess(result.getValidationReport().timeAxis()
                    .orElseThrow()).capability() == ProcessingCapability.FULL_MORPHING;
        }

        // Without a time axis, accept only a single hourly data period covering a full year
        // with uniform minute values and only the tolerated timestamp errors.
        int recordCount = result.getDataFields().size();
        // 8760 is 365 days of 24 hours and 8784 is a leap year; any other count, including zero,
        // is rejected.
        if (recordCount != 8760 && recordCount != 8784) {
            return false;
        }
        if (result.getDataPeriods().getN1_number_of_data_periods() != 1) {
            return false;
        }
        if (result.getDataPeriods().getAn_data_periods()[0].getN2_number_of_records_per_hour() != 1) {
            return false;
        }
        // The count check above means the record list is never empty here, so allMatch cannot pass
        // vacuously.
        boolean uniformZero = result.getDataFields().stream()
                .allMatch(record -> record.getN5_minute() == 0);
        boolean uniformThirty = result.getDataFields().stream()
                .allMatch(record -> record.getN5_minute() == 30);
        Set<String> allowedErrors;
        if (uniformZero) {
            allowedErrors = UNIFORM_N5_ZERO_ERRORS;
        } else if (uniformThirty) {
            allowedErrors = UNIFORM_N5_THIRTY_ERRORS;
        } else {
            return false;
        }
        // Only ERROR-severity issues count, so warnings never block. For example, all minutes at
        // 30 with one MINUTE_SEQUENCE_MISMATCH error passes, while the same file reporting
        // N5_OUT_OF_RANGE fails; with no errors at all the result is true.
        return result.getIssueSummaries().stream()
                .filter(issue -> issue.severity() == EpwReadIssue.Severity.ERROR)
                .allMatch(issue -> allowedErrors.contains(issue.code()));
    }
}
