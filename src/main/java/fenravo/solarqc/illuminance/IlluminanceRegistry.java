/*
 * Maps each illuminance model key to one algorithm instance, fixed at construction, and resolves
 * keys on demand. A shared default instance is created when the class loads.
 */
package fenravo.solarqc.illuminance;

import fenravo.solarqc.IlluminanceModel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Registry of canonical illuminance models.
 */
public final class IlluminanceRegistry {

    private static final IlluminanceRegistry DEFAULT = new IlluminanceRegistry();

    private final Map<IlluminanceModel, IlluminanceAlgorithm> algorithms;

    public IlluminanceRegistry() {
        EnumMap<IlluminanceModel, IlluminanceAlgorithm> map =
                new EnumMap<>(IlluminanceModel.class);
        // Keys come from each algorithm's model(), so a duplicate key would let the later
        // registration win.
        register(map, new SourceCalibratedEfficacyModel());
        register(map, new Perez1990IlluminanceModel());
        algorithms = Map.copyOf(map);
    }

    public static IlluminanceRegistry defaultRegistry() {
        return DEFAULT;
    }

    public IlluminanceAlgorithm algorithm(IlluminanceModel model) {
        IlluminanceAlgorithm algorithm = algorithms.get(model);
        // An unregistered key throws instead of returning null.
        if (algorithm == null) {
            throw new IllegalArgumentException("No illuminance algorithm registered for " + model);
        }
        return algorithm;
    }

    private static void register(
            EnumMap<IlluminanceModel, IlluminanceAlgorithm> map,
            IlluminanceAlgorithm algorithm) {
        map.put(algorithm.model(), algorithm);
    }
}
