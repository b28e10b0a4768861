/*
 * Climate workspace window built with false as its first argument; by default it starts with no
 * baselines and no output path.
 */
package fenravo.gui;

import java.nio.file.Path;
import java.util.List;

public final class GUI_QuickGenerate extends ClimateWorkspaceFrame {
    public GUI_QuickGenerate() {
        this(List.of(), null);
    }

    GUI_QuickGenerate(final List<Path> baselines, final Path output) {
        super(false, baselines, output);
    }
}
