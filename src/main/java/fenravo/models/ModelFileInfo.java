/*
 * What the name of a _GridPointVariables.csv file tells the scenario comparison report: the model
 * (its file stem, or "Ensemble"), the scenario trigger and the timeframe trigger. The report groups
 * files by "scenario_timeframe" and then by model.
 */
package fenravo.models;

class ModelFileInfo {
    final String model;
    final String scenario;
    final String timeframe;

    ModelFileInfo(String model, String scenario, String timeframe) {
        this.model = model;
        this.scenario = scenario;
        this.timeframe = timeframe;
    }
}
