/*
 * Holds twelve monthly solar-time offsets in whole minutes, January first, and parses them from
 * text made of "months=minutes" clauses separated by semicolons. Months that no clause names keep
 * an offset of 0.
 */
package fenravo.solarqc;

import java.util.Arrays;
import java.util.List;

/** Solar-time offsets in whole minutes, one per month. */
public record SolarShiftSchedule(List<Integer> minutes) {
  public SolarShiftSchedule {
    // List.copyOf makes the list immutable and throws on null elements, before the size check for
    // twelve, the ±90 range check and the all-zero check run.
    minutes = List.copyOf(minutes);
    if (minutes.size() != 12 || minutes.stream().anyMatch(m -> m < -90 || m > 90))
      throw new IllegalArgumentException(
          "Each of the twelve months needs a whole-minute offset between -90 and +90.");
    if (minutes.stream().allMatch(m -> m == 0))
      throw new IllegalArgumentException("Specify a nonzero shift for at least one month.");
  }

  public static SolarShiftSchedule parse(String text) {
    if (text == null || text.isBlank())
      throw new IllegalArgumentException("Enter a month schedule such as 11,12=+30.");
    Integer[] values = new Integer[12];
    Arrays.fill(values, 0);
    boolean[] supplied = new boolean[12];
    // The -1 limit keeps empty clauses, so a trailing semicolon fails instead of being ignored;
    // "11,12=+30" gives November and December +30 and every other month 0.
    for (String clause : text.split(";", -1)) {
      String[] pair = clause.strip().split("=", -1);
      if (pair.length != 2)
        throw new IllegalArgumentException("Expected months=minutes in " + clause);
      int shift = integer(pair[1], "minute offset");
      // "all" names all twelve months, so combining it with any other clause trips the
      // repeated-month check.
      String months = pair[0].trim().equalsIgnoreCase("all") ? "1,2,3,4,5,6,7,8,9,10,11,12" : pair[0];
      for (String token : months.split(",", -1)) {
        int month = integer(token, "month");
        // A month named twice is rejected even when both clauses give the same offset.
        if (month < 1 || month > 12 || supplied[month - 1])
          throw new IllegalArgumentException("Invalid or repeated month: " + month);
        supplied[month - 1] = true;
        values[month - 1] = shift;
      }
    }
    return new SolarShiftSchedule(Arrays.asList(values));
  }

  private static int integer(String token, String kind) {
    try {
      return Integer.parseInt(token.trim());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Invalid " + kind + ": " + token, e);
    }
  }
}
