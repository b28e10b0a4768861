/*
 * Splits one hourly global horizontal exposure into direct normal (DNI) and diffuse horizontal
 * (DHI) parts. The shorter decompose overloads fill in defaults and pass down a chain to the full
 * overload. That overload validates GHI and the interval, then derives clearness indices, solar
 * elevation and the low-sun gate. It runs a fixed base set of models, plus the selected extra
 * model and DISC when it is eligible. Each candidate is bounded by the shared post-processor, and
 * the median of the active candidates is then closed against GHI. Static helpers also expose each
 * model's formula on its own.
 */
package fenravo.solarqc;

import fenravo.solarqc.decomposition.BolandLogistic2008Model;
import fenravo.solarqc.decomposition.ConstrainedSolarCandidate;
import fenravo.solarqc.decomposition.Engerer2015Method2Model;
import fenravo.solarqc.decomposition.Engerer2BrightEngerer2019HourlyModel;
import fenravo.solarqc.decomposition.Engerer2ReferencePredictors;
import fenravo.solarqc.decomposition.Erbs1982Model;
import fenravo.solarqc.decomposition.MaxwellDisc1987Model;
import fenravo.solarqc.decomposition.OrgillHollands1977Model;
import fenravo.solarqc.decomposition.PaulescuBlaga2019Model;
import fenravo.solarqc.decomposition.RawSolarDecomposition;
import fenravo.solarqc.decomposition.ReducedReindl1990Model;
import fenravo.solarqc.decomposition.RidleyBolandLauret2010Model;
import fenravo.solarqc.decomposition.SolarClosureSolution;
import fenravo.solarqc.decomposition.SolarDecompositionAlgorithm;
import fenravo.solarqc.decomposition.SolarDecompositionInput;
import fenravo.solarqc.decomposition.SolarDecompositionPostProcessor;
import fenravo.solarqc.decomposition.SolarDecompositionRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Public facade for the solar decomposition correction.
 *
 * <p>All inputs and outputs are interval means in Wh/m². Only hourly intervals are accepted;
 * other interval durations are reported as outside the correction domain.</p>
 */
public final class SolarDecompositionEngine {
    /** Standard atmospheric pressure in Pa. */
    public static final double STANDARD_PRESSURE_PA = 101_325.0;
    /** Default minimum extraterrestrial horizontal exposure in Wh/m² below which only diffuse is kept. */
    public static final double DEFAULT_MINIMUM_RE_EHR_WH_M2 = 20.0;
    /**
     * A projection factor below this sends the interval to the diffuse-only path, because
     * decompose tests re < minimumProjectionFactor.
     */
    public static final double DEFAULT_MINIMUM_PROJECTION_FACTOR = 0.065;
    /**
     * At or below this solar elevation, the interval goes to the diffuse-only path and the beam
     * weight is zero.
     */
    public static final double DEFAULT_LOW_SUN_TAPER_START_DEGREES = 5.0;
    /**
     * The beam weight reaches 1.0 at this elevation; between the start and this value,
     * smoothstepWeight raises it smoothly.
     */
    public static final double DEFAULT_LOW_SUN_TAPER_FULL_DEGREES = 10.0;

    /**
     * Gives each model's algorithm and the list of ensemble members; every decompose call shares
     * it.
     */
    private static final SolarDecompositionRegistry REGISTRY = SolarDecompositionRegistry.defaultRegistry();
    /**
     * Bounds each raw candidate and solves the final DNI/DHI closure against GHI; every call
     * shares it.
     */
    private static final SolarDecompositionPostProcessor POST_PROCESSOR = new SolarDecompositionPostProcessor();

    /**
     * Cannot be instantiated; all entry points are static.
     */
    private SolarDecompositionEngine() {
    }

    /**
     * Passes NaN for daily clearness, solar time and persistence, so the full overload substitutes
     * interval kt, noon (12.0) and interval kt. Selecting Paulescu-Blaga through this overload
     * always yields an invalid result, because it needs a finite daily index.
     */
    public static SolarDecompositionResult decompose(SolarDecompositionModel selectedModel,
                                                     double ghiWhM2,
                                                     double extraterrestrialHorizontalWhM2,
                                                     double projectionFactor,
                                                     double midpointCosine,
                                                     double extraterrestrialDirectNormalWhM2,
                                                     double stationPressurePa,
                                                     double intervalDurationHours,
                                                     boolean partialDaylight) {
        return decompose(selectedModel, ghiWhM2, extraterrestrialHorizontalWhM2, projectionFactor,
                midpointCosine, extraterrestrialDirectNormalWhM2, stationPressurePa,
                intervalDurationHours, partialDaylight, Double.NaN, Double.NaN, Double.NaN);
    }

