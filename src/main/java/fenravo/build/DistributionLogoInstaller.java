/*
 * Picks a logo folder from the distribution's climate source and domain, then copies its six PNGs
 * into a build-output directory, renaming each to the filename the branding profile gives for that
 * role. install compares real paths to refuse a destination inside the manifest's directory or the
 * logos root. It also checks every source image and target before creating or copying anything.
 * With no matching folder it writes nothing and returns 0.
 */
package fenravo.build;

import fenravo.distribution.BrandingProfile;
import fenravo.distribution.ClimateSourceProfile;
import fenravo.distribution.DistributionManifestLoader;
import fenravo.distribution.DistributionProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Copies the matching root logo set into a separate build-output folder under
 * the distribution's branding filenames, leaving the root {@code logos/} folder unchanged.
 */
public final class DistributionLogoInstaller {

    /**
     * Grid domains that have a CMIP5 CORDEX logo folder; the domain is upper-cased before lookup.
     */
    private static final Set<String> CORDEX_DOMAINS = Set.of(
            "AFR-22", "AUS-22", "CAM-44", "EUR-11", "MNA-22",
            "NAM-44", "SAM-44", "SEA-22", "WAS-22");

    private DistributionLogoInstaller() {
    }

    public static String folderName(DistributionProfile profile) {
        ClimateSourceProfile source = profile.climateSource();
        // Upper-casing lets a manifest domain of eur-11 select FWG_CMIP5-CORDEX_EUR-11_resources.
        String domain = profile.domain().gridDomain().toUpperCase(Locale.ROOT);
        if (source.framework().equals("CORDEX")
                && source.cmipGeneration().equals("CMIP5")
                && CORDEX_DOMAINS.contains(domain)) {
            return "FWG_CMIP5-CORDEX_" + domain + "_resources";
        }
        if (source.framework().equals("CMIP")
                && source.cmipGeneration().equals("CMIP6")
                && !profile.domain().regional()
                && profile.domain().region().equalsIgnoreCase("Global")) {
            return "FWG_CMIP6_Global_resources";
        }
        // Any other combination has no logo folder, which install reports as nothing to package.
        return null;
    }

    public static int install(Path manifest, Path logosRoot, Path destination)
            throws IOException {
        DistributionProfile profile = DistributionManifestLoader.load(manifest);
        String folder = folderName(profile);
        if (folder == null || !Files.isDirectory(logosRoot.resolve(folder))) {
            System.out.println(
                    "No matching root logos folder; retaining branding supplied with "
                            + "distribution resources.");
            return 0;
        }
        Path source = logosRoot.resolve(folder).toRealPath();
        Path output = destination.toAbsolutePath().normalize();
        Path ancestor = output;
        // toRealPath fails on paths that do not exist yet, so the loop climbs to the nearest
        // existing ancestor; the missing tail is then appended to its real path, resolving links
        // before the containment check.
        while (!Files.exists(ancestor)) {
            ancestor = ancestor.getParent();
        }
        output = ancestor.toRealPath().resolve(ancestor.relativize(output));
        if (output.startsWith(manifest.toRealPath().getParent())
                || output.startsWith(logosRoot.toRealPath())) {
            throw new IOException(
                    "Logo destination must be a separate build-output folder, "
                            + "outside source resources and logos");
        }

        BrandingProfile branding = profile.branding();
        Map<String, String> images = new LinkedHashMap<>();
        images.put("icon_23_23.png", branding.icon23());
        images.put("icon_50_50.png", branding.icon50());
        images.put("icon_100_100.png", branding.icon100());
        images.put("icon_200_200.png", branding.icon200());
        images.put("icon_500_500.png", branding.icon500());
        images.put("icon_500_500_win.png", branding.windowIcon());
        // Two roles sharing one filename would let one copy overwrite another, so duplicate
        // branding names are rejected.
        if (Set.copyOf(images.values()).size() != images.size()) {
            throw new IOException(
                    "Selected distribution must give each logo role a distinct branding filename");
        }

        // Validate and decode the entire set before writing any file.
        for (var image : images.entrySet()) {
            Path file = source.resolve(image.getKey());
            // ImageIO.read returns null when no installed reader recognises the file, which
            // rejects files that are not images.
            if (!Files.isRegularFile(file) || ImageIO.read(file.toFile()) == null) {
                throw new IOException("Missing or unreadable PNG in selected logo set: "
                        + file);
            }
            Path target = output.resolve(image.getValue());
            // Only absent or regular-file targets are accepted, so the copy never replaces a
            // symbolic link or a directory.
            if (Files.isSymbolicLink(target)
                    || (Files.exists(target) && !Files.isRegularFile(target))) {
                throw new IOException("Logo build target must be a regular file: "
                        + target);
            }
        }
        Files.createDirectories(output);
        for (var image : images.entrySet()) {
            Files.copy(source.resolve(image.getKey()), output.resolve(image.getValue()),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("Packaged " + images.size() + " original logos from logos/"
                + folder + " for " + profile.name());
        // Returns 6, the number of logo roles copied; the no-match path returns 0.
        return images.size();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            throw new IllegalArgumentException(
                    "Usage: DistributionLogoInstaller <distribution-manifest> "
                            + "<logos-root> <build-resource-output>");
        }
        install(Path.of(args[0]), Path.of(args[1]), Path.of(args[2]));
    }
}
