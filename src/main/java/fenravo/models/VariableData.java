/*
 * One variable of one model in the scenario comparison report: its display name, abbreviation,
 * unit and twelve monthly change values, as read back from a _GridPointVariables.csv row written
 * by InterpolatedVariablesScenario.saveTable_GCM_variables. The renderers use the name as the card
 * title and the abbreviation in chart ids.
 */
package fenravo.models;

final class VariableData {
    final String name;
    final String abbreviation;
    final String unit;
    /** January to December. */
    final float[] monthlyValues;

    VariableData(String name, String abbreviation, String unit, float[] monthlyValues) {
        this.name = name;
        this.abbreviation = abbreviation;
        this.unit = unit;
        this.monthlyValues = monthlyValues.clone();
    }
}
