/*
 * Scrolls a parent container automatically while a drag touch stays near its edges. onTouchMove
 * follows the touch along one axis, classifies its direction from velocity, and maps the position
 * to a fraction of the parent's extent. The edge zone and the direction then decide whether a
 * Runnable that reposts itself on the view is started or stopped. Each run() turns elapsed time
 * and speed into a pixel distance and passes it to the subclass's scrollParent once
 * canScrollForward or canScrollBackward allows it. setParentView must come first: touches are
 * ignored without it, and setEnabled throws.
 */
package app.scroll;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.share.BitmapDecoder;

public abstract class ScreenPositionScroller implements Runnable {

    interface ScrollListener {
        void onScrolled(int delta);
    }

    final protected View view;
    final protected boolean horizontal;
    /**
     * Display density scales both the direction-velocity threshold and the scroll distance per
     * millisecond.
     */
    final protected float density;

    protected ViewGroup parentView;

    /**
     * Speeds in pixels per millisecond per density unit; the sign of speed gives direction,
     * positive meaning forward.
     */
    protected float slowRatio = 0.2f;
    protected float mediumRatio = 0.4f;
    protected float fastRatio = 0.6f;

    private ScrollListener scrollListener;

    public ScreenPositionScroller(View view, boolean horizontal) {
        super();
        this.view = view;
        this.density = view.getContext().getResources().getDisplayMetrics().density;
        this.horizontal = horizontal;
    }

    // 0: idle, 1: touched, 2: moving forward, 3: moving backward
    private int state = 0;
    private float lastPosition;
    private long lastTime;

    /**
     * Parent extents in dp that choose the slowdown factor in setEnabled.
     */
    private float largeThreshold = 400f;
    private float smallThreshold = 200f;

    private float speed = 0.4f;
    private boolean accelerate = false;
    private int accelerationFactor = 1;

    private boolean enabled;
    private boolean running;
    private long startTime;

    /**
     * Codes in the 100s select a positive (forward) speed and codes in the 200s a negative one;
     * unknown codes fall back to forward medium. With accelerate on, the speed is divided by the
     * factor from setEnabled, e.g. medium 0.4 with factor 4 becomes 0.1.
     */
    private void updateSpeed(int range) {
        switch (range) {
        case 101:
            speed = slowRatio;
            break;
        case 105:
            speed = mediumRatio;
            break;
        case 109:
            speed = fastRatio;
            break;
        case 201:

            speed = -slowRatio;
            break;
        case 205:
            speed = -mediumRatio;
            break;
        case 209:
            speed = -fastRatio;
            break;
        default:
            speed = mediumRatio;
        }
        if (accelerate) {
            speed = speed / accelerationFactor;
        }
    }

    /**
     * Position along the active axis relative to the parent's screen origin, as a fraction of its
     * extent. Example: parent at y=100, height 800, touch at y=180 gives (180-100)/800 = 0.1.
     */
    private float positionRatio(float pos) {
        int[] parentPos = new int[2];
        this.parentView.getLocationOnScreen(parentPos);
        float ratio = 0;
        if (horizontal) {
            ratio = (pos - parentPos[0]) / this.parentView.getWidth();
        } else {
            ratio = (pos - parentPos[1]) / this.parentView.getHeight();
        }
        return ratio;
    }

    /**
     * startTime is set here so the first run() measures elapsed time from the start rather than
     * from an earlier run.
     */
    private void startScroll() {
        this.running = true;
        this.startTime = SystemClock.uptimeMillis();
        this.view.postDelayed(this, 10);
    }

    /**
     * Resetting state to idle means the next moves must establish the direction again before any
     * zone can start a scroll.
     */
    private void stopScroll() {
        this.view.removeCallbacks(this);
        this.state = 0;
        this.running = false;
    }

