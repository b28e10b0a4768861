/*
 * Hands out CPU and I/O executor services from an ExecutorProvider chosen on each call. A provider
 * bound to the current thread through openRun or bind wins. Otherwise a process-wide legacy
 * provider is used, created lazily with one thread per available processor unless initialize set
 * another count. Scopes from openRun and bind restore the previous binding when closed, and only
 * RunScope also closes its provider.
 */
package fenravo.util;

import fenravo.execution.ExecutorProvider;
import fenravo.execution.ManagedExecutorProvider;
import fenravo.request.ExecutionOptions;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

public final class ThreadPoolManager {

    private static final Object LOCK = new Object();
    /**
     * Child threads copy the parent's value when they are created, so threads started inside a
     * binding see the same provider.
     */
    private static final InheritableThreadLocal<ExecutorProvider> CURRENT = new InheritableThreadLocal<>();

    private static volatile ExecutorProvider legacyProvider;
    private static volatile int legacyThreadCount = Runtime.getRuntime().availableProcessors();

    private ThreadPoolManager() {
    }

    /**
     * Creates a fresh provider from the options and binds it to this thread. The returned scope
     * owns it and should be closed on the same thread, since closing edits that thread's binding.
     */
    public static RunScope openRun(ExecutionOptions options) {
        Objects.requireNonNull(options, "options");
        ExecutorProvider previous = CURRENT.get();
        ManagedExecutorProvider provider = new ManagedExecutorProvider(
                options.cpuThreads(),
                options.ioThreads(),
                options.queueCapacity());
        CURRENT.set(provider);
        return new RunScope(provider, previous);
    }

    public static void initialize(int numberOfThreads) {
        if (numberOfThreads < 1) {
            throw new IllegalArgumentException("Number of threads must be at least 1, got: " + numberOfThreads);
        }
        synchronized (LOCK) {
            // Any earlier legacy provider is closed before its replacement is created.
            closeLegacy();
            legacyThreadCount = numberOfThreads;
            // Example: 4 threads give a queue capacity of 64, while 1 thread gets the floor of 32.
            legacyProvider = new ManagedExecutorProvider(
                    numberOfThreads,
                    numberOfThreads,
                    Math.max(32, numberOfThreads * 16));
        }
    }

    public static ExecutorService getMainPool() {
        return provider().cpuExecutor();
    }

    public static ExecutorService getIOPool() {
        return provider().ioExecutor();
    }

    public static ExecutorProvider currentProvider() {
        return provider();
    }

    /**
     * Unlike openRun, the provider is borrowed: closing the Binding only restores the previous
     * binding and leaves the provider running.
     */
    public static Binding bind(ExecutorProvider provider) {
        Objects.requireNonNull(provider, "provider");
        ExecutorProvider previous = CURRENT.get();
        CURRENT.set(provider);
        return new Binding(previous);
    }

    public static boolean isInitialized() {
        return CURRENT.get() != null || legacyProvider != null;
    }

    public static int getThreadCount() {
        ExecutorProvider provider = CURRENT.get();
        // Without a bound provider this reports the configured legacy count, even if no legacy
        // provider has been created yet.
        return provider == null ? legacyThreadCount : provider.cpuThreads();
    }

    public static int getIoThreadCount() {
        ExecutorProvider provider = CURRENT.get();
        if (provider != null) {
            return provider.ioThreads();
        }
        ExecutorProvider legacy = legacyProvider;
        return legacy == null ? legacyThreadCount : legacy.ioThreads();
    }

    /**
     * Closes only one provider: this thread's bound provider, which is also unbound, or else the
     * legacy provider.
     */
    public static void shutdown() {
        ExecutorProvider current = CURRENT.get();
        if (current != null) {
            CURRENT.remove();
            current.close();
            return;
        }
        synchronized (LOCK) {
            closeLegacy();
        }
    }

    /**
     * After shutdown, restores the default count so the next lazy creation uses one thread per
     * processor.
     */
    public static void reset() {
        shutdown();
        synchronized (LOCK) {
            legacyThreadCount = Runtime.getRuntime().availableProcessors();
        }
    }

    @Deprecated
    public static void addShutdownHook() {
    }

    private static ExecutorProvider provider() {
        ExecutorProvider current = CURRENT.get();
        if (current != null) {
            return current;
        }
        ExecutorProvider legacy = legacyProvider;
        if (legacy != null) {
            return legacy;
        }
        // The volatile reads above skip locking once a provider exists. The null check is repeated
        // under the lock so concurrent first callers create only one provider. Calling initialize
        // while holding LOCK works because Java monitors are reentrant.
        synchronized (LOCK) {
            if (legacyProvider == null) {
                initialize(legacyThreadCount);
            }
            return legacyProvider;
        }
    }

    private static void closeLegacy() {
        // The field is cleared before closing so later reads no longer return the provider being
        // closed and trigger a new one instead.
        ExecutorProvider provider = legacyProvider;
        legacyProvider = null;
        if (provider != null) {
            provider.close();
        }
    }

    public static final class Binding implements AutoCloseable {
        private final ExecutorProvider previous;
        private boolean closed;

        private Binding(ExecutorProvider previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // Repeated close calls are ignored, so the previous binding is restored only once.
            if (closed) {
                return;
            }
            closed = true;
            CURRENT.remove();
            if (previous != null) {
                CURRENT.set(previous);
            }
        }
    }

    public static final class RunScope implements AutoCloseable {
        private final ExecutorProvider provider;
        private final ExecutorProvider previous;
        private boolean closed;

        private RunScope(ExecutorProvider provider, ExecutorProvider previous) {
            this.provider = provider;
            this.previous = previous;
        }

        public ExecutorProvider provider() {
            return provider;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // The run's provider is closed before the previous one is rebound; with no previous
            // binding, the thread falls back to the legacy provider.
            CURRENT.remove();
            provider.close();
            if (previous != null) {
                CURRENT.set(previous);
            }
        }
    }
}
