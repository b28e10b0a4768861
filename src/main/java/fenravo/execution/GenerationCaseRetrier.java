/*
 * Runs a case attempt in a loop until it succeeds, the retry policy refuses another try, or
 * cancellation is requested. Each retry is reported through the execution context, and the
 * policy's delay is awaited between attempts.
 */
package fenravo.execution;

import java.util.Objects;

/** Runs one generation case, retrying failed attempts as the policy allows. */
public final class GenerationCaseRetrier {

    @FunctionalInterface
    public interface Attempt {
        void run() throws Exception;
    }

    public void execute(
            GenerationRetryPolicy policy,
            GenerationExecutionContext context,
            GenerationCaseToken token,
            Attempt attempt) throws Exception {
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(attempt, "attempt");
        for (int attemptNumber = 1;; attemptNumber++) {
            context.checkCancellation();
            try {
                attempt.run();
                return;
            } catch (Exception failure) {
                // Cancellation is checked again after a failure, so a cancelled run throws
                // CancellationException instead of being retried or rethrowing the attempt's own
                // error.
                context.checkCancellation();
                if (!policy.shouldRetry(failure, attemptNumber)) {
                    throw failure;
                }
                context.reportRetry(token, attemptNumber + 1, policy.maxAttempts(), failure);
                policy.awaitDelay(context::cancellationRequested);
            }
        }
    }
}
