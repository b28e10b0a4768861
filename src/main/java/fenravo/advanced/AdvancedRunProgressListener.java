/*
 * Defines the single callback through which the Advanced engine pushes progress snapshots, plus a
 * ready-made listener for callers that do not observe progress.
 */
package fenravo.advanced;

/**
 * Receives progress from the Advanced execution engine.
 */
@FunctionalInterface
public interface AdvancedRunProgressListener {

    /**
     * Reports the latest run state.
     *
     * @param progress immutable progress snapshot
     */
    void onProgress(AdvancedRunProgress progress);

    /**
     * Returns a listener that discards progress events.
     *
     * @return no-op progress listener
     */
    static AdvancedRunProgressListener none() {
        // The returned lambda ignores its argument.
        return progress -> {
        };
    }
}