    /**
     * Passes a null Engerer2 reference, so selecting the Engerer2 Bright-Engerer model through
     * this overload always returns the invalid reason for missing reference predictors.
     */
    public static SolarDecompositionResult decompose(SolarDecompositionModel selectedModel,
                                                     double ghiWhM2,
                                                     double extraterrestrialHorizontalWhM2,
                                                     double projectionFactor,
                                                     double midpointCosine,
                                                     double extraterrestrialDirectNormalWhM2,
                                                     double stationPressurePa,
                                                     double intervalDurationHours,
                                                     boolean partialDaylight,
                                                     double dailyClearnessIndex,
                                                     double apparentSolarTimeHours,
                                                     double persistenceClearnessIndex) {
        return decompose(selectedModel, ghiWhM2, extraterrestrialHorizontalWhM2, projectionFactor,
                midpointCosine, extraterrestrialDirectNormalWhM2, stationPressurePa,
                intervalDurationHours, partialDaylight, dailyClearnessIndex, apparentSolarTimeHours,
                persistenceClearnessIndex, null);
    }

    /**
     * Applies the default gates and taper limits, with a maximum clearness index of 1.0 and a
     * maximum DNI fraction of 1.0. With these, DNI can never exceed the extraterrestrial direct
     * normal value.
     */
    public static SolarDecompositionResult decompose(SolarDecompositionModel selectedModel,
                                                     double ghiWhM2,
                                                     double extraterrestrialHorizontalWhM2,
                                                     double projectionFactor,
                                                     double midpointCosine,
                                                     double extraterrestrialDirectNormalWhM2,
                                                     double stationPressurePa,
                                                     double intervalDurationHours,
                                                     boolean partialDaylight,
                                                     double dailyClearnessIndex,
                                                     double apparentSolarTimeHours,
                                                     double persistenceClearnessIndex,
                                                     Engerer2ReferencePredictors engerer2Reference) {
        return decompose(selectedModel, ghiWhM2, extraterrestrialHorizontalWhM2, projectionFactor,
                midpointCosine, extraterrestrialDirectNormalWhM2, stationPressurePa,
                intervalDurationHours, partialDaylight, dailyClearnessIndex, apparentSolarTimeHours,
                persistenceClearnessIndex, DEFAULT_MINIMUM_RE_EHR_WH_M2,
                DEFAULT_MINIMUM_PROJECTION_FACTOR, 1.0, DEFAULT_LOW_SUN_TAPER_START_DEGREES,
                DEFAULT_LOW_SUN_TAPER_FULL_DEGREES, 1.0, engerer2Reference);
    }

    /**
     * Accepts caller-chosen gates, taper limits and caps, but has no Engerer2 reference, so that
     * model cannot be selected successfully through it.
     */
    public static SolarDecompositionResult decompose(SolarDecompositionModel selectedModel,
                                                     double ghiWhM2,
                                                     double extraterrestrialHorizontalWhM2,
                                                     double projectionFactor,
                                                     double midpointCosine,
                                                     double extraterrestrialDirectNormalWhM2,
                                                     double stationPressurePa,
                                                     double intervalDurationHours,
                                                     boolean partialDaylight,
                                                     double dailyClearnessIndex,
                                                     double apparentSolarTimeHours,
                                                     double persistenceClearnessIndex,
                                                     double minimumReEhrWhM2,
                                                     double minimumProjectionFactor,
                                                     double maximumClearnessIndex,
                                                     double lowSunTaperStartElevationDegrees,
                                                     double lowSunTaperFullElevationDegrees,
                                                     double maximumDniFractionOfExtraterrestrial) {
        return decompose(selectedModel, ghiWhM2, extraterrestrialHorizontalWhM2, projectionFactor,
                midpointCosine, extraterrestrialDirectNormalWhM2, stationPressurePa,
                intervalDurationHours, partialDaylight, dailyClearnessIndex, apparentSolarTimeHours,
                persistenceClearnessIndex, minimumReEhrWhM2, minimumProjectionFactor,
                maximumClearnessIndex, lowSunTaperStartElevationDegrees,
                lowSunTaperFullElevationDegrees, maximumDniFractionOfExtraterrestrial, null);
    }

