/*
 * Manages a per-request staging directory inside a given directory, guarded by an exclusive lock
 * on its owner file. open first reclaims earlier directories with the same prefix whose owner file
 * holds the same request and whose lock can be taken. It then creates a fresh directory, writes
 * the request into owner and holds the lock. payload creates the payload subdirectory, and close
 * deletes payload, releases the lock and removes owner and the directory.
 */
package fenravo.solarqc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class DocumentedShiftStaging implements AutoCloseable {
  // Real paths of staging directories open in this JVM; reclaim never opens their owner file.
  private static final Set<Path> LIVE = ConcurrentHashMap.newKeySet();

  private final Path root;
  private final FileChannel owner;
  private final FileLock lock;

  private DocumentedShiftStaging(Path root, FileChannel owner, FileLock lock) {
    this.root = root;
    this.owner = owner;
    this.lock = lock;
  }

  static DocumentedShiftStaging open(Path directory, String request) throws IOException {
    // request needs at least 16 characters, or substring throws.
    String prefix = ".fwg-solar-shift-" + request.substring(0, 16) + "-";
    try (var entries = Files.newDirectoryStream(directory, prefix + "*")) {
      for (var entry : entries) {
        reclaim(entry, request);
      }
    }
    var root = Files.createTempDirectory(directory, prefix);
    var key = root.toRealPath();
    LIVE.add(key);
    FileChannel owner = null;
    try {
      owner = FileChannel.open(
          root.resolve("owner"),
          StandardOpenOption.CREATE_NEW,
          StandardOpenOption.WRITE);
      // The lock is held for the object's lifetime, so a reclaim in another process gets no lock
      // while this directory is in use.
      var lock = owner.lock();
      owner.write(ByteBuffer.wrap(request.getBytes(StandardCharsets.US_ASCII)));
      return new DocumentedShiftStaging(root, owner, lock);
    } catch (IOException | RuntimeException failure) {
      if (owner != null) {
        owner.close();
      }
      deleteTree(root);
      LIVE.remove(key);
      throw failure;
    }
  }

  /**
   * Leaves alone entries that are not real directories, lack a regular owner file, belong to
   * another request, or are still locked.
   */
  private static void reclaim(Path entry, String request) throws IOException {
    var marker = entry.resolve("owner");
    if (!Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)
        || !Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)) {
      return;
    }
    try {
      if (LIVE.contains(entry.toRealPath())) {
        return;
      }
      if (!Files.readString(marker).equals(request)) {
        return;
      }
      try (var handle = FileChannel.open(
              marker, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
          var lock = handle.tryLock()) {
        if (lock == null) {
          return;
        }
        // Payload is deleted while the lock is held; owner and the directory are removed only
        // after the lock is released.
        deleteTree(entry.resolve("payload"));
      }
      Files.deleteIfExists(marker);
      Files.deleteIfExists(entry);
    } catch (OverlappingFileLockException | NoSuchFileException ignored) {
      // Still locked within this JVM or already removed; leave the entry alone.
    }
  }

  Path payload() throws IOException {
    // createDirectory fails if payload already exists, so this succeeds once per staging
    // directory.
    return Files.createDirectory(root.resolve("payload"));
  }

  static void deleteTree(Path root) throws IOException {
    if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
      return;
    }
    try (var walk = Files.walk(root)) {
      // Reverse path order deletes children before their parents.
      for (var path : walk.sorted(Comparator.reverseOrder()).toList()) {
        Files.deleteIfExists(path);
      }
    }
  }

  @Override
  public void close() throws IOException {
    try {
      deleteTree(root.resolve("payload"));
    } finally {
      try {
        lock.release();
      } finally {
        owner.close();
        LIVE.remove(root.toRealPath());
      }
      Files.deleteIfExists(root.resolve("owner"));
      Files.deleteIfExists(root);
    }
  }
}
