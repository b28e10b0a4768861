/*
 * Runs the two solar checks on one EPW and combines them into an assessment. The same location
 * latitude, longitude and fixed UTC offset go to both the geometry validation and the model spread
 * analysis. The geometry grade is reused unchanged as the overall agreement level and chooses
 * which of two fixed interpretation texts is attached. The model spread metrics are carried along
 * but do not affect the grade or the text.
 */
package fenravo.solarqc.validation;

import fenravo.epw.EPW;
import fenravo.solarqc.uncertainty.SolarModelUncertaintyAnalyzer;
import fenravo.solarqc.uncertainty.SolarModelUncertaintyMetrics;

/**
 * Builds a scientific solar-only assessment from an EPW.
 */
public final class SolarQcScientificValidator {
    private SolarQcScientificValidator() {}

    public static SolarQcScientificAssessment validate(EPW epw) {
        SolarGeometryValidationMetrics geometry = SolarGeometryValidationService.validate(
                epw.getEpwTimeAxis(),
                epw.getEpw_location().latitudeDegrees(),
                epw.getEpw_location().longitudeDegrees(),
                epw.getEpw_location().fixedUtcOffsetHours());
        SolarModelUncertaintyMetrics uncertainty = SolarModelUncertaintyAnalyzer.analyze(
                epw.getEpw_data_fields(), epw.getEpwTimeAxis(),
                epw.getEpw_location().latitudeDegrees(),
                epw.getEpw_location().longitudeDegrees(),
                epw.getEpw_location().fixedUtcOffsetHours());
        SolarQcConfidence confidence = geometry.confidence();
        // Only a HIGH geometry grade gives the positive text; MODERATE, LOW and
        // INSUFFICIENT_EVIDENCE all get the review message.
        String interpretation = confidence == SolarQcConfidence.HIGH
                ? "Production solar geometry agrees closely with the independent reference; decomposition spread is reported as model-form dispersion, not a confidence interval."
                : "Independent geometry comparison indicates material differences or insufficient evidence; review the scientific report before automatic use.";
        return new SolarQcScientificAssessment(geometry, uncertainty, confidence, interpretation);
    }
}
