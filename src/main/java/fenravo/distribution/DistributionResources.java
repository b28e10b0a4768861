/*
 * Locates the distribution's resources (manifest, climate-model catalog, model manifests and
 * archives, branding images) by path relative to the distribution root. The root is the classpath
 * folder fenravo/distribution/; when the system property fenravo.distribution.dir names a
 * directory, a file present there takes precedence and anything absent falls back to the
 * classpath. Relative paths follow FileSystemClimateResourceAccess's rules (no absolute or drive
 * paths, nothing escaping the root) and are normalised to "/"-separated text.
 */
package fenravo.distribution;

import fenravo.climate.FileSystemClimateResourceAccess;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DistributionResources {
    /** System property naming an external distribution directory. */
    public static final String DIRECTORY_PROPERTY = "fenravo.distribution.dir";
    private static final String CLASSPATH_ROOT = "fenravo/distribution/";
    /** Only its path rules are used; the root itself is never read. */
    private static final FileSystemClimateResourceAccess PATH_RULES =
            new FileSystemClimateResourceAccess(Path.of("distribution"));

    private DistributionResources() {}

    /** Opens the resource, or returns null when neither the directory nor the classpath has it. */
    public static InputStream open(String relativePath) throws IOException {
        URL resource = locate(normalizedRelativePath(relativePath));
        return resource == null ? null : resource.openStream();
    }

    /**
     * Backslashes become "/", and "a/./b" becomes "a/b". Blank, absolute and drive-letter paths,
     * paths that leave the root and paths naming the root itself throw IOException.
     */
    public static String normalizedRelativePath(String relativePath) throws IOException {
        Path resolved = PATH_RULES.resolve(relativePath);
        String normalized = PATH_RULES.root().relativize(resolved).toString().replace('\\', '/');
        if (normalized.isEmpty()) {
            throw new IOException("Distribution resource path names no file: " + relativePath);
        }
        return normalized;
    }

    /** The classpath resource name of a distribution resource, e.g. fenravo/distribution/m/m.zip. */
    public static String classpathName(String relativePath) throws IOException {
        return CLASSPATH_ROOT + normalizedRelativePath(relativePath);
    }

    /**
     * The configured branding image, else the fallback name, else null; a blank or invalid name
     * counts as absent, so this never throws.
     */
    public static URL branding(String configuredName, String fallbackName) {
        for (String name : new String[] {configuredName, fallbackName}) {
            if (name == null || name.isBlank()) continue;
            try {
                URL resource = locate(normalizedRelativePath(name));
                if (resource != null) return resource;
            } catch (IOException ex) {
                // An unusable name is skipped like a missing image.
            }
        }
        return null;
    }

    private static URL locate(String normalizedPath) throws IOException {
        String directory = System.getProperty(DIRECTORY_PROPERTY);
        if (directory != null && !directory.isBlank()) {
            Path file = new FileSystemClimateResourceAccess(Path.of(directory)).resolve(normalizedPath);
            if (Files.isRegularFile(file)) return file.toUri().toURL();
        }
        return DistributionResources.class.getClassLoader().getResource(CLASSPATH_ROOT + normalizedPath);
    }
}
