/*
 * Holds the output state (directories, options, provenance) that writers look up without it being
 * passed in. current() returns the thread-bound state first, then the process default set by
 * configure, then a lazily built default under "output" in the working directory. Only
 * thread-bound state lets artifacts reach provenance. Each bind must be paired with closing its
 * Scope.
 */
package fenravo.output;

import fenravo.audit.RunScientificProvenance;

import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Publishes the current run's output settings to writer-style APIs.
 *
 * <p>A run binds state on a thread and its descendants. Callers can also install a
 * default with {@link #configure}; threads without a bound state fall back to it.</p>
 */
public final class OutputRuntime {
    public record State(
        OutputDirectories directories,
        OutputOptions options,
        RunScientificProvenance provenance
    ) {
        /**
         * Provenance is not checked, unlike directories and options.
         */
        public State {
            Objects.requireNonNull(directories, "directories");
            Objects.requireNonNull(options, "options");
        }

        public State(OutputDirectories directories, OutputOptions options) {
            this(directories, options, new RunScientificProvenance(null));
        }
    }

    public static final class Scope implements AutoCloseable {
        private final State previous;
        private boolean closed;

        private Scope(State previous) { this.previous = previous; }

        /**
         * Closing twice does nothing. The restore acts on the calling thread, so close the scope
         * on the thread that bound it.
         */
        @Override public void close() {
            if (closed) return;
            closed = true;
            CURRENT.remove();
            if (previous != null) CURRENT.set(previous);
        }
    }

    /**
     * Threads started while a state is bound take it as their initial value; later changes in the
     * parent do not reach them.
     */
    private static final InheritableThreadLocal<State> CURRENT = new InheritableThreadLocal<>();
    private static final AtomicReference<State> LEGACY = new AtomicReference<>();

    private OutputRuntime() {}

    /** Immutable request state without changing any process-global defaults. */
    public static State create(Path selectedRoot, Path sourceEpw, OutputOptions options) {
        OutputOptions publicationOptions = options == null
            ? OutputOptions.standard(OutputLayout.ORGANIZED, false) : options;
        return new State(OutputDirectories.resolve(selectedRoot, sourceEpw,
            publicationOptions.layout()), publicationOptions, new RunScientificProvenance(sourceEpw));
    }

    /** Creates state and installs it as the process-wide default. */
    public static State configure(Path selectedRoot, Path sourceEpw, OutputOptions options) {
        State state = create(selectedRoot, sourceEpw, options);
        LEGACY.set(state);
        return state;
    }

    /** Binds state to the current thread; closing the scope restores the previous value. */
    public static Scope bind(State state) {
        Objects.requireNonNull(state, "state");
        State previous = CURRENT.get();
        CURRENT.set(state);
        return new Scope(previous);
    }

    /**
     * Clears only the calling thread's binding, plus the process default.
     */
    public static void reset() { CURRENT.remove(); LEGACY.set(null); }

    public static State current() {
        State scoped = CURRENT.get();
        if (scoped != null) return scoped;
        State legacy = LEGACY.get();
        if (legacy != null) return legacy;
        Path fallbackRoot = Path.of("output").toAbsolutePath().normalize();
        State fallback = create(fallbackRoot, null, OutputOptions.standard(OutputLayout.ORGANIZED, false));
        // Concurrent first callers agree on one fallback: a losing state is discarded and the
        // winner's is returned.
        LEGACY.compareAndSet(null, fallback);
        return LEGACY.get();
    }

    public static void recordArtifact(Path path) { recordArtifact(path, "PUBLISHED"); }

    /**
     * True only for a path inside the thread-bound run root with no hidden or solar-QC working
     * component.
     */
    public static boolean acceptsArtifact(Path path) {
        State state = CURRENT.get();
        if (state == null || path == null) return false;
        Path file = path.toAbsolutePath().normalize();
        Path runRoot = state.directories().runRoot();
        if (!file.startsWith(runRoot)) return false;
        // Checks every component below the run root, so part files such as metadata/.fwg-part-…
        // and anything in a solar QC working folder are refused.
        for (Path part : runRoot.relativize(file)) {
            String name = part.toString();
            if (name.startsWith(".") || name.startsWith("fwg-solarqc-working-")) return false;
        }
        return true;
    }

    public static void recordArtifact(Path path, String classification) {
        // Refused paths are dropped silently; a transaction's commit reaches here with PUBLISHED
        // for each destination.
        if (acceptsArtifact(path))
            CURRENT.get().provenance().recordArtifact(path, classification);
    }
}
