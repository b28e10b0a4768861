/*
 * Classifies an EPW time axis into a processing capability by testing tiers in order. A null or
 * empty axis is UNSUPPORTED, and one regular hourly annual period allows FULL_MORPHING. Any
 * uniform resolution with complete days allows SOLAR_QC_ONLY, and everything else is
 * READ_WRITE_ONLY. Each assessment carries the observed flags and a reason text.
 */
package fenravo.epw;

/** Decides which processing capability a time axis supports. */
public final class EpwCapabilityAnalyzer {
    private EpwCapabilityAnalyzer() {}

    public static EpwCapabilityAssessment assess(EpwTimeAxis axis) {
        if (axis == null || axis.size() == 0) {
            return new EpwCapabilityAssessment(ProcessingCapability.UNSUPPORTED, false, false, false, 0, 0,
                    "No normalized time axis is available.");
        }
        var hourly = axis.isHourly();
        var annual = axis.isSingleAnnualPeriod();
        var completeDays = axis.hasCompleteDays();
        var periods = axis.periods().size();
        // All four conditions are required. For example, a complete hourly annual file split into
        // two data periods falls through to the next tier.
        if (hourly && annual && completeDays && periods == 1) {
            return new EpwCapabilityAssessment(ProcessingCapability.FULL_MORPHING, true, true, true, 1, periods,
                    "Complete regular hourly annual EPW.");
        }
        // Both lower tiers need complete days, so an axis with a partial day can only be read and
        // written.
        if (axis.isUniformResolution() && completeDays) {
            return new EpwCapabilityAssessment(ProcessingCapability.SOLAR_QC_ONLY, hourly, annual, true,
                    axis.recordsPerHour(), periods,
                    "Timeline is regular but the current morphing science is limited to one complete hourly annual period.");
        }
        return new EpwCapabilityAssessment(ProcessingCapability.READ_WRITE_ONLY, hourly, annual, completeDays,
                axis.recordsPerHour(), periods, "Timeline can be read and written but contains irregular or incomplete days.");
    }
}
