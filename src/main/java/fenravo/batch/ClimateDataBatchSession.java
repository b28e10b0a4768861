/*
 * Keeps one scratch directory that a batch of several EPW files shares, and points each generation
 * request at it. Callers open the session with the batch size, pass each request through
 * requestFor (or the deprecated argumentsFor) while it is open, and then close it, which deletes
 * the whole directory tree. For a single EPW no directory exists, so both adapters return their
 * input unchanged.
 */
package fenravo.batch;

import fenravo.request.GenerationRequest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Owns the scratch directory that spans an explicit multi-EPW batch.
 */
public final class ClimateDataBatchSession implements AutoCloseable {

    private static final String ARGUMENT_PREFIX = "-model_unzipped_folder=";
    private static final String DIRECTORY_PREFIX = ".fwg-climate-data-batch-";

    /**
     * Null means a one-EPW batch with nothing shared; sharesClimateData and close both depend on
     * this.
     */
    private final Path workspace;
    private boolean closed;

    private ClimateDataBatchSession(Path workspace) {
        this.workspace = workspace;
    }

    /**
     * Opens a scratch directory only when several EPWs can share it.
     */
    public static ClimateDataBatchSession open(Path outputRoot, int epwCount)
            throws IOException {
        if (epwCount < 1) {
            throw new IllegalArgumentException("At least one EPW is required");
        }
        if (epwCount == 1) {
            return new ClimateDataBatchSession(null);
        }

        Path root = Objects.requireNonNull(
                outputRoot, "Output root is required").toAbsolutePath().normalize();
        Files.createDirectories(root);
        // createTempDirectory adds a unique suffix after the prefix, so batches under the same
        // output root never collide.
        return new ClimateDataBatchSession(Files.createTempDirectory(root, DIRECTORY_PREFIX));
    }

    public boolean sharesClimateData() {
        return workspace != null;
    }

    public Path workspace() {
        return workspace;
    }

    /**
     * Attaches the shared scratch directory to the request when the session shares climate data.
     */
    public GenerationRequest requestFor(GenerationRequest request) {
        if (closed) {
            throw new IllegalStateException("The climate-data batch session is closed");
        }
        Objects.requireNonNull(request, "Generation request is required");
        return sharesClimateData() ? request.withModelDataRoot(workspace, true) : request;
    }

    /**
     * Replaces every caller-supplied scratch argument for a shared session.
     *
     * @deprecated Use {@link #requestFor(GenerationRequest)}.
     */
    @Deprecated
    public String[] argumentsFor(String[] arguments) {
        if (closed) {
            throw new IllegalStateException("The climate-data batch session is closed");
        }
        Objects.requireNonNull(arguments, "Arguments are required");
        if (!sharesClimateData()) {
            return arguments.clone();
        }

        List<String> result = new ArrayList<>(arguments.length + 1);
        for (String argument : arguments) {
            // Null entries are dropped as well, so {"-a", null, "-model_unzipped_folder=x"}
            // becomes {"-a", "-model_unzipped_folder=<workspace>"}.
            if (argument != null && !argument.startsWith(ARGUMENT_PREFIX)) {
                result.add(argument);
            }
        }
        result.add(ARGUMENT_PREFIX + workspace);
        return result.toArray(String[]::new);
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before deleting, so a failed delete still leaves the session unusable, and a later
        // close returns without retrying.
        closed = true;
        if (workspace == null || !Files.exists(workspace)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(workspace)) {
            // Reverse lexical order puts every child before its parent directory, so each
            // directory is already empty when deleteIfExists reaches it.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }
}
