/*
 * Drives the solar-shift subcommand through MainTest.runMain and checks what it prints, the files
 * it writes and its refusal of an out-of-range schedule. ghiCentroidHour measures where a month's
 * irradiance falls in the day, so a shift shows as the difference between two files' centroids.
 * SolarQcGenerationTest uses the same helper.
 */
package fenravo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenravo.testsupport.TestEpw;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The solar-shift subcommand through Main: usage, a documented shift, and a refused schedule. */
class SolarShiftCommandTest {

    @TempDir
    Path temp;

    @Test
    void documentedShiftWritesTheCandidateAndItsDecisionRecord() throws Exception {
        Path source = TestEpw.fullYear(temp.resolve("lisbon.epw"), 38.7, -9.1, 0);
        Path out = temp.resolve("shifted");
        // "11,12=+30" asks for a shift of +30 minutes in November and December.
        Object[] result = MainTest.runMain("solar-shift", "--input", source.toString(), "--output-dir", out.toString(),
                "--schedule", "11,12=+30", "--evidence", "Provider timing record");
        // On failure, the captured standard error becomes the assertion message.
        assertEquals(0, result[0], (String) result[2]);
        List<String> printed = ((String) result[1]).lines().toList();
        // Exactly two lines are printed: the candidate EPW, then its decision record.
        assertEquals(2, printed.size(), printed.toString());
        Path candidate = Path.of(printed.get(0));
        assertTrue(candidate.startsWith(out) && candidate.toString().endsWith("_User-specified-solar-shift.epw"));
        // The decision record's path is the candidate's path with ".shift.json" appended.
        assertEquals(candidate + ".shift.json", printed.get(1));
        String decision = Files.readString(Path.of(printed.get(1)));
        assertTrue(decision.contains("\"evidence\": \"Provider timing record\""), decision);
        // The record holds all twelve months, with zero for each month the schedule leaves out.
        assertTrue(decision.contains("\"signedMonthlyMinutes\": [0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 30]"), decision);
        // Positive minutes move the sunlight of November and December half an hour later; other months keep theirs.
        assertEquals(0, ghiCentroidHour(candidate, 1) - ghiCentroidHour(source, 1), 1e-9);
        // A tolerance of 0.02 h, about 1.2 minutes, allows for the shifted hours' irradiance not
        // falling exactly half an hour later.
        assertEquals(0.5, ghiCentroidHour(candidate, 11) - ghiCentroidHour(source, 11), 0.02);
        assertEquals(0.5, ghiCentroidHour(candidate, 12) - ghiCentroidHour(source, 12), 0.02);

        Object[] help = MainTest.runMain("solar-shift", "--help");
        assertEquals(0, help[0]);
        assertTrue(((String) help[1]).startsWith("solar-shift --input FILE.epw --output-dir DIRECTORY"), (String) help[1]);

        Path refused = temp.resolve("refused");
        Object[] bad = MainTest.runMain("solar-shift", "--input", source.toString(), "--output-dir", refused.toString(),
                "--schedule", "11,12=+120", "--evidence", "Provider timing record");
        assertEquals(2, bad[0]);
        assertTrue(((String) bad[2]).contains("whole-minute offset between -90 and +90"), (String) bad[2]);
        // A refused schedule leaves no output folder behind.
        assertFalse(Files.exists(refused));
    }

    /** GHI-weighted mean of the interval midpoints (hours) over one month. */
    static double ghiCentroidHour(Path epw, int month) throws Exception {
        double energy = 0, moment = 0;
        for (String line : Files.readAllLines(epw)) {
            // Only lines with exactly 35 fields, the width of an EPW data row, are counted, and
            // field 1 must equal the month.
            String[] f = line.split(",");
            if (f.length == 35 && f[1].equals(Integer.toString(month))) {
                double ghi = Double.parseDouble(f[13]);
                energy += ghi;
                // Field 3 is the hour that ends the interval, so hour 13 covers 12:00 to 13:00 and
                // contributes its GHI at the midpoint 12.5.
                moment += ghi * (Integer.parseInt(f[3]) - 0.5);
            }
        }
        // A month with no GHI at all gives 0.0 / 0.0, which is NaN.
        return moment / energy;
    }
}
