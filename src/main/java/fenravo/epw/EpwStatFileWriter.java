/*
 * Writes the weather statistics (.stat) report of an EPW to a path on its own, reporting the save
 * to printOutputs and any failure to errorsAndWarnings and the log instead of throwing.
 */
package fenravo.epw;

import fenravo.logging.FWGLogger;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

final class EpwStatFileWriter {
    private final EPW epw;

    EpwStatFileWriter(EPW epw) {
        this.epw = epw;
    }

    void save(StringBuffer printOutputs, StringBuffer errorsAndWarnings, String path) {
        printOutputs.append(String.format(Locale.ROOT, "%n\tSaving weather statistics...%n\t%s%n", path));
        try {
            String stat = new EpwStatReportRenderer(epw).render();
            new AtomicEpwFileWriter().write(Path.of(path), writer -> writer.write(stat));
        } catch (IOException | RuntimeException ex) {
            String message = "Cannot write STAT file " + path + ": " + ex.getMessage();
            errorsAndWarnings.append(" ** ERROR ** ").append(message).append(System.lineSeparator());
            FWGLogger.getLogger(EpwStatFileWriter.class).severe(message);
        }
    }
}
