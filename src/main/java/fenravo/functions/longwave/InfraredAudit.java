/*
 * Reports the result of one infrared run as counts and labels. outcome and cloudPolicy derive
 * labels from the model and counts, toJson writes a fixed-order JSON object that embeds the
 * optional InfraredCapabilityAssessment, and summary gives a one-line text form. Clark & Allen
 * runs add opaque-cloud availability and the EnergyPlus reference version; for the other model
 * those JSON fields are null. The derived fields subtract calculatedRecords, opaqueSeedRecords and
 * opaqueCarryRecords from records without any range check.
 */
package fenravo.functions.longwave;

public record InfraredAudit(InfraredModel model, int records, int calculatedRecords,
        int opaqueSeedRecords, int opaqueCarryRecords, int longestOpaqueGap,
        int existingInfraredReplacedRecords, InfraredCapabilityAssessment assessment)
{
    public String outcome()
    {
        // Zero calculated records gives NOT_COMPUTED even when records is also zero; any shortfall
        // below records gives PARTIAL_COVERAGE.
        return calculatedRecords == 0 ? "NOT_COMPUTED"
                : calculatedRecords < records ? "PARTIAL_COVERAGE" : "CALCULATED";
    }

    public String cloudPolicy()
    {
        return model == InfraredModel.FWG_CURRENT
                ? "MISSING_PROPAGATION" : "PREVIOUS_OPAQUE_INITIAL_5";
    }

    public String toJson()
    {
        // clark switches several fields between Clark & Allen values and the legacy or null values
        // used for the Brutsaert model.
        final boolean clark = model == InfraredModel.CLARK_ALLEN_WALTON;
        // Opaque input available is records minus seed and carry records, for example 8760 − 3 −
        // 20 = 8737, a fraction of about 0.9974; both fractions are null when records is zero,
        // predictedCalculatedRecords takes the assessment count for this run's model, and
        // uncomputedReason is NONE whenever every record was calculated.
        return "{\n  \"model\":\"" + model.name() + "\","
                + "\n  \"outcome\":\"" + outcome() + "\","
                + "\n  \"implementationRevision\":\"1\","
                + "\n  \"auditSchemaVersion\":2,"
                + "\n  \"energyPlusReferenceVersion\":" + (clark ? "\"" + ClarkAllenWalton.REFERENCE_VERSION + "\"" : "null") + ","
                + "\n  \"cloudInput\":\"" + (clark ? "OPAQUE_SKY_COVER" : "TOTAL_SKY_COVER") + "\","
                + "\n  \"missingCloudPolicy\":\"" + cloudPolicy() + "\","
                + "\n  \"inputPrecisionPolicy\":\"" + (clark ? "OUTPUT_SERIALIZED" : "LEGACY_NATIVE") + "\","
                + "\n  \"sequenceInitialization\":\"" + (clark ? "FIRST_RECORD_SEED_5_NO_MONTH_RESET" : "STATELESS") + "\","
                + "\n  \"records\":" + records + ","
                + "\n  \"calculatedRecords\":" + calculatedRecords + ","
                + "\n  \"achievedCoverageFraction\":" + (records == 0 ? "null" : Double.toString(calculatedRecords / (double) records)) + ","
                + "\n  \"predictedCalculatedRecords\":" + (assessment == null ? "null"
                : Integer.toString(model == InfraredModel.FWG_CURRENT
                ? assessment.currentCalculated() : assessment.clarkAllenCalculated())) + ","
                + "\n  \"downstreamMissingPolicy\":\"EPW missing sentinel retained; downstream handling depends on the simulator and weather configuration\","
                + "\n  \"uncomputedRecords\":" + (records - calculatedRecords) + ","
                + "\n  \"opaqueInputAvailableRecords\":" + (clark ? Integer.toString(records - opaqueSeedRecords - opaqueCarryRecords) : "null") + ","
                + "\n  \"opaqueInputAvailableFraction\":" + (!clark || records <= 0 ? "null"
                : Double.toString((records - opaqueSeedRecords - opaqueCarryRecords) / (double) records)) + ","
                + "\n  \"opaqueFallbackRecords\":" + (opaqueSeedRecords + opaqueCarryRecords) + ","
                + "\n  \"opaqueSeedRecords\":" + opaqueSeedRecords + ","
                + "\n  \"opaqueCarryRecords\":" + opaqueCarryRecords + ","
                + "\n  \"longestOpaqueGapHours\":" + longestOpaqueGap + ","
                + "\n  \"existingInfraredReplacedRecords\":" + existingInfraredReplacedRecords + ","
                + "\n  \"uncomputedReason\":\"" + (calculatedRecords == records
                ? "NONE" : clark ? "DEW_POINT_MISSING"
                : "REQUIRED_MOISTURE_OR_TOTAL_CLOUD_MISSING") + "\","
                + "\n  \"capabilityAssessment\":" + (assessment == null ? "null" : assessment.toJson())
                + "\n}";
    }

    public String summary()
    {
        // Clark & Allen runs also get opaque availability and the reference version, and the
        // longest gap is printed in hours.
        return "Infrared model=" + model.name() + "; method=" + model.displayName()
                + "; outcome=" + outcome() + "; calculated=" + calculatedRecords + "/" + records
                + "; cloud policy=" + cloudPolicy()
                + "; opaque fallback=" + (opaqueSeedRecords + opaqueCarryRecords)
                + (model == InfraredModel.CLARK_ALLEN_WALTON
                ? "; opaque input available=" + (records - opaqueSeedRecords - opaqueCarryRecords)
                + "/" + records : "")
                + "; longest gap=" + longestOpaqueGap + " h"
                + "; implementation=1"
                + (model == InfraredModel.CLARK_ALLEN_WALTON
                ? "; EnergyPlus reference=" + ClarkAllenWalton.REFERENCE_VERSION : "") + ".";
    }
}
