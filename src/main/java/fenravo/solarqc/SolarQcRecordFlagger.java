/*
 * Walks the EPW time axis record by record and turns solar checks into SolarQcRecordFlag entries,
 * one per finding. assessInput checks the input data: for each interval it computes solar geometry
 * from the file location and runs the minute-label, extraterrestrial, GHI, component-closure and
 * photometric checks in that order, which keeps each record's flags together. addCorrectionActions
 * runs over the corrected EPW and appends entries that describe what the correction steps did.
 * Numeric fields are read through finite, which turns null into NaN.
 */
package fenravo.solarqc;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwInterval;
import fenravo.epw.EpwReadResult;
import fenravo.epw.EpwTimeAxis;
import fenravo.epw.PhotometricEncoding;
import fenravo.functions.solar.AstronomicalGeometry;
import fenravo.functions.solar.SolarGeometryCalculator;
import fenravo.functions.solar.SolarIntervalGeometry;

import java.util.ArrayList;
import java.util.List;

/** Assigns record-level SolarQC flags and correction actions. */
public final class SolarQcRecordFlagger {
	private SolarQcRecordFlagger() {
	}

	public static List<SolarQcRecordFlag> assessInput(EpwReadResult read, List<EPW_Data_Fields> records,
			EpwTimeAxis axis, SolarQcConfiguration configuration) {
		List<SolarQcRecordFlag> result = new ArrayList<>();
		// Records are looked up by interval.recordIndex(), so the list must cover every index the
		// axis produces; one record can collect several MISSING_SOLAR_COMPONENT flags, one for
		// each check that finds missing data.
		for (EpwInterval interval : axis.intervals()) {
			int index = interval.recordIndex();
			EPW_Data_Fields record = records.get(index);
			SolarIntervalGeometry geometry = SolarGeometryCalculator.calculate(interval,
					read.getLocation().latitudeDegrees(), read.getLocation().longitudeDegrees(),
					read.getLocation().fixedUtcOffsetHours());
			// The expected minute comes from the interval's canonical source timestamp; a stored
			// N5 of 0 against an expected 60 gives a residual of -60 on the TIMESTAMP_NONCOMPLIANT
			// flag.
			int expectedMinute = interval.sourceTimestamp().minute();
			if (record.getN5_minute() != expectedMinute) {
				result.add(flag(record, index, SolarQcFlag.TIMESTAMP_NONCOMPLIANT, "N5",
						(double) record.getN5_minute(), (double) expectedMinute,
						(double) record.getN5_minute() - expectedMinute,
						"Minute label does not match the canonical interval-end value for this record."));
			}
			assessExtraterrestrial(result, record, index, geometry);
			assessGhi(result, record, index, geometry);
			assessClosure(result, record, index, geometry, configuration, interval, read);
			assessPhotometry(result, record, index, geometry);
		}
		return result;
	}

