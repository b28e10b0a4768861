/*
 * Pairs a document serializer with an atomic file writer, either rendering an EPW to text or
 * streaming it into a destination file. Any IOException or RuntimeException from either step
 * becomes an EpwWriteException that names the affected path.
 */
package fenravo.epw;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Public entry point for EPW serialization and atomic publication.
 */
public final class EpwWriter {
    private final EpwDocumentSerializer serializer;
    private final AtomicEpwFileWriter fileWriter;

    public EpwWriter() {
        this(new EpwDocumentSerializer(), new AtomicEpwFileWriter());
    }

    /**
     * Package-private, so tests in the package can supply their own serializer and file writer.
     */
    EpwWriter(EpwDocumentSerializer serializer, AtomicEpwFileWriter fileWriter) {
        this.serializer = serializer;
        this.fileWriter = fileWriter;
    }

    public String toText(EPW epw) throws EpwWriteException {
        try {
            return serializer.serialize(epw);
        } catch (IOException | RuntimeException ex) {
            // With no EPW or no source path to name, the error refers to the working directory
            // ".".
            Path source = epw != null && epw.getPath_EPW() != null ? Path.of(epw.getPath_EPW()) : Path.of(".");
            throw new EpwWriteException(source, "Cannot serialize EPW: " + ex.getMessage(), ex);
        }
    }

    public void write(EPW epw, Path destination) throws EpwWriteException {
        try {
            // The serializer writes straight into the writer that the atomic file writer supplies.
            // Only that writer decides when the destination becomes visible.
            fileWriter.write(destination, writer -> serializer.write(epw, writer));
        } catch (IOException | RuntimeException ex) {
            // The absolute path is reported, so a relative destination shows where the write was
            // actually attempted.
            throw new EpwWriteException(destination.toAbsolutePath(), "Cannot write EPW file: " + ex.getMessage(), ex);
        }
    }

    public void write(EpwReadResult source, List<EPW_Comment> comments, List<EPW_Data_Fields> records,
            Path destination) throws EpwWriteException {
        try {
            fileWriter.write(destination, writer -> serializer.write(source, comments, records, writer));
        } catch (IOException | RuntimeException ex) {
            throw new EpwWriteException(destination.toAbsolutePath(), "Cannot write EPW file: " + ex.getMessage(), ex);
        }
    }
}