    /**
     * Same as the full entry point without a trace consumer, so no diagnostic map is built.
     */
    public static SolarDecompositionResult decompose(SolarDecompositionModel selectedModel,
                                                     double ghiWhM2,
                                                     double extraterrestrialHorizontalWhM2,
                                                     double projectionFactor,
                                                     double midpointCosine,
                                                     double extraterrestrialDirectNormalWhM2,
                                                     double stationPressurePa,
                                                     double intervalDurationHours,
                                                     boolean partialDaylight,
                                                     double dailyClearnessIndex,
                                                     double apparentSolarTimeHours,
                                                     double persistenceClearnessIndex,
                                                     double minimumReEhrWhM2,
                                                     double minimumProjectionFactor,
                                                     double maximumClearnessIndex,
                                                     double lowSunTaperStartElevationDegrees,
                                                     double lowSunTaperFullElevationDegrees,
                                                     double maximumDniFractionOfExtraterrestrial,
                                                     Engerer2ReferencePredictors engerer2Reference) {
        return decompose(selectedModel, ghiWhM2, extraterrestrialHorizontalWhM2, projectionFactor,
                midpointCosine, extraterrestrialDirectNormalWhM2, stationPressurePa,
                intervalDurationHours, partialDaylight, dailyClearnessIndex, apparentSolarTimeHours,
                persistenceClearnessIndex, minimumReEhrWhM2, minimumProjectionFactor,
                maximumClearnessIndex, lowSunTaperStartElevationDegrees,
                lowSunTaperFullElevationDegrees, maximumDniFractionOfExtraterrestrial,
                engerer2Reference, null);
    }

