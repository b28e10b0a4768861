/*
 * Replaces a file by streaming new content into a uniquely named temporary file in the same
 * directory and then moving it over the destination. The caller's ContentWriter writes the whole
 * payload. Only after the writer is closed are the old file's POSIX permissions copied and the
 * move made. If any step throws, the destination is left as it was and the finally block deletes
 * the staging file. A successful write is then registered with OutputRuntime.
 */
package fenravo.epw;

import fenravo.output.OutputRuntime;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.UUID;

/**
 * Writes EnergyPlus weather output through a same-directory staging file.
 *
 * <p>The payload is streamed into a local temporary file before being committed with
 * an atomic move when the file system supports it. Existing POSIX permissions are
 * copied to the temporary file first; failure leaves the previous destination in
 * place and removes the orphan staging file.</p>
 *
 */
public final class AtomicEpwFileWriter {
    /**
     * Writes a file by staging in the destination directory, copying existing POSIX
     * permissions, committing atomically when possible, and cleaning up orphan
     * staging files after failure.
     *
     * @param destination output path
     * @param contentWriter callback streaming the replacement file
     * @throws IOException if staging or publication fails
     */
    public void write(Path destination, ContentWriter contentWriter) throws IOException {
        Path absoluteDestination = destination.toAbsolutePath();
        Path parent = absoluteDestination.getParent();
        // After toAbsolutePath, only a root path has no parent; the working directory is then
        // used.
        if (parent == null) {
            parent = Path.of(".").toAbsolutePath();
        }

        Path temporary = null;
        try {
            Files.createDirectories(parent);
            // Staging in the destination directory keeps both files on the same file store, which
            // an atomic move needs; the random name plus createFile, which fails if the file
            // exists, avoids clashes with other writers.
            temporary = Files.createFile(parent.resolve(".fwg-write-" + UUID.randomUUID() + ".tmp"));
            try (BufferedWriter writer = Files.newBufferedWriter(
                    temporary,
                    StandardCharsets.UTF_8)) {
                // Closing the writer at the end of this block flushes the buffered content before
                // the move; an exception from the callback skips the move entirely.
                contentWriter.write(writer);
            }
            // When no destination exists yet, the new file keeps the staging file's default
            // permissions.
            preservePermissions(absoluteDestination, temporary);

            try {
                Files.move(
                        temporary,
                        absoluteDestination,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException ex) {
                // This fallback still replaces the destination, but without the atomic guarantee.
                Files.move(temporary, absoluteDestination, StandardCopyOption.REPLACE_EXISTING);
            }
            // This is reached only after the move succeeded.
            OutputRuntime.recordArtifact(absoluteDestination);
        } finally {
            if (temporary != null) {
                try {
                    // After a successful move the staging path no longer exists, so this only
                    // deletes anything when an earlier step failed.
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    // A failed cleanup of the staging file is not reported.
                }
            }
        }
    }

    /**
     * Copies the POSIX permissions of an existing destination file to the staged file.
     *
     * @param destination existing output path
     * @param staged staging file
     * @throws IOException if the permissions cannot be read or set
     */
    public static void preservePermissions(Path destination, Path staged) throws IOException {
        // Permissions are copied only when the destination already is a regular file and both
        // paths support POSIX attributes; otherwise this does nothing.
        if (Files.isRegularFile(destination)
                && Files.getFileAttributeView(destination, PosixFileAttributeView.class) != null
                && Files.getFileAttributeView(staged, PosixFileAttributeView.class) != null) {
            Files.setPosixFilePermissions(staged, Files.getPosixFilePermissions(destination));
        }
    }

    /**
     * Streams replacement file contents into a staging writer.
     */
    @FunctionalInterface
    public interface ContentWriter {
        /**
         * Writes the complete replacement file content.
         *
         * @param writer staging file writer
         * @throws IOException if content generation fails
         */
        void write(BufferedWriter writer) throws IOException;
    }
}
