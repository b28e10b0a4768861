/*
 * Holds every option a morphing run needs as an immutable record, validated and normalised once in
 * the compact constructor. The shorter constructors form a chain: each adds one default and
 * delegates to the next longer one until the canonical form is reached. A caller passing only a
 * method, two shifts, transition hours and the consistency flag therefore gets the current
 * infrared model and legacy ground options. That caller also gets hourly-nearest rounding for
 * total cover, opaque cover and wind, with the experimental residual off. The static classic
 * factory fixes the method and turns consistency repair on.
 */
package fenravo.morphing;

import fenravo.functions.ground.GroundOptions;
import fenravo.functions.ground.ResolvedGroundConfiguration;
import fenravo.functions.longwave.InfraredModel;

import java.util.Objects;

public record MorphingConfiguration(
        MorphingMethod method,
        float winterTemperatureStandardDeviationShift,
        float summerTemperatureStandardDeviationShift,
        float transitionHours,
        boolean enforcePhysicalConsistency,
        InfraredModel infraredModel,
        ResolvedGroundConfiguration groundConfiguration,
        CloudCoverRounding cloudCoverRounding,
        CloudCoverRounding opaqueSkyCoverRounding,
        CloudCoverRounding windSpeedRounding,
        boolean experimentalTotalCoverResidual) {

    /**
     * Every constructor ends here, so these rules hold for all instances. All object-valued
     * options except method must be non-null. The three float options must be finite; NaN or an
     * infinity throws IllegalArgumentException.
     */
    public MorphingConfiguration {
        // The null checks run before the finite check, so a call with both a null option and a NaN
        // shift throws the NullPointerException.
        windSpeedRounding = Objects.requireNonNull(
                windSpeedRounding, "Wind-speed rounding is required");
        opaqueSkyCoverRounding = Objects.requireNonNull(
                opaqueSkyCoverRounding, "Opaque sky-cover rounding is required");
        cloudCoverRounding = Objects.requireNonNull(cloudCoverRounding,
                "Cloud-cover rounding is required");
        groundConfiguration = Objects.requireNonNull(
                groundConfiguration, "Ground configuration is required");
        infraredModel = Objects.requireNonNull(infraredModel, "Infrared model is required");
        // Method is the only object option allowed to be null; null falls back to classic monthly
        // morphing.
        method = method == null ? MorphingMethod.CLASSIC_MONTHLY : method;
        if (!Float.isFinite(winterTemperatureStandardDeviationShift)
                || !Float.isFinite(summerTemperatureStandardDeviationShift)
                || !Float.isFinite(transitionHours)) {
            throw new IllegalArgumentException("Morphing configuration must contain finite values");
        }
        // Clamping runs after the finite check, so any finite negative value, e.g. -3, becomes 0
        // while 6 stays 6.
        transitionHours = transitionHours < 0.0f ? 0.0f : transitionHours;
    }

    /** Defaults opaque sky-cover rounding to hourly nearest. */
    public MorphingConfiguration(MorphingMethod method,
            float winterTemperatureStandardDeviationShift,
            float summerTemperatureStandardDeviationShift,
            float transitionHours,
            boolean enforcePhysicalConsistency,
            InfraredModel infraredModel,
            ResolvedGroundConfiguration groundConfiguration,
            CloudCoverRounding cloudCoverRounding) {
        // Fills opaque-sky-cover rounding with HOURLY_NEAREST. Wind rounding and the residual flag
        // are filled further down the chain.
        this(method,
                winterTemperatureStandardDeviationShift,
                summerTemperatureStandardDeviationShift,
                transitionHours,
                enforcePhysicalConsistency,
                infraredModel,
                groundConfiguration,
                cloudCoverRounding,
                CloudCoverRounding.HOURLY_NEAREST);
    }

    /** Defaults wind-speed rounding to hourly nearest and disables the experimental total-cover residual. */
    public MorphingConfiguration(MorphingMethod method,
            float winterTemperatureStandardDeviationShift,
            float summerTemperatureStandardDeviationShift,
            float transitionHours,
            boolean enforcePhysicalConsistency,
            InfraredModel infraredModel,
            ResolvedGroundConfiguration groundConfiguration,
            CloudCoverRounding cloudCoverRounding,
            CloudCoverRounding opaqueSkyCoverRounding) {
        // Adds HOURLY_NEAREST wind rounding; the next constructor then adds the residual flag.
        this(method,
                winterTemperatureStandardDeviationShift,
                summerTemperatureStandardDeviationShift,
                transitionHours,
                enforcePhysicalConsistency,
                infraredModel,
                groundConfiguration,
                cloudCoverRounding,
                opaqueSkyCoverRounding,
                CloudCoverRounding.HOURLY_NEAREST);
    }

    /** Disables the experimental total-cover residual. */
    public MorphingConfiguration(MorphingMethod method,
            float winterTemperatureStandardDeviationShift,
            float summerTemperatureStandardDeviationShift,
            float transitionHours,
            boolean enforcePhysicalConsistency,
            InfraredModel infraredModel,
            ResolvedGroundConfiguration groundConfiguration,
            CloudCoverRounding cloudCoverRounding,
            CloudCoverRounding opaqueSkyCoverRounding,
            CloudCoverRounding windSpeedRounding) {
        // This is the last step before the canonical constructor, and the experimental total-cover
        // residual is always false here.
        this(method,
                winterTemperatureStandardDeviationShift,
                summerTemperatureStandardDeviationShift,
                transitionHours,
                enforcePhysicalConsistency,
                infraredModel,
                groundConfiguration,
                cloudCoverRounding,
                opaqueSkyCoverRounding,
                windSpeedRounding,
                false);
    }

    /** Defaults total sky-cover rounding to hourly nearest. */
    public MorphingConfiguration(MorphingMethod method,
            float winterTemperatureStandardDeviationShift,
            float summerTemperatureStandardDeviationShift,
            float transitionHours,
            boolean enforcePhysicalConsistency,
            InfraredModel infraredModel,
            ResolvedGroundConfiguration groundConfiguration) {
        // Through the rest of the chain this form also gets hourly-nearest opaque and wind
        // rounding and the residual switched off.
        this(method, winterTemperatureStandardDeviationShift,
                summerTemperatureStandardDeviationShift, transitionHours,
                enforcePhysicalConsistency, infraredModel, groundConfiguration,
                CloudCoverRounding.HOURLY_NEAREST);
    }


    /** Uses the legacy ground options. */
    public MorphingConfiguration(MorphingMethod method,
            float winterTemperatureStandardDeviationShift,
            float summerTemperatureStandardDeviationShift,
            float transitionHours,
            boolean enforcePhysicalConsistency,
            InfraredModel infraredModel) {
        // Resolves the legacy ground options, with a null second argument, into the required
        // ground configuration. The result must be non-null or the compact constructor throws.
        this(method, winterTemperatureStandardDeviationShift,
                summerTemperatureStandardDeviationShift, transitionHours,
                enforcePhysicalConsistency, infraredModel,
                ResolvedGroundConfiguration.resolve(
                        GroundOptions.legacy(), null));
    }

    /** Uses the current FWG infrared model. */
    public MorphingConfiguration(MorphingMethod method,
            float winterTemperatureStandardDeviationShift,
            float summerTemperatureStandardDeviationShift,
            float transitionHours,
            boolean enforcePhysicalConsistency) {
        // Passes FWG_CURRENT as the infrared model; the remaining defaults come from the
        // six-argument constructor.
        this(method, winterTemperatureStandardDeviationShift, summerTemperatureStandardDeviationShift,
                transitionHours, enforcePhysicalConsistency, InfraredModel.FWG_CURRENT);
    }

    /** Classic monthly morphing with physical consistency enforced. */
    public static MorphingConfiguration classic(float winterTemperatureStandardDeviationShift,
            float summerTemperatureStandardDeviationShift,
            float transitionHours) {
        // Only the two shifts and transition hours vary, and consistency repair is always on. The
        // pipeline therefore runs moisture coupling and the physical-consistency pass. The finite
        // checks and the clamp of negative transition hours still apply.
        return new MorphingConfiguration(MorphingMethod.CLASSIC_MONTHLY,
                winterTemperatureStandardDeviationShift, summerTemperatureStandardDeviationShift,
                transitionHours, true);
    }
}
