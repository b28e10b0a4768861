/*
 * Copies the packaged distribution manifest into a temporary folder and creates six 1×1 PNG files
 * in a logos subfolder. It then runs DistributionLogoInstaller.main with the manifest, the logos
 * root and an output folder, and expects all six files to be installed. The manifest is then
 * edited so that two roles share one file name, and the installer must throw IOException without
 * creating its output folder.
 */
package fenravo.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenravo.distribution.DistributionResources;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DistributionLogoInstallerTest {

    @Test
    void installsTheManifestsBrandingAndRefusesDuplicateNames(@TempDir Path temp) throws IOException {
        String manifestText;
        // The manifest text comes from the distribution resources, so the test follows whatever
        // roles it currently lists.
        try (InputStream in = DistributionResources.open("distribution-manifest.json")) {
            manifestText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path manifest = Files.createDirectories(temp.resolve("dist")).resolve("distribution-manifest.json");
        Files.writeString(manifest, manifestText);
        // The images go into this subfolder of the logos root passed to the installer.
        Path logos = Files.createDirectories(temp.resolve("logos/FWG_CMIP6_Global_resources"));
        for (String name : new String[] {"icon_23_23.png", "icon_50_50.png", "icon_100_100.png",
                "icon_200_200.png", "icon_500_500.png", "icon_500_500_win.png"}) {
            // Transparent 1×1 images are enough, because only the names and the copying are
            // checked.
            ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", logos.resolve(name).toFile());
        }

        Path output = temp.resolve("out");
        DistributionLogoInstaller.main(new String[] {manifest.toString(), temp.resolve("logos").toString(), output.toString()});
        // Six files are expected in the output, one for each image created above.
        assertEquals(6, Files.list(output).count());
        assertTrue(Files.isRegularFile(output.resolve("icon_500_500_win.png")));

        // Two roles named alike would overwrite each other; nothing is written.
        Files.writeString(manifest, manifestText.replace("\"windowIcon\": \"icon_500_500_win.png\"",
                "\"windowIcon\": \"icon_500_500.png\""));
        Path second = temp.resolve("out2");
        assertThrows(IOException.class, () -> DistributionLogoInstaller.main(
                new String[] {manifest.toString(), temp.resolve("logos").toString(), second.toString()}));
        // The whole job fails before anything is written, so not even the output folder exists.
        assertFalse(Files.exists(second));
    }
}
