/*
 * Parses JSON text into mutable values: objects become LinkedHashMaps in source order, arrays
 * ArrayLists, integers that fit a long become Long and other numbers Double. Malformed text, a
 * repeated key or trailing content throws IOException with the character position. The typed
 * accessors read one member of a parsed object and throw IOException naming the label or key
 * when it is missing or of the wrong kind.
 */
package fenravo.json;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Small JSON parser with typed accessors. */
public final class SimpleJson {
    /**
     * The whole input; every reading method advances the shared position through it and never
     * copies a substring except for number tokens and unicode escapes.
     */
    private final String text;
    /**
     * Index of the next unread character; each reading method starts at the first character of its
     * token and leaves position just past it, and error messages report it.
     */
    private int position;

    private SimpleJson(String text) {
        this.text = text;
    }

    /**
     * Empty or whitespace-only text fails in value with "Unexpected end of JSON" at position 0.
     */
    public static Object parse(String json) throws IOException {
        if (json == null) throw new IOException("JSON text is missing");
        SimpleJson parser = new SimpleJson(json);
        parser.skipWhitespace();
        Object value = parser.value();
        parser.skipWhitespace();
        // Text such as "1 2" stops after the 1 with position 2, still short of length 3, so the
        // leftover is rejected here.
        if (parser.position < json.length()) throw parser.error("Unexpected content after the JSON value");
        return value;
    }

