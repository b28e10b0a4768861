/*
 * Tests reading and writing EPW files produced by TestEpw. The EPW class copies a read file byte
 * for byte and writes a .stat summary next to the copy. EpwReader reads a data period that wraps
 * over the year end into a leap February. A record that cannot be parsed becomes an issue, while a
 * file that is not EPW at all throws. A relaxed time policy accepts hour labels written with
 * minute 0. EPW reports problems into the StringBuffer it is given, and the tests pass that buffer
 * as the assertion message.
 */
package fenravo.epw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenravo.functions.solar.SolarHourAdjustment;
import fenravo.testsupport.TestEpw;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EpwFilesTest {

    /**
     * Builds the EPW without any solar hour adjustment; the two nulls and the two flags are passed
     * as they stand.
     */
    private static EPW load(StringBuffer errors, Path file) {
        return new EPW(errors, file.toString(), SolarHourAdjustment.None, null, null, true, false);
    }

    @Test
    void savingAReadFileKeepsItByteForByteAndWritesTheStatBesideIt(@TempDir Path dir) throws Exception {
        Path source = TestEpw.fullYear(dir.resolve("site.epw"), 38.72, -9.15, 0);
        StringBuffer errors = new StringBuffer();
        EPW epw = load(errors, source);
        assertTrue(epw.isEPW_READ(), errors.toString());
        Path copy = dir.resolve("out").resolve("copy.epw");
        // The "out" directory does not exist yet, so the save must create it for the copy and the
        // .stat file.
        epw.saveEPW(new StringBuffer(), errors, copy.toString());
        assertEquals("", errors.toString());
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(copy));
        // The summary's name comes from the copy's name with its extension changed to .stat.
        String stat = Files.readString(dir.resolve("out").resolve("copy.stat"));
        assertTrue(stat.contains("Monthly Statistics for Dry Bulb temperatures"), stat);
        assertTrue(stat.contains("Typical/Extreme Period Determination"), stat);
        // Degree-hours above 27 C, like the 20 C and 23 C rows: none in a Lisbon January.
        assertTrue(stat.contains("\tCDH base27C\t0\t"), stat);
    }

    @Test
    void aPeriodWrappingIntoALeapFebruaryReads(@TempDir Path dir) throws Exception {
        // Keeps the first seven header lines and replaces the eighth with a new data period.
        // December 1 to February 29 is 31 + 31 + 29 = 91 days, matching the 91 generated days.
        List<String> lines = TestEpw.text(38.72, -9.15, 0, 91, 0).lines().toList();
        StringBuilder text = new StringBuilder(String.join("\n", lines.subList(0, 7)))
                .append("\nDATA PERIODS,1,1,Data,Wednesday,12/ 1, 2/29\n");
        // Data records start after the eight header lines, so record r belongs to day (r - 8) /
        // 24.
        for (int r = 8; r < lines.size(); r++) {
            // Day 0 is 1999-12-01. Day 31 is 2000-01-01, day 62 is 2000-02-01 and day 90 is
            // 2000-02-29, which exists because 2000 is a leap year.
            LocalDate date = LocalDate.of(1999, 12, 1).plusDays((r - 8) / 24);
            // Rewrites only the leading year, month and day of each record; the generated text
            // always starts its records with 2001.
            text.append(lines.get(r).replaceFirst("^2001,\\d+,\\d+,",
                    date.getYear() + "," + date.getMonthValue() + "," + date.getDayOfMonth() + ",")).append('\n');
        }
        EpwReadResult read = new EpwReader().read(Files.writeString(dir.resolve("winter.epw"), text));
        assertFalse(read.hasErrors(), read.getIssues().toString());
        assertEquals(91 * 24, read.getTimeAxis().orElseThrow().size());
    }

    @Test
    void aMalformedRecordIsAnIssueAndOnlyAnUnparseableFileThrows(@TempDir Path dir) throws Exception {
        // Two days give 48 records after the eight header lines, so list index 20 is data record
        // 12.
        List<String> lines = TestEpw.text(38.72, -9.15, 0, 2, 0).lines().toList();
        String[] record = lines.get(20).split(",", -1);
        // Field 6 follows year, month, day, hour, minute and the flag string, so it is the
        // dry-bulb temperature; a word there cannot be parsed as a number.
        record[6] = "warm";
        Path file = dir.resolve("broken.epw");
        Files.writeString(file, String.join("\n", lines.subList(0, 20)) + "\n" + String.join(",", record) + "\n"
                + String.join("\n", lines.subList(21, lines.size())) + "\n");
        StringBuffer errors = new StringBuffer();
        EPW epw = load(errors, file);
        // The file as a whole parses, but the bad record keeps it from counting as read.
        assertTrue(epw.isEPW_PARSED());
        assertFalse(epw.isEPW_READ());
        assertTrue(errors.toString().contains("RECORD_MALFORMED"), errors.toString());
        // 48 - 1 = 47: the malformed record is dropped and the rest are kept.
        assertEquals(47, epw.getEpw_data_fields().size());

        Path notEpw = Files.writeString(dir.resolve("notes.epw"), "not a weather file\n");
        assertThrows(EpwParseException.class, () -> new EpwReader().read(notEpw));
        // The EPW constructor does not throw on such a file; it reports that nothing was parsed.
        assertFalse(load(new StringBuffer(), notEpw).isEPW_PARSED());
    }

    @Test
    void relaxedPolicyReadsUniformMinuteZeroAsHourNumberedEnds(@TempDir Path dir) throws Exception {
        // Rewrites minute 60 to 0 on every data record of the full year, so each hour is labelled
        // by its start minute.
        Path file = Files.writeString(dir.resolve("minute0.epw"), TestEpw.text(38.72, -9.15, 0, 365, 0)
                .replaceAll("(?m)^(2001,\\d+,\\d+,\\d+),60,", "$1,0,"));
        EpwReadResult strict = new EpwReader().read(file);
        assertTrue(strict.hasErrors());
        assertTrue(strict.getTimeAxis().isEmpty());
        // The relaxed view is derived from the strict result. The strict result keeps minute 0 and
        // its errors, while the view relabels minute 0 as 60 and gets a full 8760-hour time axis.
        EpwReadResult relaxed = EpwReader.processingView(strict, EpwInputTimePolicy.ALLOW_UNIFORM_HOURLY_LABELS);
        assertFalse(relaxed.hasErrors());
        assertTrue(EpwReader.hasHourlyLabelCompatibility(relaxed));
        assertEquals(8760, relaxed.getTimeAxis().orElseThrow().size());
        assertEquals(60, relaxed.getDataFields().get(0).getN5_minute());
        assertEquals(0, strict.getDataFields().get(0).getN5_minute());
        // readStrict throws on the same file instead of returning a result that carries issues.
        assertThrows(EpwParseException.class, () -> new EpwReader().readStrict(file));
    }
}
