/*
 * The executor pools of one generation run: a fixed CPU pool for scenario-period cases and a fixed
 * I/O pool for reading climate-variable files, each on a bounded queue. A full queue rejects the
 * task, and callers then run it on their own thread, so nested work never waits for a free slot.
 * Threads are named daemon threads, so an abandoned pool never keeps the process alive. close shuts
 * both pools down, waits a bounded time for running tasks and then interrupts what is left.
 */
package fenravo.execution;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Fixed-size CPU and I/O pools with bounded queues. */
public final class ManagedExecutorProvider implements ExecutorProvider {

    private static final AtomicInteger PROVIDER_NUMBER = new AtomicInteger();
    /** How long close waits for running tasks before interrupting them. */
    private static final long CLOSE_WAIT_SECONDS = 30;

    private final int cpuThreads;
    private final int ioThreads;
    private final ThreadPoolExecutor cpuExecutor;
    private final ThreadPoolExecutor ioExecutor;

    public ManagedExecutorProvider(int cpuThreads, int ioThreads, int queueCapacity) {
        if (cpuThreads < 1 || ioThreads < 1) {
            throw new IllegalArgumentException("CPU and I/O thread counts must be at least 1");
        }
        if (queueCapacity < 1) {
            throw new IllegalArgumentException("Queue capacity must be at least 1");
        }
        this.cpuThreads = cpuThreads;
        this.ioThreads = ioThreads;
        int number = PROVIDER_NUMBER.incrementAndGet();
        this.cpuExecutor = pool(cpuThreads, queueCapacity, "fwg-" + number + "-cpu-");
        this.ioExecutor = pool(ioThreads, queueCapacity, "fwg-" + number + "-io-");
    }

    @Override
    public ExecutorService cpuExecutor() {
        return cpuExecutor;
    }

    @Override
    public ExecutorService ioExecutor() {
        return ioExecutor;
    }

    @Override
    public int cpuThreads() {
        return cpuThreads;
    }

    @Override
    public int ioThreads() {
        return ioThreads;
    }

    @Override
    public void close() {
        cpuExecutor.shutdown();
        ioExecutor.shutdown();
        boolean interrupted = false;
        try {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(CLOSE_WAIT_SECONDS);
            cpuExecutor.awaitTermination(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            ioExecutor.awaitTermination(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (InterruptedException ex) {
            interrupted = true;
        }
        // Whatever is still queued or running after the wait is dropped or interrupted.
        cpuExecutor.shutdownNow();
        ioExecutor.shutdownNow();
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static ThreadPoolExecutor pool(int threads, int queueCapacity, String prefix) {
        AtomicInteger threadNumber = new AtomicInteger();
        ThreadFactory factory = task -> {
            Thread thread = new Thread(task, prefix + threadNumber.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queueCapacity), factory, new ThreadPoolExecutor.AbortPolicy());
    }
}
