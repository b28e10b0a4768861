/*
 * Unwraps a command-line path: matching quotes around the whole value are removed, otherwise
 * backslash-escaped spaces become plain spaces.
 */
package fenravo.util;

public final class PathArgument {
    private PathArgument() {
    }

    public static String decode(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        char first = value.charAt(0);
        // A lone quote character has length 1, so it is not stripped.
        if ((first == '"' || first == '\'') && value.length() > 1
                && value.charAt(value.length() - 1) == first) {
            return value.substring(1, value.length() - 1);
        }
        return value.replace("\\ ", " ");
    }
}
