/*
 * Receives preparation progress events (SolarQC, climate products and variables); none() gives a
 * listener that ignores them.
 */
package fenravo.execution;

@FunctionalInterface
public interface GenerationPreparationProgressListener {

    void onProgress(GenerationPreparationProgress progress);

    static GenerationPreparationProgressListener none() {
        return progress -> { };
    }
}
