/*
 * The style element of the scenario comparison page. It styles the classes the document renderer
 * and its script emit: the header and container, tab rows and buttons (the active one
 * highlighted), the tab, sub-tab and model panels (only the active one shown), scenario headers,
 * variable cards with their chart containers and legend notes, the variable selector card, the
 * loading spinner, the hidden wind rose card and the Plotly status notice.
 */
package fenravo.models;

final class ModelVariablesHtmlStyles {

    private ModelVariablesHtmlStyles() {
    }

    static void appendTo(StringBuilder html) {
        html.append("    <style>\n");
        html.append("        body { font-family: Arial, Helvetica, sans-serif; margin: 0; background: #f4f6f8; color: #2c3e50; }\n");
        html.append("        header { background: #2c3e50; color: #fff; padding: 1rem 2rem; }\n");
        html.append("        header h1 { margin: 0 0 0.25rem 0; font-size: 1.5rem; }\n");
        html.append("        #plotly-status { margin: 0; padding: 0.5rem 2rem; background: #fdebd0; }\n");
        html.append("        .container { padding: 1rem 2rem; }\n");
        html.append("        .tabs { display: flex; flex-wrap: wrap; gap: 0.25rem; margin: 0.5rem 0; border-bottom: 1px solid #ccd1d9; }\n");
        html.append("        .tab-button { border: none; background: #dfe4ea; padding: 0.5rem 1rem; cursor: pointer; border-radius: 4px 4px 0 0; font-size: 0.9rem; }\n");
        html.append("        .tab-button:hover { background: #ced6e0; }\n");
        html.append("        .tab-button.active { background: #3498db; color: #fff; }\n");
        html.append("        .tab-content, .subtab-content, .model-content { display: none; }\n");
        html.append("        .tab-content.active, .subtab-content.active, .model-content.active { display: block; }\n");
        html.append("        .scenario-header { margin: 1rem 0 0.5rem 0; }\n");
        html.append("        .scenario-header h2 { margin: 0; font-size: 1.2rem; }\n");
        html.append("        .variable-card, .card { background: #fff; border-radius: 6px; box-shadow: 0 1px 3px rgba(0,0,0,0.12); padding: 1rem; margin: 0 0 1rem 0; }\n");
        html.append("        .variable-card h3, .card h3 { margin: 0 0 0.5rem 0; font-size: 1rem; }\n");
        html.append("        .chart-container { width: 100%; min-height: 420px; }\n");
        html.append("        .legend-info { font-size: 0.8rem; color: #7f8c8d; margin-top: 0.5rem; }\n");
        html.append("        .hidden { display: none; }\n");
        html.append("        .loader { width: 32px; height: 32px; border: 4px solid #dfe4ea; border-top-color: #3498db; border-radius: 50%; animation: spin 1s linear infinite; }\n");
        html.append("        @keyframes spin { to { transform: rotate(360deg); } }\n");
        html.append("    </style>\n");
    }
}
