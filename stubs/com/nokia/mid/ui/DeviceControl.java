/*
 * Stand-in for the phone: Nokia's UI API belongs to a Nokia phone's own
 * runtime, which no registry serves.  Written from its callers in this project.
 */
package com.nokia.mid.ui;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The phone's vibrator.  It keeps what the vibrator is doing and prints a line
 * to standard output each time the frequency changes or the vibrator stops.
 * The system property "nokia.novibra" set to "true" makes it a phone without
 * a vibrator.
 *
 */
public class DeviceControl {

    /** The property that makes this a phone without a vibrator. */
    private final static String NO_VIBRA_PROPERTY = "nokia.novibra";

    /** The frequency the vibrator runs at, or -1 while it is stopped. */
    private static int frequency = -1;

    /** Guards the vibrator's state. */
    private final static Object lock = new Object();

    /** Stops the vibrator when its time is up. */
    private final static Timer timer = new Timer();

    /** The task that stops the current vibration. */
    private static TimerTask stopTask = null;

    /**
     * Start the vibrator.
     *
     * @param freq the frequency, from 0 to 100 inclusive
     * @param duration how many milliseconds the vibration lasts
     * @throws IllegalArgumentException if freq or duration is out of range
     * @throws IllegalStateException if the phone has no vibrator
     */
    public static void startVibra(int freq, long duration) {
        if (freq < 0 || freq > 100 || duration < 0) {
            throw new IllegalArgumentException("frequency " + freq
                    + ", duration " + duration);
        }
        if ("true".equals(System.getProperty(NO_VIBRA_PROPERTY))) {
            throw new IllegalStateException("this phone has no vibrator");
        }

        synchronized (lock) {
            if (stopTask != null) {
                stopTask.cancel();
            }
            setFrequency(freq);

            // stop when the time is up, unless another call came since
            stopTask = new TimerTask() {
                public void run() {
                    synchronized (lock) {
                        if (stopTask == this) {
                            stopVibra();
                        }
                    }
                }
            };
            timer.schedule(stopTask, duration);
        }
    }

    /**
     * Stop the vibrator.
     */
    public static void stopVibra() {
        synchronized (lock) {
            if (stopTask != null) {
                stopTask.cancel();
                stopTask = null;
            }
            setFrequency(-1);
        }
    }

    /**
     * Set the frequency and print it when it changes.
     *
     * @param freq the new frequency, or -1 for stopped
     */
    private static void setFrequency(int freq) {
        if (freq != frequency) {
            frequency = freq;
            // Unlike the phone's class, this prints each change to standard output, which the
            // tests read.
            System.out.println("vibra: " + (freq < 0 ? "stopped" : "" + freq));
        }
    }
}
