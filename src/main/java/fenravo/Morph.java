/*
 * The engine's front door: run starts console output and executes one generation request through
 * the generation pipeline, which validates it, prepares the baseline and writes every requested
 * file. Failures are unchecked and reach the caller unchanged; a cancelled run ends with
 * CancellationException.
 */
package fenravo;

import fenravo.execution.GenerationExecutionContext;
import fenravo.logging.ThreadSafeOutput;
import fenravo.pipeline.GenerationPipeline;
import fenravo.request.GenerationRequest;

/** Runs one generation request. */
public final class Morph {

    private Morph() {
    }

    public static void run(GenerationRequest request, GenerationExecutionContext context) {
        // The pipeline stops console processing when it ends, so it is started for every run.
        ThreadSafeOutput.initialize();
        new GenerationPipeline().execute(request, context == null ? GenerationExecutionContext.none() : context);
    }
}
