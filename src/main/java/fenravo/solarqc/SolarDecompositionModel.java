/*
 * Lists the selectable decomposition methods. Each constant carries a lower-case id, a publication
 * year, a display name that toString returns, and a description quoted in the guidance and
 * provenance text. parse maps free-form text, including aliases and suffixed identifiers, onto a
 * constant and falls back to the ensemble when nothing matches. userInterfaceOrder fixes the order
 * menus show, which is independent of declaration order.
 */
package fenravo.solarqc;

import java.util.Locale;

/** Identifies the decomposition method used to complete missing solar components. */
public enum SolarDecompositionModel {
	RIDLEY_BOLAND_LAURET_2010("rbl_2010", 2010, "Ridley, Boland & Lauret (2010)",
			"Multiple-predictor diffuse-fraction model using hourly and daily clearness, solar time, altitude, and persistence"),
	ENGERER_2015_METHOD_2("engerer_2015_method_2", 2015, "Engerer (2015), Method 2",
			"FWG hourly adaptation: original one-minute coefficients with a simplified clear-sky predictor and clipped Kt; not REST2 or a calibrated hourly reparameterization"),
	PAULESCU_BLAGA_2019("paulescu_blaga_2019", 2019, "Paulescu & Blaga (2019)",
			"Hourly adaptation using the arithmetic mean of uncapped hourly clearness indices at midpoint zenith < 85 degrees; requires complete valid local-day radiation"),
	/**
	 * Year 0 makes any sort by publication year, such as the one in SolarDecompositionGuidance,
	 * place the ensemble before every dated model.
	 */
	MULTIMODEL_CONSTRAINED_ENSEMBLE("multimodel_constrained_ensemble", 0, "Constrained multimodel ensemble",
			"Median of Erbs, Orgill & Hollands, reduced Reindl, and eligible DISC candidates"),
	ERBS_1982("erbs_1982", 1982, "Erbs, Klein & Duffie (1982)",
			"Hourly diffuse-fraction model adapted to EPW interval energy"),
	ORGILL_HOLLANDS_1977("orgill_hollands_1977", 1977, "Orgill & Hollands (1977)",
			"Hourly diffuse-fraction model"),
	REINDL_REDUCED_1990("reindl_reduced_1990", 1990, "Reindl, Beckman & Duffie (1990), reduced",
			"Hourly diffuse-fraction model using clearness index and solar elevation"),
	MAXWELL_DISC_1987("maxwell_disc_1987", 1987, "Maxwell (1987), DISC",
			"Hourly DNI model adapted to EPW interval energy"),
	BOLAND_LOGISTIC_2008("boland_logistic_2008", 2008, "Boland (2008), logistic",
			"Logistic sensitivity model, exponent -5.0033 + 8.6025 Kt; coefficients differ from pvlib defaults"),
	ENGERER2_BRIGHT_ENGERER_2019_HOURLY("engerer2_bright_engerer_2019_hourly", 2019, "Bright & Engerer (2019)",
			"Global one-hour Engerer2 fit with published UTC solar and clear-sky predictors, followed by FWG interval conversion and radiation constraints; polar performance is limited");

	private final String id;
	private final int publicationYear;
	private final String displayName;
	private final String description;

	SolarDecompositionModel(String id, int publicationYear, String displayName, String description) {
		this.id = id;
		this.publicationYear = publicationYear;
		this.displayName = displayName;
		this.description = description;
	}

	public String id() { return id; }
	public int publicationYear() { return publicationYear; }
	public String displayName() { return displayName; }
	public String description() { return description; }

	/**
	 * Returns a new array on every call, so a caller can reorder it freely. The ensemble comes
	 * first, which differs from values(), whose order and ordinals follow declaration order.
	 */
	public static SolarDecompositionModel[] userInterfaceOrder() {
		return new SolarDecompositionModel[] { MULTIMODEL_CONSTRAINED_ENSEMBLE,
				ORGILL_HOLLANDS_1977, ERBS_1982, MAXWELL_DISC_1987, REINDL_REDUCED_1990,
				BOLAND_LOGISTIC_2008, RIDLEY_BOLAND_LAURET_2010,
				ENGERER_2015_METHOD_2, ENGERER2_BRIGHT_ENGERER_2019_HOURLY,
				PAULESCU_BLAGA_2019 };
	}

	/**
	 * parse does not accept display names. "Erbs, Klein & Duffie (1982)" normalizes to text with
	 * commas and brackets, matches no case and yields the ensemble, so store id() rather than
	 * toString().
	 */
	@Override public String toString() { return displayName; }

	public static SolarDecompositionModel parse(String value) {
		if (value == null || value.isBlank()) return MULTIMODEL_CONSTRAINED_ENSEMBLE;
		// Locale.ROOT keeps upper-casing independent of the default locale. For example,
		// "erbs-1982" becomes ERBS_1982 and " Maxwell disc " becomes MAXWELL_DISC, which select
		// ERBS_1982 and MAXWELL_DISC_1987. Every id() normalizes to a case or a constant name, so
		// ids parse back to their own constant.
		String normalized = value.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
		return switch (normalized) {
			case "RBL", "RBL_2010", "RIDLEY_BOLAND_LAURET_2010" -> RIDLEY_BOLAND_LAURET_2010;
			case "ENGERER", "ENGERER_METHOD_2", "ENGERER_2015",
					"ENGERER_2015_METHOD_2" -> ENGERER_2015_METHOD_2;
			case "PAULESCU_BLAGA", "PB_2019", "PAULESCU_BLAGA_2019" -> PAULESCU_BLAGA_2019;
			case "ENGERER2", "ENGERER2_2019", "ENGERER2_BRIGHT_ENGERER_2019_HOURLY" -> ENGERER2_BRIGHT_ENGERER_2019_HOURLY;
			case "ENSEMBLE", "MULTIMODEL", "MULTIMODEL_ENSEMBLE",
					"HOURLY_MULTIMODEL_CONSTRAINED_ENSEMBLE_V1" -> MULTIMODEL_CONSTRAINED_ENSEMBLE;
			case "ERBS", "ERBS_1982", "ERBS_1982_INTERVAL_ENERGY_V1" -> ERBS_1982;
			case "ORGILL_HOLLANDS", "ORGILL_HOLLANDS_1977",
					"ORGILL_HOLLANDS_1977_HOURLY_V2" -> ORGILL_HOLLANDS_1977;
			case "REINDL", "REINDL_REDUCED", "REINDL_REDUCED_1990",
					"REINDL_1990_REDUCED_HOURLY_V1" -> REINDL_REDUCED_1990;
			case "DISC", "MAXWELL_DISC", "MAXWELL_DISC_1987",
					"MAXWELL_DISC_1987_HOURLY_INTERVAL_ADAPTATION_V1" -> MAXWELL_DISC_1987;
			case "BOLAND", "BOLAND_LOGISTIC", "BOLAND_LOGISTIC_2008",
					"BOLAND_LOGISTIC_2008_INTERVAL_ENERGY_V1" -> BOLAND_LOGISTIC_2008;
			default -> {
				// Accepts an exact constant name such as "multimodel constrained ensemble". Any
				// unknown text returns the ensemble instead of throwing, so a misspelling silently
				// selects the default.
				try { yield SolarDecompositionModel.valueOf(normalized); }
				catch (IllegalArgumentException ignored) { yield MULTIMODEL_CONSTRAINED_ENSEMBLE; }
			}
		};
	}
}
