package fenravo.solarqc.illuminance;

import fenravo.functions.solar.SolarIntervalGeometry;

/**
 * Observation state required by illuminance models.
 *
 * @param ghiWm2 global horizontal irradiance in W/m2
 * @param dniWm2 direct-normal irradiance in W/m2
 * @param dhiWm2 diffuse-horizontal irradiance in W/m2
 * @param dewPointCelsius dew point in degrees Celsius
 * @param geometry solar geometry of the interval
 */
public record IlluminanceInput(double ghiWm2,
                               double dniWm2,
                               double dhiWm2,
                               double dewPointCelsius,
                               SolarIntervalGeometry geometry) {
}
