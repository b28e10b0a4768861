/*
 * Builds one instance of each supported decomposition algorithm into an unmodifiable map keyed by
 * its model, and looks algorithms up by key. Each registry also owns one ensemble instance. A
 * process-wide default is created when the class loads, and each newly constructed registry gets
 * its own algorithm and ensemble objects.
 */
package fenravo.solarqc.decomposition;

import fenravo.solarqc.SolarDecompositionModel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Canonical registry for hourly GHI-only solar decomposition algorithms.
 *
 * <p>The standard registry contains the nine supported models.</p>
 */
public final class SolarDecompositionRegistry {

    /**
     * Created eagerly and shared by every caller of defaultRegistry().
     */
    private static final SolarDecompositionRegistry DEFAULT =
            new SolarDecompositionRegistry();

    private final Map<SolarDecompositionModel, SolarDecompositionAlgorithm> algorithms;
    /**
     * One ensemble per registry, handed out as the same instance on every call.
     */
    private final ConstrainedMultimodelEnsemble ensemble = new ConstrainedMultimodelEnsemble();

    public SolarDecompositionRegistry() {
        EnumMap<SolarDecompositionModel, SolarDecompositionAlgorithm> map =
                new EnumMap<>(SolarDecompositionModel.class);
        // Each entry is keyed by the algorithm's own model() value. If two algorithms reported the
        // same key, the later one would replace the earlier.
        register(map, new RidleyBolandLauret2010Model());
        register(map, new Engerer2015Method2Model());
        register(map, new Engerer2BrightEngerer2019HourlyModel());
        register(map, new PaulescuBlaga2019Model());
        register(map, new Erbs1982Model());
        register(map, new OrgillHollands1977Model());
        register(map, new ReducedReindl1990Model());
        register(map, new MaxwellDisc1987Model());
        register(map, new BolandLogistic2008Model());
        // Map.copyOf returns an unmodifiable map, so later changes to the registry's lookups are
        // impossible.
        this.algorithms = Map.copyOf(map);
    }

    public static SolarDecompositionRegistry defaultRegistry() {
        return DEFAULT;
    }

    public SolarDecompositionAlgorithm algorithm(SolarDecompositionModel model) {
        SolarDecompositionAlgorithm algorithm = algorithms.get(model);
        // A key with no registered algorithm fails fast here instead of yielding null to the
        // caller.
        if (algorithm == null) {
            throw new IllegalArgumentException("No decomposition algorithm registered for " + model);
        }
        return algorithm;
    }

    public ConstrainedMultimodelEnsemble ensemble() {
        return ensemble;
    }

    private static void register(
            EnumMap<SolarDecompositionModel, SolarDecompositionAlgorithm> map,
            SolarDecompositionAlgorithm algorithm) {
        map.put(algorithm.model(), algorithm);
    }
}
