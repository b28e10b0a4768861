/*
 * Legacy catalogue of climate products, kept for the old ModelType-based entry points. Installed
 * climate models are now identified by climate.ClimateModelId through ClimateModelRegistry; only
 * the multi-model Ensemble remains here.
 */
package fenravo;

/** @deprecated use {@link fenravo.climate.ClimateModelId}. */
@Deprecated
public enum ModelType {
    Ensemble
}
