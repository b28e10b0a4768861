/*
 * Contract for illuminance models: report a model key, and write results into an EPW, with a
 * source photometry snapshot available for calibration.
 */
package fenravo.solarqc.illuminance;

import fenravo.epw.EPW;
import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarPhotometrySnapshot;

/**
 * Strategy implemented by illuminance models. Implementations may optionally calibrate
 * themselves from the source EPW snapshot.
 */
public interface IlluminanceAlgorithm {

    IlluminanceModel model();

    void apply(EPW epw, SolarPhotometrySnapshot immutableSource);
}
