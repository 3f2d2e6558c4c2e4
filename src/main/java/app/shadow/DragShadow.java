/*
 * Contract for a drag shadow: attach it to a source view at a touch point, move it, reset it, and
 * query its position and offset.
 */
package app.shadow;

import android.view.View;

public interface DragShadow {
    public void moveTo(float x, float y);

    public void reset();

    public void attachTo(View view, float x, float y);

    public void setAnchorMode(int horizontal, int vertical);

    public boolean isShowing();

    public float[] getShadowCurrentPosition();

    public float[] getShadowOffset();

    public View getView();
}