    /**
     * The first move only records a baseline. Later moves set forward or backward when speed along
     * the axis exceeds 0.05 px/ms times density, and otherwise keep the previous direction.
     */
    public void onTouchMove(float x, float y) {
        if (this.parentView == null) {
            return;
        }

        float pos = x;
        if (!horizontal) {
            pos = y;
        }

        long time = SystemClock.uptimeMillis();

        switch (this.state) {
        case 0:
            this.state = 1;
            this.lastTime = time;
            this.lastPosition = pos;
            break;
        case 1:
        case 2:
        case 3:
            float velocity = (pos - this.lastPosition) / (time - this.lastTime);
            if (velocity > 0.05f * density) {
                this.state = 2;
            } else if (velocity < -0.05f * density) {
                this.state = 3;
            }
            this.lastTime = time;
            this.lastPosition = pos;
            break;
        }

        float posRatio = positionRatio(pos);

        // Position and direction are still tracked while disabled, but any running scroll is
        // halted and no zone logic runs.
        if(!enabled){
            if(this.running){
                stopScroll();
            }
            return;
        }

        // Zones: below 0 or at/above 1 stop; under 0.1 fast backward; under 0.2 medium backward;
        // above 0.9 fast forward; above 0.8 medium forward; the middle stops. A scroll starts only
        // when moving toward that edge and stops when moving away. The speed is updated even while
        // running, so crossing zones changes the pace.
        if ((posRatio <= 0f)) {
            if (this.running) {
                stopScroll();
            }
        } else if ((posRatio < 0.1f)) {
            updateSpeed(209);
            if (!this.running && this.state == 3) {
                startScroll();
            } else if (this.running && this.state == 2) {
                stopScroll();
            }
        } else if ((posRatio < 0.2f)) {
            updateSpeed(205);
            if (!this.running && this.state == 3) {
                startScroll();
            } else if (this.running && this.state == 2) {
                stopScroll();
            }
        } else if ((posRatio >= 1f)) {
            if (this.running) {
                stopScroll();
            }
        } else if ((posRatio > 0.9f)) {
            updateSpeed(109);
            if (!this.running && this.state == 2) {
                startScroll();
            } else if (this.running && this.state == 3) {
                stopScroll();
            }
        } else if ((posRatio > 0.8f)) {
            updateSpeed(105);
            if (!this.running && this.state == 2) {
                startScroll();
            } else if (this.running && this.state == 3) {
                stopScroll();
            }
        } else {
            if (this.running) {
                stopScroll();
            }
        }
    }

    public boolean isParentAttached() {
        if (this.parentView == null) {
            return false;
        }
        return true;
    }

    abstract protected boolean canScrollBackward();

    abstract protected boolean canScrollForward();

    abstract protected void scrollParent(int delta);

    public void setFastRatio(float fastRatio) {
        this.fastRatio = fastRatio;
    }

    public void setSlowRatio(float slowRatio) {
        this.slowRatio = slowRatio;
    }

    public void setMediumRatio(float mediumRatio) {
        this.mediumRatio = mediumRatio;
    }

    /**
     * Extents are converted to dp for the factor choice. Example: accelerate on, vertical parent
     * 300dp, between 200 and 400, gives factor 2; with accelerate off the factor is always 1.
     * Disabling cancels any pending run.
     */
    public void setEnabled(boolean enabled) {
        if(!isParentAttached()){
            throw new IllegalStateException("can't find scroll parent.");
        }
        this.enabled = enabled;
        if(enabled){
            int parentWidth = this.parentView.getWidth();
            int parentHeight = this.parentView.getHeight();
            float dpWidth = BitmapDecoder.pxToDp(this.parentView.getContext(),parentWidth);
            float dpHeight = BitmapDecoder.pxToDp(this.parentView.getContext(),parentHeight);
            float dp = dpWidth;
            if(!horizontal){
                dp = dpHeight;
            }
            if(!accelerate || dp >= this.largeThreshold){
                this.accelerationFactor = 1;
            } else if (dp >= this.smallThreshold) {
                this.accelerationFactor = 2;
            } else {
                this.accelerationFactor = 4;
            }

        } else {
            stopScroll();
        }
    }

    public void setParentView(ViewGroup parentView) {
        this.parentView = parentView;
    }

    public void setAccelerate(boolean accelerate) {
        this.accelerate = accelerate;
    }

    /**
     * Disabling between posts ends the loop here without reposting.
     */
    @Override
    public void run() {
        if(!this.enabled){
            this.running = false;
        }
        if (!this.running) {
            return;
        }

        long time = SystemClock.uptimeMillis();
        long delta = time - this.startTime;
        // Example: speed 0.4, density 2, 10 ms elapsed gives 8 px.
        int distance = (int) (this.speed * this.density * delta);

        // Under 5 px either way nothing scrolls and startTime is kept, so elapsed time builds
        // until a step is large enough. When the parent cannot move further, running ends without
        // reposting, though the touch state is left as is.
        if (distance >= 5) {
            if (canScrollForward()) {
                Log.d("ScreenPositionScroller", "parent scrollBy " + distance);
                scrollParent(distance);
                if(this.scrollListener != null){
                    this.scrollListener.onScrolled(distance);
                }
                this.running = true;
                this.startTime = time;
            } else {
                Log.d("ScreenPositionScroller", "cannot scroll");
                this.running = false;
                return;
            }
        } else if (distance <= -5) {
            if (canScrollBackward()) {
                Log.d("ScreenPositionScroller", "parent scrollBy " + distance);
                scrollParent(distance);
                if(this.scrollListener != null){
                    this.scrollListener.onScrolled(distance);
                }
                this.running = true;
                this.startTime = time;
            } else {
                Log.d("ScreenPositionScroller", "cannot scroll");
                this.running = false;
                return;
            }
        }

        // Reposts every 10 ms while running, including after steps too small to scroll.
        this.view.postDelayed(this, 10);
    }
}
