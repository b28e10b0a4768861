/*
 * Extracts a ZIP stream into a directory without letting any entry escape it. Every byte read from
 * the source goes through a SHA-256 digest and a byte counter, and the source is read to its end
 * (past the last entry, through the central directory), so the digest and the count cover the
 * whole archive file. Entry names are checked before anything is written: absolute names, drive
 * letters, empty, "." and ".." segments and repeated names are refused, and each resolved path
 * must stay under the target. Files are created with CREATE_NEW, so an entry can never overwrite
 * or follow an existing file or link. The policy's entry count, per-entry size, total size and
 * compression ratio are enforced while the data streams. When an expected SHA-256 is given it is
 * compared, ignoring case, once the whole stream has been read; a failure part way through an
 * archive whose digest then differs is reported as the checksum mismatch. Files already written
 * stay in the target on failure; callers extract into a staging directory they delete.
 */
package fenravo.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Safe, integrity-checked ZIP extraction.
 */
public final class SecureZipExtractor {

    /**
     * The compression-ratio limit applies only once an entry has expanded past this size, so
     * small, highly compressible files (a short file of repeated values) are not refused.
     */
    private static final long RATIO_CHECK_MINIMUM_BYTES = 1L << 20;

    private SecureZipExtractor() {
    }

    /**
     * Outcome of one extraction: the entries written (directories included), the bytes they
     * expanded to, the bytes read from the source stream, and the lowercase SHA-256 of those
     * bytes.
     */
    public record ExtractionResult(int entries, long uncompressedBytes, long archiveBytes,
                                   String sha256) {
    }

    public static ExtractionResult extract(InputStream in, Path target, ZipExtractionPolicy policy)
            throws IOException {
        return extract(in, target, policy, null);
    }

