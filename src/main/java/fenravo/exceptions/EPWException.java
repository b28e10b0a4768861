/*
 * EPW file failures tagged with an ErrorCode, unlike the message-only
 * FenraVoException family. Each of the six constructors passes its arguments
 * unchanged to the matching FWGException constructor, so any mix of message, context string and
 * cause can be attached, and ErrorReporter can take these directly.
 */
package fenravo.exceptions;

/**
 * Base exception for EnergyPlus Weather (EPW) file operations.
 * Covers file I/O, parsing, validation, and writing problems.
 */
public class EPWException extends FWGException {
    
    private static final long serialVersionUID = 1L;
    
    public EPWException(ErrorCode errorCode) {
        super(errorCode);
    }
    
    public EPWException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
    
    public EPWException(ErrorCode errorCode, String message, String context) {
        super(errorCode, message, context);
    }
    
    public EPWException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
    
    public EPWException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
    
    public EPWException(ErrorCode errorCode, String message, String context, Throwable cause) {
        super(errorCode, message, context, cause);
    }
}
