/*
 * Drives the real Main.main on a daemon thread, working its Swing dialogs from the test thread the
 * way a user would and then checking version.txt, version-check.json and build.gradle. Each test
 * writes its files, calls start, then reads or clicks the showing dialog through showingDialog,
 * press and answerInput, and ends with closeAndWait. The fields program and thrown carry the
 * running program and any exception it threw. clean runs before and after each test, so no dialog
 * or file is left over from an earlier one.
 */
package com.briroza.versionupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs Main.main as the program runs it, in Surefire's working folder (target/work), and works its
 * dialogs as a user would. Needs a display: run under xvfb-run.
 */
public class MainTest {
    /**
     * Relative paths, so they resolve against the working folder in which Main also runs.
     */
    private static final Path VERSION = Path.of("version.txt");
    private static final Path VERSION_CHECK = Path.of("version-check.json");
    private static final Path BUILD = Path.of("build.gradle");

    private Thread program;
    /**
     * Set only by the program thread when main throws; clean does not reset it.
     */
    private final AtomicReference<Throwable> thrown = new AtomicReference<>();

    @Before
    @After
    public void clean() throws Exception {
        // Disposing leftover windows keeps findDialog from returning a dialog left over from a
        // failed test.
        for (Window window : Window.getWindows()) {
            SwingUtilities.invokeAndWait(window::dispose);
        }
        Files.deleteIfExists(VERSION);
        Files.deleteIfExists(VERSION_CHECK);
        Files.deleteIfExists(BUILD);
    }

    @Test
    public void opensWithTheCurrentVersion() throws Exception {
        start("1.4.2-beta");
        assertEquals("Version Updater", showingDialog().getTitle());
        assertEquals("Current version: 1.4.2-beta", message());
        closeAndWait();
        // Saving creates neither absent file
        assertEquals("1.4.2-beta", Files.readString(VERSION));
        assertFalse(Files.exists(VERSION_CHECK));
        assertFalse(Files.exists(BUILD));
    }

    @Test
    public void stepsEachPartResettingTheLowerOnesAndClampingAtZero() throws Exception {
        start("1.4.2-beta");
        // Each pair is a button label and the version expected afterwards, for example 1.4.2 with
        // "+ minor" gives 1.5.0 (patch reset), and 0.0.0 with "- major" stays 0.0.0.
        String[][] steps = {
                {"- patch", "1.4.1-beta"}, {"+ minor", "1.5.0-beta"}, {"+ patch", "1.5.1-beta"},
                {"- minor", "1.4.0-beta"}, {"- patch", "1.4.0-beta"}, {"+ patch", "1.4.1-beta"},
                {"+ major", "2.0.0-beta"}, {"+ minor", "2.1.0-beta"}, {"+ patch", "2.1.1-beta"},
                {"- major", "1.0.0-beta"}, {"- major", "0.0.0-beta"}, {"- major", "0.0.0-beta"},
                {"- minor", "0.0.0-beta"},
        };
        for (String[] step : steps) {
            press(step[0]);
            // The label is the assertion message, so a failure names the step.
            assertEquals(step[0], "Current version: " + step[1], message());
        }
        closeAndWait();
    }

    @Test
    public void changesTheAppendageAndCancelKeepsIt() throws Exception {
        start("1.4.2-beta");
        press("Change appendage");
        // The button is found by its look-and-feel text rather than a fixed label.
        answerInput("rc1", "OptionPane.okButtonText");
        assertEquals("Current version: 1.4.2-rc1", message());
        press("Change appendage");
        answerInput("ignored", "OptionPane.cancelButtonText");
        assertEquals("Current version: 1.4.2-rc1", message());
        closeAndWait();
    }

