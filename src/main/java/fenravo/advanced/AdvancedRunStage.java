/*
 * Names the lifecycle stages a progress snapshot can report, from preparation through per-case
 * work and retries to the run's terminal outcome.
 */
package fenravo.advanced;

/**
 * Lifecycle stages emitted across all selected baseline EPWs.
 */
public enum AdvancedRunStage {
    PREPARING,
    GENERATING_BASELINE,
    SOLAR_QC_PREPROCESSING,
    LOADING_CLIMATE_DATA,
    GENERATING_CASE,
    RETRYING_CASE,
    CASE_COMPLETED,
    VERIFYING_OUTPUT,
    BASELINE_COMPLETED,
    BASELINE_FAILED,
    COMPLETED,
    COMPLETED_WITH_FAILURES,
    CANCELLED
}
