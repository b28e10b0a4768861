/*
 * Resets the DESIGN CONDITIONS header of a generated EPW to an empty section ("DESIGN
 * CONDITIONS,0"). The baseline's design-day statistics describe the source climate and are not
 * recalculated from generated hourly data, so they are dropped rather than carried into a file
 * whose weather they no longer describe.
 */
package fenravo.functions;

import fenravo.epw.EPW;
import fenravo.epw.EPW_Design_Conditions;

public final class Design_Conditions {

    private Design_Conditions() {
    }

    public static void reset(EPW control) {
        control.setEpw_design_conditions(new EPW_Design_Conditions(
                new String[] {EPW_Design_Conditions.ID, "0"}));
    }
}
