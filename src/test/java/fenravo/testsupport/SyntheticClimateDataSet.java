/*
 * Gives tests the synthetic (stand-in) climate-model data set. The first call runs the generator
 * stubs/climate-data/SyntheticClimateData.java with the running JDK's java launcher, from the
 * repository root (the working directory of Maven and of the helper build), into a fresh
 * temporary directory; later calls in the same JVM reuse it, and it is deleted when the JVM ends.
 * Tests that change files work on a copy made with copyTo.
 */
package fenravo.testsupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public final class SyntheticClimateDataSet {
    public static final String GENERATOR = "stubs/climate-data/SyntheticClimateData.java";

    private static Path directory;

    private SyntheticClimateDataSet() {
    }

    /** The generated resource root: climate-model-catalog.json and one directory per model. */
    public static synchronized Path directory() {
        if (directory == null) {
            try {
                Path target = Files.createTempDirectory("fenravo-synthetic-climate-");
                Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(target)));
                Path java = Path.of(System.getProperty("java.home"), "bin", "java");
                Process process = new ProcessBuilder(java.toString(), GENERATOR, target.toString())
                        .redirectErrorStream(true).start();
                String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
                    throw new IllegalStateException("Synthetic climate data generator failed:\n" + output);
                }
                directory = target;
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(ex);
            }
        }
        return directory;
    }

    /** Copies the whole data set into target, which must not exist yet or be empty. */
    public static Path copyTo(Path target) throws IOException {
        Path source = directory();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : paths.toList()) {
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy);
                }
            }
        }
        return target;
    }

    private static void delete(Path root) {
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        } catch (IOException ignored) {
            // A temporary directory left behind is harmless.
        }
    }
}
