/*
 * Makes text safe for HTML reports. escape replaces the five markup characters with entities.
 * pathAttribute turns a link target into an href value: a relative path with "/" separators is
 * percent-encoded byte by byte (UTF-8) except for unreserved characters and "/", while a target
 * that is already a file: URI is kept as encoded; either way the result is then escaped for the
 * attribute.
 */
package fenravo.output;

import java.nio.charset.StandardCharsets;

/** HTML escaping helpers for generated reports. */
public final class HtmlText {
    private HtmlText() {}

    /** Escapes &amp;, &lt;, &gt;, double and single quotes; null gives "". */
    public static String escape(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * "run 1/a#b.html" becomes "run%201/a%23b.html"; "file:///C:/x%20y.html" is kept because it
     * is already an encoded URI. Null gives "".
     */
    public static String pathAttribute(String path) {
        if (path == null) return "";
        if (path.startsWith("file:")) return escape(path);
        StringBuilder out = new StringBuilder(path.length() + 16);
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~' || c == '/') {
                out.append((char) c);
            } else {
                out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return escape(out.toString());
    }
}
