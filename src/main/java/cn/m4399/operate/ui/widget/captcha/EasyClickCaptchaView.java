/*
 * Image view that lets the user tap up to four points on a captcha picture. Each tap adds a
 * numbered green marker drawn over the image in onDraw. The fourth tap converts all markers to a
 * 544 by 306 coordinate space and hands them to the listener. Further taps are ignored until
 * clearPoints empties the list and restarts numbering at 1.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/** 点击验证码自定义view */
public class EasyClickCaptchaView extends ImageView {

  private List<Mark> points = new ArrayList<>();
  private Paint paint = new Paint();
  private Listener listener;
  /**
   * Label for the next tapped marker; only touch input advances it, and a direct addPoint call
   * does not.
   */
  int pointIndex = 1;
  /**
   * Pixels per dp and per sp; field initializers run after the ImageView constructor, so
   * getResources is usable here.
   */
  final float dpUnit =
      TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
  final float spUnit =
      TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_SP, 1.0f, getResources().getDisplayMetrics());

  public EasyClickCaptchaView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public EasyClickCaptchaView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    paint.setTextSize(14.0f * spUnit);
    paint.setTextAlign(Paint.Align.CENTER);
  }

  public interface Listener {
    void onPointsSelected(List<Pair<Integer, Integer>> points);
  }

  /**
   * 添加一个标记
   *
   * @param x 图片所在点的x坐标
   * @param y 图片所在点的y坐标
   * @param index 标记的文字
   */
  public void addPoint(int x, int y, int index) {
    points.add(new Mark(x, y, index));
    invalidate();
  }

  /** 清除所有标记 */
  public void clearPoints() {
    points.clear();
    pointIndex = 1;
    invalidate();
  }

  /** 绘制一个标记 */
  private void drawPoint(Canvas canvas, int x, int y, int index) {
    paint.setColor(Color.WHITE);
    // A 10 dp white disc under an 8.5 dp green one leaves a 1.5 dp white ring.
    canvas.drawCircle(x, y, 10.0f * dpUnit, paint);
    paint.setColor(Color.parseColor("#54ba3d"));
    canvas.drawCircle(x, y, 8.5f * dpUnit, paint);
    paint.setColor(Color.WHITE);
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    // Ascent is negative and descent positive, so this centers the digit vertically on y; for
    // ascent -13 and descent 3 it gives y + 5.
    float baseline = y - (fontMetrics.ascent + fontMetrics.descent) / 2;
    canvas.drawText(index + "", x, baseline, paint);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    for (Mark point : points) {
      drawPoint(canvas, point.x, point.y, point.index);
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      if (points.size() >= 4) {
        return true;
      }
      System.out.println(event.getX() + "," + (int) event.getY());
      addPoint((int) event.getX(), (int) event.getY(), pointIndex++);

      // Fires once, on the fourth tap; if no listener is set at that moment, later taps are
      // refused and the points are never reported.
      if (points.size() == 4 && listener != null) {
        /*
         * 将坐标由实际坐标转换为服务器的像素尺寸（544 * 306）。*/
        List<Pair<Integer, Integer>> list = new ArrayList<>();
        for (Mark point : points) {
          // Integer scaling truncates: on a 1088 by 612 view, a tap at (200, 306) becomes (100,
          // 153).
          int x = point.x * 544 / getWidth();
          int y = point.y * 306 / getHeight();
          list.add(new Pair<>(x, y));
        }
        listener.onPointsSelected(list);
      }
    }
    return true;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  static class Mark {
    int x;
    int y;
    int index;

    Mark(int x, int y, int index) {
      this.x = x;
      this.y = y;
      this.index = index;
    }
  }
}
