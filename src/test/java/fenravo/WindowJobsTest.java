/*
 * Starts the program with no arguments so that its windows open, and then drives them as a user
 * would. find walks the component trees of every showing window on the event thread, retrying
 * until a match appears or five minutes pass. click waits for a button to be enabled and queues
 * its click so that a modal chooser cannot block the test. choose then answers whichever
 * JFileChooser is open. The helpers assume one chooser is open at a time. Every window is disposed
 * after each test so the next one starts from the main window alone. The static temporary folder
 * is shared by all tests, which use different names inside it.
 */
package fenravo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import fenravo.distribution.DistributionResources;
import fenravo.functions.ground.GroundModel;
import fenravo.functions.ground.GroundSoilPreset;
import fenravo.testsupport.SyntheticClimateDataSet;
import fenravo.testsupport.TestEpw;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window jobs, started as the program starts (no arguments) and driven through the windows'
 * own buttons and file choosers, found by component name or text. They need a display: CI runs
 * them under Xvfb with DISPLAY set; on a machine without one they are skipped.
 */
class WindowJobsTest {

    @TempDir
    static Path temp;

    @BeforeAll
    static void display() {
        // The assumption skips every test in the class on a headless machine, before any window or
        // property is touched.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display (start Xvfb and set DISPLAY)");
        System.setProperty(DistributionResources.DIRECTORY_PROPERTY, SyntheticClimateDataSet.directory().toString());
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposing is done on the event thread; without it, components left over from one test
        // would match the next test's lookups.
        edt(() -> {
            for (Window window : Window.getWindows()) window.dispose();
            return null;
        });
    }

    @Test
    void comparisonWindowSavesTheCsv() throws Exception {
        Path reference = TestEpw.days(temp.resolve("reference.epw"), 38.7, -9.1, 0, 2);
        Path out = Files.createDirectories(temp.resolve("comparison"));
        // With no arguments, run opens the windows and returns KEEP_RUNNING instead of an exit
        // code.
        assertEquals(Main.KEEP_RUNNING, Main.run(new String[0]));
        click("main.compare.epw");
        click("Reference EPW…");
        choose(reference);
        click("Target EPW…");
        // The same file serves as reference and target, so every mean change is zero.
        choose(reference);
        Component compare = find("Compare & Save CSV file");
        // Compare stays disabled until an output folder is chosen as well.
        assertFalse(edt(compare::isEnabled));
        click("Output folder");
        choose(out);
        click("Compare & Save CSV file");
        JTextArea echo = (JTextArea) find(c -> c instanceof JTextArea);
        // Waiting is needed because the save finishes after the click returns; the text area then
        // echoes the saved path.
        waitFor(() -> echo.getText().startsWith("Comparison saved"));
        Path csv = out.resolve("data/epw_comparisons/Testland_Testville_EPWsComparison.csv");
        assertTrue(echo.getText().contains(csv.toString()), echo.getText());
        assertTrue(Files.readString(csv).contains("N6 Dry Bulb Temperature,∆°C,Mean change per paired record,0.0000"));
        // Cancelling a chooser after clicking another file clears the choice along with its label.
        for (String button : List.of("Reference EPW…", "Target EPW…", "Output folder")) {
            click(button);
            JFileChooser chooser = (JFileChooser) find(c -> c instanceof JFileChooser);
            edt(() -> {
                // Another file is selected first, so the cancel has to undo a pending choice
                // rather than an empty one.
                chooser.setSelectedFile(temp.toFile());
                chooser.cancelSelection();
                return null;
            });
            assertFalse(edt(compare::isEnabled), button);
            click(button);
            // Choosing again restores an enabled Compare button before the next chooser is tested.
            choose(button.equals("Output folder") ? out : reference);
        }
        click("Back");
        // The main window's entry is found again only after Back.
        find("main.climate.change");
    }

