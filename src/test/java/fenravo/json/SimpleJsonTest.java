/*
 * Tests the SimpleJson parser and the JsonOutput writer. Parsing keeps key order, gives Long for
 * integers, Double for decimals and mutable maps and lists. Writing puts everything on one line
 * and writes NaN as null. An Integer and a Long of the same value write the same text. Malformed
 * text, and typed accessors asked for missing or wrongly typed members, raise IOException.
 */
package fenravo.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SimpleJsonTest {

    @Test
    void parsesToMutableOrderedValuesAndWritesThemBackOnOneLine() throws IOException {
        Map<String, Object> parsed = SimpleJson.object(SimpleJson.parse(
                "{ \"z\": 1, \"a\": [true, null, -2.5e1], \"s\": \"q\\\"\\u00e9\\n\", \"n\": {} }"), "doc");
        assertEquals(List.of("z", "a", "s", "n"), List.copyOf(parsed.keySet()));
        // A number without fraction or exponent parses as a Long.
        assertEquals(1L, parsed.get("z"));
        // -2.5e1 parses as the Double -25.0; Arrays.asList is used because it accepts the null
        // element.
        assertEquals(Arrays.asList(true, null, -25.0), parsed.get("a"));
        assertEquals("q\"é\n", parsed.get("s"));
        // Parsed objects and arrays are mutable, as the SolarQC writers rely on.
        parsed.put("added", Double.NaN);
        SimpleJson.array(parsed.get("a"), "a").add("x");
        // The added NaN is written as null, the Double keeps ".0", and the string's escapes come
        // back out as \" and \n.
        assertEquals("{\"z\": 1, \"a\": [true, null, -25.0, \"x\"], \"s\": \"q\\\"é\\n\", \"n\": {}, \"added\": null}",
                JsonOutput.write(parsed));

        // An Integer built in code and the Long parsed back from its text write identically, so
        // digests over rebuilt records match.
        Map<String, Object> built = new LinkedHashMap<>(Map.of("r", 3));
        // An int array is written as a JSON array of numbers.
        built.put("m", new int[] {45, -90});
        String text = JsonOutput.write(built);
        // Writing, parsing and writing again gives identical text, even though the reparsed 3 is a
        // Long.
        assertEquals(text, JsonOutput.write(SimpleJson.parse(text)));
        // A Double with no fraction, such as 7.0, is accepted as the long 7; 1.5 is refused below.
        assertEquals(7L, SimpleJson.longValue(Map.of("v", 7.0), "v"));
    }

    @Test
    void rejectsMalformedTextAndWrongMembers() {
        for (String bad : List.of("", "{", "[1,]", "{\"a\":1,\"a\":2}", "01", "1 2", "\"\\x\"", "tru",
                "{\"a\" 1}", "\"tab\there\"", "\"\\u-041\"")) {
            assertThrows(IOException.class, () -> SimpleJson.parse(bad), bad);
        }
        Map<String, Object> object = Map.of("blank", " ", "number", 1.5, "text", "t");
        // With the flag true, a missing or whitespace-only member is refused; a number asked for
        // as a string is refused even with the flag false.
        assertThrows(IOException.class, () -> SimpleJson.string(object, "missing", true));
        assertThrows(IOException.class, () -> SimpleJson.string(object, "blank", true));
        assertThrows(IOException.class, () -> SimpleJson.string(object, "number", false));
        assertThrows(IOException.class, () -> SimpleJson.longValue(object, "number"));
        assertThrows(IOException.class, () -> SimpleJson.bool(object, "text", false));
        assertThrows(IOException.class, () -> SimpleJson.object(List.of(), "x"));
        // The arguments are key-value pairs, so an odd count is an IllegalArgumentException rather
        // than an IOException.
        assertThrows(IllegalArgumentException.class, () -> JsonOutput.fields("a", 1, "b"));
    }
}
