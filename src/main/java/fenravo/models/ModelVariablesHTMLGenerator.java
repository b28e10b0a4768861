/*
 * Finds the per-model grid-point CSV files and the EPW weather files, parses them into maps keyed
 * first by "scenario_timeframe" and then by model, and hands both maps, together with the weather
 * roles, to ModelVariablesHtmlDocumentRenderer. The resulting page is written in a single write
 * call. Without a run provenance, files are found by listing folders. With one, only the paths
 * recorded for that run are used, sorted so the order is repeatable. Every overload reports
 * failure by returning false rather than throwing, so callers only need to check the boolean.
 */
package fenravo.models;

import fenravo.audit.RunScientificProvenance;
import fenravo.epw.AtomicEpwFileWriter;
import fenravo.logging.FWGLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Generates a comprehensive HTML comparison view of model variables data.
 * Contains tabs for each scenario/timeframe with subtabs for each model,
 * and charts comparing the data side-by-side.
 */
public class ModelVariablesHTMLGenerator {

    /**
     * Used by the single-folder overload, and whenever a caller passes a null or blank filename.
     */
    private static final String OUTPUT_HTML_FILE = "FenraVo_Scenario_Comparison.html";
    private static final Logger logger = FWGLogger.getLogger(ModelVariablesHTMLGenerator.class);

    /**
     * Generates the HTML comparison view from model variables CSV files.
     * 
     * @param outputFolder Output folder for the generated HTML file (weather files location)
     * @return true if HTML was successfully generated
     */
    public static boolean generateHTML(String outputFolder) {
        // Expects the CSV files in the "03_model_variables" subfolder and writes the page into the
        // folder that holds the EPW files.
        Path root = Paths.get(outputFolder);
        return generateHTML(root.resolve("03_model_variables"), root, root, OUTPUT_HTML_FILE);
    }

    /**
     * Passing no provenance means both the CSV and EPW files are found by listing directories.
     */
    public static boolean generateHTML(Path modelVariablesDir, Path epwDirectory,
            Path outputDirectory, String filename) {
        return generateHTML(modelVariablesDir, epwDirectory, outputDirectory, filename, null);
    }

