/*
 * Turns a stream of touch events into a small state machine. Two GestureDetector listeners only
 * raise flags: the press listener raises a start request, and the optional flick listener raises a
 * remove request after a fast rightward fling. updateState feeds each event to the detectors,
 * consumes those flags once, and returns the state the caller acts on. reset clears state and
 * flags for a fresh gesture.
 */
package app.gesture;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.share.MotionEventCompat;

public class ActionWatcher {
    private GestureDetector pressDetector;
    private GestureDetector flickDetector;
    private Context context;
    private FlingInfo lastFling;
    /**
     * Mode 0 starts on a long press and mode 1 on any down; other values never raise a start
     * request.
     */
    private int mode = 0;
    private int flickType = 0;
    private boolean flickEnabled;
    /**
     * Set by the listeners inside a detector's onTouchEvent call and cleared when consumed, so
     * each request is reported once.
     */
    private boolean removeRequested;
    private boolean startRequested;
    private int state = 0;

    public ActionWatcher(Context context) {
        this(context, false);
    }

    public ActionWatcher(Context context, boolean flickEnabled) {
        this.context = context;
        pressDetector = new GestureDetector(context, createPressListener());
        setFlickEnabled(flickEnabled);
    }

    /**
     * The flick detector must exist here; updateState only calls this while flickEnabled, and
     * setFlickEnabled creates the detector whenever it is turned on.
     */
    private boolean consumeRemoveRequest(MotionEvent motionEvent) {
        flickDetector.onTouchEvent(motionEvent);
        boolean result = removeRequested;
        if (result) {
            Log.d("DefaultActionWatcher", "remove request");
            removeRequested = false;
        }
        return result;
    }

    private boolean consumeStartRequest(MotionEvent motionEvent) {
        pressDetector.onTouchEvent(motionEvent);
        boolean result = startRequested;
        if (result) {
            Log.d("DefaultActionWatcher", "start request");
            startRequested = false;
        }
        return result;
    }

    /**
     * UP, CANCEL and OUTSIDE all end a tracked gesture, so a cancelled touch finishes like a
     * lifted finger.
     */
    private boolean isFinishEvent(MotionEvent motionEvent) {
        switch (MotionEventCompat.getActionMasked(motionEvent)) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                return true;
        }
        return false;
    }

    private GestureDetector.OnGestureListener createFlickListener() {
        return new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Returns false so the fling never counts as consumed by this detector. Without
                // its down event (a child took it) a gesture is no remove flick.
                if (e1 == null) {
                    return false;
                }
                // Every fling with its down event is recorded, detected or not, so getLastFling
                // reports the latest one.
                lastFling = new FlingInfo(e1, e2, velocityX, velocityY);
                boolean detected = detectRemoveFlick(lastFling);
                if (detected) {
                    removeRequested = true;
                }
                return false;
            }
        };
    }

    private GestureDetector.OnGestureListener createPressListener() {
        return new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // In mode 1 the first down is itself a start, with no long-press delay.
                if (mode == 1) {
                    startRequested = true;
                }
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mode == 0) {
                    startRequested = true;
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        };
    }

    /**
     * Velocities are in pixels per second. A remove flick needs vx above 6000 and a direction
     * within about 8 degrees of straight right, since vx divided by the speed is the cosine of
     * that angle. With vx 8000 and vy 500 the speed is about 8016 and the cosine 0.998, so the
     * flick is accepted; with vy 1500 the speed is 8139 and the cosine 0.983, so it is rejected. A
     * zero velocity yields a NaN cosine but fails the vx test anyway.
     */
    protected boolean detectRemoveFlick(FlingInfo fling) {
        double vx = fling.velocityX;
        double vy = fling.velocityY;
        if (flickType == 0) {
            double scalarSum = Math.sqrt(Math.pow(vx, 2) + Math.pow(vy, 2));
            double vxNormalized = vx / scalarSum;
            Log.d("DefaultActionWatcher", "detectRemoveFlick: v = " + vx);
            Log.d("DefaultActionWatcher", "detectRemoveFlick: cos = " + vxNormalized);
            if (vx > 6000 && vxNormalized > 0.99) {
                Log.d("DefaultActionWatcher", "detectRemoveFlick: detected");
                return true;
            }
        }
        return false;
    }

    // State: 0 idle, 1 start detected, 2 in progress, 4 finished, 10 remove flick; other states fall back to 0
    // and handle the event there.
    public int updateState(MotionEvent motionEvent) {
        switch (state) {
            case 0:
                // Both detectors see events only in state 0, so gestures in later states are not
                // tracked. When one event raises both requests, the remove check runs second and
                // state 10 wins.
                if (consumeStartRequest(motionEvent)) {
                    state = 1;
                }
                if (flickEnabled) {
                    if (consumeRemoveRequest(motionEvent)) {
                        state = 10;
                    }
                }
                break;
            case 1:
                // State 1 is reported for one event only; the next event moves to 2 whatever its
                // kind.
                state = 2;
                break;
            case 2:
                if (isFinishEvent(motionEvent)) {
                    // State 4, like 10, is returned once; the next call falls to default, resets
                    // to 0 and treats that event as idle.
                    state = 4;
                }
                break;
            case 3:
                if (isFinishEvent(motionEvent)) {
                    state = 0;
                }
                break;
            default:
                state = 0;
                return updateState(motionEvent);
        }
        return state;
    }

    public FlingInfo getLastFling() {
        return lastFling;
    }

    public boolean isFlickEnabled() {
        return flickEnabled;
    }

    public int getFlickType() {
        return flickType;
    }

    public int getMode() {
        return mode;
    }

    /**
     * The detectors keep their own gesture tracking; only this watcher's state and flags are
     * cleared.
     */
    public void reset() {
        state = 0;
        startRequested = false;
        removeRequested = false;
    }

    public void setFlickEnabled(boolean flickEnabled) {
        this.flickEnabled = flickEnabled;
        // Once created, the flick detector is kept when flicks are turned off, and is simply not
        // fed.
        if (flickEnabled && flickDetector == null) {
            this.flickDetector = new GestureDetector(context, createFlickListener());
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
