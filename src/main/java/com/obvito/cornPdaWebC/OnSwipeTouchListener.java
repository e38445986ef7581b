/*
 * Turns raw touch events into left or right swipe callbacks. onTouch feeds every event to a
 * GestureDetector, whose onFling compares the gesture's start and end points and its x velocity,
 * then calls the matching TouchListener method. onTouch always returns false, so the view still
 * handles the same events itself.
 */
package com.obvito.cornPdaWebC;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a left from a right horizontal swipe. Every touch is still passed on to the view, so the
 * page keeps its taps and scrolling.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    public interface TouchListener {
        void onSwipeLeft();

        void onSwipeRight();
    }

    /**
     * Distance in pixels along x that a fling must exceed. A drag from x=400 to x=100 (300 pixels)
     * passes; a drag of exactly 100 pixels does not.
     */
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * Minimum x velocity, in pixels per second as the detector reports it, that a fling must
     * exceed.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context, final TouchListener listener) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The start event can be null, so there is nothing to measure from; returning
                // false leaves the fling unhandled.
                if (e1 == null) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // Rejects mostly vertical moves, short moves and slow moves; each limit must be
                // exceeded strictly.
                if (Math.abs(diffX) <= Math.abs(diffY) || Math.abs(diffX) <= SWIPE_THRESHOLD
                        || Math.abs(velocityX) <= SWIPE_VELOCITY_THRESHOLD) {
                    return false;
                }
                // A positive diffX means the finger moved right, for example from x=100 to x=400.
                if (diffX > 0) {
                    listener.onSwipeRight();
                } else {
                    listener.onSwipeLeft();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }
}
