/*
 * Defines what every hourly decomposition model supplies: its model key, an optional eligibility
 * check for an input, and a raw proposed DNI/DHI pair.
 */
package fenravo.solarqc.decomposition;

import fenravo.solarqc.SolarDecompositionModel;

/**
 * Strategy implemented by every hourly solar decomposition model.
 *
 * <p>Implementations do not perform low-sun tapering or closure; that is applied centrally
 * after each model proposes a component pair.</p>
 */
public interface SolarDecompositionAlgorithm {

    SolarDecompositionModel model();

    /**
     * Models that do not override this accept every input.
     */
    default ModelEligibility evaluateEligibility(SolarDecompositionInput input) {
        return ModelEligibility.available();
    }

    RawSolarDecomposition decompose(SolarDecompositionInput input);
}
