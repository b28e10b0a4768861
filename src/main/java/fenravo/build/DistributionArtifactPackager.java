/*
 * Turns a compiled engine JAR into a distribution artifact. main loads the distribution profile
 * and checks that the climate-model catalog beside the manifest loaded every declared model. It
 * then rewrites the JAR with provenance attributes, writes a SHA-256 sidecar for the final file,
 * and can delete the input. packageArtifact copies every entry except the manifest, with its
 * metadata, into a temporary file beside the target. Only then does it move that file into place,
 * so a failed rewrite never leaves a partial artifact at the output path.
 */
package fenravo.build;

import fenravo.VersionInfo;
import fenravo.climate.ClimateModelRegistry;
import fenravo.climate.FileSystemClimateResourceAccess;
import fenravo.distribution.DistributionManifestLoader;
import fenravo.distribution.DistributionProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Adds distribution provenance to the manifest of a compiled engine JAR
 * without changing class bytecode.
 */
public final class DistributionArtifactPackager {

    /**
     * Matched without regard to case while copying entries, so any spelling of the source manifest
     * is dropped in favour of the rewritten one.
     */
    private static final String MANIFEST_ENTRY = "META-INF/MANIFEST.MF";

    private DistributionArtifactPackager() {
    }

    public static void main(String[] args) throws Exception {
        Arguments arguments = Arguments.parse(args);
        DistributionProfile distribution = DistributionManifestLoader.load(
                arguments.distributionManifest());

        // Refuse to package when the climate-model catalog did not load every
        // declared model.
        Path resourceRoot = arguments.distributionManifest()
                .toAbsolutePath().normalize().getParent();
        // Catalog resources are resolved from the directory that holds the distribution manifest.
        ClimateModelRegistry resources = ClimateModelRegistry.load(
                new FileSystemClimateResourceAccess(resourceRoot));
        resources.requireCompatibleWith(distribution);
        // Zero declared models is rejected on its own, because an equal count of zero would
        // otherwise pass; the diagnostics explain which models failed to load.
        if (resources.declaredModelCount() == 0
                || resources.size() != resources.declaredModelCount()) {
            throw new IOException("Climate-model catalog did not load all declared models: "
                    + String.join("; ", resources.diagnostics()));
        }

        // Arguments.parse guarantees that exactly one of output and outputDirectory is set; with
        // --output-dir the filename comes from artifactFilename.
        Path output = arguments.output() != null
                ? arguments.output()
                : arguments.outputDirectory().resolve(artifactFilename(distribution));
        packageArtifact(arguments.inputJar(), output, distribution);
        Path checksum = checksumFile(output);
        writeChecksum(output, checksum);
        // Both paths are normalized before comparing, so --delete-input never removes the file
        // that packaging just wrote when the input is also the output.
        if (arguments.deleteInput()
                && !arguments.inputJar().toAbsolutePath().normalize()
                        .equals(output.toAbsolutePath().normalize())) {
            Files.deleteIfExists(arguments.inputJar());
        }
        System.out.println("FWG distribution artifact: "
                + output.toAbsolutePath().normalize());
        System.out.println("FWG distribution checksum: "
                + checksum.toAbsolutePath().normalize());
    }

    public static String artifactFilename(DistributionProfile distribution) {
        // A base name B and version V give the filename B-vV.jar.
        return distribution.artifactBaseName() + "-v" + distribution.version() + ".jar";
    }

    public static void packageArtifact(
            Path inputJar,
            Path outputJar,
            DistributionProfile distribution) throws IOException {
        Path source = inputJar.toAbsolutePath().normalize();
        Path destination = outputJar.toAbsolutePath().normalize();
        if (!Files.isRegularFile(source)) {
            throw new IOException("Compiled engine JAR is missing: " + source);
        }
        Files.createDirectories(destination.getParent());
        // The temporary file sits in the destination directory, so the later move stays on one
        // file system and can be atomic.
        Path temporary = Files.createTempFile(
                destination.getParent(), destination.getFileName().toString(), ".tmp");
        try {
            rewriteJar(source, temporary, distribution);
            moveAtomically(temporary, destination);
            copyPosixPermissions(source, destination);
        } finally {
            // After a successful move the temporary path no longer exists, so this only cleans up
            // when the rewrite or the move failed.
            Files.deleteIfExists(temporary);
        }
    }

