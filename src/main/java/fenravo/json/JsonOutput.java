/*
 * Writes maps, lists, arrays, strings, numbers, booleans and null as single-line JSON in the form
 * {"a": 1, "b": [true, null]}. Map entries keep their iteration order and numbers render the same
 * whether they were boxed in code or parsed back by SimpleJson, so equal input always gives equal
 * text: JSON Lines files and request digests are built from it. Non-finite numbers become null so
 * every written file parses again. fields builds the mutable, insertion-ordered maps the writers
 * fill.
 */
package fenravo.json;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Single-line, deterministic JSON writer. */
public final class JsonOutput {
    private JsonOutput() {}

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        append(out, value);
        return out.toString();
    }

    /**
     * Escapes text for use between JSON quotes, without adding the quotes; null gives "".
     * Quotes, backslashes and control characters are escaped, everything else is kept as is.
     */
    public static String escape(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        return out.toString();
    }

    /**
     * Builds a mutable map from alternating keys and values, keeping their order; values may be
     * null. An odd count or a key that is not a String throws IllegalArgumentException.
     */
    public static Map<String, Object> fields(Object... alternatingKeyValues) {
        if (alternatingKeyValues.length % 2 != 0) {
            throw new IllegalArgumentException("Fields need alternating keys and values");
        }
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < alternatingKeyValues.length; i += 2) {
            if (!(alternatingKeyValues[i] instanceof String key)) {
                throw new IllegalArgumentException("Field name must be a string: " + alternatingKeyValues[i]);
            }
            map.put(key, alternatingKeyValues[i + 1]);
        }
        return map;
    }

    private static void append(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String text) {
            out.append('"').append(escape(text)).append('"');
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Double || value instanceof Float) {
            // Double.toString and Float.toString give the shortest text that reads back as the
            // same value, e.g. 0.1f as 0.1 and 1.0E-5 in exponent form, which JSON accepts.
            double number = ((Number) value).doubleValue();
            out.append(Double.isFinite(number) ? value.toString() : "null");
        } else if (value instanceof Number) {
            out.append(value);
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) out.append(", ");
                first = false;
                out.append('"').append(escape(String.valueOf(entry.getKey()))).append("\": ");
                append(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection<?> items) {
            out.append('[');
            boolean first = true;
            for (Object item : items) {
                if (!first) out.append(", ");
                first = false;
                append(out, item);
            }
            out.append(']');
        } else if (value.getClass().isArray()) {
            out.append('[');
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) out.append(", ");
                append(out, Array.get(value, i));
            }
            out.append(']');
        } else {
            // Enums, paths and any other value are written as their text.
            out.append('"').append(escape(value.toString())).append('"');
        }
    }
}