    /** Reads the stream to its end as UTF-8; the caller closes it. */
    public static Object parse(InputStream in) throws IOException {
        // The whole stream is held in memory; malformed UTF-8 is replaced with U+FFFD by the
        // String constructor rather than rejected.
        return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(Object value, String label) throws IOException {
        // Only the Map type is checked; the String key type holds for maps built by this parser
        // and is not verified here.
        if (!(value instanceof Map)) throw new IOException(label + " must be a JSON object");
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> array(Object value, String label) throws IOException {
        if (!(value instanceof List)) throw new IOException(label + " must be a JSON array");
        return (List<Object>) value;
    }

    /**
     * An absent or null member gives null unless required; a required member must be a non-blank
     * string. A member that is present but not a string is always an error.
     */
    public static String string(Map<String, Object> object, String key, boolean required) throws IOException {
        // Map.get returns null both for an absent key and for a JSON null member, so the two are
        // treated alike.
        Object value = object.get(key);
        if (value == null) {
            if (required) throw new IOException("Missing required field: " + key);
            return null;
        }
        if (!(value instanceof String text)) throw new IOException("Field " + key + " must be a string");
        if (required && text.isBlank()) throw new IOException("Field " + key + " must not be blank");
        return text;
    }

    /** An absent or null member gives the default; anything but true or false is an error. */
    public static boolean bool(Map<String, Object> object, String key, boolean defaultValue) throws IOException {
        Object value = object.get(key);
        if (value == null) return defaultValue;
        if (!(value instanceof Boolean flag)) throw new IOException("Field " + key + " must be true or false");
        return flag;
    }

    /** The member must be a whole number; 12 and 12.0 are accepted, 12.5 and "12" are not. */
    public static long longValue(Map<String, Object> object, String key) throws IOException {
        Object value = object.get(key);
        // Integer is accepted alongside Long for maps built in code; the parser itself yields
        // Long.
        if (value instanceof Long || value instanceof Integer) return ((Number) value).longValue();
        if (value instanceof Number number) {
            double d = number.doubleValue();
            // For example, 1.2e1 parses as Double 12.0, equals its rint and returns 12; the 2^63
            // bound rejects the Doubles made from integers too large for a long.
            if (d == Math.rint(d) && Math.abs(d) < 0x1p63) return (long) d;
        }
        throw new IOException("Field " + key + " must be an integer");
    }

    private Object value() throws IOException {
        if (position >= text.length()) throw error("Unexpected end of JSON");
        char c = text.charAt(position);
        // Literals are chosen by their first letter and checked in full by literal; a leading '+'
        // or '.' falls to the default and is rejected.
        switch (c) {
            case '{': return objectValue();
            case '[': return arrayValue();
            case '"': return stringValue();
            case 't': return literal("true", Boolean.TRUE);
            case 'f': return literal("false", Boolean.FALSE);
            case 'n': return literal("null", null);
            default:
                if (c == '-' || (c >= '0' && c <= '9')) return number();
                throw error("Unexpected character '" + c + "'");
        }
    }

    private Map<String, Object> objectValue() throws IOException {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        position++;
        skipWhitespace();
        // peek gives 0 at the end, so an unterminated "{" enters the loop and fails with "Expected
        // a member name".
        if (peek() == '}') { position++; return result; }
        while (true) {
            skipWhitespace();
            if (peek() != '"') throw error("Expected a member name");
            String key = stringValue();
            skipWhitespace();
            expect(':');
            skipWhitespace();
            // Checked after the colon, so the reported position is the start of the repeated
            // member's value.
            if (result.containsKey(key)) throw error("Duplicate member name: " + key);
            result.put(key, value());
            skipWhitespace();
            char c = peek();
            // The separator is consumed first; on a wrong character position steps back so the
            // error points at it. A trailing comma, as in {"a": 1,}, fails on the next pass as a
            // missing member name.
            position++;
            if (c == '}') return result;
            if (c != ',') { position--; throw error("Expected ',' or '}'"); }
        }
    }

    private List<Object> arrayValue() throws IOException {
        ArrayList<Object> result = new ArrayList<>();
        position++;
        skipWhitespace();
        if (peek() == ']') { position++; return result; }
        while (true) {
            skipWhitespace();
            // In "[1,]" the ']' reaches value and fails as an unexpected character.
            result.add(value());
            skipWhitespace();
            char c = peek();
            position++;
            if (c == ']') return result;
            if (c != ',') { position--; throw error("Expected ',' or ']'"); }
        }
    }

    private String stringValue() throws IOException {
        position++;
        StringBuilder out = new StringBuilder();
        while (true) {
            if (position >= text.length()) throw error("Unterminated string");
            char c = text.charAt(position++);
            if (c == '"') return out.toString();
            // Raw characters below 0x20 must be escaped in JSON strings.
            if (c < 0x20) { position--; throw error("Control character in string"); }
            if (c != '\\') { out.append(c); continue; }
            if (position >= text.length()) throw error("Unterminated string");
            char e = text.charAt(position++);
            switch (e) {
                case '"': out.append('"'); break;
                case '\\': out.append('\\'); break;
                case '/': out.append('/'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (position + 4 > text.length()) throw error("Incomplete unicode escape");
                    if (text.charAt(position) == '+' || text.charAt(position) == '-') throw error("Invalid unicode escape");
                    try {
                        out.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("Invalid unicode escape");
                    }
                    position += 4;
                    break;
                default:
                    // Steps back onto the escape letter so the error position points at it.
                    position--;
                    throw error("Invalid escape '\\" + e + "'");
            }
        }
    }

    private Object number() throws IOException {
        int start = position;
        if (peek() == '-') position++;
        // A leading zero takes no further digits: "012" reads 0 and leaves "12", which the caller
        // rejects as trailing content or a missing separator.
        if (peek() == '0') {
            position++;
        } else if (!digits()) {
            throw error("Invalid number");
        }
        boolean integral = true;
        if (peek() == '.') {
            integral = false;
            position++;
            if (!digits()) throw error("Invalid number");
        }
        if (peek() == 'e' || peek() == 'E') {
            integral = false;
            position++;
            if (peek() == '+' || peek() == '-') position++;
            if (!digits()) throw error("Invalid number");
        }
        // Whole-number tokens become Long, so "-0" gives 0 without its sign, while "1.0" or "1e2"
        // become Double.
        String token = text.substring(start, position);
        if (integral) {
            try {
                // "9223372036854775808" overflows here and becomes the Double 9.223372036854776E18
                // below.
                return Long.parseLong(token);
            } catch (NumberFormatException ex) {
                // Too large for a long; kept as the nearest double.
            }
        }
        // An exponent beyond the double range, such as 1e400, gives Infinity rather than an error.
        return Double.parseDouble(token);
    }

    private boolean digits() {
        int start = position;
        while (position < text.length() && text.charAt(position) >= '0' && text.charAt(position) <= '9') position++;
        // True only when at least one digit was consumed.
        return position > start;
    }

    private Object literal(String word, Object value) throws IOException {
        // Only the prefix is matched, so in "trueX" the X is left for the caller to reject.
        if (!text.startsWith(word, position)) throw error("Invalid literal");
        position += word.length();
        return value;
    }

    private void expect(char c) throws IOException {
        if (peek() != c) throw error("Expected '" + c + "'");
        position++;
    }

    /** The current character, or 0 at the end of the text. */
    private char peek() {
        // The 0 sentinel equals none of the characters callers look for, so reaching the end fails
        // as a mismatch.
        return position < text.length() ? text.charAt(position) : 0;
    }

    private void skipWhitespace() {
        while (position < text.length()) {
            char c = text.charAt(position);
            // Only the four JSON whitespace characters are skipped.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            position++;
        }
    }

    private IOException error(String message) {
        return new IOException(message + " at position " + position);
    }
}
