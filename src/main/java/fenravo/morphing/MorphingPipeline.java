/*
 * Runs one complete morphing pass that fills a separate target EPW from a baseline. It resets the
 * target's audit state and checks the infrared model and the scenario signal, plus the baseline
 * when consistency is enforced. It then runs, in this fixed order, the selected algorithm,
 * optional moisture coupling and physical-consistency repair, rounding, and derived-field
 * computation. The target is marked generated only at the end. Its monthly audit is attached as a
 * deferred reader that renders once exported rows are supplied.
 */
package fenravo.morphing;

import fenravo.epw.EPW;
import fenravo.functions.longwave.InfraredCapabilityAssessment;
import fenravo.functions.longwave.InfraredProcessor;
import fenravo.models.InterpolatedVariablesScenario;
import fenravo.scenario.ScenarioDerivedFieldProcessor;
import fenravo.solarqc.SolarPhotometrySnapshot;

import java.util.EnumMap;

/** Full morphing transaction: signal morphing, coupled physics, consistency repair and provenance. */
public final class MorphingPipeline {
    /**
     * Keeps one algorithm per method; a later registration for the same method replaces the
     * earlier one.
     */
    private final EnumMap<MorphingMethod, ClimateMorphingAlgorithm> algorithms = new EnumMap<>(MorphingMethod.class);

    public MorphingPipeline() {
        register(new ClassicMonthlyMorphingAlgorithm());
        register(new DistributionAwareMorphingAlgorithm());
    }

    private void register(ClimateMorphingAlgorithm algorithm) {
        algorithms.put(algorithm.method(), algorithm);
    }

    /** Fills an already prepared target EPW in place. The target must be a separate object from the baseline. */
    public PhysicalConsistencyReport apply(EPW baseline,
                                           InterpolatedVariablesScenario targetSignal,
                                           EPW target,
                                           MorphingConfiguration configuration,
                                           SolarPhotometrySnapshot solarSource) {
        // This is an identity check: only the very same object is rejected, and two distinct EPW
        // objects with equal data pass.
        if (baseline == target) throw new IllegalArgumentException("Baseline and target must be separate EPW objects");

        // Carry the baseline's solar-QC provenance over to the target.
        target.setSolarQcProvenance(baseline.getSolarQcProvenance());
        // Reset IR provenance before any validation below can throw, so a reused
        // target does not keep evidence from an earlier attempt.
        target.setInfraredAudit(null);
        // Reject an unsupported infrared model before any morphing work.
        InfraredCapabilityAssessment infraredAssessment =
                InfraredProcessor.assess(baseline);
        // Throws before any target data field is written if the configured model is unsupported
        // for this baseline. The assessment is reused later by rounding and derived fields.
        infraredAssessment.requireSupported(configuration.infraredModel());
        target.setMoistureAudit(null);
        target.setGeneratedWeather(false);
        target.setClimateSignalAudit(null);

        ScenarioSignalValidator.validate(targetSignal);
        // A method with no registered algorithm is rejected before the baseline check or any
        // morphing.
        ClimateMorphingAlgorithm algorithm = algorithms.get(configuration.method());
        if (algorithm == null) {
            throw new IllegalArgumentException("Unsupported morphing method: " + configuration.method());
        }
        // The baseline is checked before the algorithm writes the target, so a rejected baseline
        // leaves the target's data fields untouched.
        if (configuration.enforcePhysicalConsistency()) {
            CoupledMoistureProcessor.validateBaseline(baseline);
        }

        algorithm.apply(baseline, targetSignal, target, configuration);
        if (configuration.enforcePhysicalConsistency()) {
            CoupledMoistureProcessor.apply(baseline, targetSignal, target,
                    configuration.transitionHours());
        }
        // Without consistency enforcement no repair runs and the report holds eight zeros, so
        // totalCorrections() is 0.
        PhysicalConsistencyReport report = configuration.enforcePhysicalConsistency()
                ? PhysicalConsistencyProcessor.apply(baseline, target)
                : new PhysicalConsistencyReport(0, 0, 0, 0, 0, 0, 0, 0);

        // Set the opaque-sky-cover rounding before rounding and derived fields run.
        target.setOpaqueSkyCoverRounding(configuration.opaqueSkyCoverRounding());
        // Rounding sees the repaired values. Its result is kept so the deferred reader can check
        // exported rows against it.
        RoundingAudit rounding = RoundingAudit.apply(baseline, target, targetSignal,
                configuration, infraredAssessment);
        // Derived fields are computed from the repaired and rounded columns.
        ScenarioDerivedFieldProcessor.apply(baseline, target, solarSource,
                configuration.infraredModel(), infraredAssessment,
                configuration.groundConfiguration());
        // Mark as generated only after all fields are assembled; an exception
        // above leaves the flag off.
        target.setGeneratedWeather(true);
        // Defer audit rendering until the rows are exported.
        target.setMonthlyAuditReader(rows -> ClimateSignalAudit.render(
                baseline, target, targetSignal, configuration, rows)
                + (rows == null ? "" : rounding.verify(rows)));
        return report;
    }
}
