/*
 * Runs one advanced run plan at a time on a SwingWorker and reports progress and the final outcome
 * to a listener through the worker's done and process hooks. The worker and control fields are set
 * together in start and cleared together in done: active() depends on the worker, cancellation on
 * the control. Outcomes are mapped as follows: a returned folder means completed, a batch
 * exception anywhere in the cause chain means completedWithFailures, cancellation means cancelled,
 * and anything else means failed. runningChanged(false) always comes last.
 */
package fenravo.gui;

import fenravo.advanced.AdvancedRunBatchException;
import fenravo.advanced.AdvancedRunControl;
import fenravo.advanced.AdvancedRunOrchestrator;
import fenravo.advanced.AdvancedRunPlan;
import fenravo.advanced.AdvancedRunProgress;
import fenravo.advanced.AdvancedRunProgressListener;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public final class AdvancedRunWorkerController {
    private final BatchExecutor executor;
    private SwingWorker<Path, AdvancedRunProgress> worker;
    private AdvancedRunControl control;

    public AdvancedRunWorkerController(AdvancedRunOrchestrator orchestrator) {
        // Adapts the orchestrator's execute method as the executor; the package-private
        // constructor accepts any other executor.
        this(Objects.requireNonNull(orchestrator, "orchestrator")::execute);
    }

    AdvancedRunWorkerController(BatchExecutor executor) {
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    public void start(AdvancedRunPlan plan, AdvancedRunWorkerListener listener) {
        Objects.requireNonNull(plan, "plan");
        // A null listener becomes a no-op listener, so the callbacks below never need null checks.
        AdvancedRunWorkerListener callbacks = listener == null
                ? new AdvancedRunWorkerListener() { }
                : listener;
        // A second start while a worker exists is rejected before any field is replaced.
        if (active()) throw new IllegalStateException("An Advanced run is already active");
        control = new AdvancedRunControl();
        SwingWorker<Path, AdvancedRunProgress> newWorker =
                new SwingWorker<>() {
                    @Override
                    protected Path doInBackground() throws Exception {
                        // publish may coalesce updates; process then receives them in batches, in
                        // order.
                        return executor.execute(plan, progress -> publish(progress), control);
                    }

                    @Override
                    protected void process(List<AdvancedRunProgress> updates) {
                        for (AdvancedRunProgress update : updates) callbacks.progress(update);
                    }

                    @Override
                    protected void done() {
                        try {
                            callbacks.completed(get());
                        } catch (CancellationException ex) {
                            callbacks.cancelled();
                        } catch (InterruptedException ex) {
                            // Restores the interrupt flag before reporting the failure.
                            Thread.currentThread().interrupt();
                            callbacks.failed(ex);
                        } catch (ExecutionException ex) {
                            Throwable cause = rootCause(ex);
                            if (cause instanceof AdvancedRunBatchException batch) {
                                callbacks.completedWithFailures(batch);
                            } else if (cause instanceof CancellationException) {
                                callbacks.cancelled();
                            } else {
                                callbacks.failed(cause);
                            }
                        } finally {
                            // Cleared before runningChanged(false), so the listener already sees
                            // active() as false and can start a new run from that callback.
                            worker = null;
                            control = null;
                            callbacks.runningChanged(false);
                        }
                    }
                };
        worker = newWorker;
        // The listener hears that a run has started before the worker begins executing.
        callbacks.runningChanged(true);
        newWorker.execute();
    }

    public boolean requestCancellation() {
        // Returns false when no run is active or a request was already made, so only the first
        // request counts. The SwingWorker itself is never cancelled here; the executor must watch
        // the control object.
        if (control == null || control.cancellationRequested()) return false;
        control.requestCancellation();
        return true;
    }

    public boolean active() {
        return worker != null;
    }

    public boolean cancellationRequested() {
        return control != null && control.cancellationRequested();
    }

    /**
     * Walks the cause chain and stops at the first cancellation or batch exception, or at the
     * deepest cause. For example, ExecutionException → RuntimeException →
     * AdvancedRunBatchException yields the batch exception. The self-cause check stops a direct
     * self-loop.
     */
    private static Throwable rootCause(Throwable error) {
        Throwable current = error;
        while (!(current instanceof CancellationException)
                && !(current instanceof AdvancedRunBatchException)
                && current.getCause() != null
                && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    @FunctionalInterface
    interface BatchExecutor {
        Path execute(AdvancedRunPlan plan,
                AdvancedRunProgressListener listener,
                AdvancedRunControl control) throws Exception;
    }
}
