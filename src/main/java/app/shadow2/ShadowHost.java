/*
 * Target contract: accepts a background drawable and four padding values, and reports readiness.
 */
package app.shadow2;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

public interface ShadowHost {
  void setBackgroundDrawable(@Nullable Drawable drawable);
  void setShadowPadding(int left, int top, int right, int bottom);
  boolean isReady();
}
