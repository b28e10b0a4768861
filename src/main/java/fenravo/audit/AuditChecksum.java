/*
 * SHA-256 of a file as recorded in audits, manifests and ownership markers. It is
 * io.FileChecksums except that a null path or anything that is not a regular file gives "",
 * which readers treat as "no file" (for example a run without a matched control).
 */
package fenravo.audit;

import fenravo.io.FileChecksums;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class AuditChecksum {
    private AuditChecksum() {}

    public static String sha256(Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) return "";
        return FileChecksums.sha256(file);
    }
}
