/*
 * Audits the photometric columns N16–N19 of a generated EPW and stages two companion artifacts in
 * the output transaction. The first is a CSV that lists each problem row with its full physical
 * value. The second is a JSON metadata file with per-column status and calculation-state counts,
 * checksums, and raw encoding counts read back from the source file and the staged weather file.
 * sourceCounts re-decodes an EPW file and classifies the encoded text values, independently of the
 * in-memory rows.
 */
package fenravo.epw;

import fenravo.audit.AuditChecksum;
import fenravo.json.JsonOutput;
import fenravo.output.ArtifactNames;
import fenravo.output.GenerationOutputTransaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PhotometricAudit {
    private PhotometricAudit() {}
    /**
     * The staged weather file must already be written, because its checksum and encoded counts are
     * read from disk here.
     */
    public static void stage(GenerationOutputTransaction tx, EPW epw, Path output, Path stagedWeather,
                             Path directory, Path source) throws IOException {
        LinkedHashMap<String, Object> counts = new LinkedHashMap<>(), states = new LinkedHashMap<>();
        StringBuilder csv = new StringBuilder("record,year,month,day,hour,minute,field,physical_value,units,reason,calculation_state\n");
        for (EpwField field : EpwField.values()) {
            int c = field.columnNumber();
            // Only columns 16 to 19 are photometric.
            if (!PhotometricEncoding.isPhotometric(c)) continue;
            LinkedHashMap<String, Integer> fieldCounts = new LinkedHashMap<>();
            LinkedHashMap<String, Integer> fieldStates = new LinkedHashMap<>();
            for (int i = 0; i < epw.getEpw_data_fields().size(); i++) {
                EPW_Data_Fields row = epw.getEpw_data_fields().get(i);
                Float v = field.get(row);
                // Classification uses the unrounded in-memory value, so a value that encodes as
                // missing is still reported with its real magnitude.
                String status = PhotometricEncoding.classifyPhysical(c, v);
                fieldCounts.merge(status, 1, Integer::sum);
                String state = row.getPhotometryCalculationState(c);
                fieldStates.merge(state, 1, Integer::sum);
                // Because && binds tighter than ||, unrepresentable and invalid values are always
                // listed. Missing values are listed only when their state is not
                // NOT_RECONSTRUCTED.
                if (status.equals("UNREPRESENTABLE_CALCULATED_VALUE") || status.equals("INVALID_PHYSICAL_VALUE")
                    || status.equals("MISSING_INPUT_OR_UNCOMPUTED")
                        && !state.equals("NOT_RECONSTRUCTED"))
                    csv.append(i + 1).append(',').append(row.getN1_year()).append(',').append(row.getN2_month())
                            .append(',').append(row.getN3_day()).append(',').append(row.getN4_hour())
                            .append(',').append(row.getN5_minute()).append(',').append('N').append(c)
                            .append(',').append(v).append(',').append(field.units()).append(',')
                            .append(status).append(',').append(state).append('\n');
            }
            counts.put("N" + c, fieldCounts);
            states.put("N" + c, fieldStates);
        }
        Path supplemental = ArtifactNames.companion(directory, output.getFileName().toString(), ".photometry.csv");
        // The CSV is staged before the JSON, which embeds its hash and file name.
        Files.writeString(tx.stage(supplemental), csv.toString());
        LinkedHashMap<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("schema", "fwg-photometric-encoding-v2");
        metadata.put("outputPath", output.toAbsolutePath().toString());
        metadata.put("outputSha256", AuditChecksum.sha256(stagedWeather));
        metadata.put("sourcePath", source == null ? null : source.toAbsolutePath().toString());
        metadata.put("sourceSha256", AuditChecksum.sha256(source));
        metadata.put("n19PhysicalUnit", "cd/m2");
        metadata.put("n19ScaleFactor", 1);
        metadata.put("n19MissingThreshold", 9999);
        metadata.put("illuminanceMissingThreshold", 999900);
        metadata.put("policy", "Retain existing FWG physical units; no assumed tens conversion. Round to EPW precision, encode unrepresentable values as canonical missing, retain full physical values in the companion CSV. Missing encoding is not a physical cap.");
        metadata.put("counts", counts);
        metadata.put("calculationStates", states);
        // Counting both files shows how encoded values compare before and after generation.
        metadata.put("sourceEncodingCounts", sourceCounts(source));
        metadata.put("outputEncodingCounts", sourceCounts(stagedWeather));
        metadata.put("supplementaryFile", supplemental.getFileName().toString());
        // The hash covers the exact CSV string that was staged, in UTF-8.
        metadata.put("supplementarySha256", shaText(csv.toString()));
        Files.writeString(tx.stage(ArtifactNames.companion(directory, output.getFileName().toString(), ".photometry-audit.json")),
                JsonOutput.write(metadata) + "\n");
    }
    private static String shaText(String s) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); } }
    /**
     * Returns an empty map when the path is null or not a regular file, so a missing source gives
     * empty counts rather than an error.
     */
    public static Map<String, Object> sourceCounts(Path source) throws IOException {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (source == null || !Files.isRegularFile(source)) return out;
        LinkedHashMap<Integer, Map<String, Integer>> all = new LinkedHashMap<>();
        // Insertion order fixes the JSON keys as N16 through N19, and every column is present even
        // when no rows are counted.
        for (int c = 16; c <= 19; c++) all.put(c, new LinkedHashMap<>());
        String text;
        try {
            text = new EpwTextDecoder().decode(source, Files.readAllBytes(source)).text();
        } catch (EpwParseException ex) {
            throw new IOException("Cannot decode source EPW for photometry audit: " + ex.getMessage(), ex);
        }
        try (BufferedReader reader = new BufferedReader(new StringReader(text))) {
            // Skips the eight EPW header lines without checking their content.
            for (int i = 0; i < 8; i++) reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                // Rows that are blank or do not have exactly 35 fields are skipped silently.
                if (line.isBlank()) continue;
                String[] f = line.split(",", -1);
                if (f.length != 35) continue;
                for (int c = 16; c <= 19; c++) {
                    String status;
                    // Tokens that fail to parse, such as empty fields, are counted as
                    // INVALID_NONNUMERIC instead of aborting.
                    try { status = PhotometricEncoding.classifyEncoded(c, Double.parseDouble(f[c])); }
                    catch (NumberFormatException ex) { status = "INVALID_NONNUMERIC"; }
                    all.get(c).merge(status, 1, Integer::sum);
                }
            }
        }
        all.forEach((k, v) -> out.put("N" + k, v)); return out;
    }
}
