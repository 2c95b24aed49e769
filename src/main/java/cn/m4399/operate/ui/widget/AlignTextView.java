/*
 * A TextView that justifies lines word by word on API 26 and up. It offers small setters so
 * callers can set its text, colour, extra line spacing and size in sp from code. Each paired
 * setter is an alias of the other.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view whose lines are justified to both edges, styled by its callers in code.
 */
public class AlignTextView extends TextView {

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Earlier versions keep the default, unjustified layout.
        if (Build.VERSION.SDK_INT >= 26) {
            setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
        }
    }

    public void setContent(String content) {
        setText(content);
    }

    public void setContentColor(int color) {
        setTextColor(color);
    }

    public void setColor(int color) {
        setContentColor(color);
    }

    /** Extra space between lines, in pixels. */
    public void setLineSpace(float extra) {
        // A multiplier of 1.0 keeps the font's normal line height and only adds the extra pixels.
        setLineSpacing(extra, 1.0F);
    }

    public void setLineSpacing(float extra) {
        setLineSpace(extra);
    }

    public void setFontSize(int sp) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public void setTextSizeSp(int sp) {
        setFontSize(sp);
    }
}
