/*
 * Morphs one future weather file for a generation case. createMorphedEPWFile takes the rounding,
 * ground and residual settings from the original EPW, builds the morphing configuration with
 * physical consistency enforced, and runs the morphing pipeline from the original into the
 * separately loaded morphed EPW. It then notes the climate source, pathway, period and method in
 * the morphed file's comments and reports the consistency repairs to the case's progress text.
 */
package fenravo.models;

import fenravo.FenraVo;
import fenravo.epw.EPW;
import fenravo.epw.EPW_Comment;
import fenravo.functions.longwave.InfraredModel;
import fenravo.morphing.MorphingConfiguration;
import fenravo.morphing.MorphingMethod;
import fenravo.morphing.MorphingPipeline;
import fenravo.morphing.PhysicalConsistencyReport;
import fenravo.solarqc.SolarPhotometrySnapshot;

import java.util.List;
import java.util.Locale;

public final class Morphing {
    private Morphing() {}

    public static void createMorphedEPWFile(String modelsLabel, StringBuffer printOutputs,
                                            float winterSdShift, float summerSdShift, EPW original,
                                            InterpolatedVariablesScenario scenario, EPW morphed,
                                            float hoursToSmooth, MorphingMethod method,
                                            InfraredModel infraredModel) {
        printOutputs.append(String.format(Locale.ROOT, "\tMorphing with %s: %s, %s %s%n",
                modelsLabel, method.displayName(), scenario.getScenario(), scenario.getTimeframe()));
        MorphingConfiguration configuration = new MorphingConfiguration(method, winterSdShift,
                summerSdShift, hoursToSmooth, true, infraredModel, original.getGroundConfiguration(),
                original.getCloudCoverRounding(), original.getOpaqueSkyCoverRounding(),
                original.getWindSpeedRounding(), original.isExperimentalTotalCoverResidual());
        PhysicalConsistencyReport report = new MorphingPipeline().apply(original, scenario, morphed,
                configuration, SolarPhotometrySnapshot.capture(original));
        // Like the SolarQC note, the morphing note joins the second comment when there are two or
        // more, otherwise the only one, otherwise it becomes comment 1.
        String note = "Morphed by " + FenraVo.APP_NAME + " " + FenraVo.VERSION_DESCRIPTION
                + " with " + modelsLabel + "; pathway " + scenario.getScenario()
                + "; period " + scenario.getTimeframe() + "; method " + method.displayName()
                + "; infrared " + infraredModel.displayName()
                + String.format(Locale.ROOT, "; spread multipliers winter %.2f, summer %.2f; transition %.0f h",
                configuration.winterTemperatureStandardDeviationShift(),
                configuration.summerTemperatureStandardDeviationShift(), configuration.transitionHours());
        List<EPW_Comment> comments = morphed.getEpw_comments();
        if (comments.isEmpty()) {
            comments.add(new EPW_Comment(1, note));
        } else {
            int index = Math.min(1, comments.size() - 1);
            EPW_Comment existing = comments.get(index);
            comments.set(index, new EPW_Comment(existing.getID_value(), existing.getA1_comment() + " " + note));
        }
        printOutputs.append(String.format(Locale.ROOT,
                "\tPhysical consistency corrections: %d (dew point %d, RH %d, wind %d, direction %d, "
                        + "sky cover %d, precipitation %d, snow %d, pressure %d)%n",
                report.totalCorrections(), report.dewPointClamped(), report.relativeHumidityClamped(),
                report.negativeWindCorrected(), report.windDirectionNormalized(), report.skyCoverClamped(),
                report.negativePrecipitationCorrected(), report.negativeSnowCorrected(),
                report.invalidPressureRestored()));
    }
}
