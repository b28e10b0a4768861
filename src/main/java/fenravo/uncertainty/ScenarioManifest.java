/*
 * Bundles everything recorded about one generated scenario run: runtime and thread settings,
 * baseline and output paths with their SHA-256 strings, the chosen models, scenario and timeframe,
 * uncertainty multipliers, spatial interpolation plans, signal summaries, and optional longwave,
 * solar QC and ground evidence. Each of the three shorter constructors fills in the trailing
 * optional evidence and delegates one step up, so every instance ends in the canonical compact
 * constructor. That constructor copies the maps and the monthly array, so a manifest shares none
 * of them with its caller. Evidence is added later through the with-methods, which build a new
 * manifest and leave the receiver unchanged.
 */
package fenravo.uncertainty;

import fenravo.functions.longwave.InfraredAudit;
import fenravo.models.ClimateVariable;
import fenravo.models.InterpolatedVariablesScenario;
import fenravo.models.SpatialInterpolationPlan;
import fenravo.morphing.MorphingMethod;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/// Provenance record of a generated scenario file.
public record ScenarioManifest(
        int schemaVersion,
        String applicationVersion,
        String javaRuntime,
        String operatingSystem,
        String climateDataSchema,
        String climateResourceSchema,
        String climateResourceVersion,
        int cpuThreads,
        int ioThreads,
        String outputLayout,
        String outputProfile,
        Path baselinePath,
        String baselineSha256,
        Path outputPath,
        String outputSha256,
        String climateModel,
        String climateModels,
        String scenario,
        String timeframe,
        MorphingMethod morphingMethod,
        UncertaintyVariant uncertaintyVariant,
        double sigmaMultiplier,
        double winterTemperatureSigmaMultiplier,
        double summerTemperatureSigmaMultiplier,
        String temperatureSpreadBasis,
        float[] monthlyTemperatureSigmaMultipliers,
        String decompositionModel,
        String illuminanceModel,
        SpatialInterpolationPlan spatialInterpolation,
        Map<ClimateVariable, SpatialInterpolationPlan> variableSpatialInterpolation,
        ScenarioSignalSummary centralSignal,
        ScenarioSignalSummary appliedSignal,
        InterpolatedVariablesScenario appliedMonthlySignal,
        InfraredAudit infrared,
        Map<String, Object> solarQcProvenance,
        Map<String, Object> groundProvenance) {

    /// Takes defensive copies of the evidence maps and the monthly multipliers.
    public ScenarioManifest {
        // The ground map is copied into a LinkedHashMap, which keeps the caller's iteration order,
        // and the copy is wrapped read-only. Because the copy is private, later edits to the
        // caller's map do not reach the manifest. Unlike the other maps here, this copy accepts
        // null keys and values. A null map itself fails with NullPointerException, so callers
        // without ground evidence pass an empty map, as the shorter constructors do.
        groundProvenance = Collections.unmodifiableMap(
                new LinkedHashMap<>(groundProvenance));
        // Map.copyOf yields an unmodifiable map that rejects null keys and values with
        // NullPointerException, so every solar QC entry must be non-null and the map itself must
        // not be null. Its iteration order is unspecified, so consumers cannot rely on the
        // caller's key order here, unlike the ground map.
        solarQcProvenance = Map.copyOf(solarQcProvenance);
        // A null array becomes an empty one, so the accessor never returns null. Otherwise the
        // array is cloned, so later writes by the caller to any of its entries do not alter the
        // stored multipliers.
        monthlyTemperatureSigmaMultipliers = monthlyTemperatureSigmaMultipliers == null
                ? new float[0] : monthlyTemperatureSigmaMultipliers.clone();
        // Only this map treats null as absent and replaces it with an empty map. A non-null map is
        // copied with Map.copyOf, so null keys or null plan values are still rejected with
        // NullPointerException.
        variableSpatialInterpolation = variableSpatialInterpolation == null
                ? Map.of() : Map.copyOf(variableSpatialInterpolation);
    }

    /// Creates a manifest without ground evidence.
    public ScenarioManifest(
            int schemaVersion,
            String applicationVersion,
            String javaRuntime,
            String operatingSystem,
            String climateDataSchema,
            String climateResourceSchema,
            String climateResourceVersion,
            int cpuThreads,
            int ioThreads,
            String outputLayout,
            String outputProfile,
            Path baselinePath,
            String baselineSha256,
            Path outputPath,
            String outputSha256,
            String climateModel,
            String climateModels,
            String scenario,
            String timeframe,
            MorphingMethod morphingMethod,
            UncertaintyVariant uncertaintyVariant,
            double sigmaMultiplier,
            double winterTemperatureSigmaMultiplier,
            double summerTemperatureSigmaMultiplier,
            String temperatureSpreadBasis,
            float[] monthlyTemperatureSigmaMultipliers,
            String decompositionModel,
            String illuminanceModel,
            SpatialInterpolationPlan spatialInterpolation,
            Map<ClimateVariable, SpatialInterpolationPlan> variableSpatialInterpolation,
            ScenarioSignalSummary centralSignal,
            ScenarioSignalSummary appliedSignal,
            InterpolatedVariablesScenario appliedMonthlySignal,
            InfraredAudit infrared,
            Map<String, Object> solarQcProvenance) {
        // Fills ground evidence with an empty map, which meets the compact constructor's
        // requirement that the ground map be non-null.
        this(schemaVersion, applicationVersion, javaRuntime, operatingSystem,
                climateDataSchema, climateResourceSchema, climateResourceVersion,
                cpuThreads, ioThreads, outputLayout, outputProfile, baselinePath,
                baselineSha256, outputPath, outputSha256, climateModel, climateModels,
                scenario, timeframe, morphingMethod, uncertaintyVariant,
                sigmaMultiplier, winterTemperatureSigmaMultiplier,
                summerTemperatureSigmaMultiplier, temperatureSpreadBasis,
                monthlyTemperatureSigmaMultipliers, decompositionModel,
                illuminanceModel, spatialInterpolation, variableSpatialInterpolation,
                centralSignal, appliedSignal, appliedMonthlySignal, infrared,
                solarQcProvenance, Map.of());
    }

    /// Creates a manifest without solar QC or ground evidence.
    public ScenarioManifest(
            int schemaVersion,
            String applicationVersion,
            String javaRuntime,
            String operatingSystem,
            String climateDataSchema,
            String climateResourceSchema,
            String climateResourceVersion,
            int cpuThreads,
            int ioThreads,
            String outputLayout,
            String outputProfile,
            Path baselinePath,
            String baselineSha256,
            Path outputPath,
            String outputSha256,
            String climateModel,
            String climateModels,
            String scenario,
            String timeframe,
            MorphingMethod morphingMethod,
            UncertaintyVariant uncertaintyVariant,
            double sigmaMultiplier,
            double winterTemperatureSigmaMultiplier,
            double summerTemperatureSigmaMultiplier,
            String temperatureSpreadBasis,
            float[] monthlyTemperatureSigmaMultipliers,
            String decompositionModel,
            String illuminanceModel,
            SpatialInterpolationPlan spatialInterpolation,
            Map<ClimateVariable, SpatialInterpolationPlan> variableSpatialInterpolation,
            ScenarioSignalSummary centralSignal,
            ScenarioSignalSummary appliedSignal,
            InterpolatedVariablesScenario appliedMonthlySignal,
            InfraredAudit infrared) {
        // Supplies an empty solar QC map and delegates to the constructor above, which then adds
        // the empty ground map. A call here therefore reaches the canonical constructor with both
        // evidence maps empty.
        this(schemaVersion, applicationVersion, javaRuntime, operatingSystem,
                climateDataSchema, climateResourceSchema, climateResourceVersion,
                cpuThreads, ioThreads, outputLayout, outputProfile, baselinePath,
                baselineSha256, outputPath, outputSha256, climateModel, climateModels,
                scenario, timeframe, morphingMethod, uncertaintyVariant,
                sigmaMultiplier, winterTemperatureSigmaMultiplier,
                summerTemperatureSigmaMultiplier, temperatureSpreadBasis,
                monthlyTemperatureSigmaMultipliers, decompositionModel,
                illuminanceModel, spatialInterpolation, variableSpatialInterpolation,
                centralSignal, appliedSignal, appliedMonthlySignal, infrared,
                Map.of());
    }

    /// Creates a manifest without longwave, solar QC or ground evidence.
    public ScenarioManifest(
            int schemaVersion,
            String applicationVersion,
            String javaRuntime,
            String operatingSystem,
            String climateDataSchema,
            String climateResourceSchema,
            String climateResourceVersion,
            int cpuThreads,
            int ioThreads,
            String outputLayout,
            String outputProfile,
            Path baselinePath,
            String baselineSha256,
            Path outputPath,
            String outputSha256,
            String climateModel,
            String climateModels,
            String scenario,
            String timeframe,
            MorphingMethod morphingMethod,
            UncertaintyVariant uncertaintyVariant,
            double sigmaMultiplier,
            double winterTemperatureSigmaMultiplier,
            double summerTemperatureSigmaMultiplier,
            String temperatureSpreadBasis,
            float[] monthlyTemperatureSigmaMultipliers,
            String decompositionModel,
            String illuminanceModel,
            SpatialInterpolationPlan spatialInterpolation,
            Map<ClimateVariable, SpatialInterpolationPlan> variableSpatialInterpolation,
            ScenarioSignalSummary centralSignal,
            ScenarioSignalSummary appliedSignal,
            InterpolatedVariablesScenario appliedMonthlySignal) {
        // Passes a null infrared audit; the compact constructor never checks this field, so null
        // is stored as is and means no longwave audit. The chain runs through the two constructors
        // above, so a manifest built here has infrared null and both evidence maps empty, ready
        // for the with-methods.
        this(schemaVersion, applicationVersion, javaRuntime, operatingSystem,
                climateDataSchema, climateResourceSchema, climateResourceVersion,
                cpuThreads, ioThreads, outputLayout, outputProfile, baselinePath,
                baselineSha256, outputPath, outputSha256, climateModel, climateModels,
                scenario, timeframe, morphingMethod, uncertaintyVariant,
                sigmaMultiplier, winterTemperatureSigmaMultiplier,
                summerTemperatureSigmaMultiplier, temperatureSpreadBasis,
                monthlyTemperatureSigmaMultipliers, decompositionModel,
                illuminanceModel, spatialInterpolation, variableSpatialInterpolation,
                centralSignal, appliedSignal, appliedMonthlySignal, null);
    }

    /// Returns this manifest with the given solar QC evidence.
    public ScenarioManifest withSolarQc(Map<String, Object> evidence) {
        // Every other component is passed through unchanged, including the raw monthly array field
        // rather than its accessor. The canonical constructor clones that array again, so the new
        // manifest and this one never share it. The evidence map is copied with Map.copyOf, so a
        // null map or null entries are rejected as in the compact constructor. Chained calls such
        // as withInfrared(a).withSolarQc(b).withGround(c) keep all three, since each method
        // carries the others forward.
        return new ScenarioManifest(schemaVersion, applicationVersion, javaRuntime,
                operatingSystem, climateDataSchema, climateResourceSchema,
                climateResourceVersion, cpuThreads, ioThreads, outputLayout,
                outputProfile, baselinePath, baselineSha256, outputPath, outputSha256,
                climateModel, climateModels, scenario, timeframe, morphingMethod,
                uncertaintyVariant, sigmaMultiplier,
                winterTemperatureSigmaMultiplier, summerTemperatureSigmaMultiplier,
                temperatureSpreadBasis, monthlyTemperatureSigmaMultipliers,
                decompositionModel, illuminanceModel, spatialInterpolation,
                variableSpatialInterpolation, centralSignal, appliedSignal,
                appliedMonthlySignal, infrared, evidence, groundProvenance);
    }

    /// Returns this manifest with the given longwave infrared audit.
    public ScenarioManifest withInfrared(InfraredAudit value) {
        // Any InfraredAudit, including null, is stored without checks, so withInfrared(null)
        // returns a copy with no longwave audit. The receiver keeps its own audit.
        return new ScenarioManifest(schemaVersion, applicationVersion, javaRuntime,
                operatingSystem, climateDataSchema, climateResourceSchema,
                climateResourceVersion, cpuThreads, ioThreads, outputLayout,
                outputProfile, baselinePath, baselineSha256, outputPath, outputSha256,
                climateModel, climateModels, scenario, timeframe, morphingMethod,
                uncertaintyVariant, sigmaMultiplier,
                winterTemperatureSigmaMultiplier, summerTemperatureSigmaMultiplier,
                temperatureSpreadBasis, monthlyTemperatureSigmaMultipliers,
                decompositionModel, illuminanceModel, spatialInterpolation,
                variableSpatialInterpolation, centralSignal, appliedSignal,
                appliedMonthlySignal, value, solarQcProvenance, groundProvenance);
    }

    /// Returns this manifest with the given ground-temperature evidence.
    public ScenarioManifest withGround(Map<String, Object> evidence) {
        // The new ground map goes through the LinkedHashMap copy in the compact constructor, which
        // keeps its iteration order. A null argument throws NullPointerException there, so pass an
        // empty map to clear ground evidence.
        return new ScenarioManifest(schemaVersion, applicationVersion, javaRuntime,
                operatingSystem, climateDataSchema, climateResourceSchema,
                climateResourceVersion, cpuThreads, ioThreads, outputLayout,
                outputProfile, baselinePath, baselineSha256, outputPath, outputSha256,
                climateModel, climateModels, scenario, timeframe, morphingMethod,
                uncertaintyVariant, sigmaMultiplier,
                winterTemperatureSigmaMultiplier, summerTemperatureSigmaMultiplier,
                temperatureSpreadBasis, monthlyTemperatureSigmaMultipliers,
                decompositionModel, illuminanceModel, spatialInterpolation,
                variableSpatialInterpolation, centralSignal, appliedSignal,
                appliedMonthlySignal, infrared, solarQcProvenance, evidence);
    }

    /**
     * Overrides the generated accessor to return a fresh clone on every call, so callers may write
     * to the result without changing the manifest. The result is empty, never null, when no
     * multipliers were given. Each call allocates a new array, so code that reads it often should
     * hold one copy.
     */
    @Override
    public float[] monthlyTemperatureSigmaMultipliers() {
        return monthlyTemperatureSigmaMultipliers.clone();
    }
}
