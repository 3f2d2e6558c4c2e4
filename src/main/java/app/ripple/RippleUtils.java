/*
 * Stateless ripple color helpers. sanitizeColor replaces a null ColorStateList with a transparent
 * one and warns about an invisible default color. isActiveState decides whether a view state set
 * is both enabled and being interacted with.
 */
package app.ripple;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class RippleUtils {
  @VisibleForTesting static final String logTag = RippleUtils.class.getSimpleName();
  public static final boolean isLollipop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
  private static final int[] enabledPressedStates = new int[] {
    android.R.attr.state_enabled, android.R.attr.state_pressed
  };

  private RippleUtils() {
    // Prevent creating an object.
  }

  @NonNull
  public static ColorStateList sanitizeColor(@Nullable ColorStateList color) {
    if (color == null) {
      return ColorStateList.valueOf(Color.TRANSPARENT);
    }

    int sdk = Build.VERSION.SDK_INT;
    // The warning applies only on API 22 through 27 (LOLLIPOP_MR1 to O_MR1); the color is returned
    // unchanged either way.
    if (sdk >= Build.VERSION_CODES.LOLLIPOP_MR1 && sdk <= Build.VERSION_CODES.O_MR1 &&
      Color.alpha(color.getDefaultColor()) == 0 &&
      Color.alpha(color.getColorForState(enabledPressedStates, 0)) != 0) {
      Log.w(logTag,
        "Use a non-transparent color for the default color as it will be used to finish"
          + " ripple animations.");
    }

    return color;
  }

  /**
   * Needs state_enabled plus any of focused, pressed or hovered: {enabled, pressed} gives true,
   * while {pressed} alone or an empty array gives false.
   */
  public static boolean isActiveState(@NonNull int[] stateSet) {
    boolean enabled = false;
    boolean active = false;
    for (int state : stateSet) {
      if (state == android.R.attr.state_enabled) {
        enabled = true;
      } else if (state == android.R.attr.state_focused ||
          state == android.R.attr.state_pressed ||
          state == android.R.attr.state_hovered) {
        active = true;
      }
    }
    return enabled && active;
  }
}
