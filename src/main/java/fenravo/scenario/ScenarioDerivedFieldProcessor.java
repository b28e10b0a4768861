/*
 * Recomputes the derived fields of a morphed EPW and marks the fields it cannot recompute as
 * missing. The shorter overloads fill defaults: first the FWG_CURRENT infrared model with no
 * capability assessment, then the baseline's own ground configuration. Every step writes into the
 * target, and only the opaque sky cover step also reads the unmodified baseline.
 */
package fenravo.scenario;

import fenravo.epw.EPW;
import fenravo.functions.N10_Extraterrestrial_Horizontal_Radiation;
import fenravo.functions.N11_Extraterrestrial_Direct_Normal_Radiation;
import fenravo.functions.N15_Diffuse_Horizontal_Radiation;
import fenravo.functions.N23_Opaque_Sky_Cover;
import fenravo.functions.N24_Visibility;
import fenravo.functions.N25_Ceiling_Height;
import fenravo.functions.N28_Precipitable_Water;
import fenravo.functions.N29_Aerosol_Optical_Depth;
import fenravo.functions.N31_Days_Since_Last_Snowfall;
import fenravo.functions.N32_Albedo;
import fenravo.functions.Typical_Extreme_Periods;
import fenravo.functions.ground.GroundTemperatureProcessor;
import fenravo.functions.ground.ResolvedGroundConfiguration;
import fenravo.functions.longwave.InfraredCapabilityAssessment;
import fenravo.functions.longwave.InfraredModel;
import fenravo.functions.longwave.InfraredProcessor;
import fenravo.solarqc.IlluminanceEngine;
import fenravo.solarqc.SolarPhotometrySnapshot;

/**
 * Recalculates the derived fields of a scenario EPW and marks the
 * fields that are not recalculated as missing.
 */
public final class ScenarioDerivedFieldProcessor {
    private ScenarioDerivedFieldProcessor() {
    }

    public static void apply(EPW sourceBaseline,
                             EPW target,
                             SolarPhotometrySnapshot photometrySource) {
        apply(sourceBaseline, target, photometrySource, InfraredModel.FWG_CURRENT, null);
    }

    public static void apply(EPW sourceBaseline,
                             EPW target,
                             SolarPhotometrySnapshot photometrySource,
                             InfraredModel infraredModel,
                             InfraredCapabilityAssessment assessment) {
        apply(sourceBaseline, target, photometrySource, infraredModel, assessment,
                sourceBaseline.getGroundConfiguration());
    }

    public static void apply(EPW sourceBaseline,
                             EPW target,
                             SolarPhotometrySnapshot photometrySource,
                             InfraredModel infraredModel,
                             InfraredCapabilityAssessment assessment,
                             ResolvedGroundConfiguration ground) {
        // The calls run in this fixed sequence on one target, so each later step sees the fields
        // written by the earlier ones.
        N10_Extraterrestrial_Horizontal_Radiation.calculate(target);
        N11_Extraterrestrial_Direct_Normal_Radiation.calculate(target);
        // Rounding comes from the target, while the baseline supplies the original values.
        N23_Opaque_Sky_Cover.calculate(sourceBaseline, target, target.getOpaqueSkyCoverRounding());
        InfraredProcessor.apply(target, infraredModel, assessment);
        N15_Diffuse_Horizontal_Radiation.calculate(target);
        // The illuminance model is read from the target, and the photometry snapshot is the one
        // captured before morphing.
        IlluminanceEngine.apply(target, target.getIlluminanceModel(), photometrySource);
        // These six fields are set to missing rather than carried over from the baseline.
        N24_Visibility.setMissing(target);
        N25_Ceiling_Height.setMissing(target);
        N28_Precipitable_Water.setMissing(target);
        N29_Aerosol_Optical_Depth.setMissing(target);
        N31_Days_Since_Last_Snowfall.setMissing(target);
        N32_Albedo.setMissing(target);
        // Uses the explicit ground argument, which the shorter overloads take from the baseline.
        GroundTemperatureProcessor.apply(target, ground);
        // Typical and extreme periods run last, after every other field has been updated.
        Typical_Extreme_Periods.calculate(target);
    }
}
