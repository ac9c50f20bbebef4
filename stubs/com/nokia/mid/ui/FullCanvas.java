/*
 * Stand-in for the phone: Nokia's UI API belongs to a Nokia phone's own
 * runtime, which no registry serves.  Written from its callers in this project.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that takes the whole screen, so that it receives the soft keys
 * (-6 left, -7 right) itself.
 *
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Constructor.  Switches the canvas to full screen mode.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