    @Test
    void workspaceRunsTheBaselinesOfAFolder() throws Exception {
        Path folder = Files.createDirectories(temp.resolve("baselines/site"));
        TestEpw.fullYear(folder.resolve("lisbon.epw"), 38.7, -9.1, 0);
        // The text file sits among the baselines, and the progress text below counts only one EPW.
        Files.writeString(folder.resolve("notes.txt"), "not a weather file");
        Path out = Files.createDirectories(temp.resolve("generated"));
        Main.run(new String[0]);
        click("main.climate.change");
        click("Browse…");
        choose(out);
        click("workspace.baseline.folder");
        // The parent folder is chosen, so the EPW found in its site subfolder shows that the
        // search descends into subfolders.
        choose(temp.resolve("baselines"));
        waitFor(() -> text("advanced.baseline.path").startsWith("1 baseline EPW files from"));
        for (String box : List.of("check.climate.scenarios.ssp126", "check.climate.scenarios.ssp245",
                "check.climate.scenarios.ssp370", "check.future.periods.2080")) {
            click(box);
        }
        waitFor(() -> find("workspace.next").isEnabled());
        click("workspace.next");
        waitFor(() -> find("workspace.generate").isEnabled());
        click("workspace.generate");
        // Waiting for any final text, success or failure, ends the wait early on a failed run; the
        // next line then requires the exact success text.
        waitFor(() -> text("workspace.progress").matches("\\d+ / \\d+ pairs saved|(Completed with failures|Failed).*"));
        assertEquals("1 / 1 pairs saved", text("workspace.progress"));
        try (Stream<Path> files = Files.walk(out)) {
            // Files.walk searches the whole output tree, so the file may sit in any subfolder.
            assertEquals(1, files.filter(p -> p.toString().endsWith("_Ensemble_ssp585_2050.epw")).count());
        }
        click("workspace.home");
        find("main.climate.change");
    }

    @Test
    void solarQcWorkbenchWrapsTheDecisionToTheWindow() throws Exception {
        Path source = TestEpw.write(temp.resolve("early.epw"), 38.7, -9.1, 0, 365, -60);
        Main.run(new String[0]);
        click("main.solarqc");
        click("workbench.open");
        choose(source);
        JTextArea reasons = (JTextArea) find("review.reason");
        // Both conditions are read on the event thread; the reasons must be on screen and filled
        // in before the window is resized.
        waitFor(() -> edt(() -> reasons.isShowing() && !reasons.getText().isEmpty()));
        // Narrowed, the window wraps the reasons to its new width instead of scrolling sideways.
        Window window = SwingUtilities.getWindowAncestor(reasons);
        edt(() -> {
            // Only the width changes, to 640 pixels; validate lays the window out again at once.
            window.setSize(640, window.getHeight());
            window.validate();
            return null;
        });
        Component viewport = SwingUtilities.getAncestorOfClass(JViewport.class, reasons);
        // A text area no wider than its viewport means the reasons wrap and need no sideways
        // scrolling.
        assertTrue(edt(() -> reasons.getWidth() <= viewport.getWidth()), reasons.getText());
    }

