/*
 * Bundles everything an audit package needs to describe one generation run. This covers the
 * software version, the source and corrected baseline EPWs, the output folder, the solar-QC report
 * paths, the model, scenario and timeframe selections as text, the morphing, uncertainty and solar
 * models, and free-form notes. The run outcome is the only component given a default. Both
 * constructors substitute a completed outcome with the default retry policy, so consumers can read
 * runOutcome without a null check. Every other component, paths included, is stored exactly as
 * passed.
 */
package fenravo.audit;

import fenravo.execution.GenerationRetryPolicy;
import fenravo.morphing.MorphingMethod;
import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarDecompositionModel;
import fenravo.uncertainty.ScenarioUncertaintyConfiguration;

import java.nio.file.Path;

/** State required to generate an audit package. */
public record AuditReportRequest(String applicationVersion,
                                 Path sourceEpw,
                                 Path correctedBaseline,
                                 Path outputFolder,
                                 Path solarQcReport,
                                 Path solarQcFlags,
                                 Path solarQcScientificReport,
                                 String climateModels,
                                 boolean ensemble,
                                 String climateScenarios,
                                 String climateTimeframes,
                                 MorphingMethod morphingMethod,
                                 ScenarioUncertaintyConfiguration uncertainty,
                                 SolarDecompositionModel decompositionModel,
                                 IlluminanceModel illuminanceModel,
                                 boolean presentDayControlRequested,
                                 String notes,
                                 AuditRunOutcome runOutcome) {
    /**
     * Because a null outcome is treated as success, a run that had failures must pass an explicit
     * failed outcome or the audit will describe it as completed.
     */
    public AuditReportRequest {
        // A missing outcome defaults to a completed run.
        runOutcome = runOutcome == null ? AuditRunOutcome.completed(GenerationRetryPolicy.safeDefault()) : runOutcome;
    }

    /** Constructor that records a completed run outcome. */
    public AuditReportRequest(String applicationVersion,
                              Path sourceEpw,
                              Path correctedBaseline,
                              Path outputFolder,
                              Path solarQcReport,
                              Path solarQcFlags,
                              Path solarQcScientificReport,
                              String climateModels,
                              boolean ensemble,
                              String climateScenarios,
                              String climateTimeframes,
                              MorphingMethod morphingMethod,
                              ScenarioUncertaintyConfiguration uncertainty,
                              SolarDecompositionModel decompositionModel,
                              IlluminanceModel illuminanceModel,
                              boolean presentDayControlRequested,
                              String notes) {
        // Gives the same result as passing null as runOutcome to the canonical constructor, since
        // both record a completed outcome with the default retry policy.
        this(applicationVersion, sourceEpw, correctedBaseline, outputFolder, solarQcReport, solarQcFlags,
                solarQcScientificReport, climateModels, ensemble, climateScenarios, climateTimeframes,
                morphingMethod, uncertainty, decompositionModel, illuminanceModel, presentDayControlRequested,
                notes, AuditRunOutcome.completed(GenerationRetryPolicy.safeDefault()));
    }
}
