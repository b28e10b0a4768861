/*
 * Lets one thread ask a generation worker to stop and lets the worker check that request, along
 * with its own interrupt status, at its checkpoints. The flag is only ever set, never cleared, so
 * a control is good for a single cancellation.
 */
package fenravo.advanced;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/// Thread-safe cancellation request shared between the user interface and generation worker.
///
/// Generation code observes the current thread's interrupt status and this shared flag through the internal
/// cancellation checkpoint.
public final class AdvancedRunControl {
	/**
	 * AtomicBoolean makes a set on one thread visible to reads on another without locking. It
	 * starts false.
	 */
	private final AtomicBoolean cancellationRequested = new AtomicBoolean();

	/// Requests cooperative cancellation.
	public void requestCancellation() {
		cancellationRequested.set(true);
	}

	/// Returns whether cancellation has been requested.
	///
	/// @return `true` after [#requestCancellation]; `false` otherwise
	public boolean cancellationRequested() {
		return cancellationRequested.get();
	}

	/// Throws when interruption or cancellation has been requested.
	///
	/// @throws CancellationException when interruption or cancellation has been requested
	void throwIfCancellationRequested() {
		// isInterrupted reads the interrupt status without clearing it, so later checks and
		// blocking calls still see the interrupt.
		if (cancellationRequested() || Thread.currentThread().isInterrupted()) {
			throw new CancellationException("Advanced Climate Change generation was cancelled");
		}
	}
}
