/*
 * Copies the seven radiation and photometry columns of every EPW data record into parallel double
 * arrays indexed by record position. Later steps can then read the source values even after the
 * EPW's records change. finite() turns null, NaN and infinite entries into NaN, so readers need
 * only one test, Double.isNaN.
 */
package fenravo.solarqc;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;

/** Copy of the source radiation and photometry values of an EPW, with non-finite values as NaN. */
public final class SolarPhotometrySnapshot {

	/**
	 * All seven arrays have the length the record list had at capture time. They are
	 * package-visible and mutable arrays, so code in this package can alter a snapshot in place.
	 */
	final double[] ghi, dni, dhi, globalIlluminance, directIlluminance, diffuseIlluminance, zenithLuminance;

	private SolarPhotometrySnapshot(int size) {
		ghi = new double[size];
		dni = new double[size];
		dhi = new double[size];
		globalIlluminance = new double[size];
		directIlluminance = new double[size];
		diffuseIlluminance = new double[size];
		zenithLuminance = new double[size];
	}

	public int size() { return ghi.length; }
	public double ghi(int index) { return ghi[index]; }
	public double dni(int index) { return dni[index]; }
	public double dhi(int index) { return dhi[index]; }
	public double globalIlluminance(int index) { return globalIlluminance[index]; }
	public double directIlluminance(int index) { return directIlluminance[index]; }
	public double diffuseIlluminance(int index) { return diffuseIlluminance[index]; }
	public double zenithLuminance(int index) { return zenithLuminance[index]; }

	public static SolarPhotometrySnapshot capture(EPW epw) {
		SolarPhotometrySnapshot result = new SolarPhotometrySnapshot(epw.getEpw_data_fields().size());
		// Position i in every array comes from the i-th data record, so values at one index belong
		// to the same timestamp.
		for (int i = 0; i < result.ghi.length; i++) {
			EPW_Data_Fields record = epw.getEpw_data_fields().get(i);
			result.ghi[i] = finite(record.getN13_global_horizontal_radiation());
			result.dni[i] = finite(record.getN14_direct_normal_radiation());
			result.dhi[i] = finite(record.getN15_diffuse_horizontal_radiation());
			result.globalIlluminance[i] = finite(record.getN16_global_horizontal_illuminance());
			result.directIlluminance[i] = finite(record.getN17_direct_normal_illuminance());
			result.diffuseIlluminance[i] = finite(record.getN18_diffuse_horizontal_illuminance());
			result.zenithLuminance[i] = finite(record.getN19_zenith_luminance());
		}
		return result;
	}

	private static double finite(Number value) {
		if (value == null) return Double.NaN;
		double converted = value.doubleValue();
		return Double.isFinite(converted) ? converted : Double.NaN;
	}
}
