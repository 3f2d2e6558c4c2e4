/*
 * Paints soft shadows as gradients that fade out from one base color. setBaseColor derives three
 * alpha levels, which drawCorner uses in a radial gradient and drawEdge uses in a vertical linear
 * gradient. Both drawing methods change the RectF they are given. The static color and position
 * arrays are shared by every instance and rewritten on each call.
 */
package app.shadow2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.graphics.ColorUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ShadowRenderer {
  private final Path cornerPath = new Path();
  private Paint clipPaint = new Paint();
  @NonNull
  private final Paint shadowPaint = new Paint();
  @NonNull
  private final Paint cornerPaint;
  @NonNull
  private final Paint edgePaint;
  private int startColor;
  private int midColor;
  private int endColor;
  /**
   * Only slots 1 and 2 change per call; slots 0 and 3 stay at the gradient's centre and rim.
   */
  private static final float[] radialPositions = new float[] {0, 0, .5f, 1};
  private static final int[] radialColors = new int[4];
  private static final float[] linearPositions = new float[] {0, .5f, 1};
  private static final int[] linearColors = new int[3];

  @NonNull
  public Paint getShadowPaint() {
    return shadowPaint;
  }

  public ShadowRenderer() {
    this(Color.BLACK);
  }

  public ShadowRenderer(int shadowColor) {
    setBaseColor(shadowColor);
    clipPaint.setColor(Color.TRANSPARENT);

    cornerPaint = new Paint(Paint.DITHER_FLAG);
    cornerPaint.setStyle(Paint.Style.FILL);
    edgePaint = new Paint(cornerPaint);
  }

  public void setBaseColor(int color) {
    // Alphas of 68, 20 and 0 out of 255 fade the shadow from about 27% opacity through 8% to
    // clear.
    startColor = ColorUtils.setAlphaComponent(color, 68);
    midColor = ColorUtils.setAlphaComponent(color, 20);
    endColor = ColorUtils.setAlphaComponent(color, 0);
    shadowPaint.setColor(startColor);
  }

  public void drawCorner(@NonNull Canvas canvas, @Nullable Matrix matrix, @NonNull RectF bounds,
                         int shadowSize, float startAngle, float sweepAngle) {
    // A negative sweep shades inside the arc: the bounds stay as given, nothing is clipped, and
    // the colors run from clear at the centre to strongest at the rim.
    boolean inverted = sweepAngle < 0;
    Path shadowPath = cornerPath;
    if (inverted) {
      radialColors[0] = 0;
      radialColors[1] = endColor;
      radialColors[2] = midColor;
      radialColors[3] = startColor;
    } else {
      shadowPath.rewind();
      shadowPath.moveTo(bounds.centerX(), bounds.centerY());
      shadowPath.arcTo(bounds, startAngle, sweepAngle);
      shadowPath.close();
      bounds.inset(-shadowSize, -shadowSize);

      radialColors[0] = 0;
      radialColors[1] = startColor;
      radialColors[2] = midColor;
      radialColors[3] = endColor;
    }

    float radius = bounds.width() / 2f;
    // RadialGradient rejects a radius that is not positive, and innerRatio would otherwise divide
    // by zero.
    if (radius <= 0) {
      return;
    }
    // Example: 20-wide bounds with shadowSize 10 grow to 40 wide, giving radius 20, innerRatio 0.5
    // and midRatio 0.75, so the strongest color lands on the original arc.
    float innerRatio = 1 - ((float) shadowSize / radius);
    float midRatio = innerRatio + ((1 - innerRatio) / 2);
    radialPositions[1] = innerRatio;
    radialPositions[2] = midRatio;
    cornerPaint.setShader(new RadialGradient(bounds.centerX(), bounds.centerY(), radius,
        radialColors, radialPositions, Shader.TileMode.CLAMP));
    canvas.save();
    canvas.concat(matrix);
    if (!inverted) {
      // Cutting out the pie wedge keeps the gradient from painting over the shape itself.
      canvas.clipPath(shadowPath, Region.Op.DIFFERENCE);
      canvas.drawPath(shadowPath, clipPaint);
    }

    canvas.drawArc(bounds, startAngle, sweepAngle, true, cornerPaint);
    canvas.restore();
  }

  public void drawEdge(@NonNull Canvas canvas, @Nullable Matrix matrix, @NonNull RectF bounds,
                       int shadowSize) {
    // Draw the actual edge.
    bounds.bottom += shadowSize;
    bounds.offset(0, -shadowSize);

    linearColors[0] = endColor;
    linearColors[1] = midColor;
    linearColors[2] = startColor;

    // The gradient runs from clear at the top to strongest at the bottom, so the matrix decides
    // which side it shades.
    edgePaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom,
        linearColors, linearPositions, Shader.TileMode.CLAMP));
    canvas.save();
    canvas.concat(matrix);

    // Draw the rect which contains the gradient
    canvas.drawRect(bounds, edgePaint);

    canvas.restore();
  }
}
