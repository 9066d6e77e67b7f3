/*
 * Turns touch events on a view into swipe and horizontal scroll callbacks. onTouch forwards each
 * event to a GestureDetector whose inner listener classifies flings and scrolls. Subclasses
 * override the empty hook methods they need. Lifting the finger is reported separately through
 * onTouchEnd.
 */
package com.welvelia.android.sbtconso.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener {

    private final GestureDetector detector;

    public SwipeListener(Context ctx) {
        detector = new GestureDetector(ctx, new SwipeGestureListener());
    }

    public void onSwipeRight() {}

    public void onSwipeLeft() {}

    public void onSwipeUp() {}

    public void onSwipeDown() {}

    public void onScrollRight(float x) {}

    public void onScrollLeft(float x) {}

    public void onTouchEnd() {}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Runs on every lift, before the detector sees the event, whether or not the gesture was a
        // swipe.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onTouchEnd();
        }

        return detector.onTouchEvent(event);
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Distances are in pixels and velocities in pixels per second, as GestureDetector reports
         * them.
         */
        private static final int SWIPE_MIN_DISTANCE   = 100;
        private static final int SWIPE_THRESHOLD_VEL  = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger displacement picks the axis. A fling 150 px right and 40 px down at
                // 800 px/s calls onSwipeRight. One of only 80 px right fails the distance check
                // and returns false.
                if(Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VEL) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    } else {
                        return false;
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VEL) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    } else {
                        return false;
                    }
                }
            } catch (Exception exception) {
                // Any exception, such as one from a missing start event, is printed and the fling
                // is reported as not handled.
                exception.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean result = false;

            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // Offsets are measured from the gesture's start and passed signed, so onScrollLeft
            // gets a negative value. Vertical scrolls return false.
            if(Math.abs(diffX) > Math.abs(diffY)) {
                if(diffX > 0) {
                    onScrollRight(diffX);
                } else {
                    onScrollLeft(diffX);
                }
                result = true;
            }

            return result;
        }
    }
}
