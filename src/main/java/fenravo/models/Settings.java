/*
 * Holds the immutable parameters for loading one climate variable: a data folder, the four
 * selected grid points, a scenario and timeframe target, the variable, and an optional spatial
 * interpolation plan. ReadFileThread reads these through the string getters to build the file name
 * and to choose between raw and interpolated values.
 */
package fenravo.models;

import fenravo.scenario.ClimateGenerationTarget;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.util.ArrayList;
import java.util.Objects;

// this class stores the settings for loading one climate variable at the selected grid points
public class Settings {
    private final String path;
    private final ArrayList<GridPoint> selectedPoints;
    private final ClimateGenerationTarget target;
    private final ClimateVariable variable;
    private final SpatialInterpolationPlan interpolationPlan;

    /**
     * Parses the scenario, timeframe and variable strings into their typed forms before
     * delegating.
     */
    public Settings(String path,
                    ArrayList<GridPoint> selectedPoints,
                    String scenario,
                    String timeframe,
                    String variable){
        this(path, selectedPoints,
                new ClimateGenerationTarget(ClimateScenario.parse(scenario), ClimateTimeframe.parse(timeframe)),
                ClimateVariable.parse(variable));
    }

    public Settings(String path, ArrayList<GridPoint> selectedPoints, ClimateGenerationTarget target,
                    ClimateVariable variable) {
        // With no plan, the loader keeps the four raw point values for each month.
        this(path, selectedPoints, target, variable, null);
    }

    public Settings(String path, ArrayList<GridPoint> selectedPoints, ClimateGenerationTarget target,
                    ClimateVariable variable, SpatialInterpolationPlan interpolationPlan) {
        this.path = Objects.requireNonNull(path, "path");
        // Copies the list so that later changes to the caller's list cannot alter these settings,
        // and the getter hands out a copy too.
        this.selectedPoints = new ArrayList<>(Objects.requireNonNull(selectedPoints, "selectedPoints"));
        this.target = Objects.requireNonNull(target, "target");
        this.variable = Objects.requireNonNull(variable, "variable");
        this.interpolationPlan = interpolationPlan;
        // The plan's points must equal the selected points in the same order, because interpolate
        // applies the weights by position to values collected in selected_points order.
        if (interpolationPlan != null && !interpolationPlan.points().equals(this.selectedPoints)) {
            throw new IllegalArgumentException("Settings points must match the variable interpolation plan");
        }
    }

    public String getPath(){
        return this.path;
    }

    public ArrayList<GridPoint> getSelected_points(){
        return new ArrayList<>(this.selectedPoints);
    }

    public String getScenario(){
        // Returns the scenario's trigger string, which becomes part of the CSV file name.
        return target.scenario().trigger();
    }

    public String getVariable(){
        return variable.abbreviation();
    }

    public String getTimeframe(){
        return target.timeframe().trigger();
    }

    public ClimateGenerationTarget target() {
        return target;
    }

    public ClimateVariable variable() {
        return variable;
    }

    public SpatialInterpolationPlan interpolationPlan() {
        return interpolationPlan;
    }
}
