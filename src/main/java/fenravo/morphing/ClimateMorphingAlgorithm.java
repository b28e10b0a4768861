/*
 * Contract of a morphing method: it names its method and writes the primary morphed fields of a
 * target EPW from the baseline and the monthly climate signal. The pipeline keeps one algorithm
 * per method and runs moisture coupling, consistency repair, rounding and derived fields after it.
 */
package fenravo.morphing;

import fenravo.epw.EPW;
import fenravo.models.InterpolatedVariablesScenario;

interface ClimateMorphingAlgorithm {
    MorphingMethod method();

    void apply(EPW baseline, InterpolatedVariablesScenario targetSignal, EPW target, MorphingConfiguration config);
}
