/*
 * The outcome of validating a request: the list of issues found, copied so later changes to the
 * validator's list do not show through. throwIfInvalid turns a non-empty list into a
 * RequestValidationException.
 */
package fenravo.request;

import java.util.List;

public record RequestValidationResult(List<String> issues) {
    public RequestValidationResult {
        issues = issues == null ? List.of() : List.copyOf(issues);
    }

    public void throwIfInvalid() {
        if (!issues.isEmpty()) {
            throw new RequestValidationException(issues);
        }
    }
}
