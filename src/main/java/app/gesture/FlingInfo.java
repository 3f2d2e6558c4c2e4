/*
 * Immutable record of one fling: the raw screen position where it started and the detector's
 * velocities. The long constructor accepts view and end coordinates too but keeps only these four
 * values.
 */
package app.gesture;

import android.view.MotionEvent;

public final class FlingInfo {

    public final float startRawX;
    public final float startRawY;
    public final float velocityX;
    public final float velocityY;

    public FlingInfo(float xStart, float yStart, float xEnd, float yEnd,
                     float rawXStart, float rawYStart, float rawXEnd, float rawYEnd,
                     float velocityX, float velocityY) {
        this.startRawX = rawXStart;
        this.startRawY = rawYStart;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
    }

    /**
     * Both events are read at once, so neither may be null.
     */
    public FlingInfo(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        this(e1.getX(), e1.getY(),
                e2.getX(), e2.getY(),
                e1.getRawX(), e1.getRawY(),
                e2.getRawX(), e2.getRawY(),
                velocityX, velocityY);
    }
}
