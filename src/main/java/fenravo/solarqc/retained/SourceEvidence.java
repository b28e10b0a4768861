package fenravo.solarqc.retained;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Non-blocking evidence about source conventions and exact preserved source strings. Visibility unit errors are advisory because the ordinary numeric range cannot safely
 * distinguish a metres-to-kilometres mistake from an uncertain provider or observed value.
 */
public final class SourceEvidence {
    private SourceEvidence() {}

    /** Records provider-data questions that require confirmation but are not automatic proof of corruption. */
    public static List<Map<String, Object>> advisories(RetainedData data, String filename) {
        // count and maximum cover only column 24 values strictly between 1000 and 9999, so 9999
        // itself is left out; maximum can start at 0 because any counted value exceeds 1000.
        List<Map<String, Object>> out = new ArrayList<>(); int count = 0; double maximum = 0;
        for (RetainedData.Row row : data.rows) { double v = RetainedData.number(row.fields()[24]); if (Double.isFinite(v) && v > 1000 && v < 9999) { count++; maximum = Math.max(maximum, v); } }
        if (count > 0) out.add(Evidence.map("code", "VISIBILITY_UNIT_REVIEW", "severity", "advisory", "blocking", false, "message",
                count + " source visibility values exceed 1,000 km. Confirm provider units; a metres-to-kilometres conversion error is a possible explanation. No conversion is applied.",
                "evidence", Evidence.map("field", "N24", "expectedUnits", "km", "count", count, "maximum", maximum, "explanationConfirmed", false)));
        // The first row's value is the candidate constant; an empty dataset gives NaN, which fails
        // every later comparison.
        double constant = data.rows.isEmpty() ? Double.NaN : RetainedData.number(data.rows.get(0).fields()[24]);
        // Runs only when no value exceeded 1000 and at least 48 rows exist, and needs every row to
        // equal the first value inside (100, 9999); a blank field parses to NaN, never equals, and
        // so one blank row cancels the advisory.
        if (count == 0 && data.rows.size() >= 48 && constant > 100 && constant < 9999 && data.rows.stream()
                .allMatch(r -> RetainedData.number(r.fields()[24]) == constant)) out.add(Evidence.map("code", "CONSTANT_VISIBILITY_REVIEW", "severity", "advisory",
                "blocking", false, "message", "All " + data.rows.size() + " records report visibility " + constant + " km. Confirm whether this is an observation or a provider placeholder; values are retained.",
                "evidence", Evidence.map("field", "N24", "expectedUnits", "km", "count", data.rows.size(), "constantValue", constant, "explanationConfirmed", false)));
        Matcher nominal = Pattern.compile("TMYx\\.(\\d{4})-(\\d{4})", Pattern.CASE_INSENSITIVE).matcher(filename);
        Matcher declared = Pattern.compile("Period of Record\\s*=\\s*(\\d{4})\\s*-\\s*(\\d{4})", Pattern.CASE_INSENSITIVE).matcher(data.headers.get(5));
        // An advisory is added only when both spans are found and either year differs; a span
        // missing on either side adds nothing.
        if (nominal.find() && declared.find() && (!nominal.group(1).equals(declared.group(1)) || !nominal.group(2).equals(declared.group(2))))
            out.add(Evidence.map("code", "SOURCE_PERIOD_REVIEW", "severity", "advisory", "blocking", false, "message",
                    "Filename period " + nominal.group(1) + "-" + nominal.group(2) + " differs from COMMENTS 1 period " + declared.group(1) + "-" + declared.group(2) + ". Confirm the baseline with the provider; both are preserved.",
                    "evidence", Evidence.map("nominalFilenamePeriod", nominal.group(1) + "-" + nominal.group(2), "declaredPeriodOfRecord", declared.group(1) + "-" + declared.group(2), "independentlyVerified", false)));
        // Returns an unmodifiable copy, empty when no advisory applies.
        return List.copyOf(out);
    }

    /** Validity and missing-value evidence for EPW N17–N20 exactly as provided in {@code data}. */
    public static Map<String, Object> photometry(RetainedData data) { return photometry(data, "source before modelling or rounding"); }

