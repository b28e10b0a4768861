/*
 * Builds the whole report as one string. The head loads Plotly and the styles. Next come a row of
 * main tab buttons, one per present weather role followed by one per scenario/timeframe key, and a
 * matching panel for each button. The JavaScript that fills the empty chart containers is appended
 * at the end. The buttons call showMainTab, showSubTab and showModelTab with ids built from the
 * role names and sanitized keys. Panels use the same patterns, tab_<id>, subtab_<id>_model/_epw,
 * modelContent_<id>_<model> and epwCharts_<id>_<model>, so a button and its panel must be built
 * from the same string. At each tab level, exactly one button and one panel are marked active.
 */
package fenravo.models;

import fenravo.output.HtmlText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Orchestrates the single-file model-variable report document. */
final class ModelVariablesHtmlDocumentRenderer {

    /**
     * Only static methods are used, so instances are never created.
     */
    private ModelVariablesHtmlDocumentRenderer() {
    }

    /**
     * Uses a default-constructed ReportWeatherRoles, so every role description, control note and
     * future-file label comes from that object's initial state.
     */
    static String generateHTMLContent(
            Map<String, Map<String, ModelData>> dataByScenarioTimeframe,
            Map<String, Map<String, EPWData>> epwDataByScenarioTimeframe) {
        return generateHTMLContent(
                dataByScenarioTimeframe,
                epwDataByScenarioTimeframe,
                new ReportWeatherRoles());
    }

