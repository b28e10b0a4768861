/*
 * STAND-IN: this program writes a SYNTHETIC climate-model data set. Its numbers come from the
 * formula below, not from any climate model, and must never be used for design or research.
 * Real model data cannot be shipped with the source; this set only lets the program, its
 * validators and its tests run end to end.
 *
 * Usage (from the repository root, JDK 17 or later, no other dependency):
 *
 *     java stubs/climate-data/SyntheticClimateData.java <outdir> [--distribution-manifest <file>]
 *
 * It writes, in the climate-resource schema 1.4 layout that fenravo.climate.ClimateModelRegistry,
 * fenravo.io.ClasspathClimateModelRepository, ClimateModelManifestValidator,
 * ClimateVariableFileValidator, ClimateVariableMaskFile and the two acceptance validators read:
 *
 *     <outdir>/climate-model-catalog.json
 *     <outdir>/<ID>/model-manifest.json       (with the "variables" block the validators check)
 *     <outdir>/<ID>/<ID>.zip                  (variable files, mask, package-identity.json,
 *                                              checksums.sha256; fixed entry times)
 *     <outdir>/<ID>/<ID>.zip.sha256
 *     <outdir>/<ID>/<ID>-grid.csv             (the external grid)
 *     <outdir>/distribution-manifest.json     (only with --distribution-manifest: a copy of the
 *                                              given file, so the catalog sits beside it as
 *                                              fenravo.build.DistributionArtifactPackager needs)
 *
 * for the models SYNA and SYNB, both ensemble-eligible, on small rectilinear latitude/longitude
 * grids over Iberia that contain Lisbon (38.7 N, 9.1 W) and Madrid (40.4 N, 3.7 W):
 *
 *     SYNA: longitudes -12, -8, -4, 0, 4 and latitudes 35, 40, 45 (5 x 3 points); snow depth
 *           (snd, snd-sd) is masked at the Atlantic point (-12, 45)
 *     SYNB: longitudes -13, -7, -1, 5 and latitudes 34, 38, 42, 46 (4 x 4 points); no mask
 *
 * Dataset version "synthetic-1", climate-data-generator "fenravo-synthetic-climate-data" 1.0,
 * scenarios ssp126, ssp245, ssp370, ssp585 and timeframes 2050, 2080; the distribution manifest
 * must name the same. The same arguments give the same bytes on every run.
 *
 * Formula. For month m (1..12), grid point longitude lon and latitude lat, scenario s, timeframe
 * t and model factor k (SYNA 1.0, SYNB 1.2):
 *
 *     W(s, t)  warming in degrees C:      ssp126  ssp245  ssp370  ssp585
 *                              2050:       1.2     1.6     1.8     2.2
 *                              2080:       1.4     2.4     3.3     4.2
 *     season = cos(2 pi (m - 7) / 12)                (+1 in July, -1 in January)
 *     place  = 1 + 0.01 (lat - 40) + 0.005 (lon + 4)
 *     T      = W(s, t) k place (1 + 0.25 season)
 *
 *     tas = T              tasmax = 1.1 T            tasmin = 0.9 T           (degrees C, added)
 *     pr  = 1 - 0.03 T (1.5 + season)                                         (ratio)
 *     rsds = 1.5 T   (W/m2, added)     clt = -0.8 T   (percentage points, added)
 *     snd = 1 - 0.1 T                                                         (ratio)
 *     huss = 0.0005 T  (kg/kg, added)  psl = -0.1 T season   (hPa, added)
 *     sfcWind = 1 - 0.01 T season                                             (ratio)
 *
 *     <v>-sd = floor(v) + 0.15 |change(v)|, where change is the value itself, or the value
 *     minus 1 for the ratios, and floor is 0.3 for tas, tasmax and tasmin, 0.05 for pr and snd,
 *     1.0 for rsds and clt, 0.0001 for huss, 0.2 for psl and 0.02 for sfcWind.
 *
 * Every value is finite and the ratios stay between 0.3 and 1.1; masked cells hold the formula
 * value too. Values are written with four decimals (six for huss).
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.DoubleBinaryOperator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SyntheticClimateData {

    static final String SCHEMA = "1.4";
    static final String RESOURCE_VERSION = "synthetic-1";
    static final String GENERATOR_NAME = "fenravo-synthetic-climate-data";
    static final String GENERATOR_VERSION = "1.0";
    static final String[] SCENARIOS = {"ssp126", "ssp245", "ssp370", "ssp585"};
    static final String[] TIMEFRAMES = {"2050", "2080"};
    static final double[][] WARMING = {{1.2, 1.4}, {1.6, 2.4}, {1.8, 3.3}, {2.2, 4.2}};
    static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2020, 1, 1, 0, 0);
    static final String ROW_ORDER =
            "native-x-fastest, then native-y; geographic longitude normalized to [-180,180)";

    /** A central variable: how it follows from T and the season, and its spread floor. */
    record Variable(String abbreviation, boolean ratio, double sdFloor, int decimals,
                    DoubleBinaryOperator value) {
        double change(double t, double season) {
            double v = value.applyAsDouble(t, season);
            return ratio ? v - 1.0 : v;
        }
    }

    static final List<Variable> VARIABLES = List.of(
            new Variable("tas", false, 0.3, 4, (t, s) -> t),
            new Variable("tasmax", false, 0.3, 4, (t, s) -> 1.1 * t),
            new Variable("tasmin", false, 0.3, 4, (t, s) -> 0.9 * t),
            new Variable("pr", true, 0.05, 4, (t, s) -> 1.0 - 0.03 * t * (1.5 + s)),
            new Variable("rsds", false, 1.0, 4, (t, s) -> 1.5 * t),
            new Variable("clt", false, 1.0, 4, (t, s) -> -0.8 * t),
            new Variable("snd", true, 0.05, 4, (t, s) -> 1.0 - 0.1 * t),
            new Variable("huss", false, 0.0001, 6, (t, s) -> 0.0005 * t),
            new Variable("psl", false, 0.2, 4, (t, s) -> -0.1 * t * s),
            new Variable("sfcWind", true, 0.02, 4, (t, s) -> 1.0 - 0.01 * t * s));

    /** Masked cells are given as zero-based x, y index pairs. */
    record Model(String id, String displayName, double factor, double[] longitudes,
                 double[] latitudes, List<String> maskedVariables, int[][] maskedCells) {
        int numX() {
            return longitudes.length;
        }

        int numY() {
            return latitudes.length;
        }

        int records() {
            return numX() * numY();
        }

        boolean masked(int x, int y) {
            for (int[] cell : maskedCells) {
                if (cell[0] == x && cell[1] == y) {
                    return true;
                }
            }
            return false;
        }

        String maskFile() {
            return id + "-mask-" + maskedVariables.get(0) + ".csv";
        }

        String maskId() {
            return id + "-" + maskedVariables.get(0);
        }
    }

    static final List<Model> MODELS = List.of(
            new Model("SYNA", "Synthetic model A (stand-in data)", 1.0,
                    new double[] {-12, -8, -4, 0, 4}, new double[] {35, 40, 45},
                    List.of("snd"), new int[][] {{0, 2}}),
            new Model("SYNB", "Synthetic model B (stand-in data)", 1.2,
                    new double[] {-13, -7, -1, 5}, new double[] {34, 38, 42, 46},
                    List.of(), new int[0][]));

    public static void main(String[] args) throws IOException {
        Path out = null;
        Path distributionManifest = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--distribution-manifest") && i + 1 < args.length) {
                distributionManifest = Path.of(args[++i]);
            } else if (out == null && !args[i].startsWith("--")) {
                out = Path.of(args[i]);
            } else {
                out = null;
                break;
            }
        }
        if (out == null) {
            System.err.println("Usage: java stubs/climate-data/SyntheticClimateData.java <outdir>"
                    + " [--distribution-manifest <file>]");
            System.exit(2);
        }
        write(out, distributionManifest);
        System.out.println("Synthetic (stand-in) climate data set " + RESOURCE_VERSION + " with "
                + MODELS.size() + " models written to " + out.toAbsolutePath().normalize());
    }

    static void write(Path out, Path distributionManifest) throws IOException {
        Files.createDirectories(out);
        List<Object> catalogModels = new ArrayList<>();
        for (Model model : MODELS) {
            Path directory = out.resolve(model.id());
            clearDirectory(directory);
            Files.createDirectories(directory);
            byte[] manifest = writeModel(model, directory);
            catalogModels.add(object(
                    "id", model.id(),
                    "directory", model.id(),
                    "manifest", model.id() + "/model-manifest.json",
                    "manifestSha256", sha256(manifest)));
        }
        Map<String, Object> catalog = object(
                "schemaVersion", SCHEMA,
                "resourceVersion", RESOURCE_VERSION,
                "climate-data-generator", generator(),
                "models", catalogModels);
        Files.writeString(out.resolve("climate-model-catalog.json"), json(catalog), StandardCharsets.UTF_8);
        if (distributionManifest != null) {
            Files.copy(distributionManifest, out.resolve("distribution-manifest.json"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Writes the grid, archive, sidecar and manifest of one model and returns the manifest bytes. */
    static byte[] writeModel(Model model, Path directory) throws IOException {
        String gridName = model.id() + "-grid.csv";
        byte[] grid = gridFile(model);
        Files.write(directory.resolve(gridName), grid);

        // Archive members by name; TreeMap keeps the archive order and checksum list sorted.
        TreeMap<String, byte[]> members = new TreeMap<>();
        List<Object> variables = new ArrayList<>();
        for (Variable variable : VARIABLES) {
            int maskedPoints = model.maskedVariables().contains(variable.abbreviation())
                    ? model.maskedCells().length : 0;
            List<Object> files = new ArrayList<>();
            for (int s = 0; s < SCENARIOS.length; s++) {
                for (int t = 0; t < TIMEFRAMES.length; t++) {
                    String prefix = model.id() + "-" + SCENARIOS[s] + "-" + TIMEFRAMES[t] + "-"
                            + variable.abbreviation();
                    members.put(prefix + ".csv", variableFile(model, variable, WARMING[s][t], false));
                    members.put(prefix + "-sd.csv", variableFile(model, variable, WARMING[s][t], true));
                    files.add(object(
                            "scenario", SCENARIOS[s],
                            "timeframe", TIMEFRAMES[t],
                            "structurallyMaskedPoints", maskedPoints,
                            "central", prefix + ".csv",
                            "spread", prefix + "-sd.csv"));
                }
            }
            Map<String, Object> entry = object(
                    "variable", variable.abbreviation(),
                    "baselineStructurallyMaskedPoints", maskedPoints);
            if (maskedPoints > 0) {
                entry.put("variableMaskId", model.maskId());
            }
            entry.put("files", files);
            variables.add(entry);
        }
        List<Object> masks = new ArrayList<>();
        if (!model.maskedVariables().isEmpty()) {
            byte[] mask = maskFile(model);
            members.put(model.maskFile(), mask);
            List<Object> maskVariables = new ArrayList<>();
            for (String abbreviation : model.maskedVariables()) {
                maskVariables.add(abbreviation);
                maskVariables.add(abbreviation + "-sd");
            }
            masks.add(object(
                    "id", model.maskId(),
                    "variables", maskVariables,
                    "file", model.maskFile(),
                    "format", "INDEXED_VALIDITY_CSV",
                    "bytes", mask.length,
                    "sha256", sha256(mask),
                    "recordCount", model.records(),
                    "invalidCount", model.maskedCells().length,
                    "invariantAcrossScenariosAndTimeframes", true));
        }
        Map<String, Object> externalGrid = object(
                "file", gridName, "sha256", sha256(grid), "bytes", grid.length);
        members.put("package-identity.json", json(object(
                "modelId", model.id(),
                "schemaVersion", SCHEMA,
                "resourceVersion", RESOURCE_VERSION,
                "archiveFile", model.id() + ".zip",
                "externalGrid", externalGrid)).getBytes(StandardCharsets.UTF_8));
        StringBuilder checksums = new StringBuilder();
        for (Map.Entry<String, byte[]> member : members.entrySet()) {
            checksums.append(sha256(member.getValue())).append("  ").append(member.getKey()).append('\n');
        }
        members.put("checksums.sha256", checksums.toString().getBytes(StandardCharsets.UTF_8));

        byte[] archive = zip(members);
        String archiveName = model.id() + ".zip";
        Files.write(directory.resolve(archiveName), archive);
        Files.writeString(directory.resolve(archiveName + ".sha256"),
                sha256(archive) + "  " + archiveName + "\n", StandardCharsets.US_ASCII);

        List<Object> inventory = new ArrayList<>();
        for (Map.Entry<String, byte[]> member : members.entrySet()) {
            inventory.add(object(
                    "name", member.getKey(),
                    "bytes", member.getValue().length,
                    "sha256", sha256(member.getValue())));
        }
        List<Object> periods = new ArrayList<>();
        for (String timeframe : TIMEFRAMES) {
            periods.add(object("timeframe", timeframe));
        }
        Map<String, Object> manifest = object(
                "schemaVersion", SCHEMA,
                "resourceVersion", RESOURCE_VERSION,
                "climate-data-generator", generator(),
                "modelId", model.id(),
                "displayName", model.displayName(),
                "variantLabel", "r1i1p1f1",
                "gridLabel", "gn",
                "ensembleEligible", true,
                "productType", "GCM",
                "components", object("gcm", model.id()),
                "capabilities", List.of("CLASSIC_MONTHLY"),
                "scenarios", List.of((Object[]) SCENARIOS),
                "futurePeriods", periods,
                "archive", object(
                        "file", archiveName,
                        "checksumFile", archiveName + ".sha256",
                        "bytes", archive.length,
                        "sha256", sha256(archive),
                        "packageIdentityFile", "package-identity.json",
                        "internalChecksumsFile", "checksums.sha256"),
                "grid", object(
                        "numX", model.numX(),
                        "numY", model.numY(),
                        "file", gridName,
                        "format", "CSV",
                        "sha256", sha256(grid),
                        "bytes", grid.length,
                        "recordCount", model.records(),
                        "indexing", "zero-based",
                        "rowOrder", ROW_ORDER,
                        "coordinateReference", object(
                                "topology", "RECTILINEAR_GEOGRAPHIC",
                                "mappingName", "latitude_longitude",
                                "mappingVariable", "",
                                "nativeCoordinates", object(
                                        "x", coordinate("lon", model.numX()),
                                        "y", coordinate("lat", model.numY())),
                                "geographicCoordinates", object(
                                        "dimensionality", "ONE_DIMENSIONAL_AXES",
                                        "longitude", coordinate("lon", model.numX()),
                                        "latitude", coordinate("lat", model.numY())),
                                "projectionParameters", object())));
        if (!masks.isEmpty()) {
            manifest.put("variableMasks", masks);
        }
        manifest.put("files", inventory);
        manifest.put("variables", variables);
        byte[] bytes = json(manifest).getBytes(StandardCharsets.UTF_8);
        Files.write(directory.resolve("model-manifest.json"), bytes);
        return bytes;
    }

    /** Header numX,numY,xStep,yStep, then xIndex,yIndex,longitude,latitude with x fastest. */
    static byte[] gridFile(Model model) {
        StringBuilder text = new StringBuilder();
        text.append(model.numX()).append(',').append(model.numY()).append(',')
                .append(number(model.longitudes()[1] - model.longitudes()[0], 1)).append(',')
                .append(number(model.latitudes()[1] - model.latitudes()[0], 1)).append('\n');
        for (int y = 0; y < model.numY(); y++) {
            for (int x = 0; x < model.numX(); x++) {
                text.append(x).append(',').append(y).append(',')
                        .append(number(model.longitudes()[x], 1)).append(',')
                        .append(number(model.latitudes()[y], 1)).append('\n');
            }
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** One row per grid record in grid order: xIndex,yIndex and the twelve monthly values. */
    static byte[] variableFile(Model model, Variable variable, double warming, boolean spread) {
        StringBuilder text = new StringBuilder();
        for (int y = 0; y < model.numY(); y++) {
            for (int x = 0; x < model.numX(); x++) {
                double place = 1.0 + 0.01 * (model.latitudes()[y] - 40.0)
                        + 0.005 * (model.longitudes()[x] + 4.0);
                text.append(x).append(',').append(y);
                for (int month = 1; month <= 12; month++) {
                    double season = Math.cos(2.0 * Math.PI * (month - 7) / 12.0);
                    double t = warming * model.factor() * place * (1.0 + 0.25 * season);
                    double value = spread
                            ? variable.sdFloor() + 0.15 * Math.abs(variable.change(t, season))
                            : variable.value().applyAsDouble(t, season);
                    text.append(',').append(number(value, variable.decimals()));
                }
                text.append('\n');
            }
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** xIndex,yIndex,valid per record in grid order; 0 marks a masked cell. */
    static byte[] maskFile(Model model) {
        StringBuilder text = new StringBuilder();
        for (int y = 0; y < model.numY(); y++) {
            for (int x = 0; x < model.numX(); x++) {
                text.append(x).append(',').append(y).append(',')
                        .append(model.masked(x, y) ? '0' : '1').append('\n');
            }
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Flat, deflated, with one fixed local entry time so the bytes never change between runs. */
    static byte[] zip(Map<String, byte[]> members) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, byte[]> member : members.entrySet()) {
                ZipEntry entry = new ZipEntry(member.getKey());
                entry.setTimeLocal(ENTRY_TIME);
                zip.putNextEntry(entry);
                zip.write(member.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static Map<String, Object> coordinate(String axis, int size) {
        boolean lon = axis.equals("lon");
        return object(
                "name", axis,
                "standardName", lon ? "longitude" : "latitude",
                "units", lon ? "degrees_east" : "degrees_north",
                "axis", lon ? "X" : "Y",
                "dimensions", List.of(axis),
                "size", size);
    }

    static Map<String, Object> generator() {
        return object("name", GENERATOR_NAME, "version", GENERATOR_VERSION);
    }

    /** Fixed decimals with a '.' separator; a rounded negative zero is written as zero. */
    static String number(double value, int decimals) {
        String text = String.format(Locale.ROOT, "%." + decimals + "f", value);
        return text.matches("-0\\.?0*") ? text.substring(1) : text;
    }

    /** Only the previous output of this program is removed: the model directory is flat. */
    static void clearDirectory(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.toList()) {
                if (Files.isRegularFile(file)) {
                    Files.delete(file);
                }
            }
        }
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Alternating keys and values into an insertion-ordered map. */
    static Map<String, Object> object(Object... keysAndValues) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String json(Object value) {
        StringBuilder text = new StringBuilder();
        json(text, value, 0);
        return text.append('\n').toString();
    }

    /** Objects and lists of objects go on several lines; lists of plain values stay on one. */
    static void json(StringBuilder text, Object value, int level) {
        if (value instanceof Map<?, ?> map) {
            if (map.isEmpty()) {
                text.append("{}");
                return;
            }
            text.append("{\n");
            int i = 0;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                text.append("  ".repeat(level + 1));
                string(text, entry.getKey().toString());
                text.append(": ");
                json(text, entry.getValue(), level + 1);
                text.append(++i < map.size() ? ",\n" : "\n");
            }
            text.append("  ".repeat(level)).append('}');
        } else if (value instanceof List<?> list) {
            boolean nested = list.stream().anyMatch(item -> item instanceof Map || item instanceof List);
            if (!nested) {
                text.append('[');
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) {
                        text.append(", ");
                    }
                    json(text, list.get(i), level);
                }
                text.append(']');
                return;
            }
            text.append("[\n");
            for (int i = 0; i < list.size(); i++) {
                text.append("  ".repeat(level + 1));
                json(text, list.get(i), level + 1);
                text.append(i + 1 < list.size() ? ",\n" : "\n");
            }
            text.append("  ".repeat(level)).append(']');
        } else if (value instanceof String string) {
            string(text, string);
        } else {
            text.append(value);
        }
    }

    static void string(StringBuilder text, String value) {
        text.append('"');
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"' -> text.append("\\\"");
                case '\\' -> text.append("\\\\");
                case '\n' -> text.append("\\n");
                default -> {
                    if (c < 0x20) {
                        text.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        text.append(c);
                    }
                }
            }
        }
        text.append('"');
    }
}
