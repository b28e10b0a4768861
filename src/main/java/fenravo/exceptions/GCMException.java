/*
 * Global Climate Model data failures tagged with an ErrorCode. Every constructor hands its
 * arguments straight to the FWGException constructor of the same shape, so message, context and
 * cause can each be included or left out, and callers can catch these apart from grid or EPW
 * errors.
 */
package fenravo.exceptions;

/**
 * Base exception for Global Climate Model data operations.
 */
public class GCMException extends FWGException {
    
    private static final long serialVersionUID = 1L;
    
    public GCMException(ErrorCode errorCode) {
        super(errorCode);
    }
    
    public GCMException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
    
    public GCMException(ErrorCode errorCode, String message, String context) {
        super(errorCode, message, context);
    }
    
    public GCMException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
    
    public GCMException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
    
    public GCMException(ErrorCode errorCode, String message, String context, Throwable cause) {
        super(errorCode, message, context, cause);
    }
}