	/**
	 * Appends to the given list instead of returning a new one, and reads values and geometry from
	 * the corrected file, not the input; each boolean turns on one kind of action entry for every
	 * record.
	 */
	public static void addCorrectionActions(List<SolarQcRecordFlag> result, EPW corrected, boolean timestampNormalized,
			boolean extraterrestrialReferenceRegenerated, boolean packageRemapped, boolean radiationCorrected,
			boolean illuminanceCorrected) {
		for (EpwInterval interval : corrected.getEpwTimeAxis().intervals()) {
			int index = interval.recordIndex();
			EPW_Data_Fields record = corrected.getEpw_data_fields().get(index);
			SolarIntervalGeometry geometry = SolarGeometryCalculator.calculate(interval,
					corrected.getEpw_location().latitudeDegrees(), corrected.getEpw_location().longitudeDegrees(),
					corrected.getEpw_location().fixedUtcOffsetHours());
			double ghi = finite(record.getN13_global_horizontal_radiation());
			if (timestampNormalized) {
				result.add(action(record, index, SolarQcFlag.TIMESTAMP_NORMALIZED, "N5",
						"N5 normalized to EPW end-of-interval convention without moving records."));
			}
			if (extraterrestrialReferenceRegenerated) {
				result.add(action(record, index, SolarQcFlag.EXTRATERRESTRIAL_REFERENCE_REGENERATED, "N10-N11",
						"Extraterrestrial reference fields regenerated for the canonical EPW intervals."));
			}
			if (packageRemapped) {
				result.add(action(record, index, SolarQcFlag.SOLAR_PACKAGE_REMAPPED, "N13",
						"GHI remapped within each month; dependent radiation and photometry handled by the selected scope."));
			}
			// A NaN or zero GHI fails ghi > 0.0, so decomposition and illuminance actions are
			// reported only for records with positive global radiation.
			if (radiationCorrected && ghi > 0.0) {
				result.add(action(record, index, SolarQcFlag.RADIATION_DECOMPOSED, "N14-N15",
						"DNI and DHI regenerated using the selected decomposition method."));
			}
			if (illuminanceCorrected && ghi > 0.0) {
				result.add(action(record, index, SolarQcFlag.ILLUMINANCE_REGENERATED, "N16-N19",
						"Photometric fields regenerated using the selected illuminance method."));
			}
			double n10 = finite(record.getN10_extraterrestrial_horizontal_radiation());
			double n11 = finite(record.getN11_extraterrestrial_direct_normal_radiation());
			double dni = finite(record.getN14_direct_normal_radiation());
			// Solar elevation at the interval midpoint: cos(zenith) is clamped to [0, 1] before
			// asin, so a sun below the horizon gives 0 degrees; a cosine of 0.0872 gives about 5
			// degrees, the cut-off used below.
			double elevation = Math.toDegrees(Math.asin(Math.max(0, Math.min(1, geometry.midpointCosZenith()))));
			// The low-sun action is reported when any one of three conditions holds:
			// extraterrestrial horizontal radiation under 20 Wh/m2, mean positive cos(zenith)
			// under 0.065, or elevation at or below 5 degrees.
			if (radiationCorrected && ghi > 0.0 && (n10 < 20.0 || geometry.meanPositiveCosZenith() < 0.065
					|| elevation <= 5.0)) {
				result.add(action(record, index, SolarQcFlag.LOW_SUN_DIFFUSE_ONLY, "N14-N15",
						"Low-sun safeguard or taper applied."));
			}
			// DNI within 0.5 Wh/m2 of N11 counts as capped: N11=1200 with DNI=1199.6 is flagged
			// with a residual of -0.4.
			if (radiationCorrected && n11 > 0.0 && dni >= n11 - 0.5) {
				result.add(flag(record, index, SolarQcFlag.EXTRATERRESTRIAL_DNI_CAPPED, "N14", dni, n11,
						dni - n11, "DNI reached the extraterrestrial direct-normal upper constraint."));
			}
		}
	}

	private static void assessExtraterrestrial(List<SolarQcRecordFlag> result, EPW_Data_Fields record, int index,
			SolarIntervalGeometry geometry) {
		double n10 = finite(record.getN10_extraterrestrial_horizontal_radiation());
		double n11 = finite(record.getN11_extraterrestrial_direct_normal_radiation());
		// If either field is invalid the check ends here, because the mismatch comparison below
		// needs both stored values.
		if (!validRadiation(n10) || !validRadiation(n11)) {
			result.add(flag(record, index, SolarQcFlag.MISSING_SOLAR_COMPONENT, "N10-N11",
					null, null, null, "Extraterrestrial radiation is missing or invalid."));
			return;
		}
		double e10 = geometry.extraterrestrialHorizontalIrradiationWhM2();
		double e11 = geometry.extraterrestrialDirectNormalIrradiationWhM2();
		// When stored and computed values are both below 20 Wh/m2 for both fields, the record is
		// too close to night to compare and is skipped.
		if (!(Math.max(n10, e10) < 20.0 && Math.max(n11, e11) < 20.0)) {
			// Tolerance is the larger of 5 Wh/m2 and 2% of the computed value, so e10=500 gives 10
			// and e10=100 gives 5.
			double tolerance10 = Math.max(5.0, 0.02 * Math.max(e10, 1.0));
			double tolerance11 = Math.max(5.0, 0.02 * Math.max(e11, 1.0));
			if (Math.abs(n10 - e10) > tolerance10 || Math.abs(n11 - e11) > tolerance11) {
				result.add(flag(record, index, SolarQcFlag.EXTRATERRESTRIAL_RADIATION_MISMATCH, "N10-N11",
						n10, e10, n10 - e10,
						"N10 or N11 differs from interval solar geometry beyond 5 Wh/m2 or 2%."));
			}
		}
	}

