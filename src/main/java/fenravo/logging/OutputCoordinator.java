/*
 * Serializes console output from many threads through one shared singleton. The log methods wrap
 * each message with its creation time, level and caller-supplied thread name, and then either
 * queue it or, when processing is off, print it at once. startProcessing launches a single daemon
 * thread that polls the unbounded queue and prints each formatted message, so lines from different
 * threads never interleave. stopProcessing ends that thread and drains whatever is left. Two
 * counters, bumped by registerThread and unregisterThread, track how many workers started and
 * finished, and the formatting flags shape every line printed by any path.
 */
package fenravo.logging;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Thread-safe output coordinator for multi-threaded application output management.
 * 
 * This class provides centralized management of console output with:
 * - Sequential message processing to prevent interleaving
 * - Thread identification in output messages
 * - Completion tracking for parallel operations
 * - Timestamped message formatting
 */
public class OutputCoordinator {
    
    private static Logger logger;

    /**
     * Fetches the class logger from FWGLogger on the first call and reuses the same instance
     * afterwards.
     */
    private static Logger getLogger() {
        if (logger == null) {
            logger = FWGLogger.getLogger(OutputCoordinator.class);
        }
        return logger;
    }
    
    // Formatting constants
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    
    // Singleton pattern for global coordination
    private static volatile OutputCoordinator instance;
    /**
     * Guards first construction in getInstance; because instance is volatile, threads that skip
     * the lock still see a fully built coordinator.
     */
    private static final Object instanceLock = new Object();
    
    // Output queue and processing
    private final BlockingQueue<OutputMessage> outputQueue;
    /**
     * True while the worker thread should run; queueMessage also reads it to choose between
     * queuing a message and printing it directly.
     */
    private final AtomicBoolean processingActive;
    /**
     * Counts registerThread calls and is never decremented, so the number still running is derived
     * as this minus completedThreads.
     */
    private final AtomicInteger activeThreads;
    private final AtomicInteger completedThreads;
    /**
     * Kept so stopProcessing can interrupt and join the worker; null whenever processing is
     * stopped.
     */
    private volatile Thread processingThread;
    
    // Configuration
    private volatile boolean includeTimestamps = true;
    private volatile boolean includeThreadNames = true;
    /**
     * Gates logDebug and the register/unregister notices; it is off by default and off again after
     * reset.
     */
    private volatile boolean verboseMode = false;
    
    /**
     * Represents a single output message with metadata
     */
    private static class OutputMessage {
        final String threadName;
        final String message;
        final OutputLevel level;
        /**
         * Captured when the message is built, so the printed time is when it was logged, not when
         * the worker got round to printing it.
         */
        final LocalDateTime timestamp;
        
        OutputMessage(String threadName, String message, OutputLevel level) {
            this.threadName = threadName;
            this.message = message;
            this.level = level;
            this.timestamp = LocalDateTime.now();
        }
    }
    
    /**
     * Output message levels for different types of information
     */
    public enum OutputLevel {
        /**
         * Prefixes are padded to five characters so the columns after the level line up, for
         * example "INFO " next to "ERROR".
         */
        INFO("INFO "),
        PROGRESS("PROG "),
        WARNING("WARN "),
        ERROR("ERROR"),
        SUCCESS("SUCC "),
        DEBUG("DEBUG");
        
        private final String prefix;
        
        OutputLevel(String prefix) {
            this.prefix = prefix;
        }
        
        public String getPrefix() {
            return prefix;
        }
    }
    
    /**
     * Private constructor for singleton pattern
     */
    private OutputCoordinator() {
        this.outputQueue = new LinkedBlockingQueue<>();
        this.processingActive = new AtomicBoolean(false);
        this.activeThreads = new AtomicInteger(0);
        this.completedThreads = new AtomicInteger(0);
    }
    
