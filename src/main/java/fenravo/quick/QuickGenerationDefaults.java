/*
 * Static facade that answers catalogue questions by sending every call to the default
 * climate-model registry, so it keeps no state of its own. Model ids are mapped from the
 * registry's ensemble descriptors, and counts and diagnostics are passed straight through.
 * Resource paths are found by looking up a descriptor and turning its archive into a classpath
 * name.
 */
package fenravo.quick;

import fenravo.ModelType;
import fenravo.climate.ClimateModelDescriptor;
import fenravo.climate.ClimateModelId;
import fenravo.climate.ClimateModelRegistry;
import fenravo.distribution.DistributionResources;

import java.io.IOException;
import java.util.List;

/**
 * Backwards-compatible view of the default climate-model catalogue.
 */
public final class QuickGenerationDefaults {

    private QuickGenerationDefaults() {
    }

    public static List<ClimateModelId> availableModels() {
        return availableDescriptors().stream().map(ClimateModelDescriptor::id).toList();
    }

    public static List<ClimateModelDescriptor> availableDescriptors() {
        return ClimateModelRegistry.defaultRegistry().ensembleModels();
    }

    /**
     * The two counts come from different registry queries: declaredModelCount here and size in
     * validCatalogModelCount, so they are not interchangeable.
     */
    public static int catalogModelCount() {
        return ClimateModelRegistry.defaultRegistry().declaredModelCount();
    }

    public static int validCatalogModelCount() {
        return ClimateModelRegistry.defaultRegistry().size();
    }

    public static List<String> catalogDiagnostics() {
        return ClimateModelRegistry.defaultRegistry().diagnostics();
    }

    public static String resourcePath(ClimateModelId model) {
        // The descriptor comes from descriptorOrLegacy rather than a plain lookup, and an
        // IOException from naming the archive is rethrown unchecked with the same message, so
        // callers never handle a checked exception.
        ClimateModelDescriptor descriptor = ClimateModelRegistry.defaultRegistry()
                .descriptorOrLegacy(model);
        try {
            return DistributionResources.classpathName(descriptor.archive());
        } catch (IOException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    @Deprecated
    public static String resourcePath(ModelType model) {
        return resourcePath(ClimateModelId.of(model));
    }
}
