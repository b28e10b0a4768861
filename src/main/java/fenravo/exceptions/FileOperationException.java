/*
 * File operation failures tagged with an ErrorCode. Each constructor forwards its arguments
 * unchanged to FWGException, giving the same code, message, context and cause combinations as the
 * other coded exceptions. The code is not checked against any category, so isFileError reflects
 * only the code the caller chose.
 */
package fenravo.exceptions;

/**
 * Exception for file operation errors.
 */
public class FileOperationException extends FWGException {
    
    private static final long serialVersionUID = 1L;
    
    public FileOperationException(ErrorCode errorCode) {
        super(errorCode);
    }
    
    public FileOperationException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
    
    public FileOperationException(ErrorCode errorCode, String message, String context) {
        super(errorCode, message, context);
    }
    
    public FileOperationException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }
    
    public FileOperationException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
    
    public FileOperationException(ErrorCode errorCode, String message, String context, Throwable cause) {
        super(errorCode, message, context, cause);
    }
}
