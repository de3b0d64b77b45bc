/*
 * onDraw tiles a grid of 250 by 170 dp cells and centres one copy of text in each, rotating each
 * copy about its own centre. onTouchEvent returns false so touches pass through to views below.
 * Assigning text does not trigger a redraw; the view must be invalidated for the change to show.
 */
package R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * 透明、不可点击的平铺文字水印层：每个文字先描白边再填充，整体旋转 -22 度。
 */
@SuppressWarnings("all")
public final class WatermarkView extends View {

  public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public String text = "";
  public final float density;

  public WatermarkView(Context c) {
    super(c);
    density = getResources().getDisplayMetrics().density;
    fillPaint.setColor(Color.parseColor("#1F2A44"));
    // An alpha of 96 out of 255 keeps the fill faint, while the white stroke at alpha 80 keeps it
    // readable on dark content.
    fillPaint.setAlpha(96);
    fillPaint.setTextSize(22f * density);
    fillPaint.setTextAlign(Paint.Align.CENTER);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(1.5f * density);
    strokePaint.setColor(Color.WHITE);
    strokePaint.setAlpha(80);
    strokePaint.setTextSize(22f * density);
    strokePaint.setTextAlign(Paint.Align.CENTER);
    setClickable(false);
    setFocusable(false);
  }

  @Override public final void onDraw(Canvas c) {
    super.onDraw(c);
    if (text == null || text.isEmpty()) return;
    final float sx = 250f * density, sy = 170f * density;
    float ox = sx / 2f, oy = sy / 2f;
    c.save();
    // Both loops run one cell past the width and height so rotated text near the right and bottom
    // edges is still drawn.
    for (float y = 0; y < getHeight() + sy; y += sy) {
      for (float x = 0; x < getWidth() + sx; x += sx) {
        c.save();
        c.rotate(-22f, x + ox, y + oy);
        c.drawText(text, x + ox, y + oy, strokePaint);
        c.drawText(text, x + ox, y + oy, fillPaint);
        c.restore();
      }
    }
    c.restore();
  }

  @Override public final boolean onTouchEvent(MotionEvent e) { return false; }
}
