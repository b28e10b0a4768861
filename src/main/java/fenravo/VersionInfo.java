/*
 * Holds the engine's own version identity as compile-time constants, so the version can be read
 * without any distribution manifest or resource: the --version route, the build-time packager and
 * every provenance record take it from here. version() is the semantic version that engine
 * compatibility checks parse, tag() is the display form and packageRevision() numbers the
 * package built from that version.
 */
package fenravo;

/** Engine version, display tag and package revision. */
public final class VersionInfo {

    private static final String VERSION = "1.0.0";
    private static final int PACKAGE_REVISION = 1;

    private VersionInfo() {
    }

    /** Returns the semantic engine version, for example 1.0.0. */
    public static String version() {
        return VERSION;
    }

    /** Returns the display tag, the version prefixed with v. */
    public static String tag() {
        return "v" + VERSION;
    }

    /** Returns the revision of the package built from this version. */
    public static int packageRevision() {
        return PACKAGE_REVISION;
    }
}
