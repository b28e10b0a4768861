/*
 * Holds the active distribution profile. The first call to profile loads
 * distribution-manifest.json through DistributionResources and checks that it supports this
 * engine's version; the result is kept for the rest of the process. A missing, invalid or
 * incompatible manifest throws IllegalStateException, and the next call tries again.
 */
package fenravo.distribution;

import fenravo.VersionInfo;

import java.io.IOException;
import java.io.InputStream;

public final class DistributionRuntime {
    private static final String MANIFEST = "distribution-manifest.json";
    private static volatile DistributionProfile profile;

    private DistributionRuntime() {}

    public static DistributionProfile profile() {
        DistributionProfile current = profile;
        if (current == null) {
            synchronized (DistributionRuntime.class) {
                if (profile == null) profile = load();
                current = profile;
            }
        }
        return current;
    }

    private static DistributionProfile load() {
        DistributionProfile loaded;
        try (InputStream in = DistributionResources.open(MANIFEST)) {
            if (in == null) {
                throw new IllegalStateException("The distribution has no " + MANIFEST);
            }
            loaded = DistributionManifestLoader.load(in);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot load " + MANIFEST + ": " + ex.getMessage(), ex);
        }
        if (!loaded.engine().supports(VersionInfo.version())) {
            throw new IllegalStateException("Distribution " + loaded.id() + " " + loaded.version()
                    + " requires engine " + loaded.engine().minimumVersion()
                    + " or later; this engine is " + VersionInfo.version());
        }
        return loaded;
    }
}
