package fenravo.solarqc.decomposition;

/**
 * Shared constrained decomposition solution used by all physical closure models.
 *
 * @param dniWhM2 tapered DNI constrained to the physically valid closure branch
 * @param dhiWhM2 diffuse horizontal energy derived from tapered DNI
 * @param directHorizontalWhM2 horizontal projection of constrained DNI
 * @param unconstrainedDniWhM2 closure DNI before the physical bounds are applied
 * @param closureResidualWhM2 signed observed GHI minus reconstructed components
 */
public record SolarClosureSolution(double dniWhM2,
                                   double dhiWhM2,
                                   double directHorizontalWhM2,
                                   double unconstrainedDniWhM2,
                                   double closureResidualWhM2) {
}