    /**
     * @param expectedSha256 hex digest the whole stream must have, or null or blank for none
     */
    public static ExtractionResult extract(InputStream in, Path target, ZipExtractionPolicy policy,
                                           String expectedSha256) throws IOException {
        Objects.requireNonNull(in, "in");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(policy, "policy");
        String expected = null;
        if (expectedSha256 != null && !expectedSha256.isBlank()) {
            expected = expectedSha256.trim().toLowerCase(Locale.ROOT);
            if (!expected.matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid expected archive SHA-256: " + expectedSha256);
            }
        }
        Path root = target.toAbsolutePath().normalize();
        Files.createDirectories(root);
        DigestingInputStream source = new DigestingInputStream(in);
        int entries = 0;
        long total = 0L;
        try (ZipInputStream zip = new ZipInputStream(source)) {
            Set<String> names = new HashSet<>();
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                entries++;
                if (entries > policy.maxEntries()) {
                    throw new IOException("ZIP archive has more than " + policy.maxEntries() + " entries");
                }
                String name = safeName(entry.getName());
                if (!names.add(name)) {
                    throw new IOException("Duplicate ZIP entry: " + entry.getName());
                }
                Path path = root.resolve(name).normalize();
                if (!path.startsWith(root) || path.equals(root)) {
                    throw new IOException("ZIP entry escapes the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                    continue;
                }
                Files.createDirectories(path.getParent());
                long written = 0L;
                long compressedStart = source.count();
                try (OutputStream out = Files.newOutputStream(path,
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                    int read;
                    while ((read = zip.read(buffer)) > 0) {
                        written += read;
                        total += read;
                        if (written > policy.maxEntryBytes()) {
                            throw new IOException("ZIP entry exceeds " + policy.maxEntryBytes()
                                    + " bytes: " + entry.getName());
                        }
                        if (total > policy.maxTotalBytes()) {
                            throw new IOException("ZIP archive expands beyond " + policy.maxTotalBytes()
                                    + " bytes");
                        }
                        // The source count includes the inflater's small read-ahead, so the ratio
                        // is, if anything, slightly underestimated.
                        long compressed = Math.max(1L, source.count() - compressedStart);
                        if (written >= RATIO_CHECK_MINIMUM_BYTES
                                && written > policy.maxCompressionRatio() * compressed) {
                            throw new IOException("ZIP entry exceeds the compression-ratio limit of "
                                    + policy.maxCompressionRatio() + ": " + entry.getName());
                        }
                        out.write(buffer, 0, read);
                    }
                } catch (FileAlreadyExistsException ex) {
                    // Reached when two names differ only where the file system does not tell them
                    // apart, for example by letter case.
                    throw new IOException("Duplicate ZIP entry: " + entry.getName(), ex);
                }
            }
            if (entries == 0) {
                throw new IOException("Stream is not a ZIP archive or holds no entries");
            }
            source.drain();
        } catch (IOException ex) {
            // A corrupted archive usually breaks the ZIP structure before the digest is known.
            // When a digest was expected, the rest is read so the failure can be named as the
            // checksum mismatch it is.
            if (expected != null) {
                try {
                    source.drain();
                } catch (IOException drainFailure) {
                    ex.addSuppressed(drainFailure);
                    throw ex;
                }
                String actual = source.sha256();
                if (!actual.equals(expected)) {
                    IOException mismatch = checksumMismatch(expected, actual);
                    mismatch.addSuppressed(ex);
                    throw mismatch;
                }
            }
            throw ex;
        }
        String actual = source.sha256();
        if (expected != null && !actual.equals(expected)) {
            throw checksumMismatch(expected, actual);
        }
        return new ExtractionResult(entries, total, source.count(), actual);
    }

    private static IOException checksumMismatch(String expected, String actual) {
        return new IOException("ZIP archive SHA-256 mismatch: expected " + expected + " but read " + actual);
    }

    /**
     * Returns the entry name with slashes as separators and no trailing slash. A backslash counts
     * as a separator too, so a name written on Windows is checked the same way.
     */
    private static String safeName(String rawName) throws IOException {
        if (rawName == null || rawName.isEmpty() || rawName.indexOf('\0') >= 0) {
            throw new IOException("Invalid ZIP entry name: " + rawName);
        }
        String name = rawName.replace('\\', '/');
        if (name.startsWith("/") || name.matches("^[A-Za-z]:.*")) {
            throw new IOException("Absolute ZIP entry name: " + rawName);
        }
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        for (String segment : name.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new IOException("Unsafe ZIP entry name: " + rawName);
            }
        }
        return name;
    }

    /**
     * Digests and counts every byte read through it. close does nothing: the caller owns the
     * source stream, so closing the ZipInputStream above releases only its inflater.
     */
    private static final class DigestingInputStream extends FilterInputStream {
        private final MessageDigest digest;
        private long count;
        private String sha256;

        DigestingInputStream(InputStream source) throws IOException {
            super(source);
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException ex) {
                throw new IOException("SHA-256 is unavailable", ex);
            }
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value >= 0) {
                digest.update((byte) value);
                count++;
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            if (read > 0) {
                digest.update(buffer, offset, read);
                count += read;
            }
            return read;
        }

        /** Skipped bytes are read instead, so they are digested and counted like the rest. */
        @Override
        public long skip(long n) throws IOException {
            byte[] buffer = new byte[(int) Math.min(8192L, Math.max(0L, n))];
            long skipped = 0L;
            while (skipped < n) {
                int read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
                if (read < 0) {
                    break;
                }
                skipped += read;
            }
            return skipped;
        }

        @Override
        public void close() {
        }

        /**
         * Reads the rest of the stream, past the entries, through the central directory. At the
         * end of the stream it reads nothing more, so calling it twice is harmless.
         */
        void drain() throws IOException {
            byte[] buffer = new byte[8192];
            while (read(buffer, 0, buffer.length) >= 0) {
                // Only the digest and the count need the bytes.
            }
        }

        long count() {
            return count;
        }

        /** Finishes the digest on the first call, so no byte read after that is covered. */
        String sha256() {
            if (sha256 == null) {
                sha256 = HexFormat.of().formatHex(digest.digest());
            }
            return sha256;
        }
    }
}
