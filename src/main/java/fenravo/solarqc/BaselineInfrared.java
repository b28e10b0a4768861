/*
 * Replaces the horizontal infrared values of a loaded EPW with modelled ones, unless the source
 * values are kept. Every row is first checked for usable inputs, so one bad hour rejects the whole
 * file before anything is changed. InfraredProcessor then fills the values, and its audit must
 * report at least one calculated record. Finally, every row's data-source flag marks horizontal
 * infrared as modelled.
 */
package fenravo.solarqc;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwFieldDefinition;
import fenravo.epw.EpwFlaggedVariable;
import fenravo.epw.EpwSourceUncertaintyFlags;
import fenravo.functions.longwave.InfraredCapabilityAssessment;
import fenravo.functions.longwave.InfraredModel;
import fenravo.functions.longwave.InfraredProcessor;

final class BaselineInfrared {
    private BaselineInfrared() {
    }

    static void apply(EPW epw, BaselineInfraredModel selection) {
        if (selection == BaselineInfraredModel.RETAIN_SOURCE) return;
        // CLARK_ALLEN_WALTON reads opaque sky cover; the Brutsaert model reads total sky cover and
        // also checks humidity.
        boolean opaqueCover = selection == BaselineInfraredModel.CLARK_ALLEN_WALTON;
        for (EPW_Data_Fields row : epw.getEpw_data_fields()) {
            double dryBulb = row.getN6_dry_bulb_temperature().floatValue();
            // The bounds are inclusive, so -70 and 70 pass, while 70.5 or NaN throws.
            if (!Double.isFinite(dryBulb) || dryBulb < -70 || dryBulb > 70) {
                throw new IllegalArgumentException("Baseline infrared requires valid source dry-bulb temperature");
            }
            EpwFieldDefinition cloudField = opaqueCover
                    ? EpwFieldDefinition.N23_OPAQUE_SKY_COVER
                    : EpwFieldDefinition.N22_TOTAL_SKY_COVER;
            double cloudCover = (opaqueCover
                    ? row.getN23_opaque_sky_cover()
                    : row.getN22_total_sky_cover()).floatValue();
            if (!InfraredCapabilityAssessment.validCloud(cloudCover, cloudField)) {
                throw new IllegalArgumentException("Baseline infrared source cloud cover is invalid");
            }
            double humidity = row.getN8_relative_humidity().floatValue();
            if (!opaqueCover) {
                // A humidity value that the field treats as missing is let through; any other
                // value must lie within 0..100, so 100 passes and 101 throws.
                if (!EpwFieldDefinition.N8_RELATIVE_HUMIDITY.isMissing(humidity)
                        && (!Double.isFinite(humidity) || humidity < 0 || humidity > 100)) {
                    throw new IllegalArgumentException(
                            "Baseline Brutsaert source relative humidity is invalid");
                }
            }
        }
        // The selection is mapped to InfraredModel by constant name; RETAIN_SOURCE never reaches
        // this call.
        InfraredProcessor.apply(epw, InfraredModel.valueOf(selection.name()),
                null);
        if (epw.getInfraredAudit().calculatedRecords() == 0) {
            throw new IllegalArgumentException(
                    "No baseline infrared values could be calculated from source weather");
        }
        // Every row is flagged, including rows for which the processor calculated no value.
        for (EPW_Data_Fields row : epw.getEpw_data_fields()) {
            EpwSourceUncertaintyFlags flags =
                    EpwSourceUncertaintyFlags.parse(row.getA1_data_source_and_uncertainty_flag());
            flags.setModeledSolar(EpwFlaggedVariable.HORIZONTAL_INFRARED_RADIATION);
            row.setA1_data_source_and_uncertainty_flag(flags.format());
        }
    }
}
