/*
 * Paints a bitmap snapshot of a dragged view onto a host view, the view given to the constructor,
 * at a spot that follows the touch. attachTo captures the source's drawing cache, derives the grab
 * offset on each axis from the anchor mode, and records the host's screen origin. This turns
 * screen coordinates into host-local ones. moveTo then updates positions and invalidates the host,
 * whose draw pass must call drawShadow. Set the anchor mode before attachTo; reset releases the
 * bitmap.
 */
package app.shadow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ShadowDelegate implements DragShadow {

    private View view;
    private Bitmap bitmap;

    /**
     * Both axes start in touch-point mode; any value other than -1 or -2 makes attachTo throw.
     */
    private int[] anchorMode = new int[] { -1, -1 };
    private float[] anchorOffset = new float[] { 0f, 0f };

    /**
     * Grab point within the source view, kept so the shadow holds the same spot under the finger.
     */
    private float[] offset = new float[] { 0f, 0f };
    private float[] startPosition = new float[] { 0f, 0f };
    private float[] currentPosition = new float[] { 0f, 0f };
    /**
     * Movement since the attach point; zero right after attachTo because setBitmap sets start and
     * current to the same point.
     */
    private float[] deltaPosition = new float[] { 0f, 0f };
    private float[] shadowPosition = new float[] { 0f, 0f };

    /**
     * Only drawShadow updates this, so isShowing keeps reporting true after reset until the next
     * draw pass.
     */
    private boolean drawn = false;

    public ShadowDelegate(View view) {
        this.view = view;
    }

    public void moveTo(float x, float y) {
        this.currentPosition[0] = x;
        this.currentPosition[1] = y;
        this.deltaPosition[0] = this.currentPosition[0] - this.startPosition[0];
        this.deltaPosition[1] = this.currentPosition[1] - this.startPosition[1];
        // Example: host at (0,50), source at (20,200), touch at (40,230) in touch-point mode gives
        // offset (20,30). The shadow lands at (40-20-0, 230-30-50) = (20,150), the source's own
        // place in host coordinates.
        this.shadowPosition[0] = x - this.offset[0] - this.anchorOffset[0];
        this.shadowPosition[1] = y - this.offset[1] - this.anchorOffset[1];
        this.view.invalidate();
    }

    /**
     * The bitmap is recycled before being dropped; the invalidate leads the next drawShadow to
     * paint nothing.
     */
    public void reset() {
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }
        this.bitmap = null;
        this.view.invalidate();
    }

    public void attachTo(View view, float x, float y) {
        if (view == null) {
            return;
        }
        int[] rootViewPos = new int[] { 0, 0 };
        this.view.getLocationOnScreen(rootViewPos);
        this.anchorOffset[0] = rootViewPos[0];
        this.anchorOffset[1] = rootViewPos[1];

        int[] srcViewPos = new int[] { 0, 0 };
        view.getLocationOnScreen(srcViewPos);

        switch (this.anchorMode[0]) {
        case -2: // center of the source view
            // Integer division: a width of 101 gives an offset of 50.
            this.offset[0] = view.getWidth() / 2;
            break;
        case -1: // touch point
            this.offset[0] = x - srcViewPos[0];
            break;
        default:
            throw new IllegalArgumentException();
        }
        switch (this.anchorMode[1]) {
        case -2: // center of the source view
            this.offset[1] = view.getHeight() / 2;
            break;
        case -1: // touch point
            this.offset[1] = y - srcViewPos[1];
            break;
        default:
            throw new IllegalArgumentException();
        }

        // The drawing cache is enabled only for the capture and disabled right after.
        view.setDrawingCacheEnabled(true);
        setBitmap(Bitmap.createBitmap(view.getDrawingCache()), x, y);
        view.setDrawingCacheEnabled(false);
    }

    public void setAnchorMode(int horizontal, int vertical) {
        this.anchorMode[0] = horizontal;
        this.anchorMode[1] = vertical;
    }

    public boolean isShowing() {
        return this.drawn;
    }

    /**
     * Any earlier bitmap is recycled first. Start and current positions are both set to the touch
     * point, so the shadow appears at once at its attached spot.
     */
    protected void setBitmap(Bitmap bitmap, float x, float y) {
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
        this.startPosition[0] = x;
        this.startPosition[1] = y;
        moveTo(x, y);
    }

    public void drawShadow(Canvas canvas) {
        if (this.bitmap != null) {
            canvas.drawBitmap(this.bitmap, this.shadowPosition[0], this.shadowPosition[1], null);
            this.drawn = true;
        } else {
            this.drawn = false;
        }
    }

    /**
     * These getters return the internal arrays, so callers see later updates live, and writes to
     * them change this object's state.
     */
    public float[] getShadowCurrentPosition() {
        return this.currentPosition;
    }

    public float[] getShadowOffset() {
        return this.offset;
    }

    public View getView() {
        return view;
    }

    public float[] getShadowDelta() {
        return this.deltaPosition;
    }

    public float[] getShadowStartPosition() {
        return this.startPosition;
    }
}
