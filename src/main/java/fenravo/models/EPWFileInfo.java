/*
 * What the name of a future weather file tells the scenario comparison report: the model, the
 * scenario trigger and the timeframe trigger, grouped the same way as the model-variable tables.
 */
package fenravo.models;

final class EPWFileInfo extends ModelFileInfo {

    EPWFileInfo(String model, String scenario, String timeframe) {
        super(model, scenario, timeframe);
    }
}
