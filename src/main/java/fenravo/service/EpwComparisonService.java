/*
 * Compares two EPW files and writes one CSV into an organized output tree rooted at the request's
 * output root and derived from the first file. The output runtime is bound while the work runs and
 * is closed in a finally block. Every failure, checked or unchecked, becomes a FAILED
 * GenerationResult with an FWG-COMPARISON diagnostic.
 */
package fenravo.service;

import fenravo.epw.EPW_Location;
import fenravo.epw.EpwComparisonCsv;
import fenravo.epw.EpwComparisonInput;
import fenravo.logging.FWGLogger;
import fenravo.output.ArtifactNames;
import fenravo.output.OutputLayout;
import fenravo.output.OutputOptions;
import fenravo.output.OutputRuntime;
import fenravo.request.EpwComparisonRequest;
import fenravo.request.EpwComparisonRequestValidator;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

/** Compares two EPW files and writes the comparison CSV. */
public final class EpwComparisonService {
    public GenerationResult compare(EpwComparisonRequest request) {
        var start = Instant.now();
        try {
            EpwComparisonRequestValidator.validateForExecution(request).throwIfInvalid();
            // Output directories are derived from the first EPW with the standard ORGANIZED
            // layout; the request supplies no output options of its own.
            var outputState = OutputRuntime.create(request.outputRoot(), request.firstEpw(),
                    OutputOptions.standard(OutputLayout.ORGANIZED, false));
            var outputScope = OutputRuntime.bind(outputState);
            try {
                // Logging is configured for the run root before either file is read.
                FWGLogger.configure(outputState.directories().runRoot().toString(), false);
                var reference = EpwComparisonInput.read(request.firstEpw());
                var target = EpwComparisonInput.read(request.secondEpw());
                var comparisonDir = outputState.directories().ensure(outputState.directories().epwComparisons());
                EPW_Location location = reference.location();
                // The name comes from the first file's country and city, each passed through
                // ArtifactNames.safeStem. For country X and city Y it becomes safeStem(X) + "_" +
                // safeStem(Y) + "_EPWsComparison.csv".
                var output = comparisonDir.resolve(ArtifactNames.safeStem(location.getA3_country())
                        + "_" + ArtifactNames.safeStem(location.getA1_city()) + "_EPWsComparison.csv");
                EpwComparisonCsv.write(reference, target, output);
                return new GenerationResult(RunStatus.SUCCESS, List.of(output), List.of(), Optional.empty(),
                        Duration.between(start, Instant.now()), null);
            } finally {
                // The finally block releases the bound output scope even when reading or writing
                // throws; the exception then reaches the outer catch.
                outputScope.close();
            }
        } catch (IOException | RuntimeException exception) {
            // No files are reported on failure, even when the CSV may have been partly written.
            return new GenerationResult(RunStatus.FAILED, List.of(),
                    List.of(GenerationDiagnostic.error("FWG-COMPARISON", exception)), Optional.empty(),
                    Duration.between(start, Instant.now()), exception);
        }
    }
}
