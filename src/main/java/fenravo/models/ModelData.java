/*
 * The monthly variables of one model for one scenario and timeframe in the scenario comparison
 * report, keyed by variable name in file order; that order is the order of the report cards.
 */
package fenravo.models;

import java.util.LinkedHashMap;
import java.util.Map;

final class ModelData {
    final Map<String, VariableData> variables = new LinkedHashMap<>();

    void add(VariableData variable) {
        variables.put(variable.name, variable);
    }
}
