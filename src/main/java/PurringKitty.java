import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Purring Kitty MIDlet.
 *
 */
public class PurringKitty extends MIDlet implements CommandListener {
    private final static String APP_TITLE = "Purring Kitty";

    private final static Command exitCommand = new Command("Exit", Command.EXIT, 0);
    private final static Command acceptCommand = new Command("Accept", Command.OK, 0);

    // singleton of the controller
    protected static VibeController controller = null;

    public void startApp() {
        // startApp runs again after every pauseApp, so the controller is created only on the first
        // call and later calls only resume vibration.
        if (controller == null) {
            controller = new VibeController(this);
            showTextScreen(true);
        } else {
            controller.resumeVibration();
        }
    }

    public void pauseApp() {
        controller.pauseVibration();
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // Saves the level through terminate, and clearing the singleton makes the next startApp
        // build a fresh controller.
        controller.terminate();
        controller = null;
    }

    /**
     * Show a text screen.  The content of the text screen may vary, as there
     * are different types of text screens -- this is initialized during
     * construction.
     *
     * @param init true if this is the first text screen, which means the text
     *        displayed is the warning/initializing screen and the vibrator is
     *        started.
     */
    protected final void showTextScreen(boolean init) {
        // create the form
        Form form = new Form(APP_TITLE);

        // The first screen uses d.txt. Later calls, made when the vibration thread ends, use
        // q.txt, which carries no Accept command.
        String resource = (init ? "d.txt" : "q.txt");

        // verify can do functions
        if (init) {
            try {
                // A 1 ms vibration at level 1 probes for a usable vibrator. Accept is added only
                // if the probe succeeds, so controller.start cannot be reached on a device that
                // throws here.
                DeviceControl.startVibra(1, 1);
                form.addCommand(acceptCommand);
            } catch (IllegalStateException e) {
                // cannot vibrate -- show the alternate text instead
                resource = "p.txt";
            }
        }

        InputStream in = this.getClass().getResourceAsStream(resource);

        // hackety, hack, but it works
        StringBuffer buffer = new StringBuffer();
        try {
            int data;
            // Each byte becomes one char, so only single-byte text displays as written.
            while ((data = in.read()) > -1) {
                buffer.append((char) data);
            }
        } catch (IOException ignored) {
            // well, no cat text
            notifyDestroyed();
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // ignore
            }
        }

        form.append(new StringItem("", buffer.toString()));

        form.addCommand(exitCommand);
        form.setCommandListener(this);

        Display.getDisplay(this).setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        // Any command other than Accept, including Exit on either screen, ends the application.
        if (c == acceptCommand) {
            // start vibing!!
            controller.start();
        } else {
            if (controller != null)
                controller.terminate();
            notifyDestroyed();
        }
    }
}
