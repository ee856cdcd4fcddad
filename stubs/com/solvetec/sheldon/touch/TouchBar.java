/*
 * Stand-in for the cup maker's device SDK (com.solvetec.sheldon), which is not served. The cup's
 * touch bar is a device and is not rebuilt: this holds only the listener types that the app's
 * listener manager hands to it, with no gesture logic.
 */
package com.solvetec.sheldon.touch;

public class TouchBar {

    public interface TouchListenerManager {
        GestureListener getGestureListener();

        SwipeUpAndDownListener getSwipeUpAndDownListener();

        TapListener getTapListener();

        DoubleTapListener getDoubleTapListener();

        ExtraGestureListener getExtraGestureListener();

        SwipeForthAndBackListener getSwipeForthAndBackListener();
    }

    public interface GestureListener {
    }

    public interface SwipeUpAndDownListener {
    }

    public interface TapListener {
    }

    public interface DoubleTapListener {
    }

    public interface ExtraGestureListener {
    }

    public interface SwipeForthAndBackListener {
    }
}
