/*
 * One SolarQC flag for one record, with its timestamp and optional numeric evidence.
 */
package fenravo.solarqc;

public record SolarQcRecordFlag(
		int recordIndex,
		int year,
		int month,
		int day,
		int hour,
		int minute,
		SolarQcFlag flag,
		String fields,
		Double observed,
		Double expected,
		Double residual,
		String detail) {
}
