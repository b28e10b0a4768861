/*
 * Runs generation with -g on a baseline whose solar columns are shifted, and checks the SolarQC
 * files and the morphed weather under each mode. Both baselines are written once into a static
 * temporary folder, and each test writes into its own subfolder of it. generate always feeds the
 * shifted baseline. Sun timing is measured with SolarShiftCommandTest.ghiCentroidHour, so two
 * files are compared by where their monthly irradiance falls in the day.
 */
package fenravo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenravo.distribution.DistributionResources;
import fenravo.testsupport.SyntheticClimateDataSet;
import fenravo.testsupport.TestEpw;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SolarQC inside -g on a baseline whose solar columns run an hour early: Automatic corrects it and
 * morphs the corrected baseline, Assess only reports the finding and morphs the original.
 */
class SolarQcGenerationTest {

    /**
     * This is the path, relative to an output folder, of the single morphed future file each run
     * is expected to produce.
     */
    private static final String FUTURE = "weather/Testland_TS_Testville_SYNA_ssp585_2080.epw";

    @TempDir
    static Path temp;
    private static Path original, shifted;

    @BeforeAll
    static void baselines() throws Exception {
        System.setProperty(DistributionResources.DIRECTORY_PROPERTY, SyntheticClimateDataSet.directory().toString());
        original = TestEpw.fullYear(temp.resolve("lisbon.epw"), 38.7, -9.1, 0);
        // The same site as the original, over 365 days.
        shifted = TestEpw.write(temp.resolve("early.epw"), 38.7, -9.1, 0, 365, 60);
    }

    private static int generate(Path out, String... options) {
        String[] base = {"-g", "-epw=" + shifted, "-output_folder=" + out, "-models=SYNA", "-ensemble=false",
                "-scenarios=ssp585", "-timeframes=2080"};
        // The fixed arguments come first and the test's options follow them.
        String[] args = new String[base.length + options.length];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(options, 0, args, base.length, options.length);
        return Main.run(args);
    }

    @Test
    void automaticModeFindsTheHourAndMorphsTheCorrectedBaseline() throws Exception {
        Path out = temp.resolve("automatic");
        // Automatic mode saves the report, flags and scientific assessment here only because these
        // three flags ask for them.
        assertEquals(0, generate(out, "-save_solarqc_report=true", "-save_solarqc_flags=true",
                "-save_solarqc_scientific_assessment=true"));
        // Every SolarQC file from this run starts with this stem, and the corrected baseline is
        // written under the same stem.
        String stem = "early_FenraVo-SolarQC_multimodel_constrained_ensemble_perez_1990";
        String report = Files.readString(out.resolve("metadata/solarqc/" + stem + "_report.json"));
        assertTrue(report.contains("\"status\": \"CORRECTED\""), report);
        // The finding is a 60-minute offset, the hour the columns run early.
        assertTrue(report.contains("\"detectedN10OffsetMinutes\": 60.0"), report);
        assertTrue(report.contains("\"solarPackageRemapped\": true"), report);
        assertTrue(Files.readString(out.resolve("metadata/solarqc/" + stem + "_flags.csv"))
                .startsWith("recordIndex,year,month,day,hour,minute,flag,severity,"));
        assertTrue(Files.readString(out.resolve("metadata/solarqc/" + stem + "_scientific.json"))
                .contains("\"schema\": \"fwg-solarqc-scientific-v2\""));
        // The corrected baseline holds the sun where the unshifted file has it, and the run morphed it.
        Path corrected = out.resolve("weather/" + stem + ".epw");
        for (int month : new int[] {1, 6}) {
            double hour = SolarShiftCommandTest.ghiCentroidHour(original, month);
            // A 1e-9 tolerance requires the corrected baseline to place the sun exactly where the
            // unshifted file does.
            assertEquals(hour, SolarShiftCommandTest.ghiCentroidHour(corrected, month), 1e-9);
            // The morphed file only has to agree within 0.05 h, which is three minutes.
            assertEquals(hour, SolarShiftCommandTest.ghiCentroidHour(out.resolve(FUTURE), month), 0.05);
        }
    }

    @Test
    void assessOnlyReportsTheHourAndMorphsTheOriginal() throws Exception {
        Path out = temp.resolve("assess");
        // No save flags are passed, so the files read below show what this mode writes on its own.
        assertEquals(0, generate(out, "--solarqc-mode", "assess-only"));
        // Assess only saves its report, flags and scientific assessment without being asked.
        String report = Files.readString(out.resolve("metadata/solarqc/early.epw_SolarQC_assessment.json"));
        assertTrue(report.contains("\"status\": \"ASSESSED_WITH_FINDINGS\""), report);
        assertTrue(report.contains("\"detectedN10OffsetMinutes\": 60.0"), report);
        assertTrue(Files.isRegularFile(out.resolve("metadata/solarqc/early.epw_SolarQC_assessment_flags.csv")));
        assertTrue(Files.isRegularFile(out.resolve("metadata/solarqc/early.epw_SolarQC_assessment_scientific.json")));
        // No SolarQC-named file appears among the weather files, so no corrected baseline was
        // written.
        try (var weather = Files.list(out.resolve("weather"))) {
            assertFalse(weather.anyMatch(p -> p.getFileName().toString().contains("SolarQC")));
        }
        for (int month : new int[] {1, 6}) {
            // The future file's centroid sits one hour earlier than the unshifted original's, so
            // the shifted baseline was morphed as it stands.
            assertEquals(SolarShiftCommandTest.ghiCentroidHour(original, month) - 1,
                    SolarShiftCommandTest.ghiCentroidHour(out.resolve(FUTURE), month), 0.05);
        }
    }
}
