package com.sylato.fleksy.personalization.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.sylato.fleksy.ui.drawables.TextDrawable;

final class IconView extends View {
  private float radius;
  private int colorRes;
  private TextDrawable icon;

  IconView(SettingRowView row, Context context, int colorRes, float inRadius, TextDrawable inIcon) {
    super(context);
    this.colorRes = colorRes;
    this.radius = inRadius;
    this.icon = inIcon;
  }

  @Override
  protected final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(getResources().getColor(this.colorRes));
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    // The circle and the icon share a square of side 2 × radius from the view's origin (0, 0). Icon bounds use
    // the truncated radius, so a 64.8 radius gives a 128px box.
    canvas.drawCircle(this.radius, this.radius, this.radius, paint);
    int radiusPx = (int) this.radius;
    this.icon.setBounds(0, 0, radiusPx << 1, radiusPx << 1);
    this.icon.draw(canvas);
  }
}
