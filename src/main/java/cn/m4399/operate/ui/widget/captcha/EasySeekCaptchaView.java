/*
 * Slider captcha view: ImageView draws the background with the gap, and onDraw draws the slider
 * bitmap on top, shifted right by offset. The caller sets startX, feeds finger positions to
 * moveTo, and reads getOffset on release. animateBack then slides the piece home over 300 ms
 * before its listener fires.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 滑块验证view */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EasySeekCaptchaView extends ImageView {

  private ValueAnimator animator = ValueAnimator.ofInt();
  private SeekBlocks blocks;
  private int offset;
  private int startX;
  private int width, height;

  public interface SlideEndListener {
    void onSlideEnd();
  }

  public EasySeekCaptchaView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public EasySeekCaptchaView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a =
        context.obtainStyledAttributes(
            attrs, new int[] {android.R.attr.layout_width, android.R.attr.layout_height});
    // Sizes come from the layout_width and layout_height attributes in pixels, or -1 when absent.
    width = a.getDimensionPixelSize(0, -1);
    height = a.getDimensionPixelSize(1, -1);
    a.recycle();

    animator.addUpdateListener(
        new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            offset = (Integer) animation.getAnimatedValue();
            invalidate();
          }
        });
    animator.setDuration(300);
  }

  /** 抬起手后的动画 */
  public void animateBack(final SlideEndListener listener) {
    // Listeners are removed before cancel, because cancelling a running animator calls
    // onAnimationEnd and would otherwise fire an earlier listener's onSlideEnd.
    animator.removeAllListeners();
    animator.cancel();
    animator.addListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            if (listener != null) {
              listener.onSlideEnd();
            }
          }
        });
    animator.setIntValues(offset, 0);
    animator.start();
  }

  /** 当手指移动时调用 */
  public void moveTo(int x) {
    if (x >= startX) {
      // Positions left of startX pin offset to 0, and the right end is capped at width - width/12;
      // with width 600 and startX 20, x = 580 is capped at 550, giving offset 530.
      x = (x <= width - width / 12 ? x : width - width / 12);
    } else {
      x = startX;
    }
    offset = x - startX;
    invalidate();
  }

  public int getH() {
    return height;
  }

  public int getOffset() {
    return offset;
  }

  public int getW() {
    return width;
  }

  @Override
  protected void onDetachedFromWindow() {
    animator.cancel();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // setBlocks must have been called first; the slider is drawn along the top edge.
    canvas.drawBitmap(blocks.slider, offset, 0, null);
  }

  /** 设置带缺口的图片 */
  public void setBlocks(SeekBlocks blocks) {
    if (this.blocks != null) {
      // The previous bitmaps are recycled before the new pair replaces them, and offset resets so
      // the slider starts at the left.
      this.blocks.slider.recycle();
      this.blocks.background.recycle();
    }
    setImageBitmap(blocks.background);
    this.blocks = blocks;
    offset = 0;
    invalidate();
  }

  public void setStartX(int startX) {
    this.startX = startX;
  }
}
