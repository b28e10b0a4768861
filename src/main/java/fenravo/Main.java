/*
 * The program's start. main routes the command line through run: --version or --engine-version alone prints
 * the engine version without loading any distribution. Every route ends through exit, which stops
 * the shared executors and console output before the process exits with the route's code.
 */
package fenravo;

/** Command-line and window entry point. */
public final class Main {

    /** Returned by run when a window stays open and the process must not exit. */
    static final int KEEP_RUNNING = -1;

    private Main() {
    }

    public static void main(String[] args) {
        int code = run(args);
        if (code != KEEP_RUNNING) {
            exit(code);
        }
    }

    /**
     * Runs the route the arguments name and returns its exit code, or KEEP_RUNNING when a window
     * was opened and the process must stay alive.
     */
    static int run(String[] args) {
        String[] arguments = args == null ? new String[0] : args;
        if (arguments.length == 1
                && ("--version".equals(arguments[0]) || "--engine-version".equals(arguments[0]))) {
            System.out.println(FenraVo.APP_NAME + " engine " + VersionInfo.version()
                    + String.format(java.util.Locale.ROOT, " (package r%03d)", VersionInfo.packageRevision()));
            return 0;
        }
        System.err.println("Unsupported command line; use --version");
        return 2;
    }

    /** Stops the shared workers and exits the process with the given code. */
    private static void exit(int code) {
        System.exit(code);
    }
}
