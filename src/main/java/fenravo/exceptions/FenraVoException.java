/*
 * Unchecked root of the message-only exceptions; these carry no ErrorCode, so ErrorReporter
 * records them only through report(String, Throwable).
 */
package fenravo.exceptions;

/**
 * Base runtime exception for Future Weather Generator errors.
 */
public class FenraVoException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public FenraVoException(String message) { super(message); }
    public FenraVoException(String message, Throwable cause) { super(message, cause); }
}
