/*
 * Receives case progress events; none() gives a listener that ignores them.
 */
package fenravo.execution;

@FunctionalInterface
public interface GenerationCaseProgressListener {

    void onProgress(GenerationCaseProgress progress);

    static GenerationCaseProgressListener none() {
        return progress -> { };
    }
}
