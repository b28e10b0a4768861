/*
 * Immutable result of EpwCapabilityAnalyzer.assess; only FULL_MORPHING allows morphing.
 */
package fenravo.epw;

public record EpwCapabilityAssessment(ProcessingCapability capability, boolean hourly, boolean annual,
                                      boolean completeDays, int recordsPerHour, int dataPeriodCount,
                                      String reason) {
    public boolean canMorph() { return capability == ProcessingCapability.FULL_MORPHING; }
}