    /** Per-field valid, missing and invalid counts. */
    public static Map<String, Object> photometry(RetainedData data, String basis) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int column = 16; column <= 19; column++) {
            // Columns 16–18 treat values from 999900 up as missing, column 19 values from 9999 up.
            int valid = 0, missing = 0, invalid = 0; double threshold = column == 19 ? 9999 : 999900;
            for (RetainedData.Row row : data.rows) {
                double v = RetainedData.number(row.fields()[column]);
                // Categories are exclusive and tested in order: finite and at or above the
                // threshold is missing, finite and non-negative below it is valid, and NaN or
                // negative is invalid; so 999999 in column 16 is missing while -5 and a blank
                // field are invalid.
                if (Double.isFinite(v) && v >= threshold) missing++; else if (Double.isFinite(v) && v >= 0) valid++; else invalid++;
            }
            // The key uses the zero-based column index, so column 16 is stored as n16.
            fields.put("n" + column, Evidence.map("validCount", valid, "missingCount", missing, "invalidCount", invalid,
                    "missingThreshold", threshold));
        }
        return Evidence.map("basis", basis, "recordCount", data.rows.size(), "fields", fields,
                "missingInterpretation", "Unavailable under EPW missing-value rules, including values at or above the field threshold.");
    }

    /**
     * Deterministically encodes a physical N17–N20 value for output. Unrepresentable or invalid retained values become the EPW unavailable-data sentinel; valid
     * values are rounded to the nearest integer.
     */
    public static String solarToken(int column, String raw) {
        double value = RetainedData.number(raw);
        // Columns 16–18 pair the 999900 threshold with the 999999 sentinel; any other column uses
        // 9999 for both.
        double threshold = column >= 16 && column <= 18 ? 999900 : 9999;
        String missing = column >= 16 && column <= 18 ? "999999" : "9999";
        // Blank, unparseable, negative and already-missing values all become the sentinel.
        if (!Double.isFinite(value) || value < 0 || value >= threshold) return missing;
        // Halves round up, so 2.5 gives 3 and 2.49 gives 2.
        long rounded = (long) Math.floor(value + 0.5);
        // Rounding can reach the threshold: 999899.6 in column 16 rounds to 999900 and is written
        // as 999999 instead.
        return rounded >= threshold ? missing : Long.toString(rounded);
    }

    /** Auditable field-level crosswalk. Both the exact raw token and normalised status are retained. */
    public static String photometryCsv(RetainedData source, RetainedData output, boolean approved) {
        StringBuilder csv = new StringBuilder("record,field,source_raw_token,source_status,physical_value,encoded_output,output_basis,exportApproved,output_status\n");
        // output must have at least as many rows as source, since record i is read from both; one
        // CSV line is written per record and column, with a 1-based record number.
        for (int i = 0; i < source.rows.size(); i++) for (int c = 16; c <= 19; c++) {
            String raw = source.rows.get(i).fields()[c]; double v = RetainedData.number(raw); double threshold = c == 19 ? 9999 : 999900;
            // The source status uses the same thresholds and category order as photometry.
            String status = Double.isFinite(v) && v >= 0 && v < threshold ? "VALID" : Double.isFinite(v) && v >= threshold ? "INPUT_MISSING_RANGE" : "INVALID_INPUT";
            String encoded = output == null ? "" : output.rows.get(i).fields()[c];
            // NO_OUTPUT when no output view is given; an invalid or missing source keeps its
            // source status; a valid source whose output token parses at or above the threshold,
            // such as the sentinel from solarToken, is UNREPRESENTABLE_RETAINED_VALUE.
            String outputStatus = output == null ? "NO_OUTPUT" : !(Double.isFinite(v) && v >= 0 && v < threshold) ? status
                    : RetainedData.number(encoded) >= threshold ? "UNREPRESENTABLE_RETAINED_VALUE" : "VALID";
            // Only the raw source token is quoted; physical_value is empty unless the source is
            // valid, and output_basis is always retained.
            csv.append(i + 1).append(",N").append(c).append(',').append(quote(raw)).append(',').append(status).append(',')
                    .append(Double.isFinite(v) && v >= 0 && v < threshold ? Double.toString(v) : "").append(',')
                    .append(output == null ? "" : output.rows.get(i).fields()[c]).append(",retained,").append(approved).append(',')
                    .append(outputStatus).append('\n');
        }
        return csv.toString();
    }
    /**
     * Doubling embedded quotes inside surrounding quotes keeps a raw token that holds commas or
     * quotes in one CSV field.
     */
    private static String quote(String s) { return "\"" + s.replace("\"", "\"\"") + "\""; }
}
