/*
 * Rejects a scenario unless every public float[] field holds exactly 12 finite monthly values,
 * throwing IllegalArgumentException at the first bad field or month.
 */
package fenravo.morphing;

import fenravo.models.InterpolatedVariablesScenario;

import java.lang.reflect.Field;

final class ScenarioSignalValidator {
    private ScenarioSignalValidator() {
    }

    static void validate(InterpolatedVariablesScenario scenario) {
        // Fields are found by reflection, so any float[] field on the scenario class is checked
        // automatically; fields of other types are skipped.
        for (Field field : InterpolatedVariablesScenario.class.getFields()) {
            if (field.getType() != float[].class) {
                continue;
            }
            try {
                float[] values = (float[]) field.get(scenario);
                if (values == null || values.length != 12) {
                    throw new IllegalArgumentException(
                            "Expected 12 monthly values for " + field.getName());
                }
                // Fields whose names start with sd_, plus the precipitation, snow-depth and
                // wind-speed fields, must also be non-negative; all others may be negative.
                boolean nonnegative = field.getName().startsWith("sd_")
                        || field.getName().equals("interpolated_precipitation")
                        || field.getName().equals("interpolated_snow_depth")
                        || field.getName().equals("interpolated_near_surface_wind_speed");
                for (int i = 0; i < values.length; i++) {
                    if (!Float.isFinite(values[i]) || (nonnegative && values[i] < 0)) {
                        throw new IllegalArgumentException(
                                "Invalid " + field.getName() + " in month " + (i + 1));
                    }
                }
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }
}
