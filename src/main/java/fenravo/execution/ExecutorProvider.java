/*
 * Supplies separate CPU and I/O executor pools with their thread counts; close, narrowed to throw
 * no checked exception, releases them.
 */
package fenravo.execution;

import java.util.concurrent.ExecutorService;

/**
 * Owns the CPU and I/O executors used by climate-change generation.
 */
public interface ExecutorProvider extends AutoCloseable {

    ExecutorService cpuExecutor();

    ExecutorService ioExecutor();

    int cpuThreads();

    int ioThreads();

    @Override
    void close();
}
