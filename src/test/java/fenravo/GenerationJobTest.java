/*
 * End-to-end tests of the generation command, each running the program in a child JVM whose
 * distribution directory property points at the synthetic climate data set, then checking the exit
 * code, the merged console output and the files written. A full-year baseline EPW is written once
 * into the class-wide temporary directory and shared by every test. child builds the java command
 * from the current runtime, the class path and a mode, and returns exit code and output as a
 * two-element array. tas reads monthly temperature rows from a model-variable table, and
 * temporaryWorkspaces confirms that no run workspace folder is left behind.
 */
package fenravo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenravo.distribution.DistributionResources;
import fenravo.execution.GenerationCaseStage;
import fenravo.execution.GenerationExecutionContext;
import fenravo.request.GenerationRequest;
import fenravo.service.DefaultGenerationService;
import fenravo.service.GenerationResult;
import fenravo.testsupport.SyntheticClimateDataSet;
import fenravo.testsupport.TestEpw;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The -g job end to end on a synthetic baseline and the stand-in climate data. Each run is a child
 * JVM started with the data set as its distribution directory, because the climate-model registry
 * is loaded once per JVM.
 */
class GenerationJobTest {

    /**
     * File-name prefix the tests expect on every weather file and table written for this baseline.
     */
    private static final String SITE = "Testland_TS_Testville_";

    /**
     * Static, so all tests share one directory; each test writes under its own subfolder name to
     * keep outputs apart.
     */
    @TempDir
    static Path temp;
    private static Path baseline;

    @BeforeAll
    static void writeBaseline() throws IOException {
        // Written once before any test; the configured-defaults test relies on relative output
        // folders resolving beside this file.
        baseline = TestEpw.fullYear(temp.resolve("lisbon.epw"), 38.7, -9.1, 0);
    }

    @Test
    void ensembleRunWritesTheMeanOfTheModelsAndExitsZero() throws Exception {
        Path out = temp.resolve("ensemble");
        // With -ensemble=true only the ensemble weather file is expected, not the members' own
        // files.
        Object[] run = child("main", "-g", "-epw=" + baseline, "-models=SYNA,SYNB", "-ensemble=true",
                "-scenarios=ssp585", "-timeframes=2080", "-output_folder=" + out);
        String console = (String) run[1];
        assertEquals(0, run[0], console);
        assertTrue(console.contains("Completed 1 of 1 future weather file(s): Ensemble, ssp585, 2080"), console);
        assertTrue(Files.isRegularFile(out.resolve("weather/" + SITE + "Ensemble_ssp585_2080.epw")));
        assertFalse(Files.exists(out.resolve("weather/" + SITE + "SYNA_ssp585_2080.epw")));
        // The monthly signal: equal-weight mean of the members, spread as population SD (divisor N).
        double[] a = tas(out, "SYNA", ""), b = tas(out, "SYNB", ""), mean = tas(out, "Ensemble", "");
        double[] spread = tas(out, "Ensemble", " standard deviation");
        for (int month = 0; month < 12; month++) {
            // With two members the mean is (a+b)/2 and the population standard deviation is
            // sqrt(((a−m)²+(b−m)²)/2) = |a−b|/2; for example 1.0 and 2.0 give 1.5 and 0.5. The
            // tolerance covers float storage and CSV rounding.
            assertEquals((a[month] + b[month]) / 2, mean[month], 2e-6);
            assertEquals(Math.abs(a[month] - b[month]) / 2, spread[month], 2e-6);
        }
        // A completed run must remove its temporary workspace folders.
        assertTrue(temporaryWorkspaces(out).isEmpty());
    }

