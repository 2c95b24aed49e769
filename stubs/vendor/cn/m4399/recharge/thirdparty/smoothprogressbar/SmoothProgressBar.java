/*
 * Stand-in for the SmoothProgressBar library's view (its served package is an aar whose own
 * resources this build doesn't merge). It is a plain indeterminate ProgressBar; the SDK uses only
 * ProgressBar's members.
 */
package cn.m4399.recharge.thirdparty.smoothprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SmoothProgressBar extends ProgressBar {

    public SmoothProgressBar(Context context) {
        super(context);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
