/*
 * Opens climate resources by relative path so that readers can work against any data source.
 */
package fenravo.climate;

import java.io.IOException;
import java.io.InputStream;

/** Injectable access to file-system and classpath climate resources. */
@FunctionalInterface
public interface ClimateResourceAccess {
    InputStream open(String relativePath) throws IOException;

    /**
     * An open that returns null or throws counts as absent, and the stream is closed at once.
     */
    default boolean exists(String relativePath) {
        try (InputStream input = open(relativePath)) {
            return input != null;
        } catch (IOException e) {
            return false;
        }
    }
}
