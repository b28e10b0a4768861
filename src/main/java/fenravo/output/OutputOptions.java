/*
 * Holds the layout, profile and one flag per optional artifact for a run. The three factories fill
 * the flags for MINIMAL, STANDARD and FULL, while CUSTOM combinations come only from the canonical
 * constructor.
 */
package fenravo.output;

/** Complete selected output behavior for one generation run. */
public record OutputOptions(
    OutputLayout layout,
    OutputProfile profile,
    boolean savePresentDayControl,
    boolean saveScenarioComparisonReport,
    boolean saveAuditHtml,
    boolean saveRunManifest,
    boolean saveScenarioManifests,
    boolean saveSolarQcReport,
    boolean saveSolarQcFlags,
    boolean saveSolarQcScientificAssessment,
    boolean saveModelVariables,
    boolean saveEpwComparisons,
    boolean saveProcessingTranscripts,
    boolean saveMorphingWarnings,
    boolean saveTechnicalLog
) {
    /**
     * Null layout and profile are replaced here, so every instance has both.
     */
    public OutputOptions {
        layout = layout == null ? OutputLayout.ORGANIZED : layout;
        profile = profile == null ? OutputProfile.STANDARD : profile;
    }

    public static OutputOptions minimal(OutputLayout layout, boolean controlEpw) {
        return new OutputOptions(layout, OutputProfile.MINIMAL,
            controlEpw, false, false, false, false,
            false, false, false, false, false, false, false, false);
    }

    public static OutputOptions standard(OutputLayout layout, boolean controlEpw) {
        // Turns on the comparison report, audit HTML, run and scenario manifests, solar QC report,
        // scientific assessment and model variables. QC flags, EPW comparisons, transcripts,
        // warnings and the technical log stay off.
        return new OutputOptions(layout, OutputProfile.STANDARD,
            controlEpw, true, true, true, true,
            true, false, true, true, false, false, false, false);
    }

    public static OutputOptions full(OutputLayout layout, boolean controlEpw) {
        return new OutputOptions(layout, OutputProfile.FULL,
            controlEpw, true, true, true, true,
            true, true, true, true, true, true, true, true);
    }
}
