package cn.m4399.operate.account.login;

import android.content.res.ColorStateList;
import android.widget.TextView;

public final class ViewColors {
    private ViewColors() {
    }

    /**
     * The colour for links in the view: its link colour, or its text colour when it has none.
     */
    public static int getTextColor(TextView textView) {
        ColorStateList links = textView.getLinkTextColors();
        // getDefaultColor is the stateless colour, not the pressed or focused one.
        return links != null ? links.getDefaultColor() : textView.getCurrentTextColor();
    }
}
