/*
 * Holds the product constants that windows, reports and provenance records print. The constants
 * come from VersionInfo alone and never from the distribution, so reading ENGINE_VERSION does not
 * load a distribution manifest.
 */
package fenravo;

/** Product name and engine version constants. */
public class FenraVo {

    /** Product name shown in window titles. */
    public static final String APP_NAME = "FenraVo";
    /** Engine version written into every JSON record; equal to VersionInfo.version(). */
    public static final String ENGINE_VERSION = VersionInfo.version();
    /** Version text written into processed EPW headers. */
    public static final String VERSION_DESCRIPTION = "Engine " + VersionInfo.tag()
            + String.format(java.util.Locale.ROOT, " (package r%03d)", VersionInfo.packageRevision());
    /** Subtitle of the launcher window. */
    public static final String MAIN_WINDOW_SUBTITLE = VersionInfo.tag();
}
