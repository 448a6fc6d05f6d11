/*
 * Fills an upward-pointing triangle whose apex sits at the top centre of the bounds and whose base
 * runs along the bottom edge. The base is inset by a third of the width on each side. The path is
 * rebuilt on every bounds change, so draw only replays it; before any bounds are set it draws an
 * empty path.
 */
package com.sylato.fleksy.tutorial.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class TriangleDrawable extends Drawable
{
  private Path trianglePath;
  private final Paint paint;
  
  public TriangleDrawable(int color)
  {
    trianglePath = new Path();
    paint = new Paint();
    paint.setColor(color);
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.FILL);
  }
  
  @Override
  protected final void onBoundsChange(Rect bounds)
  {
    super.onBoundsChange(bounds);
    // With a width of 90, the padding is 30, so the base runs from left+30 to right-30 and the
    // apex is at left+45.
    int padding = bounds.width() / 3;
    int leftSide = bounds.left;
    int rightSide = bounds.right;
    // Clears the previous outline so resizing does not add a second triangle.
    trianglePath.reset();
    trianglePath.moveTo(leftSide + padding, bounds.bottom);
    trianglePath.lineTo(leftSide + bounds.width() / 2, bounds.top);
    trianglePath.lineTo(rightSide - padding, bounds.bottom);
    trianglePath.close();
  }
  
  @Override
  public final void draw(Canvas canvas) {
    canvas.drawPath(trianglePath, paint);
  }
  
  @Override
  public final int getOpacity()
  {
    return 0;
  }

  @Override
  public final void setAlpha(int alpha)
  {
  }

  @Override
  public final void setColorFilter(ColorFilter cf)
  {
  }
}
