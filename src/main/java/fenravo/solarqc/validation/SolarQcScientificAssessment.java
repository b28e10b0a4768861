/*
 * Bundles the geometry comparison, the model spread metrics, the agreement grade and a text
 * interpretation into the object the writer serializes.
 */
package fenravo.solarqc.validation;

import fenravo.solarqc.uncertainty.SolarModelUncertaintyMetrics;

public record SolarQcScientificAssessment(
        SolarGeometryValidationMetrics solarGeometry,
        SolarModelUncertaintyMetrics modelUncertainty,
        SolarQcConfidence solarGeometryAgreement,
        String interpretation
) {}
