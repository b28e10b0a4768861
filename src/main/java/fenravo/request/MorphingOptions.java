/*
 * Holds the morphing, uncertainty, infrared, ground and rounding choices for one generation as an
 * immutable record. Each shorter constructor fills in one default and delegates to the next longer
 * one, ending at the canonical constructor, whose compact body rejects nulls for every reference
 * component. Numeric components are not range-checked here.
 * GenerationRequestValidator.validateMorphing enforces finite sigmas, a non-negative uncertainty
 * sigma, 0 to 336 smoothing hours and the seasonal-spread rule.
 */
package fenravo.request;

import fenravo.functions.ground.GroundOptions;
import fenravo.functions.longwave.InfraredModel;
import fenravo.morphing.CloudCoverRounding;
import fenravo.morphing.MorphingMethod;
import fenravo.uncertainty.UncertaintyVariant;

import java.util.Objects;

/** Morphing and uncertainty options. */
public record MorphingOptions(
        double winterTemperatureSigma,
        double summerTemperatureSigma,
        int smoothingHours,
        MorphingMethod method,
        UncertaintyVariant uncertaintyVariant,
        double uncertaintySigma,
        InfraredModel infraredModel,
        GroundOptions groundOptions,
        CloudCoverRounding cloudCoverRounding,
        CloudCoverRounding opaqueSkyCoverRounding,
        CloudCoverRounding windSpeedRounding,
        boolean experimentalTotalCoverResidual) {
    /**
     * Leads to the canonical form with wind-speed rounding set to HOURLY_NEAREST and
     * experimentalTotalCoverResidual set to false.
     */
    public MorphingOptions(
            double winterTemperatureSigma,
            double summerTemperatureSigma,
            int smoothingHours,
            MorphingMethod method,
            UncertaintyVariant uncertaintyVariant,
            double uncertaintySigma,
            InfraredModel infraredModel,
            GroundOptions groundOptions,
            CloudCoverRounding cloudCoverRounding,
            CloudCoverRounding opaqueSkyCoverRounding) {
        this(winterTemperatureSigma, summerTemperatureSigma, smoothingHours, method,
                uncertaintyVariant, uncertaintySigma, infraredModel, groundOptions,
                cloudCoverRounding, opaqueSkyCoverRounding,
                CloudCoverRounding.HOURLY_NEAREST, false);
    }
    /**
     * Differs from the canonical form only in that experimentalTotalCoverResidual is false.
     */
    public MorphingOptions(
            double winterTemperatureSigma,
            double summerTemperatureSigma,
            int smoothingHours,
            MorphingMethod method,
            UncertaintyVariant uncertaintyVariant,
            double uncertaintySigma,
            InfraredModel infraredModel,
            GroundOptions groundOptions,
            CloudCoverRounding cloudCoverRounding,
            CloudCoverRounding opaqueSkyCoverRounding,
            CloudCoverRounding windSpeedRounding) {
        this(winterTemperatureSigma, summerTemperatureSigma, smoothingHours, method,
                uncertaintyVariant, uncertaintySigma, infraredModel, groundOptions,
                cloudCoverRounding, opaqueSkyCoverRounding, windSpeedRounding, false);
    }
    /**
     * Sets opaque sky-cover rounding to HOURLY_NEAREST, then goes through the ten-argument
     * constructor, which adds HOURLY_NEAREST wind-speed rounding and a false residual flag.
     */
    public MorphingOptions(
            double winterTemperatureSigma,
            double summerTemperatureSigma,
            int smoothingHours,
            MorphingMethod method,
            UncertaintyVariant uncertaintyVariant,
            double uncertaintySigma,
            InfraredModel infraredModel,
            GroundOptions groundOptions,
            CloudCoverRounding cloudCoverRounding) {
        this(winterTemperatureSigma, summerTemperatureSigma, smoothingHours, method,
                uncertaintyVariant, uncertaintySigma, infraredModel, groundOptions,
                cloudCoverRounding, CloudCoverRounding.HOURLY_NEAREST);
    }

    /**
     * Sets cloud-cover rounding to HOURLY_NEAREST, so all three rounding components end up
     * HOURLY_NEAREST when called through here.
     */
    public MorphingOptions(
            double winterTemperatureSigma,
            double summerTemperatureSigma,
            int smoothingHours,
            MorphingMethod method,
            UncertaintyVariant uncertaintyVariant,
            double uncertaintySigma,
            InfraredModel infraredModel,
            GroundOptions groundOptions) {
        this(winterTemperatureSigma, summerTemperatureSigma, smoothingHours, method,
                uncertaintyVariant, uncertaintySigma, infraredModel, groundOptions,
                CloudCoverRounding.HOURLY_NEAREST);
    }

    /**
     * Sets ground options to GroundOptions.legacy(); the rounding defaults then follow from the
     * eight-argument constructor.
     */
    public MorphingOptions(
            double winterTemperatureSigma,
            double summerTemperatureSigma,
            int smoothingHours,
            MorphingMethod method,
            UncertaintyVariant uncertaintyVariant,
            double uncertaintySigma,
            InfraredModel infraredModel) {
        this(winterTemperatureSigma, summerTemperatureSigma, smoothingHours, method,
                uncertaintyVariant, uncertaintySigma, infraredModel,
                GroundOptions.legacy());
    }

    /**
     * Sets the infrared model to FWG_CURRENT, which validateInfraredSource accepts without reading
     * the baseline file.
     */
    public MorphingOptions(
            double winterTemperatureSigma,
            double summerTemperatureSigma,
            int smoothingHours,
            MorphingMethod method,
            UncertaintyVariant uncertaintyVariant,
            double uncertaintySigma) {
        this(winterTemperatureSigma, summerTemperatureSigma, smoothingHours, method,
                uncertaintyVariant, uncertaintySigma, InfraredModel.FWG_CURRENT);
    }

    /**
     * requireNonNull returns its argument, so the reassigned and the merely checked components
     * behave the same. The checks run top to bottom, and when several components are null the
     * first one listed decides the message. The doubles, the int and the boolean are primitives
     * and need no null check.
     */
    public MorphingOptions {
        Objects.requireNonNull(windSpeedRounding,
                "Wind-speed rounding is required");
        Objects.requireNonNull(opaqueSkyCoverRounding,
                "Opaque sky-cover rounding is required");
        Objects.requireNonNull(cloudCoverRounding,
                "Cloud-cover rounding is required");
        Objects.requireNonNull(groundOptions,
                "Ground configuration is required");
        infraredModel = Objects.requireNonNull(infraredModel,
                "Infrared model is required");
        method = Objects.requireNonNull(method, "Morphing method is required");
        uncertaintyVariant = Objects.requireNonNull(uncertaintyVariant,
                "Uncertainty variant is required");
    }
}
