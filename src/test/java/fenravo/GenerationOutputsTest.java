/*
 * Runs whole generation jobs through Main.run on synthetic baselines and then checks the folder
 * tree each run leaves behind. The climate data directory is set once before any test, so every
 * run reads the synthetic data set. Each test writes into its own JUnit temporary folder. generate
 * fixes one model, no ensemble, ssp585 and 2080, and lets a test add options. The helper only
 * fails unless exactly one file matches a suffix. meanDryBulb lets two formats be compared on the
 * same hours by averaging one column of a file.
 */
package fenravo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenravo.distribution.DistributionResources;
import fenravo.testsupport.SyntheticClimateDataSet;
import fenravo.testsupport.TestEpw;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Spanish and Portuguese weather formats, and every report of a FULL generation run. */
class GenerationOutputsTest {

    @TempDir
    Path temp;

    @BeforeAll
    static void climateData() {
        // Set before the first run, so Main loads distribution resources from the synthetic set
        // rather than the packaged one; nothing in this class clears it.
        System.setProperty(DistributionResources.DIRECTORY_PROPERTY, SyntheticClimateDataSet.directory().toString());
    }

    private static int generate(Path epw, Path out, String... options) {
        // Options a test passes are appended after these fixed ones.
        String[] base = {"-epw=" + epw, "-output_folder=" + out, "-models=SYNA", "-ensemble=false",
                "-scenarios=ssp585", "-timeframes=2080"};
        return Main.run(Stream.concat(Stream.of(base), Stream.of(options)).toArray(String[]::new));
    }

