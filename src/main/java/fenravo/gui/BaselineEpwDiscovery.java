/*
 * Finds the baseline EPW files of a folder for the workspace's "Select folder…" choice. The whole
 * tree under the root is searched, symbolic links are not followed, and only regular files whose
 * name ends in .epw (in any case) count. An excluded folder (the explicit output root) is skipped
 * with everything below it, so outputs of earlier runs are not picked up as baselines. The list
 * comes back sorted by path, so the same folder always gives the same run order.
 */
package fenravo.gui;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Recursive search for baseline EPWs. */
final class BaselineEpwDiscovery {
    private BaselineEpwDiscovery() {}

    /**
     * Returns the absolute, normalized paths of the EPW files under root; excluded may be null.
     * A root that is not a directory is reported as an IOException.
     */
    static List<Path> find(Path root, Path excluded) throws IOException {
        Path start = root.toAbsolutePath().normalize();
        if (!Files.isDirectory(start)) throw new IOException("Not a folder: " + start);
        Path skip = excluded == null ? null : excluded.toAbsolutePath().normalize();
        List<Path> found = new ArrayList<>();
        // walkFileTree without FOLLOW_LINKS reports a linked file or folder as a non-regular file,
        // so links are neither followed nor listed.
        Files.walkFileTree(start, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) {
                if (Thread.currentThread().isInterrupted()) return FileVisitResult.TERMINATE;
                return skip != null && dir.equals(skip) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                if (attributes.isRegularFile()
                        && file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".epw")) {
                    found.add(file);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException error) throws IOException {
                // An unreadable subfolder is left out; an unreadable root fails the search.
                if (file.equals(start)) throw error;
                return FileVisitResult.CONTINUE;
            }
        });
        found.sort(null);
        return List.copyOf(found);
    }
}
