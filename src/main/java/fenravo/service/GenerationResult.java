/*
 * Immutable run outcome whose constructor normalizes every field, so readers never see null lists,
 * a null Optional or a null duration. throwIfUnsuccessful turns a non-success status back into an
 * exception.
 */
package fenravo.service;

import fenravo.exceptions.GenerationException;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;

/**
 * Structured outcome returned by an engine boundary adapter.
 */
public record GenerationResult(
        RunStatus status,
        List<Path> generatedFiles,
        List<GenerationDiagnostic> diagnostics,
        Optional<Path> runManifest,
        Duration elapsedTime,
        Throwable cause) {

    public GenerationResult {
        status = Objects.requireNonNull(status, "status");
        // Null entries are dropped, and paths are made absolute and normalized before
        // de-duplication, so ./out/a.csv and out/a.csv collapse into one entry.
        generatedFiles = generatedFiles == null ? List.of() : generatedFiles.stream()
                .filter(Objects::nonNull)
                .map(path -> path.toAbsolutePath().normalize())
                .distinct()
                .toList();
        diagnostics = diagnostics == null ? List.of() : List.copyOf(diagnostics);
        runManifest = runManifest == null ? Optional.empty()
                : runManifest.map(path -> path.toAbsolutePath().normalize());
        elapsedTime = elapsedTime == null ? Duration.ZERO : elapsedTime;
    }

    public boolean successful() {
        return status == RunStatus.SUCCESS;
    }

    /**
     * SUCCESS returns normally. CANCELLED throws a CancellationException that carries the first
     * diagnostic's message and the stored cause.
     */
    public void throwIfUnsuccessful() {
        if (status == RunStatus.CANCELLED) {
            var cancellation = new CancellationException(diagnostics.isEmpty() ? "Generation was cancelled"
                    : diagnostics.get(0).message());
            if (cause != null) cancellation.initCause(cause);
            throw cancellation;
        }
        if (status == RunStatus.FAILED) {
            // A runtime cause is rethrown unchanged; a checked cause or a null cause is wrapped in
            // GenerationException.
            if (cause instanceof RuntimeException runtimeException) throw runtimeException;
            throw new GenerationException("Generation failed", cause);
        }
    }
}
