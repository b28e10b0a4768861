/*
 * Passes both maps unchanged to the two-argument ModelVariablesHtmlDocumentRenderer method, so the
 * result is that document built with default-constructed weather roles.
 */
package fenravo.models;

import java.util.Map;

/** Delegates to the model-variable document renderer. */
final class ModelVariablesHtmlRenderer {

    private ModelVariablesHtmlRenderer() {
    }

    static String generateHTMLContent(
            Map<String, Map<String, ModelData>> dataByScenarioTimeframe,
            Map<String, Map<String, EPWData>> epwDataByScenarioTimeframe) {
        return ModelVariablesHtmlDocumentRenderer.generateHTMLContent(
                dataByScenarioTimeframe, epwDataByScenarioTimeframe);
    }
}
