/*
 * Stand-in for the ad union SDK (com.mob4399.adunion), which can't be had here. It serves no
 * ads: it shows a plain placeholder for each placement and calls its listeners as the ad SDK would.
 */
package com.mob4399.adunion;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The stand-in's plain ad view: the ad's text (a click on it is the ad's click) and a close button. */
class AdPlaceholder {
    static final int AD_COLOR = Color.rgb(0x30, 0x5c, 0x99);
    static final int CLOSE_COLOR = Color.rgb(0x55, 0x55, 0x55);

    static LinearLayout create(Context context, String text, View.OnClickListener onAd, View.OnClickListener onClose) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(label(context, text, AD_COLOR, onAd));
        layout.addView(label(context, "关闭", CLOSE_COLOR, onClose));
        return layout;
    }

    private static TextView label(Context context, String text, int color, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 16, 24, 16);
        view.setOnClickListener(onClick);
        return view;
    }
}
