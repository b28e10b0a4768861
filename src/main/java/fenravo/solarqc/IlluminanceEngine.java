/*
 * Looks up an illuminance algorithm in one static default registry and runs it on an EPW. It also
 * asks the source-calibrated efficacy algorithm whether the source data can support it, and copies
 * that verdict into this class's own record.
 */
package fenravo.solarqc;

import fenravo.epw.EPW;
import fenravo.solarqc.illuminance.IlluminanceAlgorithm;
import fenravo.solarqc.illuminance.IlluminanceRegistry;
import fenravo.solarqc.illuminance.SourceCalibratedEfficacyModel;

/** Entry point for applying illuminance models to an EPW. */
public final class IlluminanceEngine {
    private static final IlluminanceRegistry REGISTRY = IlluminanceRegistry.defaultRegistry();

    private IlluminanceEngine() { }

    public static void apply(EPW epw, IlluminanceModel model, SolarPhotometrySnapshot source) {
        IlluminanceModel selected = model == null ? IlluminanceModel.PEREZ_1990 : model;
        IlluminanceAlgorithm algorithm = REGISTRY.algorithm(selected);
        algorithm.apply(epw, source);
    }

    /** Reports whether the source supports the source-calibrated efficacy model. */
    public static SourceCalibrationAssessment assessSourceCalibration(EPW epw, SolarPhotometrySnapshot source) {
        // The registry entry for this model must be a SourceCalibratedEfficacyModel, or the cast
        // throws ClassCastException.
        SourceCalibratedEfficacyModel algorithm =
                (SourceCalibratedEfficacyModel) REGISTRY.algorithm(IlluminanceModel.SOURCE_CALIBRATED_LUMINOUS_EFFICACY);
        SourceCalibratedEfficacyModel.Assessment assessment = algorithm.assess(epw, source);
        return new SourceCalibrationAssessment(assessment.eligible(), assessment.globalObservations(),
                assessment.directObservations(), assessment.diffuseObservations(), assessment.zenithObservations(),
                assessment.message());
    }

    /**
     * Holds the observation counts per quantity, with eligible and message copied unchanged from
     * the algorithm's assessment.
     */
    public record SourceCalibrationAssessment(boolean eligible, int globalObservations, int directObservations,
                                              int diffuseObservations, int zenithObservations, String message) { }
}
