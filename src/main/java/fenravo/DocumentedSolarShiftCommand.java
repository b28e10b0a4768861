/*
 * Handles the solar-shift subcommand. It checks the option pairs that follow the subcommand name,
 * builds a solar QC configuration from the optional method choices, and passes the input path,
 * output directory, parsed schedule and evidence text to DocumentedSolarShift.apply. It then
 * prints the candidate and the decision record from the result and maps the outcome to a process
 * exit code. Bad or missing options escape as IllegalArgumentException before any file work
 * begins.
 */
package fenravo;

import fenravo.solarqc.DocumentedSolarShift;
import fenravo.solarqc.IlluminanceModel;
import fenravo.solarqc.SolarDecompositionModel;
import fenravo.solarqc.SolarQcConfiguration;
import fenravo.solarqc.SolarShiftSchedule;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

/** Parses, invokes and renders the documented solar-shift operator. */
final class DocumentedSolarShiftCommand {
  /**
   * The class holds no state and is used only through the static run method.
   */
  private DocumentedSolarShiftCommand() {
  }

  /**
   * args[0] is the subcommand name and is never read here. The method returns 0 for help or
   * success, 130 when the shift is cancelled and 1 on an I/O failure, and it throws
   * IllegalArgumentException for malformed options.
   */
  static int run(String[] args) {
    // Help is shown only when the help word is the single argument after the subcommand. If it
    // sits among other options, it is reported as an unknown option.
    if (args.length == 2 && Set.of("--help", "-h", "help").contains(args[1])) {
      System.out.println("solar-shift --input FILE.epw --output-dir DIRECTORY --schedule '11,12=+30' --evidence 'Provider timing record'\n"
          + "  all=-30 shifts every month earlier. '1,2=-15;11,12=+30' gives two groups.\n"
          + "  Omitted months retain zero. Positive minutes move solar energy later.\n"
          + "  Use whole minutes from -90 to +90. Enclose grouped schedules and evidence in quotes.\n"
          + "  Optional --decomposition METHOD and --illuminance METHOD select the solar methods.\n"
          + "  Successful runs print the separate candidate EPW and its decision record.");
      return 0;
    }
    Set<String> allowed = Set.of("--input", "--output-dir", "--schedule", "--evidence",
        "--decomposition", "--illuminance");
    Map<String, String> options = new LinkedHashMap<>();
    // Arguments are read as key/value pairs starting at index 1. For example, ["solar-shift",
    // "--input", "a.epw"] gives one pair, while a trailing key with no value fails the bounds
    // check below.
    for (int i = 1; i < args.length; i += 2) {
      String key = args[i];
      // A value that begins with "--" is taken as a missing value. Negative schedules such as
      // "all=-30" still pass because they do not start with two dashes.
      if (!allowed.contains(key) || i + 1 >= args.length || args[i + 1].startsWith("--")) {
        throw new IllegalArgumentException("Unknown or incomplete solar-shift option "
            + key);
      }
      // putIfAbsent returns the earlier value when the key is already present, so a repeated
      // option is rejected instead of silently replacing the first one.
      if (options.putIfAbsent(key, args[i + 1]) != null) {
        throw new IllegalArgumentException("Repeated solar-shift option " + key);
      }
    }
    // These four options are required and must not be blank. The decomposition and illuminance
    // options may be left out.
    for (String key : new String[]{"--input", "--output-dir", "--schedule", "--evidence"}) {
      if (!options.containsKey(key) || options.get(key).isBlank()) {
        throw new IllegalArgumentException("Missing " + key);
      }
    }
    // When an optional method option is absent, null is passed. Parse errors from these calls and
    // from the schedule happen outside the IOException handler, so they reach the caller.
    SolarQcConfiguration config = SolarQcConfiguration.defaults(
        options.containsKey("--decomposition")
        ? SolarDecompositionModel.parse(options.get("--decomposition")) : null,
        options.containsKey("--illuminance")
        ? IlluminanceModel.parse(options.get("--illuminance")) : null);
    try {
      DocumentedSolarShift.Result result = DocumentedSolarShift.apply(
          Path.of(options.get("--input")), Path.of(options.get("--output-dir")),
          SolarShiftSchedule.parse(options.get("--schedule")),
          options.get("--evidence"), config);
      System.out.println(result.candidate());
      System.out.println(result.decision());
      // A run can succeed and still leave a timing finding on the candidate. That case only adds a
      // warning on standard error, and the exit code stays 0.
      if (result.residualTimingFlag()) {
        System.err.println("The saved candidate still has a material or unresolved "
            + "profile-timing finding. See its decision record.");
      }
      return 0;
    } catch (CancellationException ex) {
      // 130 follows the shell convention for a run interrupted by the user, so cancellation can be
      // told apart from failure.
      return 130;
    } catch (IOException ex) {
      System.err.println("Solar shift failed. " + ex.getMessage());
      return 1;
    }
  }
}
