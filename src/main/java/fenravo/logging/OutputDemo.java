/*
 * Demonstrates ThreadSafeOutput by initializing and configuring it, then running three simulated
 * workers on a fixed pool that report progress and completion. It waits up to ten seconds for
 * them, prints a section heading and the coordinator's summary, then shuts the output down. Each
 * worker registers and unregisters itself with the shared OutputCoordinator, so the summary shows
 * started and finished counts.
 */
package fenravo.logging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Demonstration class showing how to use the thread-safe output system.
 * 
 * This class demonstrates:
 * - Initialization of the thread-safe output system
 * - Basic logging methods
 * - Multi-threaded usage patterns
 * - Error handling and shutdown
 */
public class OutputDemo {
    
    public static void main(String[] args) {
        System.out.println("=== Future Weather Generator - Thread-Safe Output Demo ===\n");
        
        // Initialize the thread-safe output system
        ThreadSafeOutput.initialize();
        
        // Configure output format (optional)
        ThreadSafeOutput.setIncludeTimestamps(true);
        ThreadSafeOutput.setIncludeThreadNames(true);
        // With verbose off, debug messages and the coordinator's register/unregister notices are
        // suppressed.
        ThreadSafeOutput.setVerboseMode(false); // Set to true for debug messages
        
        // Simulate multi-threaded processing
        ExecutorService executor = Executors.newFixedThreadPool(3);
        
        for (int i = 1; i <= 3; i++) {
            // Copied into an effectively final local so the lambda can capture the current loop
            // value.
            int threadId = i;
            executor.submit(() -> {
                simulateProcessing(threadId);
            });
        }
        
        // Wait for all threads to complete
        executor.shutdown();
        try {
            // The workers need about 0.75 s, 1.0 s and 1.25 s (five sleeps of 150, 200 and 250
            // ms), so the 10 s wait normally ends well before the forced shutdownNow path.
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // shutdownNow interrupts any sleeping worker, which then reaches the
            // InterruptedException branch in simulateProcessing.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        // Final summary
        ThreadSafeOutput.section("DEMO COMPLETED");
        // Once all three workers have finished, both the active and completed counts read 3.
        ThreadSafeOutput.getCoordinator().printSummary();
        
        // Graceful shutdown
        ThreadSafeOutput.shutdown();
        
        System.out.println("\n=== Demo Complete ===");
        System.out.println("Notice how the output is now clean and organized,");
        System.out.println("with proper timestamps, thread identification, and");
        System.out.println("sequential processing of messages from multiple threads.");
    }
    
    /**
     * Simulate some processing work with various output methods
     */
    private static void simulateProcessing(int threadId) {
        String threadName = "DemoThread-" + threadId;
        
        // Register this thread
        ThreadSafeOutput.getCoordinator().registerThread(threadName);
        
        // Unregistration sits in the finally block, so the completed count rises even when the
        // work is interrupted or throws.
        try {
            // Show different types of output messages
            ThreadSafeOutput.progress("Thread %d: Processing started...", threadId);
            
            // Simulate some work with progress updates
            for (int i = 1; i <= 5; i++) {
                // Thread 1 waits 150 ms per step and thread 3 waits 250 ms, so their progress
                // lines arrive interleaved in time.
                Thread.sleep(100 + (threadId * 50)); // Different timing for each thread
                // Reports 20, 40, 60, 80 and 100 percent across the five steps.
                ThreadSafeOutput.progress("Thread %d: Progress: %d%%", threadId, i * 20);
            }
            
            ThreadSafeOutput.success("Thread %d: Completed successfully!", threadId);
            
        } catch (InterruptedException e) {
            ThreadSafeOutput.error("Thread %d: Interrupted!", threadId);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            ThreadSafeOutput.error("Thread %d: Error occurred: %s", threadId, e.getMessage());
        } finally {
            // Unregister this thread
            ThreadSafeOutput.getCoordinator().unregisterThread(threadName);
        }
    }
}
