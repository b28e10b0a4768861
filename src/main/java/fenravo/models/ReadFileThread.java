/*
 * Loads one model's monthly climate-change values for one variable, reading a single CSV file on
 * its own thread and writing the result into a shared output array. The caller builds one
 * ReadFileThread per index in variableSettings, and they all share one output array, one
 * CountDownLatch, one failure queue and an optional progress tracker. run() passes the Settings
 * entry at the thread's index to getVariable, which scans the file for the four selected
 * grid-point rows and turns them into twelve monthly Variable objects. Because every outcome
 * counts the latch down, the caller must wait on the latch and then inspect the failure queue to
 * know whether each slot was filled.
 */
package fenravo.models;

import fenravo.Months;
import fenravo.execution.ClimateVariableLoadTracker;
import fenravo.io.ClimateVariableFileValidator;
import fenravo.logging.ThreadSafeOutput;
import fenravo.util.MonthlyDataParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

//This class handles a thread that reads a specific model climate change csv file
public class ReadFileThread implements Runnable {
    /**
     * Picks both the Settings entry to load and the slot of the shared output array to write, so
     * threads with distinct indices never write the same element.
     */
    private final int index;
    private final String model_type_string;
    private final Variable[][] four_nearest_points_variables;
    private final ArrayList<Settings> variableSettings;
    private final CountDownLatch latch;
    private final ClimateVariableLoadTracker progressTracker;
    /**
     * Collects any runtime failure so that it never escapes the thread; the caller reads it after
     * the latch opens.
     */
    private final ConcurrentLinkedQueue<RuntimeException> failures;

    public ReadFileThread(String model_type_string,
                          int index,
                          Variable[][] selected_points_variables, //shared array; this thread fills the slot at index
                          ArrayList<Settings> variableSettings,
                          CountDownLatch latch) {
        // Supplies no progress tracker and a new failure queue of its own, which no caller outside
        // this object holds.
        this(model_type_string, index, selected_points_variables, variableSettings, latch,
                null, new ConcurrentLinkedQueue<>());
    }

    public ReadFileThread(String model_type_string,
                          int index,
                          Variable[][] selected_points_variables,
                          ArrayList<Settings> variableSettings,
                          CountDownLatch latch,
                          ClimateVariableLoadTracker progressTracker,
                          ConcurrentLinkedQueue<RuntimeException> failures) {
        this.index = index;
        this.model_type_string = model_type_string;
        this.four_nearest_points_variables = selected_points_variables;
        this.variableSettings = variableSettings;
        this.latch = latch;
        this.progressTracker = progressTracker;
        this.failures = failures;
    }

    @Override
    public void run() {
        Settings settings = variableSettings.get(index);
        try {
            // Writes only this thread's slot; it is assigned only when getVariable returns
            // normally, so on failure the slot keeps its previous value.
            this.four_nearest_points_variables[index] = getVariable(
                    settings.getPath(),
                    settings.getSelected_points(),
                    settings.getScenario(),
                    settings.getVariable(),
                    settings.getTimeframe(),
                    settings.interpolationPlan()
            );
            // The tracker is optional and is told about the load only after the slot has been
            // written.
            if (progressTracker != null) {
                progressTracker.variableLoaded(settings.target(), settings.variable());
            }
        } catch (RuntimeException ex) {
            // Catches the UnsupportedOperationException that getVariable throws on a missing point
            // or an I/O error, along with any other runtime error from parsing or indexing, and
            // stores it instead of letting the thread die.
            failures.add(ex);
        } finally {
            // Runs on success and on failure alike, so a thread waiting on the latch is always
            // released once every thread has finished.
            latch.countDown();
        }
    }