    /**
     * Get the singleton instance of OutputCoordinator
     */
    public static OutputCoordinator getInstance() {
        // Double-checked locking: the unlocked check avoids synchronizing once the instance
        // exists, and the locked re-check stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new OutputCoordinator();
                }
            }
        }
        return instance;
    }
    
    /**
     * Start the output processing thread
     */
    public synchronized void startProcessing() {
        // compareAndSet makes repeat calls a no-op while the worker runs, so at most one printing
        // thread exists.
        if (processingActive.compareAndSet(false, true)) {
            processingThread = new Thread(this::processOutputQueue, "OutputCoordinator");
            // Daemon status means a worker that was never stopped does not keep the JVM alive at
            // exit.
            processingThread.setDaemon(true);
            processingThread.start();
            
            getLogger().info("Output coordinator started");
        }
    }
    
    /**
     * Stop the output processing thread
     */
    public synchronized void stopProcessing() {
        // Only the call that flips the flag from true to false performs the shutdown; later calls
        // do nothing.
        if (processingActive.compareAndSet(true, false)) {
            Thread worker = processingThread;
            if (worker != null) {
                // The interrupt wakes the worker from its 100 ms poll, and join then waits up to
                // 2000 ms for it to drain the queue and exit.
                worker.interrupt();
                try {
                    worker.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            processingThread = null;
            // Prints any messages still in the queue after the worker stops reading, such as one
            // put between the flag check in queueMessage and the flag change above.
            flushRemainingMessages();
            getLogger().info("Output coordinator stopped");
        }
    }

    /**
     * Returns the shared coordinator to its starting state. It stops the worker, which flushes
     * pending output, drops anything queued afterwards, zeroes both counters and restores the
     * default formatting flags.
     */
    public synchronized void reset() {
        stopProcessing();
        outputQueue.clear();
        activeThreads.set(0);
        completedThreads.set(0);
        includeTimestamps = true;
        includeThreadNames = true;
        verboseMode = false;
    }
    
    /**
     * Register a thread as active (for completion tracking)
     */
    public void registerThread(String threadName) {
        activeThreads.incrementAndGet();
        if (verboseMode) {
            logInfo(threadName, "Thread registered - " + activeThreads.get() + " active");
        }
    }
    
    /**
     * Unregister a thread (for completion tracking)
     */
    public void unregisterThread(String threadName) {
        completedThreads.incrementAndGet();
        if (verboseMode) {
            // With 3 threads registered and 2 unregistered, this reports "2 completed, 1
            // remaining".
            logInfo(threadName, "Thread completed - " + completedThreads.get() + " completed, " + (activeThreads.get() - completedThreads.get()) + " remaining");
        }
    }
    
    /**
     * Log an informational message
     */
    public void logInfo(String threadName, String message) {
        queueMessage(threadName, message, OutputLevel.INFO);
    }
    
    /**
     * Log a progress message
     */
    public void logProgress(String threadName, String message) {
        queueMessage(threadName, message, OutputLevel.PROGRESS);
    }
    
    /**
     * Log a warning message
     */
    public void logWarning(String threadName, String message) {
        queueMessage(threadName, message, OutputLevel.WARNING);
    }
    
    /**
     * Log an error message
     */
    public void logError(String threadName, String message) {
        queueMessage(threadName, message, OutputLevel.ERROR);
    }
    
    /**
     * Log a success message
     */
    public void logSuccess(String threadName, String message) {
        queueMessage(threadName, message, OutputLevel.SUCCESS);
    }
    
    /**
     * Log a debug message (only if verbose mode is enabled)
     */
    public void logDebug(String threadName, String message) {
        if (verboseMode) {
            queueMessage(threadName, message, OutputLevel.DEBUG);
        }
    }
    
    /**
     * Log a message with an explicit level
     */
    public void log(String threadName, String message, OutputLevel level) {
        queueMessage(threadName, message, level);
    }
    
    /**
     * Queue a message for processing
     */
    private void queueMessage(String threadName, String message, OutputLevel level) {
        // When the worker is not running, the message is printed on the caller's own thread, so
        // nothing serializes output from different threads in that mode.
        if (processingActive.get()) {
            try {
                outputQueue.put(new OutputMessage(threadName, message, level));
                // Processing may have stopped after the check above; print what is still queued.
                if (!processingActive.get()) {
                    flushRemainingMessages();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status and prints the message directly, so an interrupted
                // caller does not lose its line.
                Thread.currentThread().interrupt();
                // Fallback to direct output
                System.out.print(formatMessage(new OutputMessage(threadName, message, level)));
            }
        } else {
            // Direct output if processing is not active
            System.out.print(formatMessage(new OutputMessage(threadName, message, level)));
        }
    }
    
    /**
     * Main processing loop for output messages
     */
    private void processOutputQueue() {
        try {
            // Runs while active, and after deactivation keeps going until the queue is empty; the
            // 100 ms poll timeout lets it notice the flag change even when no message arrives.
            while (processingActive.get() || !outputQueue.isEmpty()) {
                try {
                    // Wait for a message with timeout
                    var msg = outputQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (msg != null) {
                        System.out.print(formatMessage(msg));
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop either way. After stopProcessing the flag is
                    // already false; otherwise the interrupt status is restored before leaving,
                    // and the finally block prints what remains.
                    if (!processingActive.get()) {
                        break;
                    }
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } catch (RuntimeException e) {
            // A runtime failure while printing is logged, and the finally block still drains the
            // queue before the thread ends.
            getLogger().severe("Error in output processing thread: " + e.getMessage());
        } finally {
            flushRemainingMessages();
        }
    }
    
    /**
     * Flush any remaining messages in the queue
     */
    private void flushRemainingMessages() {
        OutputMessage msg;
        while ((msg = outputQueue.poll()) != null) {
            System.out.print(formatMessage(msg));
        }
    }
    
    /**
     * Format an output message according to configuration
     */
    private String formatMessage(OutputMessage msg) {
        // With both flags on, a PROGRESS message "Step 2" from "DemoThread-1" logged at
        // 09:15:02.045 becomes "[09:15:02.045] [PROG ] [DemoThread-1] Step 2" followed by the line
        // separator.
        StringBuilder sb = new StringBuilder();
        
        // Add timestamp if enabled
        if (includeTimestamps) {
            sb.append("[").append(msg.timestamp.format(TIMESTAMP_FORMAT)).append("] ");
        }
        
        // Add level prefix
        sb.append("[").append(msg.level.getPrefix()).append("] ");
        
        // Add thread name if enabled
        if (includeThreadNames) {
            sb.append("[").append(msg.threadName).append("] ");
        }
        
        // Add the actual message
        sb.append(msg.message);
        
        // Ensure newline
        if (!msg.message.endsWith("\n") && !msg.message.endsWith(System.lineSeparator())) {
            sb.append(System.lineSeparator());
        }
        
        return sb.toString();
    }
    
    // Configuration methods
    
    public void setIncludeTimestamps(boolean includeTimestamps) {
        this.includeTimestamps = includeTimestamps;
    }
    
    public void setIncludeThreadNames(boolean includeThreadNames) {
        this.includeThreadNames = includeThreadNames;
    }
    
    /**
     * Affects only messages logged after the call; debug messages skipped earlier are not
     * recovered.
     */
    public void setVerboseMode(boolean verboseMode) {
        this.verboseMode = verboseMode;
    }
    
    // Status methods
    
    public int getActiveThreadCount() {
        return activeThreads.get();
    }
    
    public int getCompletedThreadCount() {
        return completedThreads.get();
    }
    
    public int getQueuedMessageCount() {
        return outputQueue.size();
    }
    
    public boolean isProcessingActive() {
        return processingActive.get();
    }
    
    /**
     * Print final summary of coordinator statistics
     */
    public void printSummary() {
        // Writes straight to System.out rather than through the queue, and the counts are read at
        // call time, so messages still queued may print after this block.
        System.out.println("\n" + "=".repeat(60));
        System.out.println("OUTPUT COORDINATOR SUMMARY");
        System.out.println("=".repeat(60));
        System.out.println("Active Threads:    " + getActiveThreadCount());
        System.out.println("Completed Threads: " + getCompletedThreadCount());
        System.out.println("Queued Messages:   " + getQueuedMessageCount());
        System.out.println("=".repeat(60) + "\n");
    }
}