    /** Full entry point; the optional trace receives a diagnostic map of every candidate and constraint step. */
    public static SolarDecompositionResult decompose(SolarDecompositionModel selectedModel,
                                                     double ghiWhM2,
                                                     double extraterrestrialHorizontalWhM2,
                                                     double projectionFactor,
                                                     double midpointCosine,
                                                     double extraterrestrialDirectNormalWhM2,
                                                     double stationPressurePa,
                                                     double intervalDurationHours,
                                                     boolean partialDaylight,
                                                     double dailyClearnessIndex,
                                                     double apparentSolarTimeHours,
                                                     double persistenceClearnessIndex,
                                                     double minimumReEhrWhM2,
                                                     double minimumProjectionFactor,
                                                     double maximumClearnessIndex,
                                                     double lowSunTaperStartElevationDegrees,
                                                     double lowSunTaperFullElevationDegrees,
                                                     double maximumDniFractionOfExtraterrestrial,
                                                     Engerer2ReferencePredictors engerer2Reference,
                                                     Consumer<Map<String, Object>> trace) {
        // A null selection means the multimodel constrained ensemble.
        SolarDecompositionModel model = selectedModel == null
                ? SolarDecompositionModel.MULTIMODEL_CONSTRAINED_ENSEMBLE : selectedModel;
        // GHI must be finite and lie in [0, 9999). Otherwise the result is flagged invalid, with
        // NaN components.
        if (!validGhi(ghiWhM2)) return invalid(model, ghiWhM2, "missing-or-invalid-ghi");
        // Writing !(x > 0.0) also rejects NaN. The 1e-9 tolerance accepts only a one-hour
        // interval, so 0.5 h or 2 h returns an invalid result.
        if (!(intervalDurationHours > 0.0) || Math.abs(intervalDurationHours - 1.0) > 1.0e-9) {
            return invalid(model, ghiWhM2, "outside-hourly-correction-domain");
        }

        // Negative GHI has already been rejected, so this handles exactly zero. It gives a valid
        // result with all components 0, diffuse fraction 1.0, zero beam weight and no candidates.
        if (ghiWhM2 <= 0.0) {
            return new SolarDecompositionResult(true, null, model, 0.0, 0.0, 0.0, 0.0,
                    0.0, 1.0, 0.0, false, 0, 0.0);
        }
        // The Engerer2 model needs a reference. When the reference reports the sun above the
        // horizon (cosZenith > 0), its extraterrestrial horizontal value must be positive and its
        // clear-sky GHI finite. A reference with cosZenith <= 0 passes without those checks.
        if (model == SolarDecompositionModel.ENGERER2_BRIGHT_ENGERER_2019_HOURLY
                && (engerer2Reference == null
                || engerer2Reference.cosZenith() > 0.0
                && (!(engerer2Reference.extraterrestrialHorizontalWm2() > 0.0)
                || !Double.isFinite(engerer2Reference.clearSkyGhiWm2())))) {
            return invalid(model, ghiWhM2, "missing-or-invalid-engerer2-reference-predictors");
        }

        // Non-finite or negative inputs become 0, which later forces the diffuse-only gate for the
        // extraterrestrial exposure.
        double extraterrestrial = finiteNonnegative(extraterrestrialHorizontalWhM2);
        double re = finiteNonnegative(projectionFactor);
        // A missing cosine becomes 0, which gives an elevation of 0° and therefore the
        // diffuse-only path. Clamping keeps asin inside its domain.
        double cosine = clamp(Double.isFinite(midpointCosine) ? midpointCosine : 0.0, 0.0, 1.0);
        // The asin of the midpoint cosine of the zenith gives the elevation: for example, 0.5
        // gives 30°.
        double elevation = Math.toDegrees(Math.asin(cosine));
        // For example, GHI 300 with extraterrestrial 600 gives kt 0.5. GHI 700 with 600 gives
        // 1.167, clamped to 1.0 under the default. With no extraterrestrial exposure, kt is set to
        // the maximum rather than dividing by zero.
        double kt = extraterrestrial > 0.0
                ? clamp(ghiWhM2 / extraterrestrial, 0.0, maximumClearnessIndex) : maximumClearnessIndex;
        // A missing daily index falls back to the interval kt, so models that use it see a day as
        // uniform as this hour.
        double dailyKt = clamp(Double.isFinite(dailyClearnessIndex) ? dailyClearnessIndex : kt,
                0.0, maximumClearnessIndex);
        if (model == SolarDecompositionModel.PAULESCU_BLAGA_2019) {
            // Paulescu-Blaga needs a valid daily clearness index and uses the unclamped
            // interval clearness index.
            if (!Double.isFinite(dailyClearnessIndex) || dailyClearnessIndex < 0.0) {
                return invalid(model, ghiWhM2, "missing-or-invalid-pb-daily-context");
            }
            // Not clamped: GHI 700 over 600 keeps kt 1.167 here. Zero extraterrestrial exposure
            // gives 0 instead of the maximum.
            kt = extraterrestrial > 0.0 ? ghiWhM2 / extraterrestrial : 0.0;
            dailyKt = dailyClearnessIndex;
        }
        // A missing apparent solar time is treated as solar noon.
        double solarTime = Double.isFinite(apparentSolarTimeHours) ? apparentSolarTimeHours : 12.0;
        // A missing persistence index falls back to kt. For Paulescu-Blaga that kt is unclamped,
        // but the clamp here still bounds it.
        double persistence = clamp(Double.isFinite(persistenceClearnessIndex)
                ? persistenceClearnessIndex : kt, 0.0, maximumClearnessIndex);
        // One immutable input bundle is shared by every algorithm. Extraterrestrial DNI and
        // station pressure are passed on without the sanitising applied to the other values.
        SolarDecompositionInput input = new SolarDecompositionInput(ghiWhM2, extraterrestrial, re,
                cosine, elevation, extraterrestrialDirectNormalWhM2, stationPressurePa,
                intervalDurationHours, partialDaylight, kt, dailyKt,
                solarTime, persistence, maximumClearnessIndex, engerer2Reference);

        // With the defaults, elevation 7.5° gives t = 0.5 and weight 0.5, and 6° gives t = 0.2 and
        // weight 0.104. The weight is 0 at or below 5° and 1 at or above 10°.
        double lowSunWeight = smoothstepWeight(elevation,
                lowSunTaperStartElevationDegrees, lowSunTaperFullElevationDegrees);
        // Any one of these conditions removes beam entirely. The elevation test also applies when
        // taper bounds are invalid and smoothstepWeight returns 1.0.
        boolean diffuseOnly = extraterrestrial < minimumReEhrWhM2
                || re < minimumProjectionFactor
                || elevation <= lowSunTaperStartElevationDegrees;
        // DISC eligibility is always checked, whatever model is selected, because an eligible DISC
        // adds a candidate.
        SolarDecompositionAlgorithm discDetector = REGISTRY.algorithm(SolarDecompositionModel.MAXWELL_DISC_1987);
        boolean discEligible = discDetector.evaluateEligibility(input).eligible();
        // A selected DISC model that is not eligible falls back to a diffuse-only result.
        boolean selectedDiscFallback = model == SolarDecompositionModel.MAXWELL_DISC_1987 && !discEligible;
        // A zero weight here is what the post-processor uses to strip beam from every candidate.
        double effectiveLowSunWeight = diffuseOnly || selectedDiscFallback ? 0.0 : lowSunWeight;

        // Erbs, Orgill-Hollands and reduced Reindl are always computed, so there are candidates
        // for the fallback and for the trace whatever model is selected.
        List<RawSolarDecomposition> raw = new ArrayList<>();
        raw.add(REGISTRY.algorithm(SolarDecompositionModel.ERBS_1982).decompose(input));
        raw.add(REGISTRY.algorithm(SolarDecompositionModel.ORGILL_HOLLANDS_1977).decompose(input));
        raw.add(REGISTRY.algorithm(SolarDecompositionModel.REINDL_REDUCED_1990).decompose(input));
        // The extra models are computed only when they are selected. An ensemble run therefore
        // never contains them.
        if (isExtraIndividualModel(model)) {
            raw.add(REGISTRY.algorithm(model).decompose(input));
        }
        // A DISC candidate with non-finite DNI is dropped, so it can neither enter the median nor
        // become the selected candidate.
        if (discEligible) {
            RawSolarDecomposition discRaw = discDetector.decompose(input);
            if (Double.isFinite(discRaw.dniWhM2())) raw.add(discRaw);
        }

        // The constrained list keeps the same index order as raw, and the trace relies on this to
        // pair each raw candidate with its constrained form.
        List<ConstrainedSolarCandidate> constrained = new ArrayList<>();
        for (RawSolarDecomposition candidate : raw) {
            constrained.add(POST_PROCESSOR.constrain(candidate, input,
                    effectiveLowSunWeight, maximumDniFractionOfExtraterrestrial));
        }
        List<ConstrainedSolarCandidate> active = new ArrayList<>();
        // The ensemble keeps only registry members. Single-model selections keep only their own
        // candidate.
        if (model == SolarDecompositionModel.MULTIMODEL_CONSTRAINED_ENSEMBLE) {
            List<SolarDecompositionModel> members = REGISTRY.ensemble().memberModels();
            for (ConstrainedSolarCandidate candidate : constrained) {
                if (members.contains(candidate.model())) active.add(candidate);
            }
        } else {
            for (ConstrainedSolarCandidate candidate : constrained) {
                if (candidate.model() == model) active.add(candidate);
            }
        }
        // When nothing matches, for example a DISC selection that was ineligible, every
        // constrained candidate is used instead.
        if (active.isEmpty()) active.addAll(constrained);

        // The DNI and DHI medians are taken separately, so they may come from different
        // candidates. The closure step reconciles them with GHI.
        double proposedDni = median(active.stream().map(ConstrainedSolarCandidate::dniWhM2).toList());
        double proposedDhi = median(active.stream().map(ConstrainedSolarCandidate::dhiWhM2).toList());
        // For example, 1300 × 1.0 gives a cap of 1300. A negative fraction gives a cap of 0, and a
        // non-finite extraterrestrial DNI leaves DNI uncapped.
        double maximumDni = Double.isFinite(extraterrestrialDirectNormalWhM2)
                ? Math.max(0.0, extraterrestrialDirectNormalWhM2
                * Math.max(0.0, maximumDniFractionOfExtraterrestrial))
                : Double.POSITIVE_INFINITY;
        SolarClosureSolution central = POST_PROCESSOR.solveConstrained(
                ghiWhM2, proposedDni, proposedDhi, re, maximumDni);
        // The result is marked capped if any candidate hit the extraterrestrial cap, or if the
        // central unconstrained DNI exceeds the cap by more than 1e-9.
        boolean capped = constrained.stream().anyMatch(ConstrainedSolarCandidate::extraterrestrialDniCapped)
                || Double.isFinite(maximumDni)
                && central.unconstrainedDniWhM2() > maximumDni + 1.0e-9;
        // The diagnostic map is built only when a consumer is supplied. LinkedHashMap keeps its
        // keys in insertion order, and the consumer receives a read-only view.
        if (trace != null) {
            LinkedHashMap<String, Object> detail = new LinkedHashMap<>();
            detail.put("schema", "fwg-solar-constraint-trace-v1");
            detail.put("selectedMethod", model.id());
            detail.put("ghiWhM2", ghiWhM2);
            detail.put("extraterrestrialHorizontalWhM2", extraterrestrial);
            detail.put("projectionFactor", re);
            detail.put("elevationDegrees", elevation);
            // Unlike kt, this value is never clamped, and it is NaN when there is no
            // extraterrestrial exposure.
            detail.put("rawIntervalKt", extraterrestrial > 0.0 ? ghiWhM2 / extraterrestrial : Double.NaN);
            // For Engerer2, kt is recomputed from the reference in W/m². Dividing by the 1 h
            // duration turns the Wh/m² mean into W/m², so 400 Wh/m² against 800 W/m² gives 0.5.
            // The earlier check guarantees the reference is not null here.
            detail.put("modelInputKt", model == SolarDecompositionModel.ENGERER2_BRIGHT_ENGERER_2019_HOURLY
                    && engerer2Reference.extraterrestrialHorizontalWm2() > 0.0
                    ? ghiWhM2 / intervalDurationHours / engerer2Reference.extraterrestrialHorizontalWm2() : kt);
            detail.put("modelInputDailyKt", dailyKt);
            if (model == SolarDecompositionModel.ENGERER2_BRIGHT_ENGERER_2019_HOURLY) {
                detail.put("referenceUtcMidpoint", engerer2Reference.utcMidpoint().toString());
                detail.put("referenceExtraterrestrialHorizontalWm2",
                        engerer2Reference.extraterrestrialHorizontalWm2());
                detail.put("referenceClearSkyGhiWm2", engerer2Reference.clearSkyGhiWm2());
                detail.put("referenceZenithDegrees", engerer2Reference.zenithDegrees());
                detail.put("referenceApparentSolarTimeHours",
                        engerer2Reference.apparentSolarTimeHours());
            }
            detail.put("stationPressurePa", stationPressurePa);
            detail.put("diffuseOnlyGate", diffuseOnly);
            detail.put("discFallback", selectedDiscFallback);
            detail.put("effectiveLowSunWeight", effectiveLowSunWeight);
            detail.put("maximumDniWhM2", maximumDni);
            detail.put("minimumReEhrWhM2", minimumReEhrWhM2);
            detail.put("minimumProjectionFactor", minimumProjectionFactor);
            detail.put("taperStartDegrees", lowSunTaperStartElevationDegrees);
            detail.put("taperFullDegrees", lowSunTaperFullElevationDegrees);
            // Each row pairs raw.get(i) with constrained.get(i), relying on the order in which the
            // two lists were built.
            ArrayList<Map<String, Object>> candidates = new ArrayList<>();
            for (int i = 0; i < raw.size(); i++) {
                RawSolarDecomposition r = raw.get(i);
                ConstrainedSolarCandidate c = constrained.get(i);
                LinkedHashMap<String, Object> row = new LinkedHashMap<>();
                row.put("method", r.model().id());
                row.put("active", active.contains(c));
                row.put("candidateDniWhM2", r.dniWhM2());
                row.put("candidateDhiWhM2", r.dhiWhM2());
                row.put("candidateStage", "after model-specific predictor/output bounds; before low-sun and closure");
                // Negative raw DNI is floored at 0 before the weight is applied. The value is
                // informational only and does not feed the result.
                row.put("taperedDniWhM2", Math.max(0.0, r.dniWhM2()) * effectiveLowSunWeight);
                row.put("constrainedDniWhM2", c.dniWhM2());
                row.put("constrainedDhiWhM2", c.dhiWhM2());
                row.put("extraterrestrialDniCapped", c.extraterrestrialDniCapped());
                // The unbounded diffuse fractions are recomputed from the same kt, elevation and
                // time that the models saw, so they can be compared with the bounded outputs.
                if (r.model() == SolarDecompositionModel.ENGERER_2015_METHOD_2) {
                    row.put("unboundedEquationKd", Engerer2015Method2Model.rawDiffuseFraction(kt,
                            ghiWhM2 / intervalDurationHours, extraterrestrial / intervalDurationHours, elevation, solarTime));
                }
                if (r.model() == SolarDecompositionModel.PAULESCU_BLAGA_2019) {
                    row.put("unboundedEquationKd", PaulescuBlaga2019Model.rawDiffuseFraction(kt, dailyKt));
                    row.put("boundedEquationKd", PaulescuBlaga2019Model.diffuseFraction(kt, dailyKt));
                }
                if (r.model() == SolarDecompositionModel.ENGERER2_BRIGHT_ENGERER_2019_HOURLY) {
                    row.put("unboundedEquationKd", Engerer2BrightEngerer2019HourlyModel.rawDiffuseFraction(
                            ghiWhM2 / intervalDurationHours, engerer2Reference));
                }
                candidates.add(row);
            }
            detail.put("candidates", candidates);
            detail.put("proposedDniWhM2", proposedDni);
            detail.put("proposedDhiWhM2", proposedDhi);
            detail.put("finalDniWhM2", central.dniWhM2());
            detail.put("finalDhiWhM2", central.dhiWhM2());
            detail.put("closureResidualWhM2", central.closureResidualWhM2());
            trace.accept(Collections.unmodifiableMap(detail));
        }
        // Diffuse-only takes precedence over taper. A weight at or above 0.999999 counts as full
        // sun and leaves the reason null.
        String reason = diffuseOnly || selectedDiscFallback
                ? "low-sun-diffuse-only"
                : effectiveLowSunWeight < 0.999_999 ? "low-sun-beam-taper" : null;
        // The reported kt follows the same Engerer2 reference rule as the trace. GHI is always
        // positive here, so the diffuse fraction is DHI/GHI, and the count is the number of
        // candidates used in the median.
        return new SolarDecompositionResult(true, reason, model, ghiWhM2,
                central.dniWhM2(), central.dhiWhM2(), central.directHorizontalWhM2(),
                model == SolarDecompositionModel.ENGERER2_BRIGHT_ENGERER_2019_HOURLY
                        && engerer2Reference.extraterrestrialHorizontalWm2() > 0.0
                        ? ghiWhM2 / intervalDurationHours
                        / engerer2Reference.extraterrestrialHorizontalWm2()
                        : kt, ghiWhM2 > 0.0 ? central.dhiWhM2() / ghiWhM2 : 1.0,
                effectiveLowSunWeight, capped,
                active.size(), central.closureResidualWhM2());
    }

