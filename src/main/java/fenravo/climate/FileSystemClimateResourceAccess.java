/*
 * Opens climate resources as regular files below a fixed root directory. The root is made absolute
 * and normalised once so that containment checks compare like with like. Every path goes through
 * resolve, which refuses absolute or drive-letter paths and any path that normalises to a location
 * outside the root.
 */
package fenravo.climate;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Resource access rooted in an external climate-data directory. */
public final class FileSystemClimateResourceAccess implements ClimateResourceAccess {
    private final Path root;

    public FileSystemClimateResourceAccess(Path root) {
        if (root == null) {
            throw new IllegalArgumentException("Resource root is required");
        }
        this.root = root.toAbsolutePath().normalize();
    }

    public Path root() {
        return root;
    }

    @Override
    public InputStream open(String relativePath) throws IOException {
        Path path = resolve(relativePath);
        // Missing files and directories yield null, matching the interface's absent case, instead
        // of throwing.
        return Files.isRegularFile(path) ? Files.newInputStream(path) : null;
    }

    @Override
    public boolean exists(String relativePath) {
        try {
            return Files.isRegularFile(resolve(relativePath));
        } catch (IOException e) {
            return false;
        }
    }

    public Path resolve(String relativePath) throws IOException {
        if (relativePath == null || relativePath.isBlank()) {
            throw new IOException("Climate resource path is required");
        }
        String normalizedText = relativePath.replace('\\', '/');
        if (normalizedText.startsWith("/")
                || normalizedText.matches("^[A-Za-z]:.*")) {
            throw new IOException(
                    "Climate resource path must be relative: " + relativePath);
        }
        Path resolved = root.resolve(normalizedText).normalize();
        // Normalising before the prefix test catches .. segments: with root /data, a/../../x
        // resolves to /x and is refused.
        if (!resolved.startsWith(root)) {
            throw new IOException(
                    "Climate resource path escapes root: " + relativePath);
        }
        return resolved;
    }
}