    @Test
    public void closingWritesTheVersionToTheThreeFiles() throws Exception {
        Files.writeString(VERSION_CHECK, "{\"homepage\": \"h\", \"promos\": {\"1.8-latest\": \"1.4.2-beta\", \"1.8-recommended\": \"1.0.0-x\"}}");
        // The expected output below shows that lines starting with "version", including
        // versionNote, are rewritten, while the indented one is kept.
        Files.writeString(BUILD, "group = \"com.briroza\"\nversion = \"1.4.2-beta\"\nversionNote = 1\n  version = \"kept\"\n");
        start("1.4.2-beta");
        press("+ patch");
        closeAndWait();

        assertEquals("1.4.3-beta", Files.readString(VERSION));
        JSONObject check = new JSONObject(Files.readString(VERSION_CHECK));
        assertEquals("h", check.getString("homepage"));
        assertEquals("1.4.3-beta", check.getJSONObject("promos").getString("1.8-latest"));
        assertEquals("1.0.0-x", check.getJSONObject("promos").getString("1.8-recommended"));
        // The rewritten build.gradle is expected to use the platform line separator.
        String n = System.lineSeparator();
        assertEquals("group = \"com.briroza\"" + n + "version = \"1.4.3-beta\"" + n + "version = \"1.4.3-beta\"" + n
                + "  version = \"kept\"" + n, Files.readString(BUILD));
    }

    @Test
    public void badVersionFilesThrowBeforeAnyDialog() throws Exception {
        // No file, an empty file and a version with no patch part, each paired with the exception
        // main is expected to throw.
        Object[][] cases = {{null, FileNotFoundException.class}, {"", NoSuchElementException.class},
                {"1.4", StringIndexOutOfBoundsException.class}};
        for (Object[] c : cases) {
            // All cases share one test, so the files and thrown are reset by hand.
            clean();
            thrown.set(null);
            start((String) c[0]);
            program.join(10_000);
            assertFalse(program.isAlive());
            assertTrue(c[1] + " for " + c[0] + ", got " + thrown.get(), ((Class<?>) c[1]).isInstance(thrown.get()));
            // main must fail before any dialog shows.
            assertNull(findDialog());
        }
    }

    /** Writes version.txt (none when null) and starts the program on a thread of its own. */
    private void start(String version) throws Exception {
        if (version != null) {
            Files.writeString(VERSION, version);
        }
        program = new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        // As a daemon, a program stuck in a dialog cannot keep the JVM alive.
        program.setDaemon(true);
        program.start();
    }

    private JDialog findDialog() throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // A dialog is shown, and its COMPONENT_SHOWN event posted, under the tree lock
            synchronized (JOptionPane.getRootFrame().getTreeLock()) {
                for (Window window : Window.getWindows()) {
                    // If several dialogs are showing, the last one in the window list wins.
                    if (window instanceof JDialog dialog && dialog.isShowing()) {
                        found.set(dialog);
                    }
                }
            }
        });
        return found.get();
    }

    private JDialog showingDialog() throws Exception {
        // Polls about every 50 ms for about ten seconds in all.
        for (int i = 0; i < 200; i++) {
            JDialog dialog = findDialog();
            if (dialog != null) {
                // JOptionPane resets its value on COMPONENT_SHOWN: let that run before any click
                SwingUtilities.invokeAndWait(() -> { });
                return dialog;
            }
            // Fails at once if main threw, instead of waiting out the loop.
            assertNull("the program failed", thrown.get());
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog showed");
    }

    private String message() throws Exception {
        // Expects the option pane's message to be a String.
        return (String) find(showingDialog(), JOptionPane.class, null).getMessage();
    }

    /** Clicks the showing dialog's button with this text; the dialog closes and the next one shows. */
    private void press(String text) throws Exception {
        AbstractButton button = find(showingDialog(), AbstractButton.class, text);
        // Running doClick on the event thread means the click has been handled when invokeAndWait
        // returns.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private void answerInput(String typed, String buttonKey) throws Exception {
        JDialog dialog = showingDialog();
        JTextField field = find(dialog, JTextField.class, null);
        AbstractButton button = find(dialog, AbstractButton.class, UIManager.getString(buttonKey));
        // Typing and clicking in one event-thread task ensures the pane reads the typed text.
        SwingUtilities.invokeAndWait(() -> {
            field.setText(typed);
            button.doClick();
        });
    }

    private void closeAndWait() throws Exception {
        JDialog dialog = showingDialog();
        // A WINDOW_CLOSING event acts as closing the window from its title bar; main is then
        // expected to save and return.
        SwingUtilities.invokeAndWait(
                () -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        program.join(10_000);
        assertFalse("the program did not end", program.isAlive());
        assertNull(thrown.get());
    }

    /**
     * Depth-first search returning the first match in component order, or null.
     */
    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component child : root.getComponents()) {
            // The cast to AbstractButton happens only when text is given, and callers pass text
            // only when looking for buttons.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container container) {
                T found = find(container, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
