/*
 * Predicts how many records each infrared model could compute and whether Clark & Allen may run.
 * assess scans the rows once, checking ranges for temperature, pressure, humidity and cloud, and
 * keeps up to eight invalid-input messages. It counts records with usable total cloud for the
 * current model and records with a derivable dew point for Clark & Allen. supported checks the
 * time axis on its own, and eligible, explanation and requireSupported turn the counts into a go
 * or no-go decision and its message, which toJson serialises.
 */
package fenravo.functions.longwave;

import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwFieldDefinition;
import fenravo.epw.EpwTimeAxis;
import fenravo.morphing.MoistureState;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public record InfraredCapabilityAssessment(String inputSha256, int records, boolean supportedTimeAxis,
        int currentCalculated, int clarkAllenCalculated, int projectedOpaqueFallback,
        List<String> invalidReasons)
{
    public static final String REVISION = "coupled-moisture-n23-1";

    public InfraredCapabilityAssessment
    {
        invalidReasons = List.copyOf(invalidReasons);
    }

    public static boolean supported(final EpwTimeAxis axis)
    {
        // A null axis, a non-hourly axis or more than one period returns false, as does any record
        // whose start differs from the previous record's end, so only a single gap-free hourly run
        // passes.
        if (axis == null || !axis.isHourly() || axis.periods().size() != 1) return false;
        for (int record = 1; record < axis.size(); record++)
            if (!axis.interval(record - 1).endLST().equals(axis.interval(record).startLST()))
                return false;
        return true;
    }

    public static InfraredCapabilityAssessment assess(final List<EPW_Data_Fields> rows,
            final boolean supportedTimeAxis, final String inputSha256)
    {
        int current = 0, clarkAllen = 0, fallback = 0;
        final List<String> invalid = new ArrayList<>();
        for (int record = 0; record < rows.size(); record++)
        {
            final EPW_Data_Fields row = rows.get(record);
            /**
             * Values pass through floatValue, so the checks see float precision.
             */
            final double temperature = row.getN6_dry_bulb_temperature().floatValue();
            final double pressure = row.getN9_atmospheric_station_pressure().floatValue();
            final double humidity = row.getN8_relative_humidity().floatValue();
            final double total = row.getN22_total_sky_cover().floatValue();
            final double opaque = row.getN23_opaque_sky_cover().floatValue();
            /**
             * primary requires a dry-bulb of −70 to 70 °C and a station pressure of 31,000 to
             * 120,000 Pa; the missing sentinels for humidity and cloud still count as valid in the
             * checks that follow.
             */
            final boolean primary = Double.isFinite(temperature) && temperature >= -70.0 && temperature <= 70.0
                    && Double.isFinite(pressure) && pressure >= 31_000.0 && pressure <= 120_000.0;
            final boolean humidityValid = EpwFieldDefinition.N8_RELATIVE_HUMIDITY.isMissing(humidity)
                    || Double.isFinite(humidity) && humidity >= 0.0 && humidity <= 110.0;
            final boolean clouds = validCloud(total, EpwFieldDefinition.N22_TOTAL_SKY_COVER)
                    && validCloud(opaque, EpwFieldDefinition.N23_OPAQUE_SKY_COVER);
            /**
             * Only the first eight invalid records are described, numbered from 1, but any invalid
             * record makes the list non-empty, which blocks Clark & Allen eligibility.
             */
            if ((!primary || !humidityValid || !clouds) && invalid.size() < 8)
                invalid.add("INVALID_INPUT at record " + (record + 1) + ": N6=" + temperature
                        + ", N8=" + humidity + ", N9=" + pressure + ", N22=" + total + ", N23=" + opaque);
            /**
             * A record missing either total or opaque cover counts toward projectedOpaqueFallback,
             * whether or not its other inputs are valid.
             */
            if (EpwFieldDefinition.N22_TOTAL_SKY_COVER.isMissing(total)
                    || EpwFieldDefinition.N23_OPAQUE_SKY_COVER.isMissing(opaque)) fallback++;
            // Projections need valid temperature, pressure and a present humidity; cloud validity is checked per model.
            if (!primary || !humidityValid || EpwFieldDefinition.N8_RELATIVE_HUMIDITY.isMissing(humidity)) continue;
            /**
             * The current model needs total cover that is both present and in range.
             */
            if (validCloud(total, EpwFieldDefinition.N22_TOTAL_SKY_COVER)
                    && !EpwFieldDefinition.N22_TOTAL_SKY_COVER.isMissing(total)) current++;
            /**
             * Relative humidity becomes vapour pressure (50 % of a saturation pressure of 2,000
             * gives 1,000), then specific humidity, and MoistureState.reconcile returns the dew
             * point; the record counts for Clark & Allen only if that dew point is not the N7
             * missing sentinel.
             */
            final double vapour = humidity / 100.0 * MoistureState.saturationPressure(temperature);
            final MoistureState.Result moisture = MoistureState.reconcile(temperature, pressure,
                    MoistureState.specificHumidity(vapour, pressure));
            if (!EpwFieldDefinition.N7_DEW_POINT_TEMPERATURE.isMissing(moisture.dewPoint()))
                clarkAllen++;
        }
        return new InfraredCapabilityAssessment(inputSha256, rows.size(), supportedTimeAxis,
                current, clarkAllen, fallback, invalid);
    }

    public static boolean validCloud(final double value, final EpwFieldDefinition field)
    {
        return field.isMissing(value) || Double.isFinite(value) && value >= 0.0 && value <= 10.0;
    }

    public boolean eligible(final InfraredModel model)
    {
        // The current model needs just one computable record; Clark & Allen also needs a supported
        // axis and no invalid input.
        return model == InfraredModel.FWG_CURRENT ? currentCalculated > 0
                : supportedTimeAxis && invalidReasons.isEmpty() && clarkAllenCalculated > 0;
    }

    public String explanation(final InfraredModel model)
    {
        final int calculated = model == InfraredModel.FWG_CURRENT ? currentCalculated : clarkAllenCalculated;
        // For Clark & Allen, later checks replace earlier reasons, so invalid-input messages win
        // over an unsupported axis, which wins over the count-based reason.
        String reason = calculated == 0 ? (model == InfraredModel.FWG_CURRENT
                ? "TOTAL_CLOUD_MISSING or required moisture unavailable" : "DEW_POINT_NOT_DERIVABLE")
                : calculated < records ? "PARTIAL_INFRARED_COVERAGE" : "Available";
        if (model == InfraredModel.CLARK_ALLEN_WALTON && !supportedTimeAxis)
            reason = "UNSUPPORTED_TIME_AXIS: one continuous hourly sequence is required";
        if (model == InfraredModel.CLARK_ALLEN_WALTON && !invalidReasons.isEmpty())
            reason = String.join("; ", invalidReasons);
        return model.displayName() + ": " + reason + "; projected calculated " + calculated + "/" + records
                + (model == InfraredModel.CLARK_ALLEN_WALTON
                ? "; OPAQUE_CLOUD_FALLBACK " + projectedOpaqueFallback + "/" + records
                + " (previous value; initially 5/10); projected opaque input available "
                + (records - projectedOpaqueFallback) + "/" + records : "")
                + ". Projection follows existing moisture/cloud processing; actual output counts may differ.";
    }

    public void requireSupported(final InfraredModel model)
    {
        // Never throws for the current model, even when it has zero computable records.
        if (model != InfraredModel.FWG_CURRENT && !eligible(model))
            throw new IllegalArgumentException(explanation(model));
    }

    public String toJson()
    {
        return "{\"revision\":\"" + REVISION + "\",\"inputSha256\":\"" + inputSha256
                + "\",\"records\":" + records + ",\"supportedTimeAxis\":" + supportedTimeAxis
                + ",\"projectedCurrentCalculated\":" + currentCalculated
                + ",\"projectedClarkAllenCalculated\":" + clarkAllenCalculated
                + ",\"projectedOpaqueFallback\":" + projectedOpaqueFallback
                + ",\"currentEligible\":" + eligible(InfraredModel.FWG_CURRENT)
                + ",\"clarkAllenEligible\":" + eligible(InfraredModel.CLARK_ALLEN_WALTON)
                + ",\"invalidReasons\":["
                + invalidReasons.stream().map(value -> "\"" + value + "\"")
                .collect(Collectors.joining(","))
                + "]}";
    }
}
