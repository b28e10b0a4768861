/*
 * The scratch directory in which one generation run extracts its climate data when the request
 * names no model-data folder. It is created directly under the run root as
 * .fwg-climate-data-run-<digits>, the name OutputSourceGuard recognises and deletes when it finds
 * one left behind by an interrupted run. close deletes the whole tree; a second close does nothing.
 */
package fenravo.batch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Owns the climate-data scratch directory of one generation run.
 */
public final class RunClimateDataWorkspace implements AutoCloseable {

    private static final String DIRECTORY_PREFIX = ".fwg-climate-data-run-";

    private final Path root;
    private boolean closed;

    public RunClimateDataWorkspace(Path runRoot) throws IOException {
        Path parent = Objects.requireNonNull(runRoot, "Run root is required").toAbsolutePath().normalize();
        Files.createDirectories(parent);
        // createTempDirectory appends a unique run of digits to the prefix.
        this.root = Files.createTempDirectory(parent, DIRECTORY_PREFIX);
    }

    public Path root() {
        return root;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before deleting, so a failed delete is not retried by a later close.
        closed = true;
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse lexical order deletes every child before its parent directory.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }
}
