/*
 * Gives every evidence record one way to build its JSON field map from alternating keys and
 * values.
 */
package fenravo.solarqc.retained;

import fenravo.json.JsonOutput;

import java.util.Map;

public final class Evidence {
    private Evidence() {}

    public static Map<String, Object> map(Object... entries) {
        return JsonOutput.fields(entries);
    }
}
