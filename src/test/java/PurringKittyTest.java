import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and drives it as the phone
 * does: commands on the current form, keys on the canvas.
 */
public class PurringKittyTest {
    /** What the vibrator stand-in prints. */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Standard output before the test. */
    private final PrintStream systemOut = System.out;

    /** Starts the MIDlet as the phone does and waits for its first screen. */
    private void launch() throws Exception {
        // Autoflush makes each printed vibrator line visible to vibra() at once; the stream must
        // be in place before launch to catch the first lines.
        System.setOut(new PrintStream(out, true));
        // The system loader puts the MIDlet's classes in this test's loader, so statics such as
        // VibeController.midlet are the copies the MIDlet sets, not separate ones.
        Headless.main(new String[] {"--appclassloader", "system", "PurringKitty"});
        // Both must hold: the midlet is set before any screen shows, and the first screen is a
        // Form.
        waitFor(() -> VibeController.midlet != null && current() instanceof Form);
    }

    /** Stops what the test left running and resets the statics. */
    @After
    public void stop() throws Exception {
        // Read both statics before they are reset below.
        VibeController controller = PurringKitty.controller;
        PurringKitty midlet = VibeController.midlet;
        // Exit has already destroyed the MIDlet, which leaves no context; destroying it twice is
        // skipped.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        if (controller != null) {
            // Bounded so a stuck thread cannot hang the run, and so it does not outlive this test.
            controller.join(2000);
        }
        PurringKitty.controller = null;
        VibeController.midlet = null;
        // 1 is the level the next test expects; the left soft key test waits for "1".
        VibeController.vibeLevel = 1;
        // The stub prints only on a change, so a frequency left running would hide the next test's
        // first start.
        DeviceControl.stopVibra();
        System.setOut(systemOut);
        // Later tests need a phone with a vibrator.
        System.clearProperty("nokia.novibra");
    }

    /** Waits until the condition holds, for a few seconds at the most. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Evaluated once more, so a timeout fails the test.
        assertTrue(condition.call());
    }

    /** The last state the vibrator printed: its frequency, or "stopped". */
    private String vibra() {
        String text = out.toString();
        int at = text.lastIndexOf("vibra: ");
        // 7 is the length of "vibra: "; splitting on whitespace drops the line end, so "vibra: 55"
        // gives "55". Null while nothing has printed.
        return at < 0 ? null : text.substring(at + 7).split("\\s")[0];
    }

    /** The screen the phone shows. */
    private static Displayable current() {
        return Display.getDisplay(VibeController.midlet).getCurrent();
    }

    /** The commands on a screen, as the phone holds them. */
    private static Vector commands(Displayable screen) throws Exception {
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        // getCommands is called through reflection whatever its access.
        method.setAccessible(true);
        return (Vector) method.invoke(screen);
    }

    /** Gives the MIDlet the command with this label on the current screen. */
    private static void command(String label) throws Exception {
        Displayable screen = current();
        Vector commands = commands(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                // Delivered straight to the MIDlet on the test thread, as the display would
                // deliver it.
                VibeController.midlet.commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Asserts that the current screen shows the resource's text with these commands. */
    private static void assertForm(String resource, String labels) throws Exception {
        Form form = (Form) current();
        assertEquals("Purring Kitty", form.getTitle());
        Scanner text = new Scanner(PurringKittyTest.class.getResourceAsStream(resource), "US-ASCII");
        // "\A" as delimiter makes next() return the whole resource as one token.
        assertEquals(text.useDelimiter("\\A").next(), ((StringItem) form.get(0)).getText());
        String shown = "";
        Vector commands = commands(form);
        for (int i = 0; i < commands.size(); i++) {
            shown += " " + ((Command) commands.elementAt(i)).getLabel();
        }
        // Labels in the order held, for example "Accept Exit"; trim drops the leading space.
        assertEquals(labels, shown.trim());
    }

    /** Accepts the warning and waits for the purring. */
    private void accept() throws Exception {
        // The warning leaves the vibrator stopped; Accept is only given after that.
        waitFor(() -> "stopped".equals(vibra()));
        command("Accept");
        // The level is 1 unless the test changed it first.
        waitFor(() -> current() == VibeController.canvas
                && String.valueOf(VibeController.vibeLevel).equals(vibra()));
    }

    /** The level stored in the record store "Vibelet". */
    private static int storedLevel() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Vibelet", false);
        // The first byte of the first record holds the level; 0 to 100 fits a byte.
        int level = store.enumerateRecords(null, null, false).nextRecord()[0];
        store.closeRecordStore();
        return level;
    }

    /** The first screen warns, with Accept and Exit. */
    @Test
    public void startShowsTheWarning() throws Exception {
        launch();
        assertForm("d.txt", "Accept Exit");
    }

    /** A phone that cannot vibrate shows p.txt with Exit only. */
    @Test
    public void phoneWithoutVibratorShowsWhyNot() throws Exception {
        System.setProperty("nokia.novibra", "true");
        launch();
        assertForm("p.txt", "Exit");
    }

    /** Accept shows the canvas and the controller's thread vibrates at the level. */
    @Test
    public void acceptPurrsAtTheLevel() throws Exception {
        launch();
        accept();
        assertTrue(PurringKitty.controller.isAlive());
    }

    /** Keys 0 to 9 set the level, arrows step it, held arrows step it faster, within 0 to 100. */
    @Test
    public void keysSetAndStepTheLevel() throws Exception {
        launch();
        accept();
        VibeCanvas canvas = VibeController.canvas;
        for (int key = 0; key <= 9; key++) {
            canvas.keyPressed(Canvas.KEY_NUM0 + key);
            // Key n gives n * 11, except 9, which gives 100 rather than 99.
            assertEquals(key == 9 ? 100 : key * 11, VibeController.vibeLevel);
        }
        // -2 pressed steps down by 10, 100 to 90; held it steps by 14, 90 to 76; -1 held goes 76
        // to 90.
        canvas.keyPressed(-2);
        assertEquals(90, VibeController.vibeLevel);
        canvas.keyRepeated(-2);
        assertEquals(76, VibeController.vibeLevel);
        canvas.keyRepeated(-1);
        assertEquals(90, VibeController.vibeLevel);
        canvas.keyPressed(-1);
        canvas.keyPressed(-1);
        // Two presses from 90 give 100 and then stay at 100.
        assertEquals(100, VibeController.vibeLevel);
        assertEquals("100", vibra());
        canvas.keyPressed(Canvas.KEY_NUM1);
        // Star leaves the level unchanged at 11.
        canvas.keyPressed(Canvas.KEY_STAR);
        assertEquals(11, VibeController.vibeLevel);
        // 11 less 14 stops at 0.
        canvas.keyRepeated(-2);
        assertEquals(0, VibeController.vibeLevel);
    }

    /** The left soft key stops the vibration and starts it again. */
    @Test
    public void leftSoftKeyPausesAndRestarts() throws Exception {
        launch();
        accept();
        VibeController.canvas.keyPressed(-6);
        assertEquals("stopped", vibra());
        // The second press comes only once the controller's thread waits, so it restarts a paused
        // thread.
        waitFor(() -> PurringKitty.controller.getState() == Thread.State.WAITING);
        VibeController.canvas.keyPressed(-6);
        waitFor(() -> "1".equals(vibra()));
    }

    /** The right soft key stops purring, shows q.txt and keeps the level for the next run. */
    @Test
    public void rightSoftKeyQuitsAndKeepsTheLevel() throws Exception {
        launch();
        accept();
        // Key 3 gives 33.
        VibeController.canvas.keyPressed(Canvas.KEY_NUM3);
        VibeController.canvas.keyPressed(-7);
        waitFor(() -> current() instanceof Form);
        assertForm("q.txt", "Exit");
        assertEquals(33, storedLevel());
        // Zeroed so that 33 can only come from the record store.
        VibeController.vibeLevel = 0;
        new VibeController(VibeController.midlet);
        assertEquals(33, VibeController.vibeLevel);
    }

    /** Exit terminates the controller, which saves the level, and destroys the MIDlet. */
    @Test
    public void exitDestroysTheMidlet() throws Exception {
        launch();
        // Set without Accept, so only Exit's termination can save it.
        VibeController.vibeLevel = 44;
        command("Exit");
        assertNull(MIDletBridge.getMIDletContext(VibeController.midlet));
        assertEquals(44, storedLevel());
    }

    /** The host's pauseApp stops the vibration, startApp resumes it, destroyApp saves the level. */
    @Test
    public void hostPausesResumesAndDestroys() throws Exception {
        launch();
        accept();
        VibeController.canvas.keyPressed(Canvas.KEY_NUM5);
        MIDletBridge.getMIDletAccess(VibeController.midlet).pauseApp();
        assertEquals("stopped", vibra());
        waitFor(() -> PurringKitty.controller.getState() == Thread.State.WAITING);
        MIDletBridge.getMIDletAccess(VibeController.midlet).startApp();
        waitFor(() -> "55".equals(vibra()));
        // Kept before destroyApp so the thread can still be joined.
        VibeController controller = PurringKitty.controller;
        MIDletBridge.getMIDletAccess(VibeController.midlet).destroyApp(true);
        assertEquals(55, storedLevel());
        controller.join(2000);
        assertFalse(controller.isAlive());
    }

    /** A two-colour screen loads the _ images and paints in black. */
    @Test
    public void twoColourScreenPaintsInBlack() throws Exception {
        launch();
        accept();
        VibeCanvas canvas = VibeController.canvas;
        canvas.layout(true);
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // no colour anywhere, and black somewhere
        boolean black = false;
        for (int i = 0; i < pixels.length; i++) {
            int blue = pixels[i] & 0xff;
            // Red, green and blue equal, with alpha masked off: 0x404040 is 0x40 * 0x010101.
            assertEquals(pixels[i] & 0xffffff, blue * 0x010101);
            black |= blue == 0;
        }
        assertTrue(black);
    }
}