    /**
     * Models listed here are computed only when they are the selection, unlike the always-computed
     * base three and DISC.
     */
    private static boolean isExtraIndividualModel(SolarDecompositionModel model) {
        return model == SolarDecompositionModel.BOLAND_LOGISTIC_2008
                || model == SolarDecompositionModel.RIDLEY_BOLAND_LAURET_2010
                || model == SolarDecompositionModel.ENGERER_2015_METHOD_2
                || model == SolarDecompositionModel.ENGERER2_BRIGHT_ENGERER_2019_HOURLY
                || model == SolarDecompositionModel.PAULESCU_BLAGA_2019;
    }

    /** Direct access to the individual model formulas. */
    public static double erbsDiffuseFraction(double clearnessIndex) {
        // Calls the model formula directly, without the input clamping, gates or closure that
        // decompose applies.
        return Erbs1982Model.diffuseFraction(clearnessIndex);
    }

    public static double orgillHollandsDiffuseFraction(double clearnessIndex) {
        return OrgillHollands1977Model.diffuseFraction(clearnessIndex);
    }

    public static double reindlReducedDiffuseFraction(double clearnessIndex,
                                                      double solarElevationDegrees) {
        // Elevation is passed in degrees, in the same unit decompose derives from the midpoint
        // cosine.
        return ReducedReindl1990Model.diffuseFraction(clearnessIndex, solarElevationDegrees);
    }

