import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Controller class for the vibration stuff.
 *
 */
public class VibeController extends Thread {

    /* constants */

    /** The minimum vibration level. */
    protected final static int MIN_LEVEL = 0;

    /** The maximum vibrationl level. */
    protected final static int MAX_LEVEL = 100;

    // private constants
    /** The number of milliseconds to sleep for this thread to run. */
    private final static int SLEEP_MS = 10;

    /** The number of milliseconds that the vibration lasts. */
    private final static long VIBE_DURATION_MS = 100;

    /* public static fields */

    /** An instance of the midlet. */
    public static PurringKitty midlet = null;

    /** The canvas on which we'll display the vibration level. */
    public static VibeCanvas canvas = null;

    /** The display. */
    public static Display display = null;

    /** The current vibration level. Can be from 0 to MAX_LEVEL inclusive. */
    public static int vibeLevel = 1;

    /* instance fields */

    /** Flag that tells us if we're running our thread or not. */
    private boolean running = true;

    /** Flag that tells us if we're paused. */
    protected boolean paused = false;

    /** Token object for pausing/resuming the thread. */
    private Integer lock = new Integer(1);

    /**
     * Constructor.
     * Hook up the midlet as some places need to to display the canvas.
     *
     * @param midlet the midlet
     */
    public VibeController(PurringKitty midlet) {
        // Kept static so the canvas and the midlet reach the same state through
        // PurringKitty.controller.
        VibeController.midlet = midlet;
        display = Display.getDisplay(midlet);
        canvas = new VibeCanvas();
        // A two-colour display selects the black-only colours and the '_' images.
        canvas.layout(display.numColors() == 2);

        // get the last setting
        loadLevel();
    }

    /**
     * Main run method for handling the vibration.
     *
     */
    public void run() {
        // just in case...
        display.setCurrent(canvas);

        // Each pass restarts a 100 ms vibration and sleeps only 10 ms, so a new call is issued
        // before the previous one runs out.
        while (running) {
            // refresh the level display
            canvas.repaint();

            applyVibration();

            try {
                Thread.sleep(SLEEP_MS);

                // While paused the thread blocks here until resumeVibration notifies the lock.
                synchronized (lock) {
                    if (paused) {
                        lock.wait();
                    }
                }
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        // reset to start a new one
        running = true;

        // back to the text page...
        midlet.showTextScreen(false);
    }

    /**
     * Put the vibration on pause or resume it.
     */
    protected void togglePause() {
        if (paused) {
            resumeVibration();
        } else {
            pauseVibration();
        }
    }

    /**
     * Pause the vibration.
     */
    protected void pauseVibration() {
        // Stops the running vibration at once instead of letting its 100 ms run out. The loop
        // blocks on its next pass.
        DeviceControl.stopVibra();
        paused = true;
        canvas.repaint();
    }

    /**
     * Resume the vibration.
     */
    protected void resumeVibration() {
        // Cleared before notifying so the woken thread does not wait again.
        paused = false;

        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Kills the thread, losing the vibration.
     */
    protected void terminate() {
        // persist the vibe level
        saveLevel();

        // Set before waking the thread so a paused loop ends instead of resuming vibration.
        running = false;
        resumeVibration();
    }

    /**
     * Exits the application.
     */
    protected void exit() {
        terminate();
    }

    /**
     * Set the vibration level.
     *
     * @param level the desired level of vibration, from 0 to 9 inclusive
     */
    public void setLevel(int level) {
        // check if level is too large
        if (level > 9) { level = 9; }
        // MIN_LEVEL / 11 is 0, so negative digits become 0.
        if (level < MIN_LEVEL / 11) { level = 0; }

        // Digits 0..8 map to 0..88 in steps of 11. Digit 9 fails 9 < 100 / 11 and maps to
        // MAX_LEVEL 100.
        vibeLevel = level < (MAX_LEVEL / 11) ? level * 11 : MAX_LEVEL;

        // go for it
        applyVibration();
    }

    /**
     * Increment the vibration level.
     *
     * @param amount the amount by which to increment the vibration level
     */
    public void increaseLevel(int amount) {
        vibeLevel += amount;

        // check that it's not too large
        if (vibeLevel > MAX_LEVEL) { vibeLevel = MAX_LEVEL; }

        // go for it
        applyVibration();
    }

    /**
     * Decrement the vibration level.
     *
     * @param amount the amount by which to decrement the vibration level
     */
    public void decreaseLevel(int amount) {
        vibeLevel -= amount;

        // check that it's not too small
        if (vibeLevel < MIN_LEVEL) { vibeLevel = MIN_LEVEL; }

        // go for it
        applyVibration();
    }

    /**
     * Applies the current vibration level.
     * Sets this vibration level to the device.
     */
    private void applyVibration() {
        // set vibration
        try {
            // Also called from the key handlers, so a level change takes effect at once rather
            // than on the next loop pass.
            if (!paused) {
                DeviceControl.startVibra(vibeLevel, VIBE_DURATION_MS);
            } else {
                // repaint the image or it looks bad
                canvas.repaint();
            }
        } catch (IllegalArgumentException e) {
            System.err.println("Problem setting vibe frequency: " + e.getMessage());
        }
    }

    /**
     * Load the vibe level.
     */
    protected static void loadLevel() {
        try {
            // true creates the store on first use. The name must match saveLevel.
            RecordStore recordStore = RecordStore.openRecordStore("Vibelet", true);
            if (recordStore == null) return;

            //Load the record if it exists
            byte data[] = new byte[1];
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);

            if (re.hasNextElement()) {
                // record found
                recordStore.getRecord(re.nextRecordId(), data, 0);
                vibeLevel = data[0];
            }

            //close the RMS
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            System.err.println("Handler: Error loading from RMS:" + e.getMessage());
        }
    }

    /**
     * Persist the vibe level.
     */
    protected static void saveLevel() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("Vibelet", true );
            if (recordStore == null) return;

            byte data[] = new byte[1];
            // Levels stay within 0..100, so the cast keeps the value unchanged.
            data[0] = (byte) vibeLevel;

            // only one record is maintained
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);

            // The store is closed even when the write throws.
            try {
                if (re.hasNextElement()) {
                    // update
                    recordStore.setRecord(re.nextRecordId(), data, 0, data.length);
                } else {
                    // add
                    recordStore.addRecord(data, 0, data.length);
                }
            } finally {
                //close the RMS file
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            System.err.println("Error saving to RMS:" + e.getMessage());
        }
    }
}
