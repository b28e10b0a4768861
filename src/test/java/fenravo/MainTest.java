/*
 * Checks Main.run's exit codes and printed output for the version, help and compare routes.
 * runMain captures standard output and error around a single call. The tests rely on exit code 0
 * for success and 2 for refused arguments.
 */
package fenravo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenravo.testsupport.TestEpw;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    /** Runs Main with the arguments and returns its exit code, standard output and standard error. */
    static Object[] runMain(String... args) {
        // The original streams are kept so that the finally block can put them back.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream stdout = new ByteArrayOutputStream(), stderr = new ByteArrayOutputStream();
        // UTF-8 on both sides keeps characters such as ∆ and ° intact when the buffers are
        // decoded.
        System.setOut(new PrintStream(stdout, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(stderr, true, StandardCharsets.UTF_8));
        try {
            int code = Main.run(args);
            return new Object[] {code, stdout.toString(StandardCharsets.UTF_8), stderr.toString(StandardCharsets.UTF_8)};
        } finally {
            // Restoring the streams in finally means that a throwing run cannot leave later tests
            // writing into a dead buffer.
            System.setOut(out);
            System.setErr(err);
        }
    }

    @Test
    void versionAlonePrintsTheEngineVersion() {
        Object[] result = runMain("--version");
        assertEquals(0, result[0]);
        assertTrue(((String) result[1]).contains(VersionInfo.version()));
        // --version must stand alone: combined with -g it is refused with code 2.
        assertEquals(2, runMain("--version", "-g")[0]);
    }

    @Test
    void helpPrintsTheUsageWithTheDistributionsNames() {
        Object[] result = runMain("--help");
        assertEquals(0, result[0]);
        String usage = (String) result[1];
        assertTrue(usage.startsWith("FenraVo - Dynamic Argument Parser"), usage);
        assertTrue(usage.contains("ssp245"), usage);
    }

    @Test
    void compareRouteWritesTargetMinusReference(@TempDir Path dir) throws Exception {
        Path reference = TestEpw.days(dir.resolve("reference.epw"), 38.72, -9.15, 0, 2);
        StringBuilder warmer = new StringBuilder();
        for (String line : Files.readAllLines(reference)) {
            // A limit of -1 keeps trailing empty fields, so data rows count 35 tokens and the join
            // rebuilds them unchanged.
            String[] tokens = line.split(",", -1);
            if (tokens.length == 35) {
                // Locale.ROOT keeps the decimal point as "." whatever the machine's locale, and
                // only the dry bulb field is raised by 1.5.
                tokens[6] = String.format(Locale.ROOT, "%.1f", Double.parseDouble(tokens[6]) + 1.5);
            }
            warmer.append(String.join(",", tokens)).append('\n');
        }
        Path target = Files.writeString(dir.resolve("target.epw"), warmer);
        Object[] result = runMain("-c", "-epw=" + reference, "-epw2=" + target, "-output_folder=" + dir.resolve("out"));
        assertEquals(0, result[0]);
        // The compare route prints the path of the CSV it wrote.
        List<String> csv = Files.readAllLines(Path.of(((String) result[1]).trim()));
        // Each summary row ends with eleven empty columns.
        String empty = ",".repeat(11);
        assertTrue(csv.contains("N6 Dry Bulb Temperature,∆°C,Mean change per paired record,1.5000" + empty), csv.toString());
        assertTrue(csv.contains("N7 Dew Point Temperature,∆°C,Mean change per paired record,0.0000" + empty));
        // Compare without -epw2 is refused with code 2.
        assertEquals(2, runMain("-c", "-epw=" + reference)[0]);
    }
}
