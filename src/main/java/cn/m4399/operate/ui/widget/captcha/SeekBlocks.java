package cn.m4399.operate.ui.widget.captcha;

import android.graphics.Bitmap;

/** The two images of a slider captcha: the piece that slides and the picture with its gap. */
public class SeekBlocks {
    public final Bitmap slider;
    public final Bitmap background;

    /**
     * Both bitmaps are kept as given, not copied or recycled here.
     */
    public SeekBlocks(Bitmap slider, Bitmap background) {
        this.slider = slider;
        this.background = background;
    }
}
