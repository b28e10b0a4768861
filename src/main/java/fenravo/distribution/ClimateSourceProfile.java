/*
 * Where a distribution's climate signals come from: the framework (CMIP for global models, CORDEX
 * for regional downscaling), the CMIP generation, the downscaling framework, and the short label
 * shown in help and window text.
 */
package fenravo.distribution;

public record ClimateSourceProfile(
        String framework,
        String cmipGeneration,
        String downscalingFramework,
        String displayLabel
) {
}
