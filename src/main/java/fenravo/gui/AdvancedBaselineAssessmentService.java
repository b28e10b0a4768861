/*
 * Reads an EPW file once and turns the result into a verdict (usable, or correctable by automatic
 * preprocessing), a one-line summary and a multi-line detail text for the GUI. Three flags drive
 * everything: strict preflight on the raw read, hourly-label compatibility on a relaxed processing
 * view, and automatic correctability when both of those fail. The detail text is built in a fixed
 * order: verdict, location, climate periods, compatibility notices, up to eight issue summaries,
 * then one explanation per infrared model. Any parse, I/O or runtime failure collapses into an
 * unusable Assessment whose details are the exception message and which carries no infrared or
 * period data.
 */
package fenravo.gui;

import fenravo.audit.ClimatePeriodAssessment;
import fenravo.epw.EPW_Location;
import fenravo.epw.EpwInputTimePolicy;
import fenravo.epw.EpwParseException;
import fenravo.epw.EpwReadIssueSummary;
import fenravo.epw.EpwReadResult;
import fenravo.epw.EpwReader;
import fenravo.functions.longwave.InfraredCapabilityAssessment;
import fenravo.functions.longwave.InfraredModel;
import fenravo.io.FileChecksums;
import fenravo.solarqc.SolarQcUserMessages;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

final class AdvancedBaselineAssessmentService {
    Assessment assess(Path path) {
        try {
            EpwReadResult result = new EpwReader().read(path);
            // Strict preflight needs both a read with no errors and a recognised time axis; a
            // clean read without a time axis still fails here.
            boolean passesPreflight = !result.hasErrors() && result.getTimeAxis().isPresent();
            // The relaxed view is used twice: for the label-compatibility check and for the time
            // axis handed to the infrared support test below.
            EpwReadResult processing = EpwReader.processingView(
                    result, EpwInputTimePolicy.ALLOW_UNIFORM_HOURLY_LABELS);
            boolean compatibleLabels = EpwReader.hasHourlyLabelCompatibility(processing);
            // Correctable is only ever true when both stricter checks fail, so a file that passes
            // either one never gets the correction-candidate message.
            boolean correctable = !passesPreflight && !compatibleLabels
                    && BaselinePreflightEligibility.canBeAutomaticallyPreprocessed(result);
            boolean usable = passesPreflight || compatibleLabels || correctable;
            EPW_Location location = result.getLocation();
            // The same 45.0 fallback is used in the failure path, so callers always receive a
            // latitude.
            double latitude = location == null ? 45.0 : location.getN2_latitude();
            String place = location == null ? "Unknown location"
                    : location.getA1_city() + ", " + location.getA3_country();
            // The record count comes from the raw read, not from the processing view.
            String summary = usable
                    ? "✓ " + place + " — " + result.getDataFields().size() + " records"
                    : "✕ EPW validation failed";
            StringBuilder details = new StringBuilder();
            // Nested choice: an unusable file gets the failure sentence; a usable one gets the
            // correction-candidate text when correctable, otherwise the passed text.
            details.append(usable
                    ? correctable
                            ? SolarQcUserMessages.preflightCorrectionCandidate() + "\n"
                            : SolarQcUserMessages.preflightPassed() + "\n"
                    : "The selected EPW did not pass preflight and is not ready for morphing.\n")
                    .append("Location: ").append(place).append('\n')
                    .append("Latitude: ")
                    .append(String.format(Locale.ROOT, "%.4f°", latitude)).append('\n')
                    .append("Records: ").append(result.getDataFields().size()).append('\n');
            // Reads the file again independently; anything it throws lands in the catch below and
            // discards all text built so far.
            ClimatePeriodAssessment periods = ClimatePeriodAssessment.assess(path);
            details.append(periods.message()).append('\n');
            // Only notices with this one code are copied from the processing view; its other
            // issues are not shown here.
            if (compatibleLabels) {
                processing.getIssues().stream()
                        .filter(issue -> issue.code().equals(
                                "HOURLY_NUMBERED_END_COMPATIBILITY"))
                        .forEach(issue -> details.append('\n')
                                .append(issue.message()).append('\n'));
            }
            // Issue summaries come from the strict read, so they can appear even when the file is
            // usable through label compatibility.
            if (!result.getIssueSummaries().isEmpty()) {
                details.append('\n').append(issueDetails(result));
            }
            // Infrared support is forced on for correctable files; otherwise it depends on the
            // processing view's time axis, passed as null when absent.
            InfraredCapabilityAssessment infrared =
                    InfraredCapabilityAssessment.assess(
                            result.getDataFields(), correctable || InfraredCapabilityAssessment
                                    .supported(processing.getTimeAxis().orElse(null)),
                            FileChecksums.sha256(path));
            // Appends one explanation per model, in the enum's declaration order.
            for (InfraredModel model : InfraredModel.values()) {
                details.append("\n").append(
                        infrared.explanation(model));
            }
            return new Assessment(usable, correctable, latitude, summary, details.toString(),
                    infrared, periods);
        } catch (EpwParseException | IOException | RuntimeException ex) {
            return new Assessment(
                    false, false, 45.0, "✕ The file cannot be used as an EPW", ex.getMessage());
        }
    }

    /**
     * Lists issue summaries in iteration order and stops after exactly eight; with eleven
     * summaries the last three are dropped, and no line says so.
     */
    private static String issueDetails(EpwReadResult result) {
        StringBuilder text = new StringBuilder("Validation details:\n");
        int shown = 0;
        for (EpwReadIssueSummary issue : result.getIssueSummaries()) {
            text.append("• ").append(issue.code()).append(issue.countLabel())
                    .append(": ").append(issue.firstMessage()).append('\n');
            if (++shown == 8) break;
        }
        return text.toString();
    }

    /**
     * correctionExpected carries the correctable flag. The shorter constructors fill the trailing
     * components with null.
     */
    record Assessment(boolean usable, boolean correctionExpected, double latitude, String summary,
            String details, InfraredCapabilityAssessment infrared,
            ClimatePeriodAssessment periods) {
        Assessment(boolean usable, boolean correctionExpected, double latitude, String summary,
                String details, InfraredCapabilityAssessment infrared) {
            this(usable, correctionExpected, latitude, summary, details, infrared, null);
        }

        Assessment(boolean usable, boolean correctionExpected, double latitude, String summary,
                String details) {
            this(usable, correctionExpected, latitude, summary, details, null);
        }
    }
}
