/*
 * The program's start. main routes the command line through run. Every route but the version
 * first loads the configured defaults (fwg.properties, FWGConfig). No arguments open the launcher
 * window (run returns KEEP_RUNNING and the windows end the process through exitGui; without a
 * display the usage is printed); --version or --engine-version alone prints the engine version
 * without loading any distribution; -h, --help and help print the usage; solar-shift goes to
 * DocumentedSolarShiftCommand, whose bad options end with code 2; anything else is parsed by
 * ArgumentParser into a request: a comparison request goes to EpwComparisonService, a generation
 * request (-g, the default action) to DefaultGenerationService with a context that reports each
 * finished file on the console. Validation issues are printed one per line and end the run with
 * code 2; a result's status gives the exit code (success 0, failed 1, cancelled 130). Every route
 * ends through exit, which stops the shared executors, console output and log before the process
 * exits.
 */
package fenravo;

import fenravo.config.FWGConfig;
import fenravo.distribution.DistributionRuntime;
import fenravo.execution.GenerationCaseStage;
import fenravo.execution.GenerationExecutionContext;
import fenravo.gui.GUI;
import fenravo.logging.FWGLogger;
import fenravo.logging.ThreadSafeOutput;
import fenravo.request.ApplicationRequest;
import fenravo.request.EpwComparisonRequest;
import fenravo.request.GenerationRequest;
import fenravo.request.RequestValidationException;
import fenravo.service.DefaultGenerationService;
import fenravo.service.EpwComparisonService;
import fenravo.service.GenerationDiagnostic;
import fenravo.service.GenerationResult;
import fenravo.util.ThreadPoolManager;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.Set;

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
        if (arguments.length > 0 && Set.of("--version", "--engine-version").contains(arguments[0])) {
            if (arguments.length != 1) {
                System.err.println(arguments[0] + " must be used alone");
                return 2;
            }
            System.out.println(FenraVo.APP_NAME + " engine " + VersionInfo.version()
                    + String.format(java.util.Locale.ROOT, " (package r%03d)", VersionInfo.packageRevision()));
            return 0;
        }
        FWGConfig.loadDefaultConfig();
        if (arguments.length == 0) {
            return openWindows(arguments);
        }
        if (Set.of("-h", "--help", "help").contains(arguments[0])) {
            ArgumentParser.printUsage();
            return 0;
        }
        if ("solar-shift".equals(arguments[0])) {
            try {
                return DocumentedSolarShiftCommand.run(arguments);
            } catch (IllegalArgumentException ex) {
                System.err.println(ex.getMessage());
                return 2;
            }
        }
        ApplicationRequest request;
        try {
            request = new ArgumentParser(arguments).parseRequestForExecution();
        } catch (RequestValidationException ex) {
            ex.issues().forEach(System.err::println);
            return 2;
        }
        if (request instanceof EpwComparisonRequest) {
            return report(new EpwComparisonService().compare((EpwComparisonRequest) request));
        }
        GenerationRequest generation = (GenerationRequest) request;
        return report(new DefaultGenerationService().generate(generation, consoleContext(generation)));
    }

    /**
     * Reports each finished or retried future weather file on the console. Interrupting the
     * calling thread cancels the run, workers included.
     */
    private static GenerationExecutionContext consoleContext(GenerationRequest request) {
        Thread caller = Thread.currentThread();
        return new GenerationExecutionContext(Math.max(1, request.plannedFutureEpwCount()),
                progress -> {
                    if (progress.stage() == GenerationCaseStage.COMPLETED) {
                        ThreadSafeOutput.progress("Completed %d of %d future weather file(s): %s, %s, %s",
                                progress.completedCases(), progress.totalCases(),
                                progress.climateProduct().displayName(), progress.scenario().trigger(),
                                progress.timeframe().trigger());
                    } else if (progress.stage() == GenerationCaseStage.RETRYING) {
                        ThreadSafeOutput.warning("Retrying %s, %s, %s (attempt %d of %d): %s",
                                progress.climateProduct().displayName(), progress.scenario().trigger(),
                                progress.timeframe().trigger(), progress.attemptNumber(),
                                progress.maxAttempts(), progress.message());
                    }
                },
                caller::isInterrupted);
    }

    /** Prints the files a run wrote and its diagnostics, and returns the status's exit code. */
    private static int report(GenerationResult result) {
        for (Path file : result.generatedFiles()) {
            System.out.println(file);
        }
        for (GenerationDiagnostic diagnostic : result.diagnostics()) {
            System.err.println(diagnostic.severity() + " " + diagnostic.code() + ": " + diagnostic.message());
        }
        switch (result.status()) {
            case SUCCESS:
                return 0;
            case CANCELLED:
                return 130;
            default:
                return 1;
        }
    }

    /**
     * The no-argument route: the distribution is loaded first, so a broken one is reported here
     * and not as a failing window. Without a display the usage is printed instead (code 2).
     */
    private static int openWindows(String[] arguments) {
        try {
            DistributionRuntime.profile();
        } catch (IllegalStateException ex) {
            System.err.println(ex.getMessage());
            return 1;
        }
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("No display is available for the windows; use the command line:");
            ArgumentParser.printUsage();
            return 2;
        }
        GUI.main(arguments);
        return KEEP_RUNNING;
    }

    /** Ends the window session: the same cleanup as the command line, then exit code 0. */
    public static void exitGui() {
        exit(0);
    }

    /** Stops the shared workers, console output and log, and exits the process with the given code. */
    private static void exit(int code) {
        ThreadPoolManager.shutdown();
        ThreadSafeOutput.shutdown();
        FWGLogger.shutdown();
        System.exit(code);
    }
}
