/*
 * Reads distribution-manifest.json into a DistributionProfile. Member names follow the profile's
 * record components, except the generator, which uses the catalog's "climate-data-generator" key.
 * Scenarios and timeframes are built with ClimateScenario.of and ClimateTimeframe.of, never
 * through their parse or values methods, which read DistributionRuntime and would recurse. A
 * missing or mistyped member, and any value the records or factories reject (a bad trigger, a
 * malformed engine version), throws IOException.
 */
package fenravo.distribution;

import fenravo.json.SimpleJson;
import fenravo.scenario.ClimateScenario;
import fenravo.scenario.ClimateTimeframe;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stateless reader: both load overloads end in profile, and the stream overload turns every
 * IllegalArgumentException raised while the records and factories are built into IOException, so
 * callers handle a single checked exception type.
 */
public final class DistributionManifestLoader {
    private DistributionManifestLoader() {}

    /**
     * This overload opens and closes the file stream itself; the stream overload below reads to
     * the end of the document but leaves closing the stream to its caller, as DistributionRuntime
     * does with try-with-resources.
     */
    public static DistributionProfile load(Path manifestJson) throws IOException {
        try (InputStream in = Files.newInputStream(manifestJson)) {
            return load(in);
        }
    }

    public static DistributionProfile load(InputStream in) throws IOException {
        // The parsed document must itself be a JSON object; the label names the failing part in
        // SimpleJson's error.
        Map<String, Object> root = SimpleJson.object(SimpleJson.parse(in), "Distribution manifest");
        try {
            // IOExceptions from missing or mistyped members pass through unchanged; only
            // rejections by constructors and factories are caught below.
            return profile(root);
        } catch (IllegalArgumentException ex) {
            // The original exception stays as the cause, and its message is prefixed, so a
            // rejected scenario trigger reads as "Invalid distribution manifest: " followed by the
            // factory's message.
            throw new IOException("Invalid distribution manifest: " + ex.getMessage(), ex);
        }
    }

    private static DistributionProfile profile(Map<String, Object> root) throws IOException {
        // All six sections are fetched before any list is built, so a manifest missing, for
        // example, the engine section fails before a single scenario is parsed.
        Map<String, Object> source = SimpleJson.object(root.get("climateSource"), "climateSource");
        Map<String, Object> domain = SimpleJson.object(root.get("domain"), "domain");
        Map<String, Object> dataset = SimpleJson.object(root.get("dataset"), "dataset");
        Map<String, Object> generator = SimpleJson.object(root.get("climate-data-generator"), "climate-data-generator");
        Map<String, Object> branding = SimpleJson.object(root.get("branding"), "branding");
        Map<String, Object> engine = SimpleJson.object(root.get("engine"), "engine");

        List<ClimateScenario> scenarios = new ArrayList<>();
        // Scenarios are kept in array order; each element must be an object, its description may
        // be absent, and its order passes through the int range check below.
        for (Object item : SimpleJson.array(root.get("scenarios"), "scenarios")) {
            Map<String, Object> scenario = SimpleJson.object(item, "scenario");
            scenarios.add(ClimateScenario.of(
                    SimpleJson.string(scenario, "trigger", true),
                    SimpleJson.string(scenario, "displayName", true),
                    SimpleJson.string(scenario, "description", false),
                    integer(scenario, "order")));
        }
        List<ClimateTimeframe> timeframes = new ArrayList<>();
        // Timeframe years and order use the same range check, so a year too large for an int fails
        // as IOException instead of silently wrapping to a negative value.
        for (Object item : SimpleJson.array(root.get("timeframes"), "timeframes")) {
            Map<String, Object> timeframe = SimpleJson.object(item, "timeframe");
            timeframes.add(ClimateTimeframe.of(
                    SimpleJson.string(timeframe, "trigger", true),
                    SimpleJson.string(timeframe, "displayName", true),
                    integer(timeframe, "startYear"),
                    integer(timeframe, "endYear"),
                    integer(timeframe, "order")));
        }

        // Arguments follow the component order of DistributionProfile; gridDomain and
        // testedVersion are read as optional, and both grid spacings fall back to 0 through
        // decimal.
        return new DistributionProfile(
                SimpleJson.string(root, "id", true),
                SimpleJson.string(root, "name", true),
                SimpleJson.string(root, "shortName", true),
                SimpleJson.string(root, "version", true),
                SimpleJson.string(root, "displayVersion", true),
                SimpleJson.string(root, "status", true),
                SimpleJson.string(root, "artifactBaseName", true),
                new ClimateSourceProfile(
                        SimpleJson.string(source, "framework", true),
                        SimpleJson.string(source, "cmipGeneration", true),
                        SimpleJson.string(source, "downscalingFramework", true),
                        SimpleJson.string(source, "displayLabel", true)),
                new DomainProfile(
                        SimpleJson.string(domain, "type", true),
                        SimpleJson.string(domain, "region", true),
                        SimpleJson.string(domain, "gridDomain", false),
                        decimal(domain, "nominalGridSpacingDegrees"),
                        decimal(domain, "approximateGridSpacingKm")),
                new DatasetProfile(
                        SimpleJson.string(dataset, "id", true),
                        SimpleJson.string(dataset, "version", true)),
                new ClimateDataGeneratorProfile(
                        SimpleJson.string(generator, "name", true),
                        SimpleJson.string(generator, "version", true)),
                new BrandingProfile(
                        SimpleJson.string(branding, "icon23", true),
                        SimpleJson.string(branding, "icon50", true),
                        SimpleJson.string(branding, "icon100", true),
                        SimpleJson.string(branding, "icon200", true),
                        SimpleJson.string(branding, "icon500", true),
                        SimpleJson.string(branding, "windowIcon", true)),
                SimpleJson.string(root, "scenarioFamily", true),
                scenarios,
                timeframes,
                integer(root, "referenceStartYear"),
                integer(root, "referenceEndYear"),
                new EngineCompatibility(
                        SimpleJson.string(engine, "minimumVersion", true),
                        SimpleJson.string(engine, "testedVersion", false)));
    }

    private static int integer(Map<String, Object> object, String key) throws IOException {
        long value = SimpleJson.longValue(object, key);
        // Casting to int and back detects overflow: 2050 survives unchanged, while 3000000000
        // becomes -1294967296 and no longer equals the long value, so it is rejected.
        if (value != (int) value) throw new IOException("Field " + key + " is out of range");
        return (int) value;
    }

    /** An absent spacing is 0, which DomainProfile treats as unknown. */
    private static double decimal(Map<String, Object> object, String key) throws IOException {
        Object value = object.get(key);
        if (value == null) return 0.0;
        // Any JSON number is accepted and widened, so an integer 1 gives 1.0; a spacing written as
        // text, such as "0.1", is rejected rather than parsed.
        if (!(value instanceof Number number)) throw new IOException("Field " + key + " must be a number");
        return number.doubleValue();
    }
}
