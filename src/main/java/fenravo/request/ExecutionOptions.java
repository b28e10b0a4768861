/*
 * Thread and queue sizing for the workflow; the two-argument constructor and automatic derive I/O
 * threads and queue capacity from the CPU thread count.
 */
package fenravo.request;

import fenravo.config.FWGConfig;

/** Complete execution envelope for the shared workflow. */
public record ExecutionOptions(
        boolean multithreaded,
        int cpuThreads,
        int ioThreads,
        int queueCapacity) {

    public ExecutionOptions(boolean multithreaded, int cpuThreads) {
        // Example: multithreaded with 8 CPU threads gives min(8,4)=4 I/O threads and
        // max(32,128)=128 queue slots; single-threaded gives 1 I/O thread.
        this(
                multithreaded,
                cpuThreads,
                multithreaded ? Math.max(2, Math.min(cpuThreads, 4)) : 1,
                Math.max(32, cpuThreads * 16));
    }

    public static ExecutionOptions automatic(boolean multithreaded) {
        int available = Runtime.getRuntime().availableProcessors();
        int configuredMaximum = Math.max(1, FWGConfig.getMaxThreads());
        // 12 processors with a configured maximum of 6 give 6 CPU threads and a queue of 96. The
        // I/O count uses the processor count, not the cap.
        int cpu = multithreaded ? Math.min(available, configuredMaximum) : 1;
        int io = multithreaded ? Math.max(2, Math.min(4, available)) : 1;
        return new ExecutionOptions(
                multithreaded,
                cpu,
                io,
                Math.max(32, cpu * 16));
    }
}
