/*
 * Holds the product constants that windows, reports and provenance records print. The constants
 * come from VersionInfo alone and never from the distribution, so reading ENGINE_VERSION does not
 * load a distribution manifest. An instance is a one-shot runner for one generation request:
 * run hands the request and its execution context to the engine and lets every failure, including
 * cancellation, reach the caller.
 */
package fenravo;

import fenravo.execution.GenerationExecutionContext;
import fenravo.request.GenerationRequest;

import java.util.Objects;

/** Product name and engine version constants, and the runner of one generation request. */
public class FenraVo {

    /** Product name shown in window titles. */
    public static final String APP_NAME = "FenraVo";
    /** Engine version written into every JSON record; equal to VersionInfo.version(). */
    public static final String ENGINE_VERSION = VersionInfo.version();
    /** Version text written into processed EPW headers. */
    public static final String VERSION_DESCRIPTION = "Engine " + VersionInfo.tag()
            + String.format(java.util.Locale.ROOT, " (package r%03d)", VersionInfo.packageRevision());
    /** Subtitle of the launcher window. */
    public static final String MAIN_WINDOW_SUBTITLE = VersionInfo.tag();

    private final GenerationRequest request;
    private final GenerationExecutionContext executionContext;

    public FenraVo(GenerationRequest request, GenerationExecutionContext executionContext) {
        this.request = Objects.requireNonNull(request, "request");
        // Morph.run stands in GenerationExecutionContext.none() for a null context.
        this.executionContext = executionContext;
    }

    /** Generates the future weather files of the request. */
    public void run() throws Exception {
        Morph.run(request, executionContext);
    }
}
