/*
 * Lets a run write each artifact to a part file beside its destination and then publish them all
 * together. stage reserves one part path per destination. commit checks every part, backs up
 * existing destinations, moves the parts into place and records them; on an I/O failure it
 * restores backups and deletes newly created files. Use it in try-with-resources so close removes
 * parts when publishing never happens.
 */
package fenravo.output;

import fenravo.epw.AtomicEpwFileWriter;
import fenravo.json.SimpleJson;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Stages a run's artifacts, then publishes them together, restoring previous files on failure. */
public final class GenerationOutputTransaction implements AutoCloseable {
    /**
     * Makes part names from different transactions in one directory distinct; the entry index
     * makes them distinct within one transaction.
     */
    private final String id = UUID.randomUUID().toString();
    private final List<Entry> entries = new ArrayList<>();
    private final List<Path> committed = new ArrayList<>();
    private final Map<Path, Path> backups = new LinkedHashMap<>();
    private boolean completed;

    public Path stage(Path finalPath) throws IOException {
        if (completed) throw new IllegalStateException("Output transaction is closed");
        Path destination = finalPath.toAbsolutePath().normalize();
        Path parent = destination.getParent();
        if (parent == null) throw new IOException("Output artifact has no parent: " + destination);
        Files.createDirectories(parent);
        if (entries.stream().anyMatch(entry -> entry.destination().equals(destination)))
            throw new IOException("Artifact staged twice: " + destination);
        // Returned for the caller to create before commit; a leftover file with this name is
        // deleted first.
        Path staged = parent.resolve(".fwg-part-" + id + "-" + entries.size());
        Files.deleteIfExists(staged);
        entries.add(new Entry(staged, destination));
        return staged;
    }

    public void commit() throws IOException {
        if (completed) throw new IllegalStateException("Output transaction is closed");
        // All checks run before any destination is touched, so a missing part or unparsable JSON
        // leaves existing outputs as they were.
        for (Entry entry : entries) {
            if (!Files.isRegularFile(entry.staged()))
                throw new IOException("Staged artifact was not created: " + entry.staged());
            if (entry.destination().getFileName().toString().endsWith(".json")) {
                try {
                    SimpleJson.parse(Files.readString(entry.staged()));
                } catch (IOException | IllegalArgumentException exception) {
                    throw new IOException("Invalid staged JSON artifact: " + entry.destination(), exception);
                }
            }
        }
        try {
            for (Entry entry : entries) {
                if (!Files.exists(entry.destination())) continue;
                if (!Files.isRegularFile(entry.destination()))
                    throw new IOException("Output destination is not a regular file: " + entry.destination());
                // Permissions pass to the part so the published file keeps them; the backup is
                // registered so rollback can move it back.
                AtomicEpwFileWriter.preservePermissions(entry.destination(), entry.staged());
                Path backup = entry.staged().resolveSibling(entry.staged().getFileName() + ".backup");
                Files.copy(entry.destination(), backup);
                backups.put(entry.destination(), backup);
            }
            for (Entry entry : entries) { move(entry.staged(), entry.destination()); committed.add(entry.destination()); }
            // Set before recording, so close deletes nothing after a successful publish.
            completed = true;
            committed.forEach(OutputRuntime::recordArtifact);
        } catch (IOException exception) {
            rollbackCommitted(exception);
            throw exception;
        } finally {
            // Runs either way: moved parts make deleteIfExists a no-op, and backups restored by
            // rollback are already out of the map, so only unused copies are deleted.
            cleanupStaged(); cleanupBackups();
        }
    }

    public List<Path> destinations() {
        return entries.stream().map(Entry::destination).toList();
    }

    @Override public void close() {
        if (!completed) cleanupStaged();
    }

    private static void move(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void rollbackCommitted(IOException primary) {
        for (Path destination : committed) {
            Path backup = backups.remove(destination);
            try {
                // No backup means the destination did not exist before, so it is deleted. A failed
                // restore keeps its backup out of cleanup, leaving the old content on disk.
                if (backup == null) Files.deleteIfExists(destination);
                else move(backup, destination);
            } catch (IOException rollbackFailure) {
                primary.addSuppressed(new IOException("Could not restore " + destination
                    + "; previous content retained at " + backup, rollbackFailure));
            }
        }
        committed.clear();
    }

    private void cleanupBackups() {
        for (Path backup : backups.values()) try { Files.deleteIfExists(backup); } catch (IOException ignored) {}
        backups.clear();
    }

    private void cleanupStaged() {
        for (Entry entry : entries) try { Files.deleteIfExists(entry.staged()); } catch (IOException ignored) {}
    }

    private record Entry(Path staged, Path destination) {}
}
