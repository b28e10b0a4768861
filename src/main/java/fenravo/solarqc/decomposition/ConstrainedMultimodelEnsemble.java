/*
 * Holds the fixed list of four decomposition models that form the constrained multimodel ensemble;
 * every instance hands out the same list.
 */
package fenravo.solarqc.decomposition;

import fenravo.solarqc.SolarDecompositionModel;

import java.util.List;

/// Fixed membership of the constrained multimodel ensemble.
public final class ConstrainedMultimodelEnsemble {
    /**
     * List.of makes the list unmodifiable and keeps the order written here.
     */
    private static final List<SolarDecompositionModel> MEMBERS = List.of(
            SolarDecompositionModel.ERBS_1982,
            SolarDecompositionModel.ORGILL_HOLLANDS_1977,
            SolarDecompositionModel.REINDL_REDUCED_1990,
            SolarDecompositionModel.MAXWELL_DISC_1987);

    /**
     * Callers receive the shared list itself; any attempt to change it throws.
     */
    public List<SolarDecompositionModel> memberModels() {
        return MEMBERS;
    }
}
