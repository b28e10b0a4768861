/*
 * Gives the month weights of one record for the smooth month transitions every morphed field uses.
 * Within half the transition window of a month edge a record blends its own month's change with
 * the neighbouring month's change: half and half at the edge, falling linearly to the own month
 * alone at half the window away. The year is cyclic, so January blends with December. blend
 * applies the weights to a monthly signal or to a per-month transform of one value.
 */
package fenravo.morphing;

import java.util.function.IntToDoubleFunction;

/** Weights of the own, previous and next month for one record; the three weights sum to 1. */
public record MonthlyTransition(int month, double previousWeight, double nextWeight) {

    /**
     * Rows count as hours, so firstRow and lastRow bound the month's records on an hourly axis. The
     * half window is capped at half the month, so a record never takes weight from both neighbours.
     * With 72 transition hours the first hour of a month takes 0.5 × (1 − 0.5/36) from the
     * previous month, and hour 36 onwards takes nothing.
     */
    public static MonthlyTransition at(int monthIndex0, int recordIndex, int firstRow, int lastRow,
                                       float transitionHours) {
        double half = Math.min(transitionHours / 2.0, (lastRow - firstRow + 1) / 2.0);
        if (!(half > 0.0)) return new MonthlyTransition(monthIndex0, 0.0, 0.0);
        double fromStart = recordIndex - firstRow + 0.5;
        double fromEnd = lastRow - recordIndex + 0.5;
        return new MonthlyTransition(monthIndex0,
                Math.max(0.0, 0.5 * (1.0 - fromStart / half)),
                Math.max(0.0, 0.5 * (1.0 - fromEnd / half)));
    }

    /** Blends a twelve-month signal, for example a monthly temperature change. */
    public double blend(float[] monthly) {
        return blend(index -> monthly[index]);
    }

    /** Blends a value computed per month, for example one hour transformed with each month's rule. */
    public double blend(IntToDoubleFunction perMonth) {
        double value = (1.0 - previousWeight - nextWeight) * perMonth.applyAsDouble(month);
        if (previousWeight > 0.0) value += previousWeight * perMonth.applyAsDouble((month + 11) % 12);
        if (nextWeight > 0.0) value += nextWeight * perMonth.applyAsDouble((month + 1) % 12);
        return value;
    }
}
