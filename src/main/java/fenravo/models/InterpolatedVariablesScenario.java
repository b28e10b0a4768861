/*
 * The site's monthly climate-change signal for one scenario and timeframe: one value per month
 * for each of the ten climate variables and for the standard deviation of each, held in public
 * twelve-element arrays that the morphing, uncertainty and audit code read and adjust in place.
 * Built from a model's Scenario (taking each month's interpolated value), or empty for a given
 * timeframe and scenario label. Additive variables are deltas (temperatures in °C, radiation in
 * W/m², cloud cover in percentage points, specific humidity in kg/kg, pressure in hPa);
 * precipitation, snow depth and wind speed are ratios. saveTable_GCM_variables writes the table
 * that the scenario comparison report reads back.
 */
package fenravo.models;

import fenravo.epw.AtomicEpwFileWriter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

public class InterpolatedVariablesScenario {

    /** Report rows: variable name, abbreviation (file and column key) and unit, central first. */
    private static final String[][] TABLE_ROWS = {
            {"Near-surface air temperature", "tas", "°C"},
            {"Daily maximum near-surface air temperature", "tasmax", "°C"},
            {"Daily minimum near-surface air temperature", "tasmin", "°C"},
            {"Precipitation", "pr", "ratio"},
            {"Surface downwelling shortwave radiation", "rsds", "W/m²"},
            {"Total cloud cover", "clt", "%"},
            {"Snow depth", "snd", "ratio"},
            {"Near-surface specific humidity", "huss", "kg/kg"},
            {"Air pressure at mean sea level", "psl", "hPa"},
            {"Near-surface wind speed", "sfcWind", "ratio"},
    };
    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private final String timeframe;
    private final String scenario;

    /** Text appended by the steps that constrain or perturb the signal; never null. */
    public String signalConstraintAudit = "";

    public float[] interpolated_near_surface_air_temperature = new float[12];
    public float[] interpolated_daily_maximum_near_surface_air_temperature = new float[12];
    public float[] interpolated_daily_minimum_near_surface_air_temperature = new float[12];
    public float[] interpolated_precipitation = new float[12];
    public float[] interpolated_surface_downwelling_shortwave_radiation = new float[12];
    public float[] interpolated_total_cloud_cover_percentage = new float[12];
    public float[] interpolated_snow_depth = new float[12];
    public float[] interpolated_near_surface_specific_humidity = new float[12];
    public float[] interpolated_air_pressure_at_mean_sea_level = new float[12];
    public float[] interpolated_near_surface_wind_speed = new float[12];

    public float[] sd_interpolated_near_surface_air_temperature = new float[12];
    public float[] sd_interpolated_daily_maximum_near_surface_air_temperature = new float[12];
    public float[] sd_interpolated_daily_minimum_near_surface_air_temperature = new float[12];
    public float[] sd_interpolated_precipitation = new float[12];
    public float[] sd_interpolated_surface_downwelling_shortwave_radiation = new float[12];
    public float[] sd_interpolated_total_cloud_cover_percentage = new float[12];
    public float[] sd_interpolated_snow_depth = new float[12];
    public float[] sd_interpolated_near_surface_specific_humidity = new float[12];
    public float[] sd_interpolated_air_pressure_at_mean_sea_level = new float[12];
    public float[] sd_interpolated_near_surface_wind_speed = new float[12];

    /** Every array starts as twelve zeros. */
    public InterpolatedVariablesScenario(String timeframe, String scenario) {
        this.timeframe = timeframe;
        this.scenario = scenario;
    }

    /**
     * Takes each variable's monthly value from the scenario; the loader has already collapsed the
     * selected points with the interpolation plan.
     */
    public InterpolatedVariablesScenario(Scenario source) {
        this(source.getTimeframe(), source.getScenario());
        for (String[] row : TABLE_ROWS) {
            set(row[1], source.getMonthlyValues(ClimateVariable.parse(row[1])));
            set(row[1] + "-sd", source.getMonthlyValues(ClimateVariable.parse(row[1] + "-sd")));
        }
    }

    public String getTimeframe() {
        return timeframe;
    }

    public String getScenario() {
        return scenario;
    }

    /**
     * Writes the monthly values as CSV: a header "Variable,Abbreviation,Unit,Jan,...,Dec", then one
     * row per central variable followed by one row per standard deviation (abbreviation with
     * "-sd", name with " standard deviation"). A failure is reported in errorsAndWarnings and does
     * not stop the case.
     */
    public void saveTable_GCM_variables(String modelType, StringBuffer printOutputs,
                                        StringBuffer errorsAndWarnings, String csvPath) {
        StringBuilder table = new StringBuilder("Variable,Abbreviation,Unit");
        for (String month : MONTHS) table.append(',').append(month);
        table.append('\n');
        for (String[] row : TABLE_ROWS) appendRow(table, row[0], row[1], row[2]);
        for (String[] row : TABLE_ROWS) appendRow(table, row[0] + " standard deviation", row[1] + "-sd", row[2]);
        try {
            new AtomicEpwFileWriter().write(Path.of(csvPath), writer -> writer.write(table.toString()));
            printOutputs.append(String.format(Locale.ROOT, "\tSaved %s grid point variables to: %s%n",
                    modelType, csvPath));
        } catch (IOException | RuntimeException e) {
            errorsAndWarnings.append(String.format(Locale.ROOT,
                    "ERROR: Failed to save %s grid point variables to %s: %s%n", modelType, csvPath, e.getMessage()));
        }
    }

    private void appendRow(StringBuilder table, String name, String abbreviation, String unit) {
        table.append(name).append(',').append(abbreviation).append(',').append(unit);
        for (float value : get(abbreviation)) {
            table.append(',').append(String.format(Locale.ROOT, "%.6f", value));
        }
        table.append('\n');
    }

    private float[] get(String abbreviation) {
        switch (abbreviation) {
            case "tas": return interpolated_near_surface_air_temperature;
            case "tasmax": return interpolated_daily_maximum_near_surface_air_temperature;
            case "tasmin": return interpolated_daily_minimum_near_surface_air_temperature;
            case "pr": return interpolated_precipitation;
            case "rsds": return interpolated_surface_downwelling_shortwave_radiation;
            case "clt": return interpolated_total_cloud_cover_percentage;
            case "snd": return interpolated_snow_depth;
            case "huss": return interpolated_near_surface_specific_humidity;
            case "psl": return interpolated_air_pressure_at_mean_sea_level;
            case "sfcWind": return interpolated_near_surface_wind_speed;
            case "tas-sd": return sd_interpolated_near_surface_air_temperature;
            case "tasmax-sd": return sd_interpolated_daily_maximum_near_surface_air_temperature;
            case "tasmin-sd": return sd_interpolated_daily_minimum_near_surface_air_temperature;
            case "pr-sd": return sd_interpolated_precipitation;
            case "rsds-sd": return sd_interpolated_surface_downwelling_shortwave_radiation;
            case "clt-sd": return sd_interpolated_total_cloud_cover_percentage;
            case "snd-sd": return sd_interpolated_snow_depth;
            case "huss-sd": return sd_interpolated_near_surface_specific_humidity;
            case "psl-sd": return sd_interpolated_air_pressure_at_mean_sea_level;
            case "sfcWind-sd": return sd_interpolated_near_surface_wind_speed;
            default: throw new IllegalArgumentException("Unknown climate variable: " + abbreviation);
        }
    }

    private void set(String abbreviation, float[] values) {
        System.arraycopy(values, 0, get(abbreviation), 0, 12);
    }
}
