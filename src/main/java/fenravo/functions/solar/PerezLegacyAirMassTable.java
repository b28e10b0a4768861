/*
 * Maps an angle to a fixed float by rounding the angle to one decimal place and looking that text
 * up in a hard-coded table. The only method formats its argument as root-locale text with one
 * decimal. It matches that text against 901 string cases running from "0.0" to "90.0" in steps of
 * 0.1 and returns the float stored for the case that matches. No state is kept between calls and
 * nothing is interpolated, so every input that formats to the same text gets the same result. Text
 * outside that set, such as a negative value, NaN or anything that rounds above 90.0, ends in an
 * UnsupportedOperationException.
 */
package fenravo.functions.solar;

import java.util.Locale;

/**
 * The class has no fields and cannot be extended. Because both the class and its method are
 * package-private, only code in the same package can reach the table.
 */
final class PerezLegacyAirMassTable {

    /**
     * The private constructor is the only constructor, so no instance can ever be created. None is
     * needed, because lookup is static and reads nothing but its argument.
     */
    private PerezLegacyAirMassTable() {
    }

    /**
     * Gets its result in two steps: it turns the float into one-decimal text, then uses a string
     * switch to pick the stored float. The valid input range is therefore whatever formats to
     * "0.0" through "90.0", roughly 0 up to just under 90.05. For example, 45.26 formats to "45.3"
     * and returns 1.40548. An argument that formats to any other text throws instead of returning
     * a value, so callers that may pass such angles have to keep them in range or catch the
     * exception.
     */
    static float lookup(float solar_altitude_angle) {

        // Locale.ROOT fixes the decimal separator to a dot whatever the JVM default locale is, so
        // the text has the same form as the case labels. The %.1f conversion rounds half-up on the
        // value's decimal expansion: 0.25f is exact and becomes "0.3", while 0.05f is stored
        // slightly above 0.05 and becomes "0.1". A negative input keeps its sign even when it
        // rounds to zero, so -0.04f gives "-0.0", which matches no case.
        String val = String.format(Locale.ROOT, "%.1f", solar_altitude_angle);
        // Any comma in the text is turned into a dot before matching. With the root locale the
        // formatted text already uses a dot and carries no grouping separator, so here the replace
        // leaves it unchanged. String switch cases compare the whole text for equality, so only
        // the exact one-decimal form matches: text such as "5.00" or "5" would fall through to the
        // default.
        return switch (val.replace(",", ".")) {
            // The first case holds the largest value in the table. From here the returned float
            // falls with every 0.1 step until it reaches 1.0 at "90.0", so a larger key never
            // gives a larger result.
            case "0.0" -> 38.0868f;
            // From "0.0" up to "20.0" every tenth has its own value, and the gap between
            // neighbours changes at each step instead of staying constant. Here 0.0 to 0.1 drops
            // by 1.5287, while 0.1 to 0.2 drops by 1.4358.
            case "0.1" -> 36.5581f;
            case "0.2" -> 35.1223f;
            case "0.3" -> 33.7726f;
            case "0.4" -> 32.5026f;
            case "0.5" -> 31.3064f;
            case "0.6" -> 30.1786f;
            case "0.7" -> 29.1144f;
            case "0.8" -> 28.1091f;
            case "0.9" -> 27.1588f;
            case "1.0" -> 26.2595f;
            case "1.1" -> 25.4079f;
            case "1.2" -> 24.6006f;
            case "1.3" -> 23.8349f;
            case "1.4" -> 23.1078f;
            case "1.5" -> 22.417f;
            case "1.6" -> 21.7601f;
            case "1.7" -> 21.1349f;
            case "1.8" -> 20.5395f;
            case "1.9" -> 19.972f;
            case "2.0" -> 19.4308f;
            case "2.1" -> 18.9143f;
            case "2.2" -> 18.4209f;
            case "2.3" -> 17.9493f;
            case "2.4" -> 17.4983f;
            case "2.5" -> 17.0667f;
            case "2.6" -> 16.6534f;
            case "2.7" -> 16.2573f;
            case "2.8" -> 15.8775f;
            case "2.9" -> 15.5131f;
            case "3.0" -> 15.1633f;
            case "3.1" -> 14.8273f;
            case "3.2" -> 14.5043f;
            case "3.3" -> 14.1937f;
            case "3.4" -> 13.8949f;
            case "3.5" -> 13.6072f;
            case "3.6" -> 13.3301f;
            case "3.7" -> 13.063f;
            case "3.8" -> 12.8056f;
            case "3.9" -> 12.5572f;
            case "4.0" -> 12.3174f;
            case "4.1" -> 12.0859f;
            case "4.2" -> 11.8623f;
            case "4.3" -> 11.6462f;
            case "4.4" -> 11.4372f;
            case "4.5" -> 11.235f;
            case "4.6" -> 11.0394f;
            case "4.7" -> 10.85f;
            case "4.8" -> 10.6665f;
            case "4.9" -> 10.4887f;
            // The uneven steps continue in this range: 5.0 to 5.1 drops by 0.1671, and 5.1 to 5.2
            // drops by 0.1621. Both gaps are far smaller than near "0.0".
            case "5.0" -> 10.3164f;
            case "5.1" -> 10.1493f;
            case "5.2" -> 9.9872f;
            case "5.3" -> 9.8299f;
            case "5.4" -> 9.6772f;
            case "5.5" -> 9.5289f;
            case "5.6" -> 9.3848f;
            case "5.7" -> 9.2448f;
            case "5.8" -> 9.1087f;
            case "5.9" -> 8.9763f;
            case "6.0" -> 8.8475f;
            case "6.1" -> 8.7222f;
            case "6.2" -> 8.6002f;
            case "6.3" -> 8.4815f;
            case "6.4" -> 8.3658f;
            case "6.5" -> 8.2531f;
            case "6.6" -> 8.1433f;
            case "6.7" -> 8.0363f;
            case "6.8" -> 7.9319f;
            case "6.9" -> 7.83f;
            case "7.0" -> 7.7307f;
            case "7.1" -> 7.6338f;
            case "7.2" -> 7.5392f;
            case "7.3" -> 7.4468f;
            case "7.4" -> 7.3566f;
            case "7.5" -> 7.2684f;
            case "7.6" -> 7.1823f;
            case "7.7" -> 7.0982f;
            case "7.8" -> 7.0159f;
            case "7.9" -> 6.9355f;
            case "8.0" -> 6.8568f;
            case "8.1" -> 6.7799f;
            case "8.2" -> 6.7046f;
            case "8.3" -> 6.631f;
            case "8.4" -> 6.5589f;
            case "8.5" -> 6.4883f;
            case "8.6" -> 6.4192f;
            case "8.7" -> 6.3515f;
            case "8.8" -> 6.2852f;
            case "8.9" -> 6.2202f;
            case "9.0" -> 6.1565f;
            case "9.1" -> 6.0942f;
            case "9.2" -> 6.033f;
            case "9.3" -> 5.973f;
            case "9.4" -> 5.9142f;
            case "9.5" -> 5.8565f;
            case "9.6" -> 5.8f;
            case "9.7" -> 5.7445f;
            case "9.8" -> 5.69f;
            case "9.9" -> 5.6365f;
            // Because the input is rounded to a tenth before lookup, the result jumps between
            // neighbouring cases rather than varying smoothly. 10.04f formats to "10.0" and
            // returns 5.5841, while 10.06f formats to "10.1" and returns 5.5325. That is a change
            // of 0.0516 in the output for 0.02 in the input.
            case "10.0" -> 5.5841f;
            case "10.1" -> 5.5325f;
            case "10.2" -> 5.482f;
            case "10.3" -> 5.4323f;
            case "10.4" -> 5.3835f;
            case "10.5" -> 5.3356f;
            case "10.6" -> 5.2885f;
            case "10.7" -> 5.2422f;
            case "10.8" -> 5.1968f;
            case "10.9" -> 5.1521f;
            case "11.0" -> 5.1081f;
            case "11.1" -> 5.0649f;
            case "11.2" -> 5.0225f;
            case "11.3" -> 4.9807f;
            case "11.4" -> 4.9396f;
            case "11.5" -> 4.8992f;
            case "11.6" -> 4.8595f;
            case "11.7" -> 4.8204f;
            case "11.8" -> 4.7819f;
            case "11.9" -> 4.744f;
            case "12.0" -> 4.7067f;
            case "12.1" -> 4.67f;
            case "12.2" -> 4.6339f;
            case "12.3" -> 4.5984f;
            case "12.4" -> 4.5633f;
            case "12.5" -> 4.5288f;
            case "12.6" -> 4.4949f;
            case "12.7" -> 4.4614f;
            case "12.8" -> 4.4285f;
            case "12.9" -> 4.396f;
            case "13.0" -> 4.364f;
            case "13.1" -> 4.3325f;
            case "13.2" -> 4.3014f;
            case "13.3" -> 4.2708f;
            case "13.4" -> 4.2406f;
            case "13.5" -> 4.2108f;
            case "13.6" -> 4.1815f;
            case "13.7" -> 4.1526f;
            case "13.8" -> 4.1241f;
            case "13.9" -> 4.0959f;
            case "14.0" -> 4.0682f;
            case "14.1" -> 4.0408f;
            case "14.2" -> 4.0138f;
            case "14.3" -> 3.9872f;
            case "14.4" -> 3.961f;
            case "14.5" -> 3.935f;
            case "14.6" -> 3.9095f;
            case "14.7" -> 3.8842f;
            case "14.8" -> 3.8593f;
            case "14.9" -> 3.8347f;
            case "15.0" -> 3.8105f;
            case "15.1" -> 3.7865f;
            case "15.2" -> 3.7629f;
            case "15.3" -> 3.7395f;
            case "15.4" -> 3.7165f;
            case "15.5" -> 3.6937f;
            case "15.6" -> 3.6713f;
            case "15.7" -> 3.6491f;
            case "15.8" -> 3.6271f;
            case "15.9" -> 3.6055f;
            case "16.0" -> 3.5841f;
            // Trailing zeros in a float literal do not change its value, so 3.5630f here is the
            // same float as 3.563f. Literals written with more digits are still held as the
            // nearest float, which keeps about seven significant digits.
            case "16.1" -> 3.5630f;
            case "16.2" -> 3.5421f;
            case "16.3" -> 3.5215f;
            case "16.4" -> 3.5011f;
            case "16.5" -> 3.4810f;
            case "16.6" -> 3.4611f;
            case "16.7" -> 3.4414f;
            case "16.8" -> 3.4220f;
            case "16.9" -> 3.4028f;
            case "17.0" -> 3.3838f;
            case "17.1" -> 3.3650f;
            case "17.2" -> 3.3465f;
            case "17.3" -> 3.3281f;
            case "17.4" -> 3.3100f;
            case "17.5" -> 3.2921f;
            case "17.6" -> 3.2743f;
            case "17.7" -> 3.2568f;
            case "17.8" -> 3.2395f;
            case "17.9" -> 3.2223f;
            case "18.0" -> 3.2054f;
            case "18.1" -> 3.1886f;
            case "18.2" -> 3.1720f;
            case "18.3" -> 3.1556f;
            case "18.4" -> 3.1394f;
            case "18.5" -> 3.1233f;
            case "18.6" -> 3.1074f;
            case "18.7" -> 3.0917f;
            case "18.8" -> 3.0762f;
            case "18.9" -> 3.0608f;
            case "19.0" -> 3.0455f;
            case "19.1" -> 3.0305f;
            case "19.2" -> 3.0156f;
            case "19.3" -> 3.0008f;
            case "19.4" -> 2.9862f;
            case "19.5" -> 2.9717f;
            case "19.6" -> 2.9574f;
            case "19.7" -> 2.9432f;
            case "19.8" -> 2.9292f;
            // This is the last case before the pattern changes. The drop from "19.9" to "20.0" is
            // 2.9153 − 2.9016 = 0.0137, and gaps of this size continue into the next range.
            case "19.9" -> 2.9153f;
            // From "20.0" to "30.0" the even tenths carry their own values, and each odd tenth is
            // the mean of the even tenths on either side. Some of those means are written with
            // four decimals after rounding. Editing an even-tenth entry in this range leaves its
            // odd neighbours no longer equal to their means.
            case "20.0" -> 2.9016f;
            // Traced: the two neighbours are 2.9016 at "20.0" and 2.8745 at "20.2", and (2.9016 +
            // 2.8745) / 2 = 2.88805. That is why this literal has five decimals when its
            // neighbours have four.
            case "20.1" -> 2.88805f;
            case "20.2" -> 2.8745f;
            case "20.3" -> 2.8612f;
            case "20.4" -> 2.8479f;
            case "20.5" -> 2.8349f;
            case "20.6" -> 2.8219f;
            case "20.7" -> 2.80915f;
            case "20.8" -> 2.7964f;
            case "20.9" -> 2.78385f;
            case "21.0" -> 2.7713f;
            case "21.1" -> 2.7590f;
            case "21.2" -> 2.7467f;
            case "21.3" -> 2.73465f;
            case "21.4" -> 2.7226f;
            case "21.5" -> 2.7108f;
            case "21.6" -> 2.6990f;
            case "21.7" -> 2.68735f;
            case "21.8" -> 2.6757f;
            case "21.9" -> 2.66430f;
            case "22.0" -> 2.6529f;
            case "22.1" -> 2.6417f;
            case "22.2" -> 2.6305f;
            case "22.3" -> 2.61955f;
            case "22.4" -> 2.6086f;
            case "22.5" -> 2.5978f;
            case "22.6" -> 2.5870f;
            case "22.7" -> 2.5764f;
            case "22.8" -> 2.5658f;
            case "22.9" -> 2.55535f;
            case "23.0" -> 2.5449f;
            case "23.1" -> 2.5347f;
            case "23.2" -> 2.5245f;
            case "23.3" -> 2.5144f;
            case "23.4" -> 2.5043f;
            case "23.5" -> 2.49445f;
            case "23.6" -> 2.4846f;
            case "23.7" -> 2.47485f;
            case "23.8" -> 2.4651f;
            case "23.9" -> 2.45555f;
            case "24.0" -> 2.4460f;
            case "24.1" -> 2.4366f;
            case "24.2" -> 2.4272f;
            case "24.3" -> 2.4180f;
            case "24.4" -> 2.4088f;
            case "24.5" -> 2.3997f;
            case "24.6" -> 2.3906f;
            case "24.7" -> 2.38165f;
            case "24.8" -> 2.3727f;
            case "24.9" -> 2.36395f;
            case "25.0" -> 2.3552f;
            case "25.1" -> 2.34655f;
            case "25.2" -> 2.3379f;
            case "25.3" -> 2.3294f;
            case "25.4" -> 2.3209f;
            case "25.5" -> 2.3125f;
            case "25.6" -> 2.3041f;
            case "25.7" -> 2.29585f;
            case "25.8" -> 2.2876f;
            case "25.9" -> 2.2795f;
            case "26.0" -> 2.2714f;
            case "26.1" -> 2.26345f;
            case "26.2" -> 2.2555f;
            case "26.3" -> 2.24765f;
            case "26.4" -> 2.2398f;
            case "26.5" -> 2.23205f;
            case "26.6" -> 2.2243f;
            case "26.7" -> 2.2167f;
            case "26.8" -> 2.2091f;
            case "26.9" -> 2.2016f;
            case "27.0" -> 2.1941f;
            case "27.1" -> 2.1867f;
            case "27.2" -> 2.1793f;
            case "27.3" -> 2.1720f;
            case "27.4" -> 2.1647f;
            case "27.5" -> 2.15755f;
            case "27.6" -> 2.1504f;
            case "27.7" -> 2.14335f;
            case "27.8" -> 2.1363f;
            case "27.9" -> 2.12935f;
            case "28.0" -> 2.1224f;
            case "28.1" -> 2.11555f;
            case "28.2" -> 2.1087f;
            case "28.3" -> 2.10195f;
            case "28.4" -> 2.0952f;
            case "28.5" -> 2.08855f;
            case "28.6" -> 2.0819f;
            case "28.7" -> 2.07535f;
            case "28.8" -> 2.0688f;
            case "28.9" -> 2.0623f;
            case "29.0" -> 2.0558f;
            case "29.1" -> 2.04945f;
            case "29.2" -> 2.0431f;
            case "29.3" -> 2.0368f;
            case "29.4" -> 2.0305f;
            case "29.5" -> 2.0243f;
            case "29.6" -> 2.0181f;
            case "29.7" -> 2.0120f;
            case "29.8" -> 2.0059f;
            case "29.9" -> 1.9999f;
            // From "30.0" to "55.0" the values at whole and half degrees act as anchors, and the
            // four tenths between two anchors fall in equal steps. From 1.9939 at "30.0" the step
            // is 0.00588, giving 1.98802, 1.98214, 1.97626, 1.97038 and then 1.96450 at "30.5".
            case "30.0" -> 1.9939f;
            case "30.1" -> 1.98802f;
            case "30.2" -> 1.98214f;
            case "30.3" -> 1.97626f;
            case "30.4" -> 1.97038f;
            // The step size changes at each half-degree anchor. Before "30.5" it is 0.00588, and
            // from "30.5" to "31.0" it is 0.00568: 1.96450 − 5 × 0.00568 = 1.93610.
            case "30.5" -> 1.96450f;
            case "30.6" -> 1.95882f;
            case "30.7" -> 1.95314f;
            case "30.8" -> 1.94746f;
            case "30.9" -> 1.94178f;
            case "31.0" -> 1.93610f;
            case "31.1" -> 1.93062f;
            case "31.2" -> 1.92514f;
            case "31.3" -> 1.91966f;
            case "31.4" -> 1.91418f;
            case "31.5" -> 1.90870f;
            case "31.6" -> 1.90338f;
            case "31.7" -> 1.89806f;
            case "31.8" -> 1.89274f;
            case "31.9" -> 1.88742f;
            case "32.0" -> 1.88210f;
            case "32.1" -> 1.87698f;
            case "32.2" -> 1.87186f;
            case "32.3" -> 1.86674f;
            case "32.4" -> 1.86162f;
            case "32.5" -> 1.85650f;
            case "32.6" -> 1.85152f;
            case "32.7" -> 1.84654f;
            case "32.8" -> 1.84156f;
            case "32.9" -> 1.83658f;
            case "33.0" -> 1.83160f;
            case "33.1" -> 1.8268f;
            case "33.2" -> 1.822f;
            case "33.3" -> 1.8172f;
            case "33.4" -> 1.8124f;
            case "33.5" -> 1.8076f;
            case "33.6" -> 1.80294f;
            case "33.7" -> 1.79828f;
            case "33.8" -> 1.79362f;
            case "33.9" -> 1.78896f;
            case "34.0" -> 1.78430f;
            case "34.1" -> 1.77978f;
            case "34.2" -> 1.77526f;
            case "34.3" -> 1.77074f;
            case "34.4" -> 1.76622f;
            case "34.5" -> 1.76170f;
            case "34.6" -> 1.75732f;
            case "34.7" -> 1.75294f;
            case "34.8" -> 1.74856f;
            case "34.9" -> 1.74418f;
            case "35.0" -> 1.73980f;
            case "35.1" -> 1.73556f;
            case "35.2" -> 1.73132f;
            case "35.3" -> 1.72708f;
            case "35.4" -> 1.72284f;
            case "35.5" -> 1.71860f;
            case "35.6" -> 1.71448f;
            case "35.7" -> 1.71036f;
            case "35.8" -> 1.70624f;
            case "35.9" -> 1.70212f;
            case "36.0" -> 1.69800f;
            case "36.1" -> 1.6940f;
            case "36.2" -> 1.6900f;
            case "36.3" -> 1.6860f;
            case "36.4" -> 1.6820f;
            case "36.5" -> 1.6780f;
            case "36.6" -> 1.67412f;
            case "36.7" -> 1.67024f;
            case "36.8" -> 1.66636f;
            case "36.9" -> 1.66248f;
            case "37.0" -> 1.65860f;
            case "37.1" -> 1.65484f;
            case "37.2" -> 1.65108f;
            case "37.3" -> 1.64732f;
            case "37.4" -> 1.64356f;
            case "37.5" -> 1.63980f;
            case "37.6" -> 1.63614f;
            case "37.7" -> 1.63248f;
            case "37.8" -> 1.62882f;
            case "37.9" -> 1.62516f;
            case "38.0" -> 1.62150f;
            case "38.1" -> 1.61796f;
            case "38.2" -> 1.61442f;
            case "38.3" -> 1.61088f;
            case "38.4" -> 1.60734f;
            case "38.5" -> 1.60380f;
            case "38.6" -> 1.60034f;
            case "38.7" -> 1.59688f;
            case "38.8" -> 1.59342f;
            case "38.9" -> 1.58996f;
            case "39.0" -> 1.58650f;
            case "39.1" -> 1.58316f;
            case "39.2" -> 1.57982f;
            case "39.3" -> 1.57648f;
            case "39.4" -> 1.57314f;
            case "39.5" -> 1.56980f;
            case "39.6" -> 1.56654f;
            case "39.7" -> 1.56328f;
            case "39.8" -> 1.56002f;
            case "39.9" -> 1.55676f;
            // The same half-degree pattern holds here. From 1.55350 at "40.0" the step is 0.00318,
            // which reaches 1.53760 at "40.5". After that the step is 0.00308, which reaches
            // 1.52220 at "41.0".
            case "40.0" -> 1.55350f;
            case "40.1" -> 1.55032f;
            case "40.2" -> 1.54714f;
            case "40.3" -> 1.54396f;
            case "40.4" -> 1.54078f;
            case "40.5" -> 1.53760f;
            case "40.6" -> 1.53452f;
            case "40.7" -> 1.53144f;
            case "40.8" -> 1.52836f;
            case "40.9" -> 1.52528f;
            case "41.0" -> 1.52220f;
            case "41.1" -> 1.51920f;
            case "41.2" -> 1.51620f;
            case "41.3" -> 1.51320f;
            case "41.4" -> 1.51020f;
            case "41.5" -> 1.50720f;
            case "41.6" -> 1.50428f;
            case "41.7" -> 1.50136f;
            case "41.8" -> 1.49844f;
            case "41.9" -> 1.49552f;
            case "42.0" -> 1.49260f;
            case "42.1" -> 1.48976f;
            case "42.2" -> 1.48692f;
            case "42.3" -> 1.48408f;
            case "42.4" -> 1.48124f;
            case "42.5" -> 1.47840f;
            case "42.6" -> 1.47562f;
            case "42.7" -> 1.47284f;
            case "42.8" -> 1.47006f;
            case "42.9" -> 1.46728f;
            case "43.0" -> 1.46450f;
            case "43.1" -> 1.46182f;
            case "43.2" -> 1.45914f;
            case "43.3" -> 1.45646f;
            case "43.4" -> 1.45378f;
            case "43.5" -> 1.45110f;
            case "43.6" -> 1.44848f;
            case "43.7" -> 1.44586f;
            case "43.8" -> 1.44324f;
            case "43.9" -> 1.44062f;
            case "44.0" -> 1.43800f;
            case "44.1" -> 1.43544f;
            case "44.2" -> 1.43288f;
            case "44.3" -> 1.43032f;
            case "44.4" -> 1.42776f;
            case "44.5" -> 1.42520f;
            case "44.6" -> 1.42272f;
            case "44.7" -> 1.42024f;
            case "44.8" -> 1.41776f;
            case "44.9" -> 1.41528f;
            case "45.0" -> 1.41280f;
            case "45.1" -> 1.41036f;
            case "45.2" -> 1.40792f;
            case "45.3" -> 1.40548f;
            case "45.4" -> 1.40304f;
            case "45.5" -> 1.40060f;
            case "45.6" -> 1.39824f;
            case "45.7" -> 1.39588f;
            case "45.8" -> 1.39352f;
            case "45.9" -> 1.39116f;
            case "46.0" -> 1.38880f;
            case "46.1" -> 1.38650f;
            case "46.2" -> 1.38420f;
            case "46.3" -> 1.38190f;
            case "46.4" -> 1.37960f;
            case "46.5" -> 1.37730f;
            case "46.6" -> 1.37506f;
            case "46.7" -> 1.37282f;
            case "46.8" -> 1.37058f;
            case "46.9" -> 1.36834f;
            case "47.0" -> 1.36610f;
            case "47.1" -> 1.36392f;
            case "47.2" -> 1.36174f;
            case "47.3" -> 1.35956f;
            case "47.4" -> 1.35738f;
            case "47.5" -> 1.35520f;
            case "47.6" -> 1.35306f;
            case "47.7" -> 1.35092f;
            case "47.8" -> 1.34878f;
            case "47.9" -> 1.34664f;
            case "48.0" -> 1.34450f;
            case "48.1" -> 1.34242f;
            case "48.2" -> 1.34034f;
            case "48.3" -> 1.33826f;
            case "48.4" -> 1.33618f;
            case "48.5" -> 1.33410f;
            case "48.6" -> 1.33208f;
            case "48.7" -> 1.33006f;
            case "48.8" -> 1.32804f;
            case "48.9" -> 1.32602f;
            case "49.0" -> 1.32400f;
            case "49.1" -> 1.32202f;
            case "49.2" -> 1.32004f;
            case "49.3" -> 1.31806f;
            case "49.4" -> 1.31608f;
            case "49.5" -> 1.31410f;
            case "49.6" -> 1.31218f;
            case "49.7" -> 1.31026f;
            case "49.8" -> 1.30834f;
            case "49.9" -> 1.30642f;
            // Still in the half-degree range: 1.30450 at "50.0" falls by 0.00188 per tenth. Five
            // steps give 1.30450 − 0.00940 = 1.29510 at "50.5".
            case "50.0" -> 1.30450f;
            case "50.1" -> 1.30262f;
            case "50.2" -> 1.30074f;
            case "50.3" -> 1.29886f;
            case "50.4" -> 1.29698f;
            case "50.5" -> 1.29510f;
            case "50.6" -> 1.29326f;
            case "50.7" -> 1.29142f;
            case "50.8" -> 1.28958f;
            case "50.9" -> 1.28774f;
            case "51.0" -> 1.28590f;
            case "51.1" -> 1.28410f;
            case "51.2" -> 1.28230f;
            case "51.3" -> 1.28050f;
            case "51.4" -> 1.2787f;
            case "51.5" -> 1.2769f;
            case "51.6" -> 1.27516f;
            case "51.7" -> 1.27342f;
            case "51.8" -> 1.27168f;
            case "51.9" -> 1.26994f;
            case "52.0" -> 1.26820f;
            case "52.1" -> 1.2665f;
            case "52.2" -> 1.2648f;
            case "52.3" -> 1.2631f;
            case "52.4" -> 1.2614f;
            case "52.5" -> 1.2597f;
            case "52.6" -> 1.25804f;
            case "52.7" -> 1.25638f;
            case "52.8" -> 1.25472f;
            case "52.9" -> 1.25306f;
            case "53.0" -> 1.2514f;
            case "53.1" -> 1.24978f;
            case "53.2" -> 1.24816f;
            case "53.3" -> 1.24654f;
            case "53.4" -> 1.24492f;
            case "53.5" -> 1.2433f;
            case "53.6" -> 1.24172f;
            case "53.7" -> 1.24014f;
            case "53.8" -> 1.23856f;
            case "53.9" -> 1.23698f;
            case "54.0" -> 1.2354f;
            case "54.1" -> 1.23386f;
            case "54.2" -> 1.23232f;
            case "54.3" -> 1.23078f;
            case "54.4" -> 1.22924f;
            case "54.5" -> 1.2277f;
            case "54.6" -> 1.2262f;
            case "54.7" -> 1.2247f;
            case "54.8" -> 1.2232f;
            case "54.9" -> 1.2217f;
            // From "55.0" to "90.0" only whole degrees act as anchors, and all nine tenths between
            // two whole degrees fall in one equal step. From 1.2202 here the step is 0.00145, so
            // "55.5" gives 1.21295 and "56.0" gives 1.2057.
            case "55.0" -> 1.2202f;
            case "55.1" -> 1.21875f;
            case "55.2" -> 1.2173f;
            case "55.3" -> 1.21585f;
            case "55.4" -> 1.2144f;
            case "55.5" -> 1.21295f;
            case "55.6" -> 1.2115f;
            case "55.7" -> 1.21005f;
            case "55.8" -> 1.2086f;
            case "55.9" -> 1.20715f;
            case "56.0" -> 1.2057f;
            case "56.1" -> 1.20431f;
            case "56.2" -> 1.20292f;
            case "56.3" -> 1.20153f;
            case "56.4" -> 1.20014f;
            case "56.5" -> 1.19875f;
            case "56.6" -> 1.19736f;
            case "56.7" -> 1.19597f;
            case "56.8" -> 1.19458f;
            case "56.9" -> 1.19319f;
            case "57.0" -> 1.1918f;
            case "57.1" -> 1.19049f;
            case "57.2" -> 1.18918f;
            case "57.3" -> 1.18787f;
            case "57.4" -> 1.18656f;
            case "57.5" -> 1.18525f;
            case "57.6" -> 1.18394f;
            case "57.7" -> 1.18263f;
            case "57.8" -> 1.18132f;
            case "57.9" -> 1.18001f;
            case "58.0" -> 1.1787f;
            case "58.1" -> 1.17745f;
            case "58.2" -> 1.1762f;
            case "58.3" -> 1.17495f;
            case "58.4" -> 1.1737f;
            case "58.5" -> 1.17245f;
            case "58.6" -> 1.1712f;
            case "58.7" -> 1.16995f;
            case "58.8" -> 1.1687f;
            case "58.9" -> 1.16745f;
            case "59.0" -> 1.1662f;
            case "59.1" -> 1.16501f;
            case "59.2" -> 1.16382f;
            case "59.3" -> 1.16263f;
            case "59.4" -> 1.16144f;
            case "59.5" -> 1.16025f;
            case "59.6" -> 1.15906f;
            case "59.7" -> 1.15787f;
            case "59.8" -> 1.15668f;
            case "59.9" -> 1.15549f;
            case "60.0" -> 1.15430f;
            case "60.1" -> 1.15317f;
            case "60.2" -> 1.15204f;
            case "60.3" -> 1.15091f;
            case "60.4" -> 1.14978f;
            case "60.5" -> 1.14865f;
            case "60.6" -> 1.14752f;
            case "60.7" -> 1.14639f;
            case "60.8" -> 1.14526f;
            case "60.9" -> 1.14413f;
            case "61.0" -> 1.1430f;
            case "61.1" -> 1.14192f;
            case "61.2" -> 1.14084f;
            case "61.3" -> 1.13976f;
            case "61.4" -> 1.13868f;
            case "61.5" -> 1.13760f;
            case "61.6" -> 1.13652f;
            case "61.7" -> 1.13544f;
            case "61.8" -> 1.13436f;
            case "61.9" -> 1.13328f;
            case "62.0" -> 1.13220f;
            case "62.1" -> 1.13118f;
            case "62.2" -> 1.13016f;
            case "62.3" -> 1.12914f;
            case "62.4" -> 1.12812f;
            case "62.5" -> 1.12710f;
            case "62.6" -> 1.12608f;
            case "62.7" -> 1.12506f;
            case "62.8" -> 1.12404f;
            case "62.9" -> 1.12302f;
            case "63.0" -> 1.1220f;
            case "63.1" -> 1.12103f;
            case "63.2" -> 1.12006f;
            case "63.3" -> 1.11909f;
            case "63.4" -> 1.11812f;
            case "63.5" -> 1.11715f;
            case "63.6" -> 1.11618f;
            case "63.7" -> 1.11521f;
            case "63.8" -> 1.11424f;
            case "63.9" -> 1.11327f;
            case "64.0" -> 1.11230f;
            case "64.1" -> 1.11138f;
            case "64.2" -> 1.11046f;
            case "64.3" -> 1.10954f;
            case "64.4" -> 1.10862f;
            case "64.5" -> 1.10770f;
            case "64.6" -> 1.10678f;
            case "64.7" -> 1.10586f;
            case "64.8" -> 1.10494f;
            case "64.9" -> 1.10402f;
            case "65.0" -> 1.10310f;
            case "65.1" -> 1.10223f;
            case "65.2" -> 1.10136f;
            case "65.3" -> 1.10049f;
            case "65.4" -> 1.09962f;
            case "65.5" -> 1.09875f;
            case "65.6" -> 1.09788f;
            case "65.7" -> 1.09701f;
            case "65.8" -> 1.09614f;
            case "65.9" -> 1.09527f;
            case "66.0" -> 1.09440f;
            case "66.1" -> 1.09358f;
            case "66.2" -> 1.09276f;
            case "66.3" -> 1.09194f;
            case "66.4" -> 1.09112f;
            case "66.5" -> 1.09030f;
            case "66.6" -> 1.08948f;
            case "66.7" -> 1.08866f;
            case "66.8" -> 1.08784f;
            case "66.9" -> 1.08702f;
            case "67.0" -> 1.08620f;
            case "67.1" -> 1.08542f;
            case "67.2" -> 1.08464f;
            case "67.3" -> 1.08386f;
            case "67.4" -> 1.08308f;
            case "67.5" -> 1.08230f;
            case "67.6" -> 1.08152f;
            case "67.7" -> 1.08074f;
            case "67.8" -> 1.07996f;
            case "67.9" -> 1.07918f;
            case "68.0" -> 1.07840f;
            case "68.1" -> 1.07766f;
            case "68.2" -> 1.07692f;
            case "68.3" -> 1.07618f;
            case "68.4" -> 1.07544f;
            case "68.5" -> 1.07470f;
            case "68.6" -> 1.07396f;
            case "68.7" -> 1.07322f;
            case "68.8" -> 1.07248f;
            case "68.9" -> 1.07174f;
            case "69.0" -> 1.07100f;
            case "69.1" -> 1.0703f;
            case "69.2" -> 1.0696f;
            case "69.3" -> 1.0689f;
            case "69.4" -> 1.0682f;
            case "69.5" -> 1.0675f;
            case "69.6" -> 1.0668f;
            case "69.7" -> 1.0661f;
            case "69.8" -> 1.0654f;
            case "69.9" -> 1.0647f;
            // In the whole-degree range, 1.0640 at "70.0" falls by 0.00065 per tenth. Ten steps
            // reach 1.0575 at "71.0".
            case "70.0" -> 1.0640f;
            case "70.1" -> 1.06335f;
            case "70.2" -> 1.0627f;
            case "70.3" -> 1.06205f;
            case "70.4" -> 1.0614f;
            case "70.5" -> 1.06075f;
            case "70.6" -> 1.0601f;
            case "70.7" -> 1.05945f;
            case "70.8" -> 1.0588f;
            case "70.9" -> 1.05815f;
            case "71.0" -> 1.0575f;
            case "71.1" -> 1.05688f;
            case "71.2" -> 1.05626f;
            case "71.3" -> 1.05564f;
            case "71.4" -> 1.05502f;
            case "71.5" -> 1.0544f;
            case "71.6" -> 1.05378f;
            case "71.7" -> 1.05316f;
            case "71.8" -> 1.05254f;
            case "71.9" -> 1.05192f;
            case "72.0" -> 1.0513f;
            case "72.1" -> 1.05073f;
            case "72.2" -> 1.05016f;
            case "72.3" -> 1.04959f;
            case "72.4" -> 1.04902f;
            case "72.5" -> 1.04845f;
            case "72.6" -> 1.04788f;
            case "72.7" -> 1.04731f;
            case "72.8" -> 1.04674f;
            case "72.9" -> 1.04617f;
            case "73.0" -> 1.0456f;
            case "73.1" -> 1.04506f;
            case "73.2" -> 1.04452f;
            case "73.3" -> 1.04398f;
            case "73.4" -> 1.04344f;
            case "73.5" -> 1.0429f;
            case "73.6" -> 1.04236f;
            case "73.7" -> 1.04182f;
            case "73.8" -> 1.04128f;
            case "73.9" -> 1.04074f;
            case "74.0" -> 1.0402f;
            case "74.1" -> 1.0397f;
            case "74.2" -> 1.0392f;
            case "74.3" -> 1.0387f;
            case "74.4" -> 1.0382f;
            case "74.5" -> 1.0377f;
            case "74.6" -> 1.0372f;
            case "74.7" -> 1.0367f;
            case "74.8" -> 1.0362f;
            case "74.9" -> 1.0357f;
            case "75.0" -> 1.0352f;
            case "75.1" -> 1.03473f;
            case "75.2" -> 1.03426f;
            case "75.3" -> 1.03379f;
            case "75.4" -> 1.03332f;
            case "75.5" -> 1.03285f;
            case "75.6" -> 1.03238f;
            case "75.7" -> 1.03191f;
            case "75.8" -> 1.03144f;
            case "75.9" -> 1.03097f;
            case "76.0" -> 1.03050f;
            case "76.1" -> 1.03007f;
            case "76.2" -> 1.02964f;
            case "76.3" -> 1.02921f;
            case "76.4" -> 1.02878f;
            case "76.5" -> 1.02835f;
            case "76.6" -> 1.02792f;
            case "76.7" -> 1.02749f;
            case "76.8" -> 1.02706f;
            case "76.9" -> 1.02663f;
            case "77.0" -> 1.02620f;
            case "77.1" -> 1.02581f;
            case "77.2" -> 1.02542f;
            case "77.3" -> 1.02503f;
            case "77.4" -> 1.02464f;
            case "77.5" -> 1.02425f;
            case "77.6" -> 1.02386f;
            case "77.7" -> 1.02347f;
            case "77.8" -> 1.02308f;
            case "77.9" -> 1.02269f;
            case "78.0" -> 1.02230f;
            case "78.1" -> 1.02194f;
            case "78.2" -> 1.02158f;
            case "78.3" -> 1.02122f;
            case "78.4" -> 1.02086f;
            case "78.5" -> 1.02050f;
            case "78.6" -> 1.02014f;
            case "78.7" -> 1.01978f;
            case "78.8" -> 1.01942f;
            case "78.9" -> 1.01906f;
            case "79.0" -> 1.01870f;
            case "79.1" -> 1.01837f;
            case "79.2" -> 1.01804f;
            case "79.3" -> 1.01771f;
            case "79.4" -> 1.01738f;
            case "79.5" -> 1.01705f;
            case "79.6" -> 1.01672f;
            case "79.7" -> 1.01639f;
            case "79.8" -> 1.01606f;
            case "79.9" -> 1.01573f;
            // Near the top of the range the steps shrink: from 1.01540 at "80.0" the step is
            // 0.0003, reaching 1.0124 at "81.0".
            case "80.0" -> 1.01540f;
            case "80.1" -> 1.0151f;
            case "80.2" -> 1.0148f;
            case "80.3" -> 1.0145f;
            case "80.4" -> 1.0142f;
            case "80.5" -> 1.0139f;
            case "80.6" -> 1.0136f;
            case "80.7" -> 1.0133f;
            case "80.8" -> 1.0130f;
            case "80.9" -> 1.0127f;
            case "81.0" -> 1.0124f;
            case "81.1" -> 1.01214f;
            case "81.2" -> 1.01188f;
            case "81.3" -> 1.01162f;
            case "81.4" -> 1.01136f;
            case "81.5" -> 1.01110f;
            case "81.6" -> 1.01084f;
            case "81.7" -> 1.01058f;
            case "81.8" -> 1.01032f;
            case "81.9" -> 1.01006f;
            case "82.0" -> 1.00980f;
            case "82.1" -> 1.00957f;
            case "82.2" -> 1.00934f;
            case "82.3" -> 1.00911f;
            case "82.4" -> 1.00888f;
            case "82.5" -> 1.00865f;
            case "82.6" -> 1.00842f;
            case "82.7" -> 1.00819f;
            case "82.8" -> 1.00796f;
            case "82.9" -> 1.00773f;
            case "83.0" -> 1.00750f;
            case "83.1" -> 1.00730f;
            case "83.2" -> 1.00710f;
            case "83.3" -> 1.00690f;
            case "83.4" -> 1.00670f;
            case "83.5" -> 1.00650f;
            case "83.6" -> 1.00630f;
            case "83.7" -> 1.00610f;
            case "83.8" -> 1.00590f;
            case "83.9" -> 1.00570f;
            case "84.0" -> 1.00550f;
            case "84.1" -> 1.00533f;
            case "84.2" -> 1.00516f;
            case "84.3" -> 1.00499f;
            case "84.4" -> 1.00482f;
            case "84.5" -> 1.00465f;
            case "84.6" -> 1.00448f;
            case "84.7" -> 1.00431f;
            case "84.8" -> 1.00414f;
            case "84.9" -> 1.00397f;
            // From 1.00380 at "85.0" each tenth drops by 0.00014, and ten steps reach 1.00240 at
            // "86.0".
            case "85.0" -> 1.00380f;
            case "85.1" -> 1.00366f;
            case "85.2" -> 1.00352f;
            case "85.3" -> 1.00338f;
            case "85.4" -> 1.00324f;
            case "85.5" -> 1.00310f;
            case "85.6" -> 1.00296f;
            case "85.7" -> 1.00282f;
            case "85.8" -> 1.00268f;
            case "85.9" -> 1.00254f;
            case "86.0" -> 1.00240f;
            case "86.1" -> 1.00230f;
            case "86.2" -> 1.00220f;
            case "86.3" -> 1.00210f;
            case "86.4" -> 1.00200f;
            case "86.5" -> 1.00190f;
            case "86.6" -> 1.00180f;
            case "86.7" -> 1.00170f;
            case "86.8" -> 1.00160f;
            case "86.9" -> 1.00150f;
            case "87.0" -> 1.00140f;
            case "87.1" -> 1.00132f;
            case "87.2" -> 1.00124f;
            case "87.3" -> 1.00116f;
            case "87.4" -> 1.00108f;
            case "87.5" -> 1.00100f;
            case "87.6" -> 1.00092f;
            case "87.7" -> 1.00084f;
            case "87.8" -> 1.00076f;
            case "87.9" -> 1.00068f;
            case "88.0" -> 1.00060f;
            case "88.1" -> 1.00056f;
            case "88.2" -> 1.00052f;
            case "88.3" -> 1.00048f;
            case "88.4" -> 1.00044f;
            case "88.5" -> 1.00040f;
            case "88.6" -> 1.00036f;
            case "88.7" -> 1.00032f;
            case "88.8" -> 1.00028f;
            case "88.9" -> 1.00024f;
            // The last whole-degree segment steps by 0.00002 per tenth, from 1.00020 here down to
            // exactly 1.0 at "90.0".
            case "89.0" -> 1.00020f;
            case "89.1" -> 1.00018f;
            case "89.2" -> 1.00016f;
            case "89.3" -> 1.00014f;
            case "89.4" -> 1.00012f;
            case "89.5" -> 1.00010f;
            case "89.6" -> 1.00008f;
            case "89.7" -> 1.00006f;
            case "89.8" -> 1.00004f;
            case "89.9" -> 1.00002f;
            // This is the upper end of the table. 90.04f still formats to "90.0" and returns 1.0,
            // but 90.05f is stored slightly above 90.05, formats to "90.1" and reaches the default
            // branch.
            case "90.0" -> 1.0f;
            // Every text not listed above ends here, including negatives such as "-1.0" or "-0.0",
            // values above "90.0", and the "NaN" or "Infinity" text produced for those float
            // values. The message carries the formatted text rather than the raw float. The
            // exception is unchecked, so the compiler does not force callers to handle it.
            default -> throw new UnsupportedOperationException(
                "Error: Unknown solar altitude angle: " + val);
        };
    }
}
