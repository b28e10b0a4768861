/*
 * Tests SecureZipExtractor on single-entry archives built in memory. An entry named to climb out
 * of the target directory is refused and nothing is written beside the target. An entry one byte
 * over the policy's size limit is refused with a message that states the limit.
 */
package fenravo.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecureZipExtractorTest {

    @TempDir
    Path temp;

    /**
     * Closing the ZipOutputStream writes the archive's central directory, so the bytes are read
     * only after the try block ends.
     */
    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    void refusesAnEntryThatWouldLeaveTheTarget() throws IOException {
        Path target = temp.resolve("target");
        byte[] archive = zip("../escaped.csv", new byte[] {1});

        assertThrows(IOException.class, () -> SecureZipExtractor.extract(
                new ByteArrayInputStream(archive), target, ZipExtractionPolicy.fromSystemProperties()));
        // Checks the parent of the target, where "../escaped.csv" would have landed.
        assertFalse(Files.exists(temp.resolve("escaped.csv")));
    }

    @Test
    void refusesAnEntryLargerThanThePolicyAllows() throws IOException {
        byte[] archive = zip("big.csv", new byte[11]);
        // The 11-byte entry is one byte over the 10-byte limit named in the expected message.
        ZipExtractionPolicy policy = new ZipExtractionPolicy(10, 10, 100, 100.0);

        IOException refused = assertThrows(IOException.class, () -> SecureZipExtractor.extract(
                new ByteArrayInputStream(archive), temp, policy));
        assertTrue(refused.getMessage().contains("exceeds 10 bytes"), refused.getMessage());
    }
}
