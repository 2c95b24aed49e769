/*
 * A horizontal bar with a left text that takes the remaining width and a right text sized to its
 * content. Both clicks go through this view's onClick to a single listener. initStyle applies
 * padding and colours from the SDK's resources and is a separate call, so a bar that skips it
 * keeps default styling.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResUtil;

/** A page's navigation bar: a left (back) and a right button, reported to its listener. */
public class CommonNavView extends LinearLayout implements View.OnClickListener {

    public interface INavListener {
        void onLeftClick();

        void onRightClick();
    }

    private final TextView leftView;
    private final TextView rightView;
    private INavListener listener;

    public CommonNavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        leftView = new TextView(context);
        rightView = new TextView(context);
        // Zero width with weight 1 lets the left view fill all the space the right one leaves.
        addView(leftView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(rightView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        leftView.setOnClickListener(this);
        rightView.setOnClickListener(this);
    }

    public void initStyle() {
        int padding = ResUtil.dpToPx(12.0F);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(ResUtil.getColor("m4399_ope_nav_bg"));
        leftView.setTextColor(ResUtil.getColor("m4399_ope_nav_text"));
        rightView.setTextColor(ResUtil.getColor("m4399_ope_nav_text"));
    }

    public void setLeftText(String text) {
        leftView.setText(text);
    }

    public void setINavListener(INavListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before a listener is set are dropped.
        if (listener == null) {
            return;
        }
        if (v == leftView) {
            listener.onLeftClick();
        } else {
            listener.onRightClick();
        }
    }
}