	private static void assessGhi(List<SolarQcRecordFlag> result, EPW_Data_Fields record, int index,
			SolarIntervalGeometry geometry) {
		double ghi = finite(record.getN13_global_horizontal_radiation());
		if (!validRadiation(ghi)) {
			result.add(flag(record, index, SolarQcFlag.MISSING_SOLAR_COMPONENT, "N13", ghi, null, null,
					"GHI is missing or invalid."));
			return;
		}
		double extra = geometry.extraterrestrialHorizontalIrradiationWhM2();
		// A computed extraterrestrial horizontal value below 1 Wh/m2 counts as night, so any
		// positive GHI there is flagged with an expected value of 0.
		if (extra < 1.0 && ghi > 0.0) {
			result.add(flag(record, index, SolarQcFlag.NIGHTTIME_RADIATION, "N13", ghi, 0.0, ghi,
					"Positive GHI occurs during astronomical night."));
		}
		// The severe envelope is 1.2 times extraterrestrial plus 50, checked only from 20 Wh/m2
		// upward: extra=800 gives a limit of 1010, so a GHI of 1050 is flagged with a residual of
		// 40.
		if (extra >= 20.0 && ghi > 1.2 * extra + 50.0) {
			result.add(flag(record, index, SolarQcFlag.GHI_EXTRATERRESTRIAL_EXCEEDANCE, "N13", ghi,
					1.2 * extra + 50.0, ghi - (1.2 * extra + 50.0),
					"GHI exceeds the severe extraterrestrial-radiation envelope."));
		}
	}

	private static void assessClosure(List<SolarQcRecordFlag> result, EPW_Data_Fields record, int index,
			SolarIntervalGeometry geometry, SolarQcConfiguration configuration, EpwInterval interval,
			EpwReadResult read) {
		double ghi = finite(record.getN13_global_horizontal_radiation());
		double dni = finite(record.getN14_direct_normal_radiation());
		double dhi = finite(record.getN15_diffuse_horizontal_radiation());
		if (!validRadiation(ghi) || !validRadiation(dni) || !validRadiation(dhi)) {
			result.add(flag(record, index, SolarQcFlag.MISSING_SOLAR_COMPONENT, "N13-N15", null, null, null,
					"One or more radiation components are missing or invalid."));
			return;
		}
		// Dark intervals with no positive GHI have nothing to close and produce no flag.
		if (ghi <= 0.0 && geometry.meanPositiveCosZenith() <= 0.0) {
			return;
		}
		// expected and residual come from the simple dhi + dni*cos(Z) sum and are only recorded as
		// evidence; whether the record passes, fails or is uncertain is decided by
		// ProjectionClosure, using the configured absolute and relative tolerances.
		double expected = dhi + dni * geometry.meanPositiveCosZenith();
		double residual = ghi - expected;
		AstronomicalGeometry.Interval projection = SolarGeometryCalculator.projectionDetails(interval,
			read.getLocation().latitudeDegrees(), read.getLocation().longitudeDegrees(),
			read.getLocation().fixedUtcOffsetHours(), 0.0);
		ProjectionClosure.Result closure = ProjectionClosure.evaluate(ghi, dni, dhi,
			interval.durationHours(), projection,
			configuration.closureAbsoluteToleranceWhM2(), configuration.closureRelativeTolerance());
		// Only failures and the PROJECTION_UNCERTAIN state become flags; any other closure state
		// leaves the record unflagged.
		if (closure.failed() || closure.state().equals("PROJECTION_UNCERTAIN")) {
			result.add(flag(record, index, closure.failed()
					? SolarQcFlag.COMPONENT_CLOSURE_FAILURE
					: SolarQcFlag.COMPONENT_PROJECTION_UNCERTAIN, "N13-N15",
					ghi, expected, residual, "Projection envelope " + closure.state()
					+ "; residual bounds " + closure.lower() + " to " + closure.upper()
					+ " Wh/m2; additive tolerance " + closure.tolerance() + " Wh/m2."));
		}
	}

