/*
 * Builds the provenance record for a decomposition model as an immutable Map.of with fixed keys.
 * The Bright & Engerer 2019 model gets its own record with a publication reference, a coefficient
 * table, a time convention and adapter text. Every other model shares one template, in which only
 * Paulescu & Blaga changes the daily-predictor text and only Engerer 2015 Method 2 changes the
 * clear-sky text.
 */
package fenravo.solarqc;

import java.util.Map;

/** Builds the methodological provenance detail for a decomposition model. */
public final class SolarDecompositionProvenance {

	private SolarDecompositionProvenance() {
	}

	/**
	 * model must be non-null, because the first branch calls model.id(). Map.of rejects null
	 * values and duplicate keys, and its fixed-arity overloads stop at ten pairs. The maps here
	 * use seven and nine pairs, so adding more fields would need Map.ofEntries. The iteration
	 * order is unspecified.
	 */
	public static Map<String, Object> detail(SolarDecompositionModel model) {
		if (model != SolarDecompositionModel.ENGERER2_BRIGHT_ENGERER_2019_HOURLY) {
			return Map.of(
					"methodId", model.id(),
					"predictorImplementation", "fwg-solar-series-predictors-v6-epw-n1-n5-pb-midpoint-zenith-85",
					"description", model.description(),
					"dailyPredictor", model == SolarDecompositionModel.PAULESCU_BLAGA_2019
							? "Arithmetic mean of uncapped GHI/H0 for positive-H0 hourly intervals with midpoint zenith < 85 degrees in a complete valid local-standard-time day; explicit hourly adaptation of minute-data QC; unavailable when none eligible"
							: "Legacy ratio of daily totals where required; clipped to [0,1]",
					"clearSkyPolicy", model == SolarDecompositionModel.ENGERER_2015_METHOD_2
							? "926*cos(zenith)^1.29 + 131*cos(zenith)^0.60; FWG adaptation, not REST2"
							: "See method specification",
					"constraints", "Method-specific bounds, FWG low-sun gates and taper, extraterrestrial DNI cap, nonnegative interval closure",
					"specification", "docs/SCIENTIFIC_METHOD_SPECIFICATION.md"
			);
		}
		// This branch records the lower-case id() as methodId, as the
		// template above does.
		return Map.of(
				"methodId", model.id(),
				"publicationDoi", "10.1063/1.5097014",
				"referenceCodeRevision", "bf2ab60f5dbf39c8fb1a8b03aca62264815eb35c",
				"predictorImplementation", "bright-engerer-2019-equations-4-to-17-calendar-corrected-v1",
				"hourlyCoefficients", Map.of("C", -0.0097539, "b0", -5.3169, "b1", 8.5084, "b2", 0.013241, "b3", 0.0074356, "b4", -3.0329, "b5", 0.56403),
				"timeConvention", "Midpoint of the hourly accumulation ending at the effective EPW N1\u2013N5 timestamp, converted to UTC using the file\u2019s fixed offset with Gregorian date rollover",
				"referencePredictors", "Published UTC solar angle, apparent solar time, 1366.1 W/m2 extraterrestrial reference and seasonal Threlkeld-Jordan clear sky; unbounded reference Kt; excess below 0.015 W/m2 set to zero",
				"intervalAdapter", "EPW Wh/m2 divided by one-hour duration for the fitted diffuse fraction; FWG interval projection for DNI and EPW energy closure",
				"constraints", "Kd in [0,1]; FWG 5-10 degree low-sun taper, 20 Wh/m2 extraterrestrial and 0.065 projection diffuse-only gates, extraterrestrial DNI bound and nonnegative energy closure"
		);
	}
}