    public static double bolandDiffuseFraction(double clearnessIndex) {
        return BolandLogistic2008Model.diffuseFraction(clearnessIndex);
    }

    public static double ridleyBolandLauretDiffuseFraction(double hourlyClearnessIndex,
                                                           double dailyClearnessIndex,
                                                           double solarAltitudeDegrees,
                                                           double apparentSolarTimeHours,
                                                           double persistenceClearnessIndex) {
        // Exposes the same five predictors that decompose fills with defaults (noon, interval kt)
        // when they are missing; here the caller must supply them.
        return RidleyBolandLauret2010Model.diffuseFraction(hourlyClearnessIndex, dailyClearnessIndex,
                solarAltitudeDegrees, apparentSolarTimeHours, persistenceClearnessIndex);
    }

    public static double engererMethod2DiffuseFraction(double hourlyClearnessIndex,
                                                       double ghiWhM2,
                                                       double extraterrestrialHorizontalWhM2,
                                                       double solarAltitudeDegrees,
                                                       double apparentSolarTimeHours) {
        return Engerer2015Method2Model.diffuseFraction(hourlyClearnessIndex, ghiWhM2,
                extraterrestrialHorizontalWhM2, solarAltitudeDegrees, apparentSolarTimeHours);
    }

    public static double paulescuBlagaDiffuseFraction(double hourlyClearnessIndex,
                                                      double dailyClearnessIndex) {
        return PaulescuBlaga2019Model.diffuseFraction(hourlyClearnessIndex, dailyClearnessIndex);
    }