    @Test
    void perModelRunWritesEachModelAndReportsAFailedCase() throws Exception {
        Path out = temp.resolve("models");
        // A non-empty directory where SYNB's file belongs makes that case fail on every attempt.
        Files.createDirectories(out.resolve("weather/" + SITE + "SYNB_ssp245_2050.epw/blocked"));
        Object[] run = child("main", "-epw=" + baseline, "-models=SYNA,SYNB", "-ensemble=false",
                "-scenarios=ssp245", "-timeframes=2050", "-save_present_day=true", "-output_folder=" + out);
        String console = (String) run[1];
        // Exit code 1 marks a run where at least one case failed while the others were still
        // written.
        assertEquals(1, run[0], console);
        assertTrue(Files.isRegularFile(out.resolve("weather/" + SITE + "SYNA_ssp245_2050.epw")), console);
        assertTrue(Files.isRegularFile(out.resolve("weather/" + SITE + "Present-day.epw")), console);
        String report = Files.readString(out.resolve("metadata/generation_case_failures.json"));
        // The report must name exactly one failure, identified by product, scenario and timeframe.
        assertTrue(report.contains("\"failureCount\": 1"), report);
        assertTrue(report.contains("\"climateProduct\": \"SYNB\", \"scenario\": \"ssp245\", \"timeframe\": \"2050\""),
                report);
        assertTrue(temporaryWorkspaces(out).isEmpty());
    }

    @Test
    void badOptionsAreListedAndExitTwo() throws Exception {
        Path out = temp.resolve("invalid");
        // Several independent errors at once; the test expects every one listed in a single run,
        // exit code 2, and no output folder created.
        Object[] run = child("main", "-models=SYNA,NOPE", "-scenarios=ssp999", "-uncertainty_sigma=abc",
                "-output_folder=" + out);
        String console = (String) run[1];
        assertEquals(2, run[0], console);
        assertTrue(console.contains("Baseline EPW is required"), console);
        assertTrue(console.contains("ssp999"), console);
        assertTrue(console.contains("Unknown climate model: NOPE"), console);
        assertTrue(console.contains("-uncertainty_sigma"), console);
        assertFalse(Files.exists(out));
    }

    @Test
    void configuredDefaultsFromTheWorkingDirectoryApply() throws Exception {
        Path directory = Files.createDirectories(temp.resolve("configured"));
        Files.writeString(directory.resolve("fwg.properties"), "default.output.folder=cfgout/\n");
        // The working directory is set to the configured folder so its fwg.properties is the one
        // read.
        Object[] run = child(directory, "main", "-c", "-epw=" + baseline, "-epw2=" + baseline);
        assertEquals(0, run[0], (String) run[1]);
        // The relative folder from the properties file ends up beside the baseline EPW, not in the
        // working directory.
        try (Stream<Path> files = Files.walk(baseline.resolveSibling("cfgout"))) {
            assertTrue(files.anyMatch(p -> p.toString().endsWith(".csv")), (String) run[1]);
        }
        // A file that Properties cannot read, here a Windows path, is passed over for the next one.
        Files.writeString(directory.resolve("fwg.properties"), "default.output.folder=C:\\users\\out\n");
        Files.writeString(Files.createDirectories(directory.resolve("config")).resolve("fwg.properties"),
                "default.output.folder=cfgnext/\n");
        // The root file now holds backslashes, and the run is expected to take its folder from
        // config/fwg.properties instead.
        run = child(directory, "main", "-c", "-epw=" + baseline, "-epw2=" + baseline);
        assertEquals(0, run[0], (String) run[1]);
        assertTrue(Files.isDirectory(baseline.resolveSibling("cfgnext")), (String) run[1]);
    }

    @Test
    void cancellationAtTheFirstCaseEndsTheRunAsCancelled() throws Exception {
        Path out = temp.resolve("cancelled");
        Object[] run = child("cancel", "-epw=" + baseline, "-models=SYNA", "-ensemble=false",
                "-scenarios=ssp126", "-timeframes=2050", "-output_folder=" + out);
        String console = (String) run[1];
        // Exit code 0 comes from Child, which always exits with 0; the printed status carries the
        // cancellation.
        assertEquals(0, run[0], console);
        assertTrue(console.contains("STATUS CANCELLED"), console);
        assertFalse(Files.exists(out.resolve("weather/" + SITE + "SYNA_ssp126_2050.epw")));
        assertTrue(temporaryWorkspaces(out).isEmpty());
    }