    private static void rewriteJar(
            Path source,
            Path destination,
            DistributionProfile distribution) throws IOException {
        try (JarFile input = new JarFile(source.toFile())) {
            // Checked before writing anything, because signature files would no longer match a
            // rewritten manifest.
            rejectSignedJar(input);
            // A copy is taken so the JarFile's own manifest is left untouched; a JAR without one
            // gets an empty manifest for updateManifest to fill.
            Manifest manifest = input.getManifest() == null
                    ? new Manifest()
                    : new Manifest(input.getManifest());
            updateManifest(manifest, distribution);

            // Reuse the source manifest timestamp so identical inputs can
            // produce identical output bytes.
            JarEntry sourceManifest = input.getJarEntry(MANIFEST_ENTRY);
            long manifestTime = sourceManifest == null ? 0L : sourceManifest.getTime();

            try (OutputStream fileOutput = Files.newOutputStream(destination);
                    JarOutputStream output = new JarOutputStream(fileOutput)) {
                // The manifest goes out as the first entry, which is where JarInputStream looks
                // for it.
                writeManifest(output, manifest, manifestTime);
                Enumeration<JarEntry> entries = input.entries();
                while (entries.hasMoreElements()) {
                    JarEntry sourceEntry = entries.nextElement();
                    if (sourceEntry.getName().equalsIgnoreCase(MANIFEST_ENTRY)) {
                        continue;
                    }
                    JarEntry targetEntry = copyMetadata(sourceEntry);
                    output.putNextEntry(targetEntry);
                    // Directory entries carry no data, so they are opened and closed empty.
                    if (!sourceEntry.isDirectory()) {
                        try (InputStream member = input.getInputStream(sourceEntry)) {
                            member.transferTo(output);
                        }
                    }
                    output.closeEntry();
                }
            }
        }
    }

    private static void updateManifest(Manifest manifest, DistributionProfile distribution) {
        Attributes attributes = manifest.getMainAttributes();
        // Manifest-Version is always overwritten, while Main-Class is only filled in when the
        // source JAR names none.
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putIfAbsent(Attributes.Name.MAIN_CLASS, "fenravo.Main");
        attributes.put(Attributes.Name.IMPLEMENTATION_TITLE, "FWG Engine");
        attributes.put(Attributes.Name.IMPLEMENTATION_VERSION, VersionInfo.version());
        attributes.put(Attributes.Name.SPECIFICATION_TITLE, distribution.name());
        attributes.put(Attributes.Name.SPECIFICATION_VERSION, distribution.version());

        put(attributes, "FWG-Engine-Version", VersionInfo.version());
        put(attributes, "FWG-Distribution-Id", distribution.id());
        put(attributes, "FWG-Distribution-Name", distribution.name());
        put(attributes, "FWG-Distribution-Version", distribution.version());
        put(attributes, "FWG-Distribution-Status", distribution.status());
        put(attributes, "FWG-Distribution-Artifact-Base", distribution.artifactBaseName());
        put(attributes, "FWG-Climate-Framework", distribution.climateSource().framework());
        put(attributes, "FWG-CMIP-Generation", distribution.climateSource().cmipGeneration());
        put(attributes, "FWG-Downscaling-Framework",
                distribution.climateSource().downscalingFramework());
        put(attributes, "FWG-Domain-Region", distribution.domain().region());
        // Grid-domain and grid-spacing attributes appear only for regional domains, so a global
        // profile's manifest has neither.
        if (distribution.domain().regional()) {
            put(attributes, "FWG-CORDEX-Domain", distribution.domain().gridDomain());
            put(attributes, "FWG-Nominal-Grid-Spacing-Degrees",
                    Double.toString(distribution.domain().nominalGridSpacingDegrees()));
        }
        put(attributes, "FWG-Climate-Resource-Schema", "1.4");
        put(attributes, "FWG-Provenance-Schema", "7");
        put(attributes, "FWG-Dataset-Id", distribution.dataset().id());
        put(attributes, "FWG-Dataset-Version", distribution.dataset().version());
        put(attributes, "FWG-Climate-Data-Generator",
                distribution.climateDataGenerator().name());
        put(attributes, "FWG-Climate-Data-Generator-Version",
                distribution.climateDataGenerator().version());
    }

    private static void put(Attributes attributes, String name, String value) {
        attributes.putValue(name, value);
    }

