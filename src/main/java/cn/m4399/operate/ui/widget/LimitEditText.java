package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The input whose length and characters CommonEditView's watcher limits. */
public class LimitEditText extends EditText {

    /**
     * Adds no behaviour of its own to EditText.
     */
    public LimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
