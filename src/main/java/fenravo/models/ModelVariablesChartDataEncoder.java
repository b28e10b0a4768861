/*
 * Turns the report data into the two JavaScript object literals of the scenario comparison page.
 * generateModelData gives data[scenario_timeframe][variableId] = {traces, layout}: one grouped bar
 * trace per model over the twelve months, keyed by the sanitized abbreviation the chart ids use.
 * generateEpwData gives epwData[key][model] = {data: [hourly records], metaData: {lat}}, each
 * record holding year, month, day, hour, temp, dew, rh, ghi, dni, dhi, wind, windDir and pressure,
 * with null for a missing value. Both are JSON; "</" is written as "<\/" so the text cannot close
 * the script element it is embedded in. sanitizeId is the same rule as the page's
 * replace(/[^a-zA-Z0-9]/g, '_').
 */
package fenravo.models;

import fenravo.json.JsonOutput;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ModelVariablesChartDataEncoder {

    private static final List<String> MONTHS = List.of("Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");

    private ModelVariablesChartDataEncoder() {
    }

    static String sanitizeId(String value) {
        return value.replaceAll("[^a-zA-Z0-9]", "_");
    }

    /** Escapes text for a place between JSON (or JavaScript) quotes. */
    static String escapeJson(String value) {
        return JsonOutput.escape(value);
    }

    static String generateModelData(Map<String, Map<String, ModelData>> dataByScenarioTimeframe) {
        Map<String, Object> scenarios = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, ModelData>> scenario : dataByScenarioTimeframe.entrySet()) {
            // Variables in the order of first appearance across the models.
            Map<String, VariableData> variables = new LinkedHashMap<>();
            for (ModelData model : scenario.getValue().values()) {
                model.variables.values().forEach(variable ->
                        variables.putIfAbsent(sanitizeId(variable.abbreviation), variable));
            }
            Map<String, Object> charts = new LinkedHashMap<>();
            for (Map.Entry<String, VariableData> variable : variables.entrySet()) {
                List<Object> traces = new ArrayList<>();
                for (Map.Entry<String, ModelData> model : scenario.getValue().entrySet()) {
                    VariableData values = model.getValue().variables.get(variable.getValue().name);
                    if (values == null) continue;
                    traces.add(JsonOutput.fields("x", MONTHS, "y", values.monthlyValues, "type", "bar",
                            "name", model.getKey()));
                }
                Map<String, Object> layout = JsonOutput.fields(
                        "barmode", "group",
                        "margin", JsonOutput.fields("t", 40, "r", 20, "l", 60, "b", 80),
                        "xaxis", JsonOutput.fields("title", "Month"),
                        "yaxis", JsonOutput.fields("title", variable.getValue().unit),
                        "legend", JsonOutput.fields("orientation", "h", "y", -0.25, "yanchor", "top",
                                "x", 0.5, "xanchor", "center"));
                charts.put(variable.getKey(), JsonOutput.fields("traces", traces, "layout", layout));
            }
            scenarios.put(scenario.getKey(), charts);
        }
        return script(JsonOutput.write(scenarios));
    }

    static String generateEpwData(Map<String, Map<String, EPWData>> epwDataByScenarioTimeframe) {
        StringBuilder json = new StringBuilder("{");
        String keySeparator = "";
        for (Map.Entry<String, Map<String, EPWData>> scenario : epwDataByScenarioTimeframe.entrySet()) {
            json.append(keySeparator).append('"').append(escapeJson(scenario.getKey())).append("\": {");
            keySeparator = ", ";
            String modelSeparator = "";
            for (Map.Entry<String, EPWData> model : scenario.getValue().entrySet()) {
                EPWData series = model.getValue();
                json.append(modelSeparator).append('"').append(escapeJson(model.getKey())).append("\": {\"data\": [");
                modelSeparator = ", ";
                String recordSeparator = "";
                for (EPWData.Hour h : series.hours) {
                    json.append(recordSeparator)
                            .append("{\"year\":").append(h.year())
                            .append(",\"month\":").append(h.month())
                            .append(",\"day\":").append(h.day())
                            .append(",\"hour\":").append(h.hour())
                            .append(",\"temp\":").append(number(h.temp()))
                            .append(",\"dew\":").append(number(h.dew()))
                            .append(",\"rh\":").append(number(h.rh()))
                            .append(",\"ghi\":").append(number(h.ghi()))
                            .append(",\"dni\":").append(number(h.dni()))
                            .append(",\"dhi\":").append(number(h.dhi()))
                            .append(",\"wind\":").append(number(h.wind()))
                            .append(",\"windDir\":").append(number(h.windDir()))
                            .append(",\"pressure\":").append(number(h.pressure()))
                            .append('}');
                    recordSeparator = ",";
                }
                json.append("], \"metaData\": {\"lat\": ").append(number((float) series.latitude)).append("}}");
            }
            json.append('}');
        }
        return script(json.append('}').toString());
    }

    private static String number(float value) {
        return Float.isFinite(value) ? Float.toString(value) : "null";
    }

    private static String script(String json) {
        return json.replace("</", "<\\/");
    }
}
