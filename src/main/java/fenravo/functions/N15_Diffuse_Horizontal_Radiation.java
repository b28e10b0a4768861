/*
 * Regenerates the direct normal (N14) and diffuse horizontal (N15) radiation of every interval
 * from its global horizontal radiation (N13), using the file's selected decomposition model.
 * SolarSeriesPredictors supplies the interval geometry and the daily and persistence clearness
 * the models need, and SolarDecompositionEngine does the split. An interval whose decomposition
 * is not valid (missing GHI, a non-hourly interval, missing daily context) gets both fields
 * missing.
 */
package fenravo.functions;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Data_Fields;
import fenravo.epw.EpwTimeAxis;
import fenravo.solarqc.SolarDecompositionResult;
import fenravo.solarqc.SolarSeriesPredictors;

import java.util.List;

public final class N15_Diffuse_Horizontal_Radiation {

    private N15_Diffuse_Horizontal_Radiation() {
    }

    public static void calculate(EPW epw) {
        List<EPW_Data_Fields> rows = epw.getEpw_data_fields();
        EpwTimeAxis axis = epw.getEpwTimeAxis();
        SolarSeriesPredictors predictors = new SolarSeriesPredictors(rows, axis,
                epw.getEpw_location().latitudeDegrees(), epw.getEpw_location().longitudeDegrees(),
                epw.getEpw_location().fixedUtcOffsetHours());
        // All predictors are built from the GHI before any row is written, so overwriting N14 and
        // N15 cannot feed back into later intervals.
        for (int i = 0; i < axis.size(); i++) {
            SolarDecompositionResult result = predictors.decompose(epw.getSolarDecompositionModel(), i);
            EPW_Data_Fields row = rows.get(axis.interval(i).recordIndex());
            row.setN14_direct_normal_radiation(result.valid() ? (float) result.dniWhM2() : Float.NaN);
            row.setN15_diffuse_horizontal_radiation(result.valid() ? (float) result.dhiWhM2() : Float.NaN);
        }
    }
}
