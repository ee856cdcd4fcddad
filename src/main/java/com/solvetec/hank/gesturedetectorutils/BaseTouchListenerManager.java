/*
 * Holds one optional listener for each of six TouchBar gesture kinds and hands them to TouchBar
 * through the TouchListenerManager getters. Callers fill in only the kinds they need with the
 * setters. Any getter whose setter was never called returns null, and a later set replaces the
 * earlier listener.
 */
package com.solvetec.hank.gesturedetectorutils;

import com.solvetec.sheldon.touch.TouchBar;

public class BaseTouchListenerManager implements TouchBar.TouchListenerManager {

    private TouchBar.GestureListener gestureListener;
    private TouchBar.SwipeUpAndDownListener swipeUpAndDownListener;
    private TouchBar.TapListener tapListener;
    private TouchBar.DoubleTapListener doubleTapListener;
    private TouchBar.ExtraGestureListener extraGestureListener;
    private TouchBar.SwipeForthAndBackListener swipeForthAndBackListener;

    /**
     * Returns a new manager on every call rather than a shared instance, so listeners set on one
     * manager are not seen through another.
     */
    public static BaseTouchListenerManager Instance() {
        return new BaseTouchListenerManager();
    }

    public void setGestureListener(TouchBar.GestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    public void setSwipeUpAndDownListener(TouchBar.SwipeUpAndDownListener swipeUpAndDownListener) {
        this.swipeUpAndDownListener = swipeUpAndDownListener;
    }

    public void setTapListener(TouchBar.TapListener tapListener) {
        this.tapListener = tapListener;
    }

    public void setDoubleTapListener(TouchBar.DoubleTapListener doubleTapListener) {
        this.doubleTapListener = doubleTapListener;
    }

    public void setExtraGestureListener(TouchBar.ExtraGestureListener extraGestureListener) {
        this.extraGestureListener = extraGestureListener;
    }

    public void setSwipeForthAndBackListener(TouchBar.SwipeForthAndBackListener swipeForthAndBackListener) {
        this.swipeForthAndBackListener = swipeForthAndBackListener;
    }

    /**
     * The getters are how TouchBar reads this state; each returns the stored listener as is, with
     * no default put in its place.
     */
    @Override
    public TouchBar.GestureListener getGestureListener() {
        return gestureListener;
    }

    @Override
    public TouchBar.SwipeUpAndDownListener getSwipeUpAndDownListener() {
        return swipeUpAndDownListener;
    }

    @Override
    public TouchBar.TapListener getTapListener() {
        return tapListener;
    }

    @Override
    public TouchBar.DoubleTapListener getDoubleTapListener() {
        return doubleTapListener;
    }

    @Override
    public TouchBar.ExtraGestureListener getExtraGestureListener() {
        return extraGestureListener;
    }

    @Override
    public TouchBar.SwipeForthAndBackListener getSwipeForthAndBackListener() {
        return swipeForthAndBackListener;
    }

}
