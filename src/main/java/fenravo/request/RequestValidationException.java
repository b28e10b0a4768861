/*
 * An IllegalArgumentException that carries a list of validation issues, builds a numbered message
 * from them, and stores the issues as an array.
 */
package fenravo.request;

import java.util.List;

/** Thrown when a configuration is invalid. */
public final class RequestValidationException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    private final String[] issues;

    public RequestValidationException(List<String> issues) {
        super(format(issues));
        // A null list becomes an empty array, so issues() returns an empty list rather than null.
        this.issues = issues == null ? new String[0] : issues.toArray(String[]::new);
    }

    public List<String> issues() {
        // List.of returns an unmodifiable list and throws if any stored issue is null.
        return List.of(issues);
    }

    /**
     * For ["a", "b"] the message is "Configuration is invalid:" followed by "  1. a" and "  2. b",
     * each on its own line.
     */
    private static String format(List<String> issues) {
        if (issues == null || issues.isEmpty()) {
            return "Configuration is invalid";
        }
        StringBuilder message = new StringBuilder("Configuration is invalid:");
        for (int index = 0; index < issues.size(); index++) {
            message.append(System.lineSeparator())
                    .append("  ")
                    .append(index + 1)
                    .append(". ")
                    .append(issues.get(index));
        }
        return message.toString();
    }
}