	private static void assessPhotometry(List<SolarQcRecordFlag> result, EPW_Data_Fields record, int index,
			SolarIntervalGeometry geometry) {
		double global = finite(record.getN16_global_horizontal_illuminance());
		double direct = finite(record.getN17_direct_normal_illuminance());
		double diffuse = finite(record.getN18_diffuse_horizontal_illuminance());
		double zenith = finite(record.getN19_zenith_luminance());
		// An invalid zenith luminance is flagged but does not stop the illuminance closure below.
		if (!validZenith(zenith)) {
			result.add(flag(record, index, SolarQcFlag.MISSING_PHOTOMETRY, "N19", null, null, null,
					"Zenith luminance missing or outside the EPW encoding range; excluded only from N19 checks."));
		}
		if (!validIlluminance(global) || !validIlluminance(direct) || !validIlluminance(diffuse)) {
			result.add(flag(record, index, SolarQcFlag.MISSING_PHOTOMETRY, "N16-N18", null, null, null,
					"One or more illuminance fields are missing or invalid."));
			return;
		}
		double ghi = finite(record.getN13_global_horizontal_radiation());
		// !(ghi > 0.0) also treats a NaN GHI as not positive, so a NaN GHI with the sun below the
		// horizon skips the closure.
		if (!(ghi > 0.0) && geometry.meanPositiveCosZenith() <= 0.0) {
			return;
		}
		double expected = diffuse + direct * geometry.meanPositiveCosZenith();
		double residual = global - expected;
		// Tolerance is the larger of 5000 and 10% of global illuminance: a global of 80000 gives
		// 8000 and a global of 20000 gives 5000. Diffuse above global plus that tolerance also
		// fails, even when the sum closes.
		double tolerance = Math.max(5000.0, 0.10 * Math.max(global, 1.0));
		if (Math.abs(residual) > tolerance || diffuse > global + tolerance) {
			result.add(flag(record, index, SolarQcFlag.PHOTOMETRIC_CLOSURE_FAILURE, "N16-N18",
					global, expected, residual,
					"Global illuminance differs from diffuse + direct*cos(Z), or diffuse exceeds global."));
		}
	}

	private static SolarQcRecordFlag action(EPW_Data_Fields record, int index, SolarQcFlag flag, String fields,
			String detail) {
		return flag(record, index, flag, fields, null, null, null, detail);
	}

	/**
	 * Timestamp fields come from the record itself, so flags show the stored N5 even when it
	 * differs from the canonical minute.
	 */
	private static SolarQcRecordFlag flag(EPW_Data_Fields record, int index, SolarQcFlag flag, String fields,
			Double observed, Double expected, Double residual, String detail) {
		return new SolarQcRecordFlag(index, record.getN1_year(), record.getN2_month(), record.getN3_day(),
				record.getN4_hour(), record.getN5_minute(), flag, fields, observed, expected, residual, detail);
	}

	private static boolean validRadiation(double value) {
		return PhotometricEncoding.validEncoded(19, value);
	}

	private static boolean validIlluminance(double value) {
		return PhotometricEncoding.validEncoded(16, value);
	}

	private static boolean validZenith(double value) {
		return PhotometricEncoding.validEncoded(19, value);
	}

	/**
	 * Null becomes NaN, so later numeric comparisons on a missing value are false.
	 */
	private static double finite(Number value) {
		return value == null ? Double.NaN : value.doubleValue();
	}
}
