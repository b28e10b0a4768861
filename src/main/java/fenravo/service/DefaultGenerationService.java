/*
 * Runs the morphing engine for a request and reports the regular files left under the run's output
 * root as a GenerationResult. The request is validated and Morph.run completes before
 * collectArtifacts walks the resolved run root. A file whose lowercased name contains "manifest"
 * and ends in ".json" is reported as the run manifest. Cancellation and other runtime failures
 * become CANCELLED or FAILED results instead of propagating. Those results still list whatever
 * files the partial run left on disk.
 */
package fenravo.service;

import fenravo.Morph;
import fenravo.execution.GenerationExecutionContext;
import fenravo.output.OutputDirectories;
import fenravo.request.GenerationRequest;
import fenravo.request.GenerationRequestValidator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;

/** Adapter that runs the morphing engine and reports the artifacts it produced. */
public final class DefaultGenerationService implements GenerationService {
    @Override
    public GenerationResult generate(GenerationRequest request, GenerationExecutionContext context) {
        var start = Instant.now();
        try {
            // An invalid request stops here, before the engine is started, and is reported through
            // the RuntimeException branch.
            GenerationRequestValidator.validateForExecution(request).throwIfInvalid();
            // A null context is replaced by GenerationExecutionContext.none(), so callers may pass
            // null.
            Morph.run(request, context == null ? GenerationExecutionContext.none() : context);
            var artifacts = collectArtifacts(request);
            // Artifacts arrive sorted by path string, so when several files match, the
            // lexicographically first is reported: a/manifest.json wins over b/run_manifest.json.
            var manifest = artifacts.stream().filter(DefaultGenerationService::isRunManifest).findFirst();
            return new GenerationResult(RunStatus.SUCCESS, artifacts, List.of(), manifest,
                    Duration.between(start, Instant.now()), null);
        } catch (CancellationException exception) {
            // This clause must stay before the RuntimeException clause, because
            // CancellationException is a RuntimeException subclass.
            return new GenerationResult(RunStatus.CANCELLED, collectArtifactsSafely(request),
                    List.of(GenerationDiagnostic.error("FWG-CANCELLED", exception)), Optional.empty(),
                    Duration.between(start, Instant.now()), exception);
        } catch (RuntimeException exception) {
            return new GenerationResult(RunStatus.FAILED, collectArtifactsSafely(request),
                    List.of(GenerationDiagnostic.error("FWG-GENERATION", exception)), Optional.empty(),
                    Duration.between(start, Instant.now()), exception);
        }
    }

    /**
     * Used only on the failure paths, so an error while listing files cannot replace the original
     * exception; such an error yields an empty list instead.
     */
    private static List<Path> collectArtifactsSafely(GenerationRequest request) {
        try {
            return collectArtifacts(request);
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Resolves the run root from the request's output root, baseline EPW and layout. Every regular
     * file beneath it is returned as an absolute, normalized path, sorted by its string form. A
     * missing root or an I/O error during the walk yields an empty list.
     */
    private static List<Path> collectArtifacts(GenerationRequest request) {
        var directories = OutputDirectories.resolve(request.outputRoot(), request.baselineEpw(),
                request.outputOptions().layout());
        var root = directories.runRoot();
        if (!Files.isDirectory(root)) return List.of();
        // The try-with-resources block closes the stream that Files.walk opens, which releases its
        // directory handles.
        try (Stream<Path> files = Files.walk(root)) {
            return files
                    .filter(Files::isRegularFile)
                    .map(path -> path.toAbsolutePath().normalize())
                    .sorted(Comparator.comparing(Path::toString))
                    .toList();
        } catch (IOException exception) {
            return List.of();
        }
    }

    private static boolean isRunManifest(Path path) {
        // Locale.ROOT keeps the lowercasing independent of the default locale, so
        // "RUN_MANIFEST.JSON" matches as well.
        var name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.contains("manifest") && name.endsWith(".json");
    }
}
