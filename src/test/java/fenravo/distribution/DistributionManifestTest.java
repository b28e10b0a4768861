/*
 * Tests the bundled distribution manifest. It is read into a profile whose scenarios and
 * timeframes give the help-text triggers. A catalog placed in a directory named by a system
 * property is found there, while the manifest still comes from the classpath. The loader rejects a
 * manifest text changed in one place. The later tests take the bundled text from manifestText,
 * edit it with plain string replacements and parse the result with DistributionManifestLoader, so
 * those edits depend on the exact spacing of the bundled file.
 */
package fenravo.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenravo.VersionInfo;
import fenravo.climate.ClimateModelRegistry;
import fenravo.climate.DefaultClimateResourceAccess;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DistributionManifestTest {

    /**
     * Returns the bundled manifest decoded as UTF-8. A replacement such as "\"trigger\":
     * \"ssp126\"" only matches while the file keeps one space after each colon.
     */
    static String manifestText() throws IOException {
        try (InputStream in = DistributionResources.open("distribution-manifest.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void bundledManifestServesHelpTextAndCatalogCheck(@TempDir Path dataDir) throws IOException {
        DistributionProfile profile = DistributionRuntime.profile();
        assertEquals("FenraVo", profile.name());
        // The manifest's engine range must include the version the tests run under.
        assertTrue(profile.engine().supports(VersionInfo.version()));
        // The help text lists these triggers; the entries are the built-in constants.
        assertEquals("ssp126,ssp245,ssp370,ssp585", ClimateScenario.triggers(profile.scenarios()));
        assertEquals("2050,2080", ClimateTimeframe.triggers(profile.timeframes()));

        // A catalog in the external distribution directory is found there, while the manifest,
        // absent from it, still comes from the classpath; the catalog matches the profile.
        Files.writeString(dataDir.resolve(ClimateModelRegistry.CATALOG_FILE), "{\"schemaVersion\": \"1.4\","
                + " \"resourceVersion\": \"synthetic-1\", \"climate-data-generator\":"
                + " {\"name\": \"fenravo-synthetic-climate-data\", \"version\": \"1.0\"}, \"models\": []}");
        // The property is set only after the catalog file exists, and before the registry is
        // loaded, so the load resolves the catalog from dataDir.
        System.setProperty(DistributionResources.DIRECTORY_PROPERTY, dataDir.toString());
        try {
            ClimateModelRegistry registry = ClimateModelRegistry.load(new DefaultClimateResourceAccess());
            assertTrue(registry.catalogPresent());
            // This passes only if no exception is thrown, so the catalog's schema and generator
            // fields must agree with the profile.
            registry.requireCompatibleWith(profile);
            assertTrue(manifestText().contains("\"FenraVo\""));
            // A relative name that climbs out of the resource directory is refused with an
            // IOException, not resolved.
            assertThrows(IOException.class, () -> DistributionResources.open("../outside.json"));
        } finally {
            // The property is process-wide. Clearing it in finally sends later tests in the same
            // JVM back to the classpath, even when an assertion above fails.
            System.clearProperty(DistributionResources.DIRECTORY_PROPERTY);
        }
    }

    @Test
    void aRenamedTimeframeKeepsTheProfilesDisplayName() throws IOException {
        // Only the first timeframe's display name is edited, so the assertion shows that the
        // profile takes its name from the manifest text rather than from the built-in constant.
        String text = manifestText().replace("\"2050s — mid-century\"", "\"Mid-century 2036-2065\"");
        DistributionProfile profile = DistributionManifestLoader.load(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        assertEquals("Mid-century 2036-2065", profile.timeframes().get(0).displayName());
    }

    @Test
    void loaderRefusesBadTriggerAndMissingField() throws IOException {
        String text = manifestText();
        // Three single-point breaks: a trigger starting with a digit, the required "dataset" key
        // renamed, and a minimum version that is not numeric.
        for (String broken : new String[] {
                text.replace("\"trigger\": \"ssp126\"", "\"trigger\": \"1ssp\""),
                text.replace("\"dataset\"", "\"datasets\""),
                text.replace("\"minimumVersion\": \"1.0.0\"", "\"minimumVersion\": \"one\"")}) {
            // Fails first if a replace matched nothing. Without it, a change in the bundled
            // spacing would show up as a loader that accepted bad input, when the input was in
            // fact unchanged.
            assertTrue(!broken.equals(text));
            assertThrows(IOException.class, () -> DistributionManifestLoader.load(
                    new ByteArrayInputStream(broken.getBytes(StandardCharsets.UTF_8))));
        }
    }
}