    /** The single file in dir whose name ends with suffix. */
    private static Path only(Path dir, String suffix) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> found = files.filter(p -> p.getFileName().toString().endsWith(suffix)).toList();
            // The failure message lists every match, which tells a missing file apart from a
            // duplicate.
            assertEquals(1, found.size(), dir + " *" + suffix + ": " + found);
            return found.get(0);
        }
    }

    /** Mean dry bulb of the column in rows after skip header lines, split by separator. */
    private static double meanDryBulb(Path file, int skip, String separator, int column) throws IOException {
        List<String> rows = Files.readAllLines(file, StandardCharsets.UTF_8);
        // A full non-leap year is 8760 hourly rows, so an EPW read with skip 8 must have 8768
        // lines. Any other count fails here, before averaging.
        assertEquals(8760 + skip, rows.size(), file.toString());
        // String.split takes a regular expression, but the "," and " " passed here match
        // literally; column is zero-based.
        return rows.subList(skip, rows.size()).stream()
                .mapToDouble(row -> Double.parseDouble(row.split(separator)[column])).average().orElseThrow();
    }

    @Test
    void spanishMetAndPortugueseCsvHoldTheMorphedHours() throws IOException {
        Path epw = TestEpw.fullYear(temp.resolve("madrid.epw"), 40.4, -3.7, 1);
        // EPW data rows follow 8 header lines, and field 6 of each row is dry bulb temperature.
        double input = meanDryBulb(epw, 8, ",", 6);

        Path met = temp.resolve("met");
        assertEquals(0, generate(epw, met, "-output_type=SPAIN_MET", "-output_profile=MINIMAL"));
        Path metFile = only(met.resolve("weather"), "_SYNA_ssp585_2080.met");
        List<String> lines = Files.readAllLines(metFile);
        // The second MET line must begin with latitude and longitude at three decimals: "40.400
        // -3.700" is exactly the 13 characters compared.
        assertEquals("40.400 -3.700", lines.get(1).substring(0, 13));
        // The first hourly row starts with month 1, day 1, hour 1.
        assertTrue(lines.get(2).startsWith("1 1 1 ") && lines.get(2).endsWith(" 0 1.0 0.0"), lines.get(2));
        // ssp585 2080 warms the synthetic site by about 4 °C.
        assertTrue(meanDryBulb(metFile, 2, " ", 3) - input > 3, "MET holds the morphed dry bulb");
        // A .stat file is written beside the MET file.
        only(met.resolve("weather"), "_SYNA_ssp585_2080.stat");
        // The MINIMAL profile writes no scenario comparison report.
        assertFalse(Files.exists(met.resolve("reports/FenraVo_Scenario_Comparison.html")));

        // CUSTOM with the legacy umbrellas: transcripts, warnings, log, audit HTML and manifest only.
        Path csv = temp.resolve("csv");
        // Only the two save flags are asked for with CUSTOM, so the assertions below check that
        // nothing else appears.
        assertEquals(0, generate(epw, csv, "-output=PORTUGAL_CSV", "-output_profile=CUSTOM",
                "-save_errors_warnings=true", "-save_audit_report=true"));
        Path csvFile = only(csv.resolve("weather"), "_SYNA_ssp585_2080.csv");
        // The CSV has one header line, and its first row starts with year 2001, month 1, day 1,
        // hour 1.
        assertTrue(Files.readAllLines(csvFile).get(1).startsWith("2001,1,1,1,"));
        // MET column 3 and CSV column 4 must average the same to within 1e-9, so both formats
        // carry the same morphed temperatures.
        assertEquals(meanDryBulb(metFile, 2, " ", 3), meanDryBulb(csvFile, 1, ",", 4), 1e-9);
        for (String report : List.of("reports/FenraVo_Audit_Report.html", "metadata/FenraVo_Run_Manifest.json")) {
            assertTrue(Files.isRegularFile(csv.resolve(report)), report);
        }
        only(csv.resolve("logs/processing_transcripts"), "_processing_transcript.txt");
        only(csv.resolve("logs/warnings"), "_ErrorsAndWarnings.log");
        // The application log folder only has to hold at least one entry.
        try (Stream<Path> logs = Files.list(csv.resolve("logs/application"))) {
            assertTrue(logs.findAny().isPresent());
        }
        // Grid point variables are not written when CUSTOM does not ask for them.
        assertFalse(Files.exists(csv.resolve("data/model_variables")));
    }

    @Test
    void fullProfileWritesEveryReportNamingTheRunsModelsAndScenarios() throws IOException {
        Path out = temp.resolve("full");
        Path epw = TestEpw.fullYear(temp.resolve("lisbon.epw"), 38.7, -9.1, 0);
        // Two models times two scenarios times one timeframe gives the four cases checked below.
        assertEquals(0, Main.run(new String[] {"-epw=" + epw, "-output_folder=" + out, "-models=SYNA,SYNB",
                "-ensemble=false", "-scenarios=ssp126,ssp585", "-timeframes=2050", "-output_profile=FULL"}));

        List<String> cases = List.of("SYNA_ssp126_2050", "SYNA_ssp585_2050", "SYNB_ssp126_2050", "SYNB_ssp585_2050");
        for (String c : cases) {
            only(out.resolve("weather"), "_" + c + ".epw");
            only(out.resolve("data/model_variables"), "_" + c + "_GridPointVariables.csv");
            only(out.resolve("data/epw_comparisons"), "_" + c + "_MorphedEPWsComparison.csv");
            // substring(5, 11) takes the scenario from the case name, for example "ssp126" from
            // "SYNA_ssp126_2050".
            assertTrue(Files.readString(only(out.resolve("metadata/scenario_manifests"), "_" + c + "_manifest.json"))
                    .contains(c.substring(5, 11)));
            // The suffix has no leading underscore, unlike the other lookups in this loop.
            String transcript = Files.readString(only(out.resolve("logs/processing_transcripts"),
                    c + "_processing_transcript.txt"));
            // The transcript names the published moisture audit, not its staging file.
            Matcher audit = Pattern.compile("Moisture consistency audit: (.+)").matcher(transcript);
            // The path after the label is stripped of surrounding spaces before it is checked, and
            // it must exist on disk.
            assertTrue(audit.find() && Files.exists(Path.of(audit.group(1).strip())), transcript);
            only(out.resolve("logs/warnings"), c + "_ErrorsAndWarnings.log");
        }
        for (String report : List.of("reports/FenraVo_Scenario_Comparison.html", "reports/FenraVo_Audit_Report.html",
                "metadata/FenraVo_Run_Manifest.json")) {
            String text = Files.readString(out.resolve(report));
            for (String name : List.of("SYNA", "SYNB", "ssp126", "ssp585")) {
                // Names are matched without regard to case, so "syna" in HTML text also counts.
                assertTrue(text.toLowerCase().contains(name.toLowerCase()), report + " names " + name);
            }
        }
        try (Stream<Path> logs = Files.list(out.resolve("logs/application"))) {
            // At least one application log must start with this prefix.
            assertTrue(logs.anyMatch(log -> log.getFileName().toString().startsWith("future_weather_generator_")));
        }
    }
}