    //this function reads the rows of the four selected points and returns one variable per month, interpolated when a plan is given
    private Variable[] getVariable(
            String PATH_TO_OUTPUT_FOLDER_MODEL,
            ArrayList<GridPoint> selected_points,
            String scenario,
            String variable_abbreviation,
            String timeframe,
            SpatialInterpolationPlan interpolationPlan
    ){

        // The name joins the four parts with hyphens, for example model "M", scenario "s",
        // timeframe "t" and variable "v" give "M-s-t-v.csv".
        String filename = model_type_string + "-" + scenario + "-" + timeframe + "-" + variable_abbreviation + ".csv";
        ThreadSafeOutput.debug("Loading variable file: %s", filename);

        //this generates the path to the model's climate change file for this variable
        Path filePath = Paths.get(PATH_TO_OUTPUT_FOLDER_MODEL + filename);
        // try-with-resources closes the reader on every exit, including the early break and the
        // exceptions thrown below.
        try (
                BufferedReader reader = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)
        ){

            // these are the sequential IDs for our selected grid points
            int pt1_id = selected_points.get(0).getId();
            // The list must hold at least four points, or get throws IndexOutOfBoundsException,
            // and run records that exception as a failure.
            int pt2_id = selected_points.get(1).getId();
            int pt3_id = selected_points.get(2).getId();
            int pt4_id = selected_points.get(3).getId();

            // Debug logging to verify ID lookup
            ThreadSafeOutput.debug("Searching for grid points by sequential ID:");
            ThreadSafeOutput.debug("  Point 0: ID=%d, [%d,%d] (%.3f°E, %.3f°N)",
                    pt1_id, selected_points.get(0).getXIndex(), selected_points.get(0).getYIndex(),
                    selected_points.get(0).getLongitude(), selected_points.get(0).getLatitude());
            ThreadSafeOutput.debug("  Point 1: ID=%d, [%d,%d] (%.3f°E, %.3f°N)",
                    pt2_id, selected_points.get(1).getXIndex(), selected_points.get(1).getYIndex(),
                    selected_points.get(1).getLongitude(), selected_points.get(1).getLatitude());
            ThreadSafeOutput.debug("  Point 2: ID=%d, [%d,%d] (%.3f°E, %.3f°N)",
                    pt3_id, selected_points.get(2).getXIndex(), selected_points.get(2).getYIndex(),
                    selected_points.get(2).getLongitude(), selected_points.get(2).getLatitude());
            ThreadSafeOutput.debug("  Point 3: ID=%d, [%d,%d] (%.3f°E, %.3f°N)",
                    pt4_id, selected_points.get(3).getXIndex(), selected_points.get(3).getYIndex(),
                    selected_points.get(3).getLongitude(), selected_points.get(3).getLatitude());

            // The array has one row per month and one column per selected point, in
            // selected_points order.
            float[][] collectedMonthValues = new float[12][4];
            int countPoints = 0; //checks if we found all the points

            String line; // this stores each row of the model change text as we read each line of the file sequentially into readLine
            // The first line read is row 0, and every line advances the counter whether it matched
            // or not, so an ID is simply the zero-based line position in the file.
            int currentRowId = 0; // this keeps track of which ID we are on so we can match it with our target ID
            while ((line = reader.readLine()) != null) {
                int pt = -1;
                // The else-if chain matches each row to at most one point, so if two selected
                // points share an ID only the first is filled, countPoints stops at three and the
                // method throws.
                if (pt1_id == currentRowId) {
                    pt = 0;
                    ThreadSafeOutput.debug("Found match for Point 0 at row ID %d", currentRowId);
                } else if (pt2_id == currentRowId) {
                    pt = 1;
                    ThreadSafeOutput.debug("Found match for Point 1 at row ID %d", currentRowId);
                } else if (pt3_id == currentRowId) {
                    pt = 2;
                    ThreadSafeOutput.debug("Found match for Point 2 at row ID %d", currentRowId);
                } else if (pt4_id == currentRowId) {
                    pt = 3;
                    ThreadSafeOutput.debug("Found match for Point 3 at row ID %d", currentRowId);
                }

                //this checks if we found a point and stores it at the same index as the Settings.selected_points array
                if (pt != -1) {
                    // Only matching rows are split and parsed; all other lines are skipped without
                    // being examined.
                    String[] columns_values_strings = ClimateVariableFileValidator.splitCsv(line); // break up the changes by comma
                    float[] monthlyValues = ClimateVariableFileValidator.parseSelectedRow(
                            columns_values_strings,
                            selected_points.get(pt),
                            currentRowId,
                            filename
                    );
                    MonthlyDataParser.storeMonthlyValues(collectedMonthValues, monthlyValues, pt);
                    countPoints++;
                    // Stops reading as soon as the fourth point is found, so the rest of the file
                    // is never scanned.
                    if (countPoints == 4) break;
                }

                // advance to the next row ID
                currentRowId++;
            }

            //at this point collectedMonthValues holds, for each month, the values of the 4 points in the order of selected_points
            if (countPoints == 4) {
                // each month's variable holds the values of the four points
                Variable[] variables_by_month = new Variable[12]; // one variable for each month
                // Index vi pairs the month constant with row vi of collectedMonthValues and with
                // slot vi of the result.
                for (int vi = 0; vi < Months.Abbreviation.values().length; vi++) {
                    // first step is to gather each month's changes
                    Months.Abbreviation month = Months.Abbreviation.values()[vi];
                    float[] values = collectedMonthValues[vi];
                    // With a plan, the four point values collapse to their weighted value,
                    // repeated in all four positions, so code that reads any point sees the
                    // interpolated number; for example, weights of 0.25 each and values 1, 2, 3, 4
                    // give 2.5 four times.
                    if (interpolationPlan != null) {
                        // The plan's weight count must equal the four values passed here, or
                        // interpolate throws.
                        float interpolated = interpolationPlan.interpolate(values);
                        values = new float[] {interpolated, interpolated, interpolated, interpolated};
                    }
                    variables_by_month[vi] = new Variable(month, scenario, timeframe, values);
                }
                ThreadSafeOutput.debug("Successfully collected %d grid points for variable %s", countPoints, variable_abbreviation);
                return variables_by_month;
            } else {
                // Reached when the file ends before all four IDs are seen; the message lists the
                // IDs that were searched for and their grid indices to help find the mismatch.
                String errorMsg = " ERROR: Monthly changes were not collected for " + filename +
                        "\n\tExpected 4 points but found " + countPoints +
                        "\n\tSearching for sequential IDs: " + pt1_id + ", " + pt2_id + ", " + pt3_id + ", " + pt4_id +
                        "\n\tWhich correspond to grid indices: [" +
                        selected_points.get(0).getXIndex() + "," + selected_points.get(0).getYIndex() + "], [" +
                        selected_points.get(1).getXIndex() + "," + selected_points.get(1).getYIndex() + "], [" +
                        selected_points.get(2).getXIndex() + "," + selected_points.get(2).getYIndex() + "], [" +
                        selected_points.get(3).getXIndex() + "," + selected_points.get(3).getYIndex() + "]";
                // Throwing a runtime exception lets run put it in the failure queue.
                throw new UnsupportedOperationException(errorMsg);
            }

        } catch (IOException ex) {
            // Covers a missing, unreadable or badly encoded file; the new exception carries only
            // the original message, not the original exception.
            throw new UnsupportedOperationException(" ** ERROR ** Failed to read file: " + filename + " - " + ex.getMessage());
        }
    }

}
