/*
 * Routes every way of naming a climate model to the two abstract methods, prepare and isValid,
 * that take a descriptor. An id is wrapped with ClimateModelDescriptor.legacy. A deprecated
 * ModelType is first converted to an id, so it ends on that same legacy path.
 */
package fenravo.io;

import fenravo.ModelType;
import fenravo.climate.ClimateModelDescriptor;
import fenravo.climate.ClimateModelId;

import java.io.IOException;
import java.nio.file.Path;

/** Prepares and validates climate-model resources. */
public interface ClimateModelRepository {
    /**
     * Unless an implementation overrides it, preparing the grid is the same as preparing the whole
     * model.
     */
    default Path prepareGrid(ClimateModelDescriptor model, Path cacheRoot) throws IOException {
        return prepare(model, cacheRoot);
    }

    Path prepare(ClimateModelDescriptor model, Path cacheRoot) throws IOException;

    boolean isValid(ClimateModelDescriptor model, Path modelDirectory) throws IOException;

    default Path prepare(ClimateModelId model, Path cacheRoot) throws IOException {
        return prepare(ClimateModelDescriptor.legacy(model), cacheRoot);
    }

    default boolean isValid(ClimateModelId model, Path modelDirectory) throws IOException {
        return isValid(ClimateModelDescriptor.legacy(model), modelDirectory);
    }

    @Deprecated
    default Path prepare(ModelType type, Path cacheRoot) throws IOException {
        return prepare(ClimateModelId.of(type), cacheRoot);
    }

    @Deprecated
    default boolean isValid(ModelType type, Path modelDirectory) throws IOException {
        return isValid(ClimateModelId.of(type), modelDirectory);
    }
}