    @Test
    void groundSettingsAreSavedThenLoaded() throws Exception {
        Path settings = temp.resolve("ground.properties");
        Main.run(new String[0]);
        click("main.climate.change");
        click("workspace.mode.advanced");
        JComboBox<?> method = (JComboBox<?>) find("advanced.ground.method");
        edt(() -> {
            // The method is chosen directly on its combo box, inside one event-thread task.
            method.setSelectedItem(GroundModel.KUSUDA_ACHENBACH_1965);
            return null;
        });
        click("advanced.ground.soil");
        JComboBox<?> source = (JComboBox<?>) find("advanced.ground.soil.source");
        JComboBox<?> preset = (JComboBox<?>) find("ground_soil_preset");
        JTextComponent depths = (JTextComponent) find("ground_depths_m");
        // Source, preset and depths are all set in one event-thread task, so the dialog sees them
        // together.
        edt(() -> {
            source.setSelectedItem("Soil preset");
            preset.setSelectedItem(GroundSoilPreset.HEAVY_SATURATED);
            depths.setText("0.5,3");
            return null;
        });
        click("Save settings…");
        choose(settings);
        waitFor(() -> text("workspace.settings.summary").contains("Heavy soil, saturated"));
        assertTrue(Files.readString(settings).contains("ground_soil_preset=heavy_saturated"));
        // The depths typed as "0.5,3" are saved as "0.5,3.0".
        assertTrue(Files.readString(settings).contains("ground_depths_m=0.5,3.0"));
        click("workspace.restore.defaults");
        // After the defaults are restored, the summary no longer names the heavy soil preset.
        waitFor(() -> text("workspace.settings.summary").contains("Ground: Lawrie"));
        edt(() -> {
            method.setSelectedItem(GroundModel.KUSUDA_ACHENBACH_1965);
            return null;
        });
        click("advanced.ground.soil");
        click("Load settings…");
        choose(settings);
        // The loaded file brings the heavy saturated preset back into the summary.
        waitFor(() -> text("workspace.settings.summary").contains("Heavy soil, saturated"));
        // A file with a key the settings do not know is refused and reported.
        Path unknown = Files.writeString(temp.resolve("unknown.properties"), "ground_colour=brown\n");
        click("advanced.ground.soil");
        click("Load settings…");
        choose(unknown);
        // find keeps polling until a label shows the exact refusal text, or fails after the time
        // limit.
        find(c -> c instanceof JLabel label && "Unknown ground setting: ground_colour".equals(label.getText()));
    }

    private static <T> T edt(Callable<T> task) throws Exception {
        // invokeAndWait cannot be called from the event thread itself, so a task already running
        // there is called directly.
        if (SwingUtilities.isEventDispatchThread()) return task.call();
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // invokeAndWait blocks until the task has run; an exception from the task is caught there
        // and thrown again on the calling thread, so test failures surface.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    /**
     * Windows that are disposed or hidden are skipped, so only what a user could see is searched.
     */
    private static List<Component> all() {
        List<Component> found = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) collect(window, found);
        }
        return found;
    }

    /**
     * Parents are added before their children, depth first, and find returns the first match in
     * that order.
     */
    private static void collect(Component component, List<Component> found) {
        found.add(component);
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) collect(child, found);
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 300 000 ms, five minutes.
        long end = System.currentTimeMillis() + 300_000;
        while (!condition.call()) {
            // Polling every 100 ms, the first check made after the deadline fails the test instead
            // of looping forever.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    private static Component find(Predicate<Component> match) throws Exception {
        AtomicReference<Component> found = new AtomicReference<>();
        waitFor(() -> {
            // Each attempt walks the trees on the event thread and yields null when nothing
            // matches yet.
            found.set(edt(() -> all().stream().filter(match).findFirst().orElse(null)));
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * A component of a showing window with this name, or a button with this text; it may sit on a
     * tab that is not selected.
     */
    private static Component find(String key) throws Exception {
        // Either a component name or a button's text selects the component, so one key serves
        // both.
        return find(c -> key.equals(c.getName()) || c instanceof AbstractButton b && key.equals(b.getText()));
    }

    private static String text(String name) throws Exception {
        Component component = find(name);
        // A component that is not text is taken as a progress bar, whose displayed string is
        // returned.
        return edt(() -> component instanceof JTextComponent t ? t.getText()
                : ((JProgressBar) component).getString());
    }

    /** Clicks later on the event thread, because the click may open a modal dialog. */
    private static void click(String key) throws Exception {
        AbstractButton button = (AbstractButton) find(key);
        // Waiting for the button to be enabled keeps a click from being lost on a disabled button.
        waitFor(button::isEnabled);
        // invokeLater returns at once; invokeAndWait would block until any modal dialog opened by
        // the click closed.
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Answers the file chooser that is open with the file or folder. */
    private static void choose(Path file) throws Exception {
        JFileChooser chooser = (JFileChooser) find(c -> c instanceof JFileChooser);
        edt(() -> {
            // A chooser allowing several files gets the selection set as a list as well as a
            // single file.
            if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(new File[] {file.toFile()});
            chooser.setSelectedFile(file.toFile());
            // Approving closes the chooser as if the user had pressed its approve button.
            chooser.approveSelection();
            return null;
        });
    }
}
