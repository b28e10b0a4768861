/*
 * Carries a formatted message naming the file, line and section, and keeps each piece separately
 * for callers that need them.
 */
package fenravo.epw;

import java.nio.file.Path;

/**
 * Detailed parse failure for EPW input readers.
 */
public class EpwParseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Path does not extend Serializable, so the source is held as its string form and rebuilt by
     * getSource.
     */
    private final String source;
    private final int lineNumber;
    private final String section;
    private final String detail;

    public EpwParseException(Path source, int lineNumber, String section, String message) {
        super(buildMessage(source, lineNumber, section, message));
        this.source = source == null ? null : source.toString();
        this.lineNumber = lineNumber;
        this.section = section;
        this.detail = message;
    }

    public EpwParseException(Path source, int lineNumber, String section, String message, Throwable cause) {
        super(buildMessage(source, lineNumber, section, message), cause);
        this.source = source == null ? null : source.toString();
        this.lineNumber = lineNumber;
        this.section = section;
        this.detail = message;
    }

    private static String buildMessage(Path source, int lineNumber, String section, String message) {
        String location = lineNumber > 0 ? "line " + lineNumber : "file";
        return "EPW parse error in " + source + " (" + location + ", " + section + "): " + message;
    }

    public Path getSource() {
        return source == null ? null : Path.of(source);
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getSection() {
        return section;
    }

    /**
     * Returns the caller's message without the location prefix that buildMessage adds.
     */
    public String getDetail() {
        return detail;
    }
}
