/*
 * Checked root of the coded exception family. Every instance carries an ErrorCode, an optional
 * context string and optionally a cause; when no message is given, the code's description is
 * used. isCritical and isValidationError defer to the code, and getDetailedMessage joins code,
 * message and context into the line that ErrorReporter logs.
 */
package fenravo.exceptions;

/**
 * Base checked exception for coded Future Weather Generator errors.
 */
public class FWGException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final String context;

    public FWGException(ErrorCode errorCode) {
        this(errorCode, null, null, null);
    }

    public FWGException(ErrorCode errorCode, String message) {
        this(errorCode, message, null, null);
    }

    public FWGException(ErrorCode errorCode, String message, String context) {
        this(errorCode, message, context, null);
    }

    public FWGException(ErrorCode errorCode, Throwable cause) {
        this(errorCode, null, null, cause);
    }

    public FWGException(ErrorCode errorCode, String message, Throwable cause) {
        this(errorCode, message, null, cause);
    }

    public FWGException(ErrorCode errorCode, String message, String context, Throwable cause) {
        // A null message falls back to the code's description, so getMessage is never null.
        super(message != null ? message : errorCode.getDescription(), cause);
        this.errorCode = errorCode;
        this.context = context;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** The context string, or null when none was given. */
    public String getContext() {
        return context;
    }

    /**
     * Code, message and context on one line, e.g. "[601] File not found: a.epw (Context: load)".
     */
    public String getDetailedMessage() {
        StringBuilder text = new StringBuilder().append(errorCode).append(": ").append(getMessage());
        if (context != null) {
            text.append(" (Context: ").append(context).append(")");
        }
        return text.toString();
    }

    public boolean isCritical() {
        return errorCode.isCritical();
    }

    public boolean isValidationError() {
        return errorCode.isValidationError();
    }
}
