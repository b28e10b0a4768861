/*
 * Wraps serialization or publication failures and records the destination they concern.
 */
package fenravo.epw;

import java.nio.file.Path;

/** Failure to serialize or atomically publish an EPW file. */
public class EpwWriteException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The destination is held as a String because Path is not Serializable, and this field would
     * otherwise break exception serialization.
     */
    private final String destination;

    public EpwWriteException(Path destination, String message, Throwable cause) {
        super("EPW write error for " + destination + ": " + message, cause);
        this.destination = destination == null ? null : destination.toString();
    }

    public Path getDestination() {
        return destination == null ? null : Path.of(destination);
    }
}
