/*
 * Passes every touch event to a GestureDetector, whose fling callback compares the gesture's first
 * and last points and calls one of the two empty hooks; subclasses override the hooks to react.
 */
package de.garlevik.www.haussteuerung;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a horizontal fling into onSwipeLeft (right to left) or onSwipeRight
 * (left to right). It never consumes the touch, so the view it is set on still scrolls.
 */
public abstract class ThiemoSwipe implements View.OnTouchListener {
    /**
     * Distance is in pixels and velocity in pixels per second; both are compared as absolute
     * values, so direction does not matter.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;
    private final GestureDetector gestureDetector;

    public ThiemoSwipe(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null when the detector never saw the gesture's down event.
                if (e1 == null) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // Example: from (50,200) to (300,260) at velocityX 800 gives diffX 250 and diffY
                // 60, passing every test, so onSwipeRight runs.
                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
