package fenravo.audit;

import java.nio.file.Path;
import java.util.List;

/** Files produced by an audit-report request. */
public record AuditReportResult(boolean success, Path htmlPath, Path jsonPath, List<AuditArtifact> artifacts, String message) {}
