/*
 * A View that hosts a ShadowDelegate bound to itself. The DragShadow calls and the extra delta and
 * start getters all forward to the delegate. onDraw has the delegate paint the bitmap, so each
 * invalidate from moveTo or reset redraws the shadow. getView returns this view, since it is the
 * delegate's host.
 */
package app.shadow;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class ShadowView extends View implements DragShadow {

    private ShadowDelegate delegate;

    public ShadowView(Context context) {
        super(context);
        initDelegate();
    }

    /**
     * Created in the constructor with this view as host, so the delegate exists before any
     * forwarded call or draw.
     */
    private void initDelegate() {
        this.delegate = new ShadowDelegate(this);
    }

    @Override
    public void moveTo(float x, float y) {
        this.delegate.moveTo(x, y);
    }

    @Override
    public void reset() {
        this.delegate.reset();
    }

    @Override
    public void attachTo(View view, float x, float y) {
        this.delegate.attachTo(view, x, y);
    }

    @Override
    public void setAnchorMode(int horizontal, int vertical) {
        this.delegate.setAnchorMode(horizontal, vertical);
    }

    @Override
    public boolean isShowing() {
        return this.delegate.isShowing();
    }

    @Override
    public float[] getShadowCurrentPosition() {
        return this.delegate.getShadowCurrentPosition();
    }

    public float[] getShadowDelta() {
        return this.delegate.getShadowDelta();
    }

    @Override
    public float[] getShadowOffset() {
        return this.delegate.getShadowOffset();
    }

    public float[] getShadowStartPosition() {
        return this.delegate.getShadowStartPosition();
    }

    @Override
    public View getView() {
        return this.delegate.getView();
    }


    @Override
    public void onDraw(Canvas canvas) {
        this.delegate.drawShadow(canvas);
    }

}
