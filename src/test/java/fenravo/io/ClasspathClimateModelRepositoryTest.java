/*
 * Tests the integrity checks in ClasspathClimateModelRepository.prepare, using a synthetic data
 * set copied to a temporary directory. An archive with one flipped bit is refused with a SHA-256
 * mismatch and leaves no extracted model in the cache, while another model in the same cache still
 * extracts. A sidecar digest that disagrees with the manifest is refused. Each registry is loaded
 * through FileSystemClimateResourceAccess after the tampering, so it sees the altered files.
 */
package fenravo.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenravo.climate.ClimateModelDescriptor;
import fenravo.climate.ClimateModelId;
import fenravo.climate.ClimateModelRegistry;
import fenravo.climate.FileSystemClimateResourceAccess;
import fenravo.testsupport.SyntheticClimateDataSet;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClasspathClimateModelRepositoryTest {

    @TempDir
    Path temp;

    @Test
    void refusesAnArchiveWhoseChecksumDiffersAndKeepsNoCache() throws IOException {
        Path resources = SyntheticClimateDataSet.copyTo(temp.resolve("resources"));
        Path archive = resources.resolve("SYNA/SYNA.zip");
        byte[] bytes = Files.readAllBytes(archive);
        // Flips the lowest bit of the middle byte. The archive keeps its size, so only the digest
        // check can notice the change.
        bytes[bytes.length / 2] ^= 0x01;
        Files.write(archive, bytes);
        ClimateModelRegistry registry = ClimateModelRegistry.load(new FileSystemClimateResourceAccess(resources));
        ClasspathClimateModelRepository repository = new ClasspathClimateModelRepository(registry);
        Path cache = temp.resolve("cache");

        IOException refused = assertThrows(IOException.class, () -> repository.prepare(model(registry, "SYNA"), cache));
        assertTrue(refused.getMessage().contains("SHA-256 mismatch"), refused.getMessage());
        // A refused archive leaves no cache/SYNA directory behind.
        assertFalse(Files.exists(cache.resolve("SYNA")));
        // The untouched model still extracts and verifies, every byte of its archive hashed.
        Path prepared = repository.prepare(model(registry, "SYNB"), cache);
        assertTrue(Files.isRegularFile(prepared.resolve("SYNB-ssp585-2080-tas-sd.csv")));
    }

    @Test
    void refusesAnArchiveWhoseSidecarDiffersFromTheManifest() throws IOException {
        Path resources = SyntheticClimateDataSet.copyTo(temp.resolve("resources"));
        Path sidecar = resources.resolve("SYNB/SYNB.zip.sha256");
        String text = Files.readString(sidecar);
        // Replaces the first hex character with '1' if it was '0', and with '0' otherwise, so the
        // sidecar always differs in exactly one character.
        Files.writeString(sidecar, (text.charAt(0) == '0' ? "1" : "0") + text.substring(1));
        ClimateModelRegistry registry = ClimateModelRegistry.load(new FileSystemClimateResourceAccess(resources));

        IOException refused = assertThrows(IOException.class, () -> new ClasspathClimateModelRepository(registry)
                .prepare(model(registry, "SYNB"), temp.resolve("cache")));
        assertTrue(refused.getMessage().contains("sidecar"), refused.getMessage());
    }

    /**
     * Parses the id and looks it up in the registry; both the SYNA and SYNB lookups are expected
     * to succeed.
     */
    private static ClimateModelDescriptor model(ClimateModelRegistry registry, String id) {
        return registry.require(ClimateModelId.parse(id));
    }
}
