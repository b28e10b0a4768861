/*
 * Compares two parsed EPW weather datasets by the text each part renders to. The six header
 * sections are checked first, then the data records pairwise by index. Each mismatch adds a
 * readable message, and the list is capped at MAX_REPORTED_DIFFERENCES. The datasets count as
 * equivalent only when no message was recorded.
 */
package fenravo.scenario;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class EpwSemanticComparator {

    /**
     * Caps the message list, so a wholly different file yields at most 25 entries instead of one
     * per record.
     */
    private static final int MAX_REPORTED_DIFFERENCES = 25;

    private EpwSemanticComparator() {
    }

    public static EpwSemanticComparison compare(EPW baseline, EPW candidate) {
        List<String> differences = new ArrayList<>();
        // A null dataset ends the comparison with a single message. The header section objects
        // must still be non-null, since getString() is called on them directly.
        if (baseline == null || candidate == null) {
            differences.add("One of the EPW datasets is null");
            return new EpwSemanticComparison(false, differences);
        }

        compareSection("LOCATION",
                baseline.getEpw_location().getString(),
                candidate.getEpw_location().getString(),
                differences);
        compareSection("DESIGN CONDITIONS",
                baseline.getEpw_design_conditions().getString(),
                candidate.getEpw_design_conditions().getString(),
                differences);
        compareSection("TYPICAL/EXTREME PERIODS",
                baseline.getEpw_typical_extreme_periods().getString(),
                candidate.getEpw_typical_extreme_periods().getString(),
                differences);
        compareSection("GROUND TEMPERATURES",
                baseline.getEpw_ground_temperatures().getString(),
                candidate.getEpw_ground_temperatures().getString(),
                differences);
        compareSection("HOLIDAYS/DAYLIGHT SAVINGS",
                baseline.getEpw_holidays_daylight_savings().getString(),
                candidate.getEpw_holidays_daylight_savings().getString(),
                differences);
        compareSection("DATA PERIODS",
                baseline.getEpw_data_periods().getString(),
                candidate.getEpw_data_periods().getString(),
                differences);

        List<EPW_Data_Fields> baselineRecords = baseline.getEpw_data_fields();
        List<EPW_Data_Fields> candidateRecords = candidate.getEpw_data_fields();
        if (baselineRecords == null || candidateRecords == null) {
            addDifference(differences, "One of the EPW record lists is null");
        } else if (baselineRecords.size() != candidateRecords.size()) {
            addDifference(differences, "Record count differs: " + baselineRecords.size() + " versus " + candidateRecords.size());
        } else {
            for (int i = 0; i < baselineRecords.size(); i++) {
                String left = baselineRecords.get(i).getString();
                String right = candidateRecords.get(i).getString();
                if (!Objects.equals(left, right)) {
                    // Record numbers start at 1, so the first data row is reported as record 1.
                    addDifference(differences, "Weather record " + (i + 1) + " differs");
                    // Scanning stops once the cap is reached, since addDifference would drop
                    // further messages anyway. With 3 header differences, at most 22 records are
                    // reported.
                    if (differences.size() >= MAX_REPORTED_DIFFERENCES) {
                        break;
                    }
                }
            }
        }
        return new EpwSemanticComparison(differences.isEmpty(), differences);
    }

    private static void compareSection(String name, String left, String right, List<String> differences) {
        if (!Objects.equals(left, right)) {
            addDifference(differences, name + " differs");
        }
    }

    /**
     * Discards messages beyond the cap without notice, so the result is still not equivalent once
     * any message was added.
     */
    private static void addDifference(List<String> differences, String difference) {
        if (differences.size() < MAX_REPORTED_DIFFERENCES) {
            differences.add(difference);
        }
    }
}
