/*
 * Callbacks for an advanced run, all defaulting to no-ops so that implementers override only what
 * they need.
 */
package fenravo.gui;

import fenravo.advanced.AdvancedRunBatchException;
import fenravo.advanced.AdvancedRunProgress;

import java.nio.file.Path;

public interface AdvancedRunWorkerListener {
    default void progress(AdvancedRunProgress progress) { }
    default void completed(Path resultFolder) { }

    /**
     * By default, partial failures reach failed, so a listener that overrides only failed still
     * hears about them.
     */
    default void completedWithFailures(AdvancedRunBatchException result) {
        failed(result);
    }

    default void cancelled() { }
    default void failed(Throwable error) { }
    default void runningChanged(boolean running) { }
}
