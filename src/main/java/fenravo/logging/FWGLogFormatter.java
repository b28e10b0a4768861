/*
 * Formats java.util.logging records for FWGLogger's handlers. The console form is short:
 * "[HH:mm:ss] LEVEL: message". The detailed form used for the log file adds the date, the thread
 * id and the logger name, and appends the stack trace of an attached exception; the console form
 * shows only the exception's one-line description.
 */
package fenravo.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** Log record formatter for console and file output. */
public class FWGLogFormatter extends Formatter {
    private static final DateTimeFormatter SHORT_TIME = DateTimeFormatter.ofPattern("HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter FULL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault());

    private final boolean detailed;

    /**
     * @param detailed true for the file form with date, thread, logger and stack trace
     */
    public FWGLogFormatter(boolean detailed) {
        this.detailed = detailed;
    }

    @Override
    public String format(LogRecord record) {
        Instant time = record.getInstant();
        StringBuilder line = new StringBuilder();
        String message = formatMessage(record);
        if (detailed) {
            line.append(FULL_TIME.format(time)).append(' ')
                    .append(String.format("%-7s", record.getLevel().getName()))
                    .append(" [thread-").append(record.getLongThreadID()).append("] ")
                    .append(record.getLoggerName()).append(" - ").append(message)
                    .append(System.lineSeparator());
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                line.append(trace);
            }
        } else {
            line.append('[').append(SHORT_TIME.format(time)).append("] ")
                    .append(record.getLevel().getName()).append(": ").append(message);
            if (record.getThrown() != null) {
                line.append(" (").append(record.getThrown()).append(')');
            }
            line.append(System.lineSeparator());
        }
        return line.toString();
    }
}
