package fenravo.solarqc.decomposition;

/**
 * Physical interval inputs available to an hourly decomposition model.
 *
 * @param ghiWhM2 observed global horizontal interval energy in Wh/m2
 * @param extraterrestrialHorizontalWhM2 extraterrestrial horizontal energy in Wh/m2
 * @param projectionFactor horizontal projection factor of direct normal energy
 * @param midpointCosine cosine at the interval midpoint
 * @param midpointElevationDegrees midpoint solar elevation
 * @param extraterrestrialDirectNormalWhM2 extraterrestrial normal energy in Wh/m2
 * @param stationPressurePa station pressure used by pressure-corrected models
 * @param intervalDurationHours EPW interval duration
 * @param partialDaylight whether the interval is only partly in daylight
 * @param hourlyClearnessIndex current-hour clearness index
 * @param dailyClearnessIndex daily clearness index
 * @param apparentSolarTimeHours apparent solar time in hours
 * @param persistenceClearnessIndex persistence clearness index
 * @param maximumClearnessIndex maximum hourly clearness index
 * @param engerer2Reference GHI-derived predictors for Engerer 2
 */
public record SolarDecompositionInput(double ghiWhM2,
                                      double extraterrestrialHorizontalWhM2,
                                      double projectionFactor,
                                      double midpointCosine,
                                      double midpointElevationDegrees,
                                      double extraterrestrialDirectNormalWhM2,
                                      double stationPressurePa,
                                      double intervalDurationHours,
                                      boolean partialDaylight,
                                      double hourlyClearnessIndex,
                                      double dailyClearnessIndex,
                                      double apparentSolarTimeHours,
                                      double persistenceClearnessIndex,
                                      double maximumClearnessIndex,
                                      Engerer2ReferencePredictors engerer2Reference) {
}
