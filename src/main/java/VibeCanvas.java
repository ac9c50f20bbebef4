import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays the level of the vibration.
 *
 */
class VibeCanvas extends FullCanvas {
    private final static int ORIGIN_Y = 0;
    private final static int ORIGIN_X = 0;

    /**
     * Screens taller than this get the start/pause and quit labels, and the image and knob move up
     * by half a font height to leave the bottom row for them.
     */
    private final static int LARGE_SCREEN_HEIGHT = 66;

    private final static String PAUSE_LABEL = "pause";
    private final static String START_LABEL = "start";
    private final static String QUIT_LABEL = "quit";

    /** The font used for text. */
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
            Font.SIZE_MEDIUM);

    /** The height of this font. */
    private static int fontHeight = font.getHeight();

    // various cached points/colours

    /** Screen width. */
    private static int screenWidth = 0;

    /** Screen height. */
    private static int screenHeight = 0;

    // various flags

    /** If the alternate sized resources should be used. */
    private static boolean altResources = false;

    // various colours
    private static int labelColor = 0xaaaaaa; // light grey

    private static int borderColor = 0xaaaaaa; // light grey

    private static int activeColor = 0x3333ff; // blue

    private static int dimColor = 0xaaaaaa; // light grey

    // various images

    /** The image which shows how hard the phone is vibrating. */
    private static Image vibeImage = null;

    /** The pause image. */
    private static Image pauseImage = null;

    // points for the images

    // the image point
    private static int imageX = ORIGIN_X;
    private static int imageY = ORIGIN_Y;

    // the position to anchor the image outline in knob form
    private static int knobX = ORIGIN_X;
    private static int knobY = ORIGIN_Y;

    // the position for drawing the border around the image outline
    private static int[] borderPoints;

    // the position for drawing the quit text
    private static int labelY = 0;
    private static int quitX = 0;

    /**
     * Layout the stuff onto the canvas.
     *
     * @param altResources use alternate resources where possible
     */
    protected void layout(boolean altResources) {
        // Kept static because loadImage reads it to pick the '_'-prefixed files.
        VibeCanvas.altResources = altResources;

        // The controller passes true when the display reports two colours, so every drawing colour
        // becomes black.
        if (altResources) {
            // make everything black
            activeColor = 0x000000; // black
            dimColor = 0x000000; // black
            borderColor = 0x000000; // black
            labelColor = 0x000000; // black
        }

        // load images
        vibeImage = loadImage("vibe0.png");
        pauseImage = loadImage("pause.png");

        screenWidth = getWidth();
        screenHeight = getHeight();

        // anchor images centered
        imageX = ((screenWidth - vibeImage.getWidth()) + 7) >> 1;
        imageY = (screenHeight - vibeImage.getHeight()) >> 1;

        // An image taller than the screen is pinned to the top instead of starting above it.
        if (imageY < 0) imageY = 0;

        if (screenHeight > LARGE_SCREEN_HEIGHT) {
            imageY -= fontHeight >> 1;
        }

        // location of the label
        labelY = screenHeight - fontHeight;
        quitX = screenWidth - font.stringWidth(QUIT_LABEL);

        // anchor image outline horizontally centered
        int knobHeight = 50;
        // The knob slot sits 6 px left of the image's left edge.
        knobX = imageX - 6;
        // knobY is the bottom of a 50 px slot centred vertically. Example: height 128 gives 128 -
        // (78 >> 1) = 89, so the slot spans 39..89.
        knobY = screenHeight - ((screenHeight - knobHeight) >> 1);

        if (screenHeight > LARGE_SCREEN_HEIGHT) {
            knobY -= fontHeight >> 1;
        }

        // Layout is [left x, bottom y, right x, top y], a frame one pixel outside the slot. paint
        // depends on this index order.
        borderPoints = new int[]{
            knobX - 1, knobY + 1,
            knobX + 1, knobY - knobHeight - 1
        };
    }

    /**
     * Paint the canvas.
     *
     * @param g the graphics object to use for painting
     */
    protected void paint(Graphics g) {
        // default to paused
        boolean paused = true;
        // Without a controller the canvas draws the paused state at level 0.
        int vibeLevel = 0;

        if (PurringKitty.controller != null) {
            paused = PurringKitty.controller.paused;
            vibeLevel = VibeController.vibeLevel;
        }

        // blank the screen to white first
        g.setColor(0xffffff);
        g.fillRect(ORIGIN_X, ORIGIN_Y, screenWidth, screenHeight);

        // show quit and bottom
        g.setColor(labelColor);
        if (screenHeight > LARGE_SCREEN_HEIGHT) {
            // The left label names what the left soft key will do: start while paused, pause while
            // running.
            g.drawString(paused ? START_LABEL : PAUSE_LABEL, 1, labelY, 0);
            g.drawString(QUIT_LABEL, quitX, labelY, 0);
        }

        // draw image
        if ((pauseImage != null) && (vibeImage != null)) {
            // While paused, the pause image replaces the vibration image.
            g.drawImage(paused ? pauseImage : vibeImage, imageX, imageY, 0);
        }

        // -- draw border around image
        // left
        g.setColor(borderColor);
        g.drawLine(borderPoints[0], borderPoints[1], borderPoints[0], borderPoints[3]);

        // top
        g.drawLine(borderPoints[0], borderPoints[3], borderPoints[2], borderPoints[3]);

        // right
        g.drawLine(borderPoints[2], borderPoints[3], borderPoints[2], borderPoints[1]);

        // bottom
        g.drawLine(borderPoints[2], borderPoints[1], borderPoints[0], borderPoints[1]);

        // -- draw vibration knob
        g.setColor(paused ? dimColor : activeColor);
        // The line is half the level, so MAX_LEVEL 100 fills the 50 px slot and level 33 draws 16
        // px.
        g.drawLine(knobX, knobY, knobX, knobY - (vibeLevel >> 1));
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#keyPressed(int)
     */
    protected void keyPressed(int keyCode) {
        // A single press moves the level by 10. A held key repeats with MAX_LEVEL / 7 = 14.
        handleKey(keyCode, 10);
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#keyReleased(int)
     */
    protected void keyReleased(int keyCode) {
        // no-op
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#keyRepeated(int)
     */
    protected void keyRepeated(int keyCode) {
        // the key was held down -- go higher
        handleKey(keyCode, VibeController.MAX_LEVEL / 7);
    }

    /**
     * Handle the given key.
     *
     * @param keyCode the key that was pressed
     * @param amount the amount by which to increase the vibration level
     */
    protected void handleKey(int keyCode, int amount) {
        // Number keys pass digits, which setLevel scales by 11, while the arrows add or subtract
        // raw level units.
        switch (keyCode) {
            // exit (right soft key)
            case -7:
                PurringKitty.controller.exit();
                break;
            // start/stop vibration (left soft key)
            case -6:
                PurringKitty.controller.togglePause();
                break;
            // increase/decrease vibration (down/up arrow)
            case -2:
                PurringKitty.controller.decreaseLevel(amount);
                break;
            case -1:
                PurringKitty.controller.increaseLevel(amount);
                break;
            // set vibration level to discrete values
            case KEY_NUM1:
                PurringKitty.controller.setLevel(1);
                break;
            case KEY_NUM2:
                PurringKitty.controller.setLevel(2);
                break;
            case KEY_NUM3:
                PurringKitty.controller.setLevel(3);
                break;
            case KEY_NUM4:
                PurringKitty.controller.setLevel(4);
                break;
            case KEY_NUM5:
                PurringKitty.controller.setLevel(5);
                break;
            case KEY_NUM6:
                PurringKitty.controller.setLevel(6);
                break;
            case KEY_NUM7:
                PurringKitty.controller.setLevel(7);
                break;
            case KEY_NUM8:
                PurringKitty.controller.setLevel(8);
                break;
            case KEY_NUM9:
                PurringKitty.controller.setLevel(9);
                break;
            case KEY_NUM0:
                PurringKitty.controller.setLevel(0);
                break;
            default:
                // no-op
                break;
        }
    }

    /**
     * Load the given image from the JAR.
     *
     * @param resourceName the name of the PNG resource in the JAR to load into
     *        a {@link Image}
     * @return the loaded image, or null if it could not be loaded
     */
    protected Image loadImage(String resourceName) {
        // check if to apply alternate resource
        if (altResources) {
            // Example: "vibe0.png" becomes "_vibe0.png" on two-colour displays.
            resourceName = '_' + resourceName;
        }

        InputStream in = getClass().getResourceAsStream(resourceName);
        if (in == null) {
            // A missing resource yields null; paint then skips drawing both images.
            return null;
        }

        // read in the image data
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            int bytes;
            byte[] buffer = new byte[100];
            // Reads in 100-byte chunks until the stream reports no more data.
            while ((bytes = in.read(buffer, 0, buffer.length)) > 0) {
                baos.write(buffer, 0, bytes);
            }
            in.close();
        } catch (IOException e) {
            // Bytes read before the error are still handed to createImage below.
            System.err.println("I/O error loading image: " + e.getMessage());
        }

        byte[] data = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException ignored) {
            // ignore
        }

        // create the image
        try {
            return Image.createImage(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            System.err.println("Error creating image: " + e.getMessage());
        }

        // Reached only when the bytes could not be decoded as an image.
        return null;
    }
}
