/*
 * An orientation sensor listener wakes the detector on device movement. It then reads the
 * display's rotation, turns it into degrees and calls the subclass only when the degrees differ
 * from the last value. enable takes the display and starts the listener with an immediate check.
 * disable stops the listener and drops the display, so later sensor events do nothing.
 */
package cn.lansatec.util;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Watches the display's rotation and reports it in degrees (0, 90, 180, 270) whenever it changes.
 */
public abstract class DisplayOrientationDetector {
    private final OrientationEventListener listener;
    private Display display;
    /**
     * Starts at 0, so a display already at rotation 0 when enabled is never reported to the
     * subclass.
     */
    private int lastKnownDisplayOrientation = 0;

    public DisplayOrientationDetector(Context context) {
        listener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN && display != null) {
                    dispatch(display.getRotation());
                }
            }
        };
    }

    public void enable(Display display) {
        this.display = display;
        listener.enable();
        if (display != null) {
            dispatch(display.getRotation());
        }
    }

    public void disable() {
        listener.disable();
        display = null;
    }

    public int getLastKnownDisplayOrientation() {
        return lastKnownDisplayOrientation;
    }

    private void dispatch(int rotation) {
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        if (degrees != lastKnownDisplayOrientation) {
            lastKnownDisplayOrientation = degrees;
            onDisplayOrientationChanged(degrees);
        }
    }

    public abstract void onDisplayOrientationChanged(int displayOrientation);
}