    /** Monthly values of one row of a model-variable table. */
    private static double[] tas(Path out, String product, String row) throws IOException {
        Path table = out.resolve("data/model_variables/" + SITE + product + "_ssp585_2080_GridPointVariables.csv");
        for (String line : Files.readAllLines(table)) {
            String[] cells = line.split(",");
            // The first cell is the row name; the twelve monthly values sit in columns 3 to 14.
            if (cells[0].equals("Near-surface air temperature" + row)) {
                double[] values = new double[12];
                for (int month = 0; month < 12; month++) values[month] = Double.parseDouble(cells[3 + month]);
                return values;
            }
        }
        // Failing loudly here keeps a missing row from passing as zeros.
        throw new AssertionError("No tas" + row + " row in " + table);
    }

    private static List<Path> temporaryWorkspaces(Path out) throws IOException {
        if (!Files.isDirectory(out)) return List.of();
        try (Stream<Path> files = Files.list(out)) {
            // Only folders with this prefix count as run workspaces; other output folders are
            // ignored.
            return files.filter(p -> p.getFileName().toString().startsWith(".fwg-climate-data-run-")).toList();
        }
    }

    /** Runs Child in a new JVM and returns its exit code and combined output. */
    private static Object[] child(String mode, String... args) throws Exception {
        // Without an explicit directory the child inherits the test JVM's working directory.
        return child(Path.of("").toAbsolutePath(), mode, args);
    }

    /** Runs the child JVM in the given working directory. */
    private static Object[] child(Path directory, String mode, String... args) throws Exception {
        // The java launcher of the running JVM is used, so the child runs on the same runtime as
        // the tests.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-D" + DistributionResources.DIRECTORY_PROPERTY + "=" + SyntheticClimateDataSet.directory(),
                "-cp", classPath(), Child.class.getName(), mode));
        command.addAll(List.of(args));
        // stderr is merged into stdout, and all output is read before waitFor, so the child cannot
        // stall on a full pipe; the read itself ends only when the child closes its output.
        Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(300, TimeUnit.SECONDS), output);
        return new Object[] {process.exitValue(), output};
    }

    /** The test and main class folders (or jars) first, then whatever the launcher was given. */
    private static String classPath() throws Exception {
        // Test and main class locations come first so Child and Main resolve from them before
        // anything on the inherited class path.
        return Path.of(Child.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + java.io.File.pathSeparator
                + Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + java.io.File.pathSeparator + System.getProperty("java.class.path");
    }

    /** The child's entry: "main" runs the program; "cancel" runs the service and cancels it. */
    public static final class Child {
        public static void main(String[] args) {
            // The first argument is the mode; the rest are passed on as program arguments.
            String[] rest = java.util.Arrays.copyOfRange(args, 1, args.length);
            if (args[0].equals("main")) {
                Main.main(rest);
                return;
            }
            // In cancel mode the arguments must parse to a generation request, or the cast throws.
            GenerationRequest request = (GenerationRequest) new ArgumentParser(rest).parseRequestForExecution();
            AtomicBoolean cancel = new AtomicBoolean();
            // The progress callback flips the flag on the first STARTED event; compareAndSet from
            // false means later events never reset it, and the cancel check reads the same flag,
            // so the first case to start triggers cancellation.
            GenerationExecutionContext context = new GenerationExecutionContext(request.plannedFutureEpwCount(),
                    progress -> cancel.compareAndSet(false, progress.stage() == GenerationCaseStage.STARTED),
                    cancel::get);
            GenerationResult result = new DefaultGenerationService().generate(request, context);
            System.out.println("STATUS " + result.status());
            // Exits with 0 whatever the status, so tests judge the outcome from the STATUS line.
            System.exit(0);
        }
    }
}