    static String generateHTMLContent(
            Map<String, Map<String, ModelData>> dataByScenarioTimeframe,
            Map<String, Map<String, EPWData>> epwDataByScenarioTimeframe,
            ReportWeatherRoles roles) {
        StringBuilder html = new StringBuilder();
        
        // HTML Header
        html.append("<!DOCTYPE html>\n");
        html.append("<html lang=\"en\">\n");
        html.append("<head>\n");
        html.append("    <meta charset=\"UTF-8\">\n");
        html.append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n");
        html.append("    <title>Climate Model Variables Comparison</title>\n");
// The integrity hash makes the browser refuse a script whose content differs.
// crossorigin="anonymous" is required for that check to run on a script from another origin.
html.append("    <script src=\"https://cdn.plot.ly/plotly-2.27.0.min.js\" integrity=\"sha384-Hl48Kq2HifOWdXEjMsKo6qxqvRLTYqIGbvlENBmkHAxZKIGCXv43H6W1jA671RzC\" crossorigin=\"anonymous\"></script>\n");
        ModelVariablesHtmlStyles.appendTo(html);
        html.append("</head>\n");
        html.append("<body>\n");
        // The notice is visible by default. The next inline script hides it only when Plotly has
        // loaded, which works because the CDN script above is a blocking script in the head.
        html.append("<p id=\"plotly-status\" role=\"status\">Interactive charts require access to cdn.plot.ly. If charts cannot load, use the accompanying CSV files.</p>\n");
        html.append("<script>if(typeof Plotly!=='undefined')document.getElementById('plotly-status').hidden=true;</script>\n");
        
        // Header
        html.append("<header>\n");
        html.append("    <h1>Climate Model Variables Comparison</h1>\n");
        html.append("    <div style=\"font-size: 0.9rem; opacity: 0.8;\">Monthly Interpolated Variables by Model</div>\n");
        html.append("</header>\n");
        
        html.append("<div class=\"container\">\n");
        
        // Main tabs for weather roles, then for each scenario/timeframe
        html.append("    <div class=\"tabs\" id=\"mainTabs\">\n");
        // Tracks whether an active main button still needs to be chosen. A role tab, if one is
        // active, claims the slot first.
        boolean firstTab = true;
        // The first role in ORDER that actually has EPW data, or "" when none does. A role that
        // has only a description is never picked as the initial tab.
        String initialRole = ReportWeatherRoles.ORDER.stream()
                .filter(epwDataByScenarioTimeframe::containsKey)
                .findFirst()
                .orElse("");
        // Keeps ORDER's sequence and includes a role if it has either a description or EPW data.
        List<String> presentRoles = ReportWeatherRoles.ORDER.stream()
                .filter(role -> roles.descriptions.containsKey(role)
                        || epwDataByScenarioTimeframe.containsKey(role))
                .toList();
        for (String role : presentRoles) {
            // For example, if ORDER is [A, B] and only B has EPW data, B's button is active and no
            // scenario button is.
            boolean active = role.equals(initialRole);
            if (active) {
                firstTab = false;
            }
            html.append("<button class=\"tab-button")
                    .append(active ? " active" : "")
                    .append("\" onclick=\"showMainTab('")
                    .append(role).append("', this)\">")
                    .append(ReportWeatherRoles.title(role))
                    .append("</button>\n");
        }
        for (Map.Entry<String, Map<String, ModelData>> entry : dataByScenarioTimeframe.entrySet()) {
            String scenarioTimeframe = entry.getKey();
            // With the limit of 2, "ssp245_2050_2060" gives scenario "ssp245" and timeframe
            // "2050_2060". A key with no underscore gives an empty timeframe.
            String[] parts = scenarioTimeframe.split("_", 2);
            String scenario = parts[0];
            String timeframe = parts.length > 1 ? parts[1] : "";
            // The sanitized key goes into ids and onclick arguments, while the visible label is
            // built from the raw, escaped parts.
            String tabId = ModelVariablesChartDataEncoder.sanitizeId(scenarioTimeframe);
            
            html.append("        <button class=\"tab-button");
            // The first scenario button becomes active only when no role button took the active
            // state above.
            if (firstTab) {
                html.append(" active");
                firstTab = false;
            }
            html.append("\" onclick=\"showMainTab('").append(tabId).append("', this)\">");
            html.append(HtmlText.escape(scenario.toUpperCase(Locale.ROOT))).append(" ")
                    .append(HtmlText.escape(timeframe));
            html.append("</button>\n");
        }
        html.append("    </div>\n");
        
        // Tab content areas - one per weather role, then one per scenario/timeframe
        firstTab = initialRole.isEmpty();
        for (String role : presentRoles) {
            html.append("<div class=\"tab-content")
                    .append(role.equals(initialRole) ? " active" : "")
                    .append("\" id=\"tab_").append(role).append("\">")
                    .append("<div class=\"subtab-content active\" id=\"subtab_")
                    .append(role).append("_epw\">")
                    .append("<div class=\"scenario-header\"><h2>")
                    .append(ReportWeatherRoles.title(role))
                    .append("</h2><p>")
                    .append(HtmlText.escape(roles.descriptions.getOrDefault(role, "")))
                    .append("</p></div>");
            // The chart container, with suffix "_Original", is emitted only when the role has EPW
            // data. Roles with only a description get just the header.
            if (epwDataByScenarioTimeframe.containsKey(role)) {
                html.append("<div class=\"model-content active\" id=\"modelContent_")
                        .append(role).append("_Original\">")
                        .append("<div id=\"epwCharts_").append(role).append("_Original\"></div>")
                        .append("</div>");
            }
            html.append("</div></div>\n");
        }
        for (Map.Entry<String, Map<String, ModelData>> entry : dataByScenarioTimeframe.entrySet()) {
            String scenarioTimeframe = entry.getKey();
            String[] parts = scenarioTimeframe.split("_", 2);
            String scenario = parts[0];
            String timeframe = parts.length > 1 ? parts[1] : "";
            String tabId = ModelVariablesChartDataEncoder.sanitizeId(scenarioTimeframe);
            Map<String, ModelData> models = entry.getValue();
            
            html.append("    <div class=\"tab-content");
            if (firstTab) {
                html.append(" active");
                firstTab = false;
            }
            html.append("\" id=\"tab_").append(tabId).append("\">\n");
            
            // Sub-tabs for Climate Model Monthly Changes vs EPW Graphs
            html.append("        <div class=\"tabs\" id=\"subTabs_").append(tabId).append("\">\n");
            html.append("            <button class=\"tab-button active\" onclick=\"showSubTab('")
                    .append(tabId).append("', 'model')\">Climate Model Monthly Changes</button>\n");
            html.append("            <button class=\"tab-button\" onclick=\"showSubTab('")
                    .append(tabId).append("', 'epw')\">EPW Graphs</button>\n");
            html.append("        </div>\n");
            
            // Climate Model Monthly Changes content (default visible)
            html.append("        <div class=\"subtab-content active\" id=\"subtab_")
                    .append(tabId).append("_model\">\n");
            html.append("            <div class=\"scenario-header\">\n");
            html.append("                <h2>Scenario: ").append(HtmlText.escape(scenario.toUpperCase(Locale.ROOT)))
                    .append(" | Timeframe: ").append(HtmlText.escape(timeframe)).append("</h2>\n");
            html.append("            </div>\n");
            
            // Get variable list from first model
            ModelData firstModel = models.values().iterator().next();
            List<String> variables = new ArrayList<>(firstModel.variables.keySet());
            
            // For each variable, create a card with comparison chart
            for (String varName : variables) {
                VariableData varData = firstModel.variables.get(varName);
                
                html.append("            <div class=\"variable-card\">\n");
                html.append("                <h3>").append(varName).append(" (").append(varData.unit).append(")</h3>\n");
                // Chart ids combine the scenario tab id with the sanitized abbreviation, so two
                // variables with the same abbreviation would share one id.
                html.append("                <div class=\"chart-container\" id=\"chart_")
                        .append(tabId).append("_").append(ModelVariablesChartDataEncoder.sanitizeId(varData.abbreviation))
                        .append("\"></div>\n");
                html.append("                <div class=\"legend-info\">Abbreviation: ").append(varData.abbreviation)
                        .append(" | Unit: ").append(varData.unit).append("</div>\n");
                html.append("            </div>\n");
            }
            
            html.append("        </div>\n");
            
            // EPW Graphs content
            html.append("        <div class=\"subtab-content\" id=\"subtab_")
                    .append(tabId).append("_epw\">\n");
            
            Map<String, EPWData> epwDataForScenario = epwDataByScenarioTimeframe.get(scenarioTimeframe);
            // Only a key spelled exactly "Ensemble" selects the ensemble layout. Keys with other
            // casings are still skipped from the per-model tabs below.
            boolean hasEnsemble = false;
            List<String> epwModelList = new ArrayList<>();
            if (epwDataForScenario != null && !epwDataForScenario.isEmpty()) {
                hasEnsemble = epwDataForScenario.containsKey("Ensemble");
                epwModelList = new ArrayList<>(epwDataForScenario.keySet());
                // Sort: Ensemble first, then models alphabetically
                epwModelList.sort((a, b) -> {
                    if (a.equalsIgnoreCase("Ensemble")) return -1;
                    if (b.equalsIgnoreCase("Ensemble")) return 1;
                    return a.compareTo(b);
                });
            }
            
            // When an ensemble exists, individual models get no tab or panel of their own. Only
            // the single Ensemble view is emitted.
            if (hasEnsemble) {
                // Show single Ensemble tab
                html.append("            <div class=\"tabs\" id=\"modelTabs_").append(tabId).append("\">\n");
                html.append("                <button class=\"tab-button active\" onclick=\"showModelTab('")
                        .append(tabId).append("', 'Ensemble')\">Ensemble</button>\n");
                html.append("            </div>\n");
            } else if (!epwModelList.isEmpty()) {
                // Show model tabs for each individual model
                html.append("            <div class=\"tabs\" id=\"modelTabs_").append(tabId).append("\">\n");
                boolean firstModelTab = true;
                for (String modelName : epwModelList) {
                    // Skip Ensemble if it exists in the data
                    if (modelName.equalsIgnoreCase("Ensemble")) continue;
                    html.append("                <button class=\"tab-button");
                    if (firstModelTab) {
                        html.append(" active");
                        firstModelTab = false;
                    }
                    // The name sits inside a JavaScript string within an HTML attribute, so it is
                    // JSON-escaped for the script and then HTML-escaped for the attribute.
                    html.append("\" onclick=\"showModelTab('").append(tabId).append("', '")
                            .append(HtmlText.escape(ModelVariablesChartDataEncoder.escapeJson(modelName))).append("')\">")
                            .append(HtmlText.escape(modelName)).append("</button>\n");
                }
                html.append("            </div>\n");
            }
            
            html.append("            <div class=\"scenario-header\">\n");
            html.append("                <h2>EPW Analysis: ").append(HtmlText.escape(scenario.toUpperCase(Locale.ROOT)))
                    .append(" | Timeframe: ").append(HtmlText.escape(timeframe)).append("</h2>\n");
            html.append("            </div>\n");
// The same control note is repeated under every scenario tab.
html.append("<p>").append(HtmlText.escape(roles.matchedControl)).append("</p>");
            // Lists the file label for every model that has one, including the ensemble and models
            // that have no tab in the ensemble layout.
            for (String model : epwModelList) {
                String file = roles.futureFiles.get(scenarioTimeframe + "/" + model);
                if (file != null) {
                    html.append("<p>").append(HtmlText.escape(model))
                            .append(" \u00b7 ").append(HtmlText.escape(file)).append("</p>");
                }
            }
            
            if (hasEnsemble) {
                // Ensemble content area
                html.append("            <div class=\"model-content active\" id=\"modelContent_")
                        .append(tabId).append("_Ensemble\">\n");
                // The placeholder text stays until the appended script replaces the container's
                // content.
                html.append("                <div id=\"epwCharts_").append(tabId).append("_Ensemble\"><p>Loading EPW data...</p></div>\n");
                html.append("            </div>\n");
            } else if (!epwModelList.isEmpty()) {
                // Individual model content areas
                boolean firstModelTab = true;
                // This loop must skip and order models exactly as the button loop does, so that
                // the first active panel matches the first active button.
                for (String modelName : epwModelList) {
                    // Skip Ensemble if it exists in the data
                    if (modelName.equalsIgnoreCase("Ensemble")) continue;
                    html.append("            <div class=\"model-content");
                    if (firstModelTab) {
                        html.append(" active");
                        firstModelTab = false;
                    }
                    html.append("\" id=\"modelContent_").append(tabId).append("_")
                            .append(ModelVariablesChartDataEncoder.sanitizeId(modelName)).append("\">\n");
                    html.append("                <div id=\"epwCharts_").append(tabId).append("_")
                            .append(ModelVariablesChartDataEncoder.sanitizeId(modelName)).append("\"><p>Loading EPW data...</p></div>\n");
                    html.append("            </div>\n");
                }
            } else {
                // This panel has no id, so no model button can target it. It is simply shown as
                // active.
                html.append("            <div class=\"model-content active\">\n");
                html.append("                <p>No EPW data available for this scenario/timeframe.</p>\n");
                html.append("            </div>\n");
            }
            
            html.append("        </div>\n");
            html.append("    </div>\n");
        }
        
        html.append("</div>\n");
        
        // The script is appended after all the markup, so every chart container already exists
        // when it runs.
        ModelVariablesJavaScriptRenderer.appendTo(
                html, dataByScenarioTimeframe, epwDataByScenarioTimeframe);
        html.append("</body>\n");
        html.append("</html>\n");
        
        return html.toString();
    }
}
