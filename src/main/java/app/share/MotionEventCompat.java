/*
 * Returns a touch action without its pointer index bits, masking manually on releases before
 * FROYO.
 */
package app.share;

import android.os.Build;
import android.view.MotionEvent;

public class MotionEventCompat {

    public static int getActionMasked(MotionEvent event) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
            return event.getActionMasked();
        }
        return (event.getAction() & MotionEvent.ACTION_MASK);
    }
}
