/*
 * Carries one model's DNI, DHI and direct-horizontal values, a flag for an extraterrestrial DNI
 * cap, and the uncapped DNI.
 */
package fenravo.solarqc.decomposition;

import fenravo.solarqc.SolarDecompositionModel;

public record ConstrainedSolarCandidate(SolarDecompositionModel model, double dniWhM2, double dhiWhM2,
        double directHorizontalWhM2, boolean extraterrestrialDniCapped, double unconstrainedDniWhM2) {}
