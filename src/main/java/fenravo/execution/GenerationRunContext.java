/*
 * The run-scoped resources of one generation request. open creates the request's output state and
 * binds it to the calling thread, then opens the run's executor pools (bound the same way) and a
 * climate-model repository. The pools are opened after the binding, so worker threads, which are
 * created later from this thread, inherit both the output state and the executors. close releases
 * them in reverse order and must run on the thread that opened the context.
 */
package fenravo.execution;

import fenravo.io.ClasspathClimateModelRepository;
import fenravo.io.ClimateModelRepository;
import fenravo.output.OutputRuntime;
import fenravo.request.GenerationRequest;
import fenravo.util.ThreadPoolManager;

import java.util.Objects;

/** Output state, executors and climate repository of one generation run. */
public final class GenerationRunContext implements AutoCloseable {

    private final OutputRuntime.State outputState;
    private final OutputRuntime.Scope outputScope;
    private final ThreadPoolManager.RunScope runScope;
    private final ClimateModelRepository climateRepository;

    private GenerationRunContext(OutputRuntime.State outputState, OutputRuntime.Scope outputScope,
                                 ThreadPoolManager.RunScope runScope,
                                 ClimateModelRepository climateRepository) {
        this.outputState = outputState;
        this.outputScope = outputScope;
        this.runScope = runScope;
        this.climateRepository = climateRepository;
    }

    /**
     * Opens the run's resources. The execution context is accepted for symmetry with the pipeline;
     * cancellation and progress stay with it.
     */
    public static GenerationRunContext open(GenerationRequest request, GenerationExecutionContext context) {
        Objects.requireNonNull(request, "request");
        OutputRuntime.State state = OutputRuntime.create(request.outputRoot(), request.baselineEpw(),
                request.outputOptions());
        OutputRuntime.Scope outputScope = OutputRuntime.bind(state);
        ThreadPoolManager.RunScope runScope = null;
        try {
            runScope = ThreadPoolManager.openRun(request.execution());
            return new GenerationRunContext(state, outputScope, runScope,
                    new ClasspathClimateModelRepository());
        } catch (RuntimeException | Error failure) {
            if (runScope != null) {
                runScope.close();
            }
            outputScope.close();
            throw failure;
        }
    }

    public OutputRuntime.State outputState() {
        return outputState;
    }

    public ExecutorProvider executors() {
        return runScope.provider();
    }

    public ClimateModelRepository climateRepository() {
        return climateRepository;
    }

    @Override
    public void close() {
        // Both scopes ignore a second close, so closing this context twice does nothing.
        try {
            runScope.close();
        } finally {
            outputScope.close();
        }
    }
}
