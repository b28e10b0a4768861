/*
 * Collects every problem with a comparison request into one list instead of stopping at the first,
 * then wraps that list in a RequestValidationResult. Each EPW path gets an extension check and a
 * file-state check, and the output root is checked for an existing, writable ancestor directory.
 */
package fenravo.request;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Synchronous input validation for a standalone EPW comparison. */
public final class EpwComparisonRequestValidator {

    private EpwComparisonRequestValidator() {
    }

    public static RequestValidationResult validateForExecution(
            EpwComparisonRequest request) {
        List<String> issues = new ArrayList<>();
        // A null request produces a single issue and returns early, since the later checks read
        // its fields.
        if (request == null) {
            issues.add("EPW comparison request is required");
            return new RequestValidationResult(issues);
        }
        validateEpw(request.firstEpw(), "First EPW", issues);
        validateEpw(request.secondEpw(), "Second EPW", issues);
        validateWritableDestination(request.outputRoot(), issues);
        return new RequestValidationResult(issues);
    }

    private static void validateEpw(
            Path path,
            String label,
            List<String> issues) {
        // Extension and file state are checked separately, so a missing file named data.txt yields
        // two issues. The else-if chain reports only the first file-state failure.
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".epw")) {
            issues.add(label + " must use the .epw extension: " + path);
        }
        if (!Files.exists(path)) {
            issues.add(label + " does not exist: " + path);
        } else if (!Files.isRegularFile(path)) {
            issues.add(label + " is not a regular file: " + path);
        } else if (!Files.isReadable(path)) {
            issues.add(label + " is not readable: " + path);
        }
    }

    private static void validateWritableDestination(
            Path path,
            List<String> issues) {
        // Walks up from the output path to the nearest path that exists, since the folder itself
        // may not exist yet: for /a/b/c with only /a present, /a is the one checked.
        Path existing = path;
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        if (existing == null
                || !Files.isDirectory(existing)
                || !Files.isWritable(existing)) {
            issues.add("Output folder has no writable directory ancestor: " + path);
        }
    }
}