    public static boolean generateHTML(Path modelVariablesDir, Path epwDirectory,
            Path outputDirectory, String filename, RunScientificProvenance run) {
        try {
            // EPW files are looked up in epwDirectory, while the page goes to outputDirectory, so
            // the two may differ.
            Path outputPath = epwDirectory;
            if (!Files.exists(modelVariablesDir) || !Files.isDirectory(modelVariablesDir)) {
                logger.info("Model variables directory not found: " + modelVariablesDir + ". Skipping HTML generation.");
                return false;
            }
            
            // Discover all model GCM CSV files
            File[] csvFiles = selectedFiles(modelVariablesDir, "_GridPointVariables.csv", run);
            // File.listFiles returns null when the directory cannot be read, so both null and an
            // empty result mean nothing to report.
            if (csvFiles == null || csvFiles.length == 0) {
                logger.info("No model variable CSV files found. Skipping HTML generation.");
                return false;
            }
            
            // Parse all CSV files and organize by scenario/timeframe, then by model
            Map<String, Map<String, ModelData>> dataByScenarioTimeframe = new TreeMap<>();
            
            for (File csvFile : csvFiles) {
                // Files whose names parseFilename does not accept are skipped without a log entry.
                ModelFileInfo info = ModelVariablesReportReader.parseFilename(csvFile.getName());
                if (info == null) continue;
                
                // For example, scenario "ssp245" and timeframe "2050" give the key "ssp245_2050".
                // The renderer later splits this key at its first underscore to get the labels
                // back.
                String key = info.scenario + "_" + info.timeframe;
                // The key is registered only once its CSV has parsed, so no scenario holds an
                // empty model map.
                
                ModelData data = ModelVariablesReportReader.parseCSV(csvFile, info);
                if (data != null) {
                    // If two files map to the same key and model, the one read later replaces the
                    // earlier one.
                    dataByScenarioTimeframe.computeIfAbsent(key, ignored -> new TreeMap<>())
                            .put(info.model, data);
                }
            }
            
            if (dataByScenarioTimeframe.isEmpty()) {
                logger.warning("No valid model data found. Skipping HTML generation.");
                return false;
            }
            
            // Discover EPW files and parse them
            Map<String, Map<String, EPWData>> epwDataByScenarioTimeframe = new TreeMap<>();
            // With a provenance, EPW files come from run.outputs() wherever they sit, not from
            // epwDirectory, and they are sorted by full path.
            File[] epwFiles = run == null
                    ? selectedFiles(outputPath, ".epw", null)
                    : run.outputs().stream()
                            .filter(path -> path.getFileName().toString().endsWith(".epw"))
                            .sorted()
                            .map(Path::toFile)
                            .toArray(File[]::new);
            // Roles are loaded with the EPW map before any future file is parsed, because each
            // future file below is checked against roles.controlSeries.
            ReportWeatherRoles roles = ReportWeatherRoles.load(run, epwDataByScenarioTimeframe);
            if (epwFiles != null) {
                for (File epwFile : epwFiles) {
                    EPWFileInfo info = ModelVariablesReportReader.parseEPWFilename(epwFile.getName());
                    if (info == null) continue;
                    
                    String key = info.scenario + "_" + info.timeframe;
                    EPWData epwData = ModelVariablesReportReader.parseEPWFile(epwFile);
                    if (epwData != null) {
                        // As in the CSV loop, a key is created here only once an EPW file has
                        // parsed successfully.
                        epwDataByScenarioTimeframe.computeIfAbsent(key, ignored -> new TreeMap<>())
                                .put(info.model, epwData);
                        // The label starts as the bare file name. The interval note is added only
                        // when a control series exists and this file's hourly intervals do not
                        // match it.
                        String interval = epwFile.getName();
                        if (roles.controlSeries != null && !epwData.matchesWeatherIntervals(roles.controlSeries)) {
                            interval += ". Hourly intervals could not be matched to the control.";
                        }
                        // Stored as "scenario_timeframe/model", which is the exact form the
                        // renderer looks up for each model.
                        roles.futureFiles.put(key + "/" + info.model, interval);
                    }
                }
            }
            
            // Generate HTML content
            String html = ModelVariablesHtmlDocumentRenderer.generateHTMLContent(
                    dataByScenarioTimeframe, epwDataByScenarioTimeframe, roles);
            
            // Write to file
            Files.createDirectories(outputDirectory);
            // Falls back to the default name, so a blank argument never produces a file named only
            // by the directory.
            Path outputFile = outputDirectory.resolve(
                    filename == null || filename.isBlank() ? OUTPUT_HTML_FILE : filename);
            new AtomicEpwFileWriter()
                    .write(outputFile, writer -> writer.write(html));
            
            logger.info("Generated model variables comparison HTML: " + outputFile);
            return true;
            
        } catch (Exception e) {
            logger.warning("Failed to generate model variables HTML: " + e.getMessage());
            return false;
        }
    }

    /**
     * Without a run, returns the directory entries ending with the suffix, which may be null. With
     * a run, keeps artifact paths whose parent equals the absolute, normalized directory, so files
     * in subfolders are excluded. Results are sorted by path.
     */
    private static File[] selectedFiles(
            Path directory, String suffix, RunScientificProvenance run) {
        if (run == null) {
            return directory.toFile().listFiles((dir, name) -> name.endsWith(suffix));
        }
        Path parent = directory.toAbsolutePath().normalize();
        return run.artifactPaths().stream()
                .filter(path -> parent.equals(path.getParent()))
                .filter(path -> path.getFileName().toString().endsWith(suffix))
                .sorted()
                .map(Path::toFile)
                .toArray(File[]::new);
    }

}