    /**
     * The zenith is in degrees, and the value is the relative air mass before any pressure
     * scaling.
     */
    public static double relativeAirMassKasten1966(double zenithDegrees) {
        return MaxwellDisc1987Model.relativeAirMassKasten1966(zenithDegrees);
    }

    public static double discDirectNormalClearnessIndex(double clearnessIndex,
                                                        double absoluteAirMass) {
        // Takes the absolute air mass, so a caller working from zenith must first scale the
        // relative air mass for pressure.
        return MaxwellDisc1987Model.directNormalClearnessIndex(clearnessIndex, absoluteAirMass);
    }

    private static SolarDecompositionResult invalid(SolarDecompositionModel model,
                                                    double ghi,
                                                    String reason) {
        // The flag is false and every energy component and the residual are NaN. The weight is 0
        // and the candidate count is 0, so callers can tell a rejection from a zero-GHI result.
        return new SolarDecompositionResult(false, reason, model, ghi,
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                0.0, false, 0, Double.NaN);
    }

    private static boolean validGhi(double value) {
        // The upper bound of 9999 is excluded, so a value of 9999 itself is treated as invalid.
        return Double.isFinite(value) && value >= 0.0 && value < 9999.0;
    }

    private static double finiteNonnegative(double value) {
        // Maps NaN and infinities to 0 and floors negatives at 0.
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    private static double smoothstepWeight(double elevation, double start, double full) {
        // Non-finite or inverted taper bounds disable the taper (weight 1.0). The diffuse-only
        // gate still applies at or below the start elevation.
        if (!Double.isFinite(elevation) || !Double.isFinite(start)
                || !Double.isFinite(full) || full <= start) return 1.0;
        double t = clamp((elevation - start) / (full - start), 0.0, 1.0);
        // 3t² − 2t³ has zero slope at both ends, so the beam weight starts and finishes its ramp
        // without a jump in rate.
        return t * t * (3.0 - 2.0 * t);
    }

    private static double median(List<Double> values) {
        List<Double> finite = new ArrayList<>();
        // Null and non-finite entries are dropped, so a candidate reporting NaN does not poison
        // the median.
        for (Double value : values) if (value != null && Double.isFinite(value)) finite.add(value);
        // An empty list yields 0.0: when no candidate has a finite value, the proposed component
        // is zero.
        if (finite.isEmpty()) return 0.0;
        Collections.sort(finite);
        // For an even count, the two middle values are averaged: [1, 3, 5, 7] gives (3 + 5) / 2 =
        // 4, and [1, 3, 5] gives 3.
        int middle = finite.size() / 2;
        return finite.size() % 2 == 0
                ? (finite.get(middle - 1) + finite.get(middle)) / 2.0 : finite.get(middle);
    }

    private static double clamp(double value, double minimum, double maximum) {
        // A NaN value passes through both Math.min and Math.max as NaN, which is why callers
        // replace missing inputs before clamping.
        return Math.max(minimum, Math.min(maximum, value));
    }
}