    private static void writeManifest(JarOutputStream output, Manifest manifest, long timestamp)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        manifest.write(bytes);
        JarEntry entry = new JarEntry(MANIFEST_ENTRY);
        // A missing source manifest gives 0 from the caller, and any negative time is also clamped
        // to 0, so the entry time is always set explicitly.
        entry.setTime(Math.max(0L, timestamp));
        output.putNextEntry(entry);
        output.write(bytes.toByteArray());
        output.closeEntry();
    }

    private static JarEntry copyMetadata(JarEntry source) {
        // A fresh entry is built instead of reusing the source one, so a deflated entry's recorded
        // compressed size does not clash with the recompressed output.
        JarEntry target = new JarEntry(source.getName());
        // getTime returns -1 when the source has no time; the entry is then left unset and the
        // output stream stamps it.
        if (source.getTime() >= 0L) {
            target.setTime(source.getTime());
        }
        if (source.getComment() != null) {
            target.setComment(source.getComment());
        }
        if (source.getExtra() != null) {
            target.setExtra(source.getExtra());
        }
        // STORED entries must declare their size, compressed size and CRC before their data, so
        // these are copied from the source; all other entries are recompressed as DEFLATED, which
        // the stream sizes itself.
        if (source.getMethod() == ZipEntry.STORED) {
            target.setMethod(ZipEntry.STORED);
            target.setSize(source.getSize());
            target.setCompressedSize(source.getCompressedSize());
            target.setCrc(source.getCrc());
        } else {
            target.setMethod(ZipEntry.DEFLATED);
        }
        return target;
    }

    private static void rejectSignedJar(JarFile jar) throws IOException {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            // Upper-casing with Locale.ROOT makes the match case-insensitive and independent of
            // the default locale; any signature file or block under META-INF/ rejects the JAR.
            String name = entries.nextElement().getName().toUpperCase(Locale.ROOT);
            if (name.startsWith("META-INF/")
                    && (name.endsWith(".SF") || name.endsWith(".RSA")
                            || name.endsWith(".DSA") || name.endsWith(".EC"))) {
                throw new IOException("Cannot rewrite a signed JAR: " + name);
            }
        }
    }

    private static Path checksumFile(Path jar) {
        // For app.jar the sidecar is app.jar.sha256 in the same directory.
        return jar.resolveSibling(jar.getFileName().toString() + ".sha256");
    }

    private static void writeChecksum(Path jar, Path checksum) throws IOException {
        String hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(jar)) {
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at end of stream, and zero-length reads add nothing to the
                // digest.
                while ((read = input.read(buffer)) >= 0) {
                    if (read > 0) {
                        digest.update(buffer, 0, read);
                    }
                }
            }
            hash = HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is unavailable", ex);
        }
        // Two spaces between the hash and the filename follow the sha256sum text format, so
        // sha256sum -c can verify the artifact.
        String line = hash + "  " + jar.getFileName() + System.lineSeparator();
        Files.writeString(checksum, line, StandardCharsets.US_ASCII);
    }

    private static void copyPosixPermissions(Path source, Path destination) {
        try {
            Files.setPosixFilePermissions(destination, Files.getPosixFilePermissions(source));
        } catch (IOException | UnsupportedOperationException ignored) {
            // Copying permissions is best-effort where POSIX attributes are unavailable.
        }
    }

    private static void moveAtomically(Path source, Path destination) throws IOException {
        try {
            // The atomic move is tried first so no one sees a half-written artifact; if the file
            // system cannot do it, a plain replacing move is used instead.
            Files.move(source, destination,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Parsed command-line options; after parse, inputJar and distributionManifest are non-null,
     * and exactly one of outputDirectory and output is non-null.
     */
    private record Arguments(
            Path inputJar,
            Path distributionManifest,
            Path outputDirectory,
            Path output,
            boolean deleteInput) {

        private static Arguments parse(String[] args) {
            Path input = null;
            Path manifest = null;
            Path outputDirectory = null;
            Path output = null;
            boolean delete = false;
            for (int index = 0; index < args.length; index++) {
                String option = args[index];
                switch (option) {
                    // The pre-increment consumes the option's value, so the loop resumes at the
                    // next option.
                    case "--input" -> input = Path.of(requiredValue(args, ++index, option));
                    case "--manifest" -> manifest = Path.of(requiredValue(args, ++index, option));
                    case "--output-dir" -> outputDirectory = Path.of(
                            requiredValue(args, ++index, option));
                    case "--output" -> output = Path.of(requiredValue(args, ++index, option));
                    case "--delete-input" -> delete = true;
                    default -> throw new IllegalArgumentException(
                            "Unknown artifact-packager option: " + option);
                }
            }
            if (input == null || manifest == null) {
                throw new IllegalArgumentException(
                        "Usage: DistributionArtifactPackager --input <jar> "
                                + "--manifest <json> (--output-dir <dir> | --output <jar>) "
                                + "[--delete-input]");
            }
            // True when both are null or both are set, so either case is rejected.
            if ((outputDirectory == null) == (output == null)) {
                throw new IllegalArgumentException(
                        "Specify exactly one of --output-dir or --output");
            }
            return new Arguments(input, manifest, outputDirectory, output, delete);
        }

        private static String requiredValue(String[] args, int index, String option) {
            // A value beginning with -- is treated as the next option, so "--input --manifest"
            // reports a missing value instead of reading --manifest as a path.
            if (index >= args.length || args[index].startsWith("--")) {
                throw new IllegalArgumentException("Missing value for " + option);
            }
            return args[index];
        }
    }
}
