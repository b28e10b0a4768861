/*
 * File names, relative to the distribution resources, of a distribution's branding images: the
 * square icons in five sizes and the window icon. The build's logo installer copies its source
 * images to these names; the GUI reads the 200-pixel icon and the window icon.
 */
package fenravo.distribution;

public record BrandingProfile(
        String icon23,
        String icon50,
        String icon100,
        String icon200,
        String icon500,
        String windowIcon
) {
}
