/*
 * A frame for the advanced climate-change workspace. It passes its baseline files and last output
 * folder to ClimateWorkspaceFrame with true as the first argument. Its static helpers only forward
 * to ClimateWorkspace.
 */
package fenravo.gui;

import java.nio.file.Path;
import java.util.List;

/**
 * Frame for the advanced climate-change generation workspace.
 */
public final class GUI_AdvancedClimateChange extends ClimateWorkspaceFrame {

	public GUI_AdvancedClimateChange() {
		this(List.of(), null);
	}

	public GUI_AdvancedClimateChange(Path initialInputFile, Path lastOutputFolder) {
		// A null path becomes an empty list, because List.of throws a NullPointerException when
		// given a null element.
		this(initialInputFile == null ? List.of() : List.of(initialInputFile),
				lastOutputFolder);
	}

	public GUI_AdvancedClimateChange(List<Path> initialInputFiles, Path lastOutputFolder) {
		super(true, initialInputFiles, lastOutputFolder);
	}

	static Path defaultOutputRoot(List<Path> inputFiles) {
		return ClimateWorkspace.defaultOutputRoot(inputFiles);
	}

	static Path outputRootAfterBaselineSelection(List<Path> inputFiles,
			Path currentOutputRoot,
			boolean defaultFollowsSelection) {
		return ClimateWorkspace.outputRootAfterBaselineSelection(inputFiles, currentOutputRoot,
				defaultFollowsSelection);
	}
}
