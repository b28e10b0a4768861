/*
 * Holds four fixed coefficient tables indexed by discrete sky clearness category, with one
 * accessor per table. PerezFunctions labels them as global, diffuse and direct luminous efficacy
 * coefficients and zenith luminance coefficients.
 */
package fenravo.functions.solar;

public final class Perez1990Coefficients {

    /**
     * Each table has eight rows, one for each category from 1 to 8 in order, and each row holds
     * four coefficients.
     */
    private static final float[][] GLOBAL = {
            {96.63f, -0.47f, 11.50f, -9.16f}, {107.54f, 0.79f, 1.79f, -1.19f},
            {98.73f, 0.70f, 4.40f, -6.95f}, {92.72f, 0.56f, 8.36f, -8.31f},
            {86.73f, 0.98f, 7.10f, -10.94f}, {88.34f, 1.39f, 6.06f, -7.60f},
            {78.63f, 1.47f, 4.93f, -11.37f}, {99.65f, 1.86f, -4.46f, -3.15f}
    };
    private static final float[][] DIFFUSE = {
            {97.24f, -0.46f, 12.00f, -8.91f}, {107.22f, 1.15f, 0.59f, -3.95f},
            {104.97f, 2.96f, -5.53f, -8.77f}, {102.39f, 5.59f, -13.95f, -13.90f},
            {100.71f, 5.94f, -22.75f, -23.74f}, {106.42f, 3.83f, -36.15f, -28.83f},
            {141.88f, 1.90f, -53.24f, -14.03f}, {152.23f, 0.35f, -45.27f, -7.98f}
    };
    private static final float[][] DIRECT = {
            {57.20f, -4.55f, -2.98f, 117.12f}, {98.99f, -3.46f, -1.21f, 12.38f},
            {109.83f, -4.90f, -1.71f, -8.81f}, {110.34f, -5.84f, -1.99f, -4.56f},
            {106.36f, -3.97f, -1.75f, -6.16f}, {107.19f, -1.25f, -1.51f, -26.73f},
            {105.75f, 0.77f, -1.26f, -34.44f}, {101.18f, 1.58f, -1.10f, -8.29f}
    };
    private static final float[][] ZENITH = {
            {40.86f, 26.77f, -29.59f, -45.75f}, {26.58f, 14.73f, 58.46f, -21.25f},
            {19.34f, 2.28f, 100.00f, 0.25f}, {13.25f, -1.39f, 124.79f, 15.66f},
            {14.47f, -5.09f, 160.09f, 9.13f}, {19.76f, -3.88f, 154.61f, -19.21f},
            {28.39f, -9.67f, 151.58f, -69.39f}, {42.91f, -19.62f, 130.80f, -164.08f}
    };

    private Perez1990Coefficients() {
    }

    /**
     * All four accessors share the validation in row.
     */
    public static float[] global(final int category) {
        return row(GLOBAL, category);
    }

    public static float[] diffuse(final int category) {
        return row(DIFFUSE, category);
    }

    public static float[] direct(final int category) {
        return row(DIRECT, category);
    }

    public static float[] zenith(final int category) {
        return row(ZENITH, category);
    }

    /**
     * Maps category 1–8 to row index 0–7 and throws IllegalArgumentException for any other value.
     * The returned row is the table's own array and is shared by every caller, so callers must not
     * write into it.
     */
    private static float[] row(final float[][] table, final int category) {
        if (category < 1 || category > 8) {
            throw new IllegalArgumentException("Sky clearness category must be between 1 and 8, got: " + category);
        }
        return table[category - 1];
    }
}
