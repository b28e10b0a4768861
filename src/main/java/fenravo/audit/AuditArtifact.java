package fenravo.audit;

import java.nio.file.Path;

/** Output artifact with its size and SHA-256 hash. */
public record AuditArtifact(Path absolutePath, String relativePath, String type, long sizeBytes, String sha256) {}
