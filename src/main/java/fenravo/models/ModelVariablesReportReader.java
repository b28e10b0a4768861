/*
 * Reads the inputs of the scenario comparison report back from disk. File names are split from
 * the end, because the location stem in front may itself hold underscores:
 *
 *     <country>_<region>_<city>_<model>_<scenario>_<timeframe>_GridPointVariables.csv
 *     <country>_<region>_<city>_<model><suffix>_<scenario>_<timeframe>[_<variant>].epw
 *
 * The scenario and timeframe must be triggers of the active distribution profile, which keeps the
 * present-day control and corrected baselines out of the future files; the model is the longest
 * installed model file stem that ends the part before them, else that part after its last
 * underscore (as for the Ensemble). A non-central uncertainty variant token at the end of a
 * weather file name is dropped. The tables are the UTF-8 files of InterpolatedVariablesScenario.saveTable_GCM_variables; the weather files are read
 * with EpwReader. Every method returns null for a name it does not recognise or a file it cannot
 * read, so the caller simply skips it.
 */
package fenravo.models;

import fenravo.climate.ClimateModelDescriptor;
import fenravo.climate.ClimateModelRegistry;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EPW_Location;
import fenravo.epw.EpwParseException;
import fenravo.epw.EpwReadResult;
import fenravo.epw.EpwReader;
import fenravo.logging.FWGLogger;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;
import fenravo.uncertainty.UncertaintyVariant;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

final class ModelVariablesReportReader {

    private static final String TABLE_SUFFIX = "_GridPointVariables.csv";
    private static final String WEATHER_SUFFIX = ".epw";
    private static final Logger logger = FWGLogger.getLogger(ModelVariablesReportReader.class);

    private ModelVariablesReportReader() {
    }

    static ModelFileInfo parseFilename(String filename) {
        if (!filename.endsWith(TABLE_SUFFIX)) return null;
        String[] parts = split(filename.substring(0, filename.length() - TABLE_SUFFIX.length()));
        return parts == null ? null : new ModelFileInfo(parts[0], parts[1], parts[2]);
    }

    static EPWFileInfo parseEPWFilename(String filename) {
        if (!filename.endsWith(WEATHER_SUFFIX)) return null;
        String base = filename.substring(0, filename.length() - WEATHER_SUFFIX.length());
        for (UncertaintyVariant variant : UncertaintyVariant.values()) {
            if (!variant.isCentral() && base.endsWith("_" + variant.filenameToken())) {
                base = base.substring(0, base.length() - variant.filenameToken().length() - 1);
                break;
            }
        }
        String[] parts = split(base);
        return parts == null ? null : new EPWFileInfo(parts[0], parts[1], parts[2]);
    }

    /** Model, scenario and timeframe of "..._model_scenario_timeframe", or null. */
    private static String[] split(String base) {
        for (ClimateScenario scenario : ClimateScenario.values()) {
            for (ClimateTimeframe timeframe : ClimateTimeframe.values()) {
                String tail = "_" + scenario.trigger() + "_" + timeframe.trigger();
                if (!base.endsWith(tail)) continue;
                String head = base.substring(0, base.length() - tail.length());
                String model = head.substring(head.lastIndexOf('_') + 1);
                // Installed model stems may hold underscores (a hyphenated id such as A-B-1 gives
                // A_B_1), so the longest installed stem that ends the head wins.
                for (ClimateModelDescriptor descriptor : ClimateModelRegistry.defaultRegistry().models()) {
                    String stem = descriptor.id().fileStem();
                    if (stem.length() > model.length() && (head.equals(stem) || head.endsWith("_" + stem))) {
                        model = stem;
                    }
                }
                if (!model.isEmpty()) {
                    return new String[] {model, scenario.trigger(), timeframe.trigger()};
                }
            }
        }
        return null;
    }

    /** Rows after the header: name, abbreviation, unit and twelve monthly values. */
    static ModelData parseCSV(File csvFile, ModelFileInfo info) {
        try {
            List<String> lines = Files.readAllLines(csvFile.toPath(), StandardCharsets.UTF_8);
            ModelData data = new ModelData();
            for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
                if (line.isBlank()) continue;
                String[] tokens = line.split(",", -1);
                if (tokens.length < 15) {
                    throw new IOException("expected 15 columns, found " + tokens.length);
                }
                float[] monthly = new float[12];
                for (int month = 0; month < 12; month++) {
                    monthly[month] = Float.parseFloat(tokens[3 + month].trim());
                }
                data.add(new VariableData(tokens[0], tokens[1], tokens[2], monthly));
            }
            return data.variables.isEmpty() ? null : data;
        } catch (IOException | NumberFormatException ex) {
            logger.warning("Cannot read " + info.model + " model variables " + csvFile + ": " + ex.getMessage());
            return null;
        }
    }

    static EPWData parseEPWFile(File epwFile) {
        try {
            EpwReadResult read = new EpwReader().read(epwFile.toPath());
            EPW_Location location = read.getLocation();
            List<EPW_Data_Fields> records = read.getDataFields();
            if (location == null || records == null || records.isEmpty()) return null;
            List<EPWData.Hour> hours = new ArrayList<>(records.size());
            for (EPW_Data_Fields r : records) {
                hours.add(new EPWData.Hour(r.getN1_year(), r.getN2_month(), r.getN3_day(), r.getN4_hour(),
                        r.getN5_minute(), r.getN6_dry_bulb_temperature(), r.getN7_dew_point_temperature(),
                        r.getN8_relative_humidity(), r.getN9_atmospheric_station_pressure(),
                        r.getN13_global_horizontal_radiation(), r.getN14_direct_normal_radiation(),
                        r.getN15_diffuse_horizontal_radiation(), r.getN20_wind_direction(),
                        r.getN21_wind_speed()));
            }
            return new EPWData(location.latitudeDegrees(), location.fixedUtcOffsetHours(), hours);
        } catch (EpwParseException | RuntimeException ex) {
            logger.warning("Cannot read weather file " + epwFile + ": " + ex.getMessage());
            return null;
        }
    }
}
