/*
 * Turns a prompt sentence into TextView text in which chosen substrings act as links. Each
 * LinkSpanSpec pairs a substring with a click listener. buildSpannable lays a ClickableSpan over
 * each substring. setLinkText then installs the text along with LinkMovementMethod, so taps reach
 * those spans.
 */
package cn.m4399.operate.control.onekey.wo;

import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.account.login.ViewColors;

class PrivacyLinkText {
    /**
     * The view that receives the text; its current text color also colors the link spans.
     */
    private final TextView textView;

    static class LinkSpanSpec {
        String text;
        View.OnClickListener listener;

        LinkSpanSpec(String text, View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }

    PrivacyLinkText(TextView textView) {
        this.textView = textView;
    }

    private SpannableStringBuilder buildSpannable(String text, LinkSpanSpec... specs) {
        SpannableStringBuilder ssb;
        try {
            ssb = new SpannableStringBuilder(text);
            for (LinkSpanSpec spec : specs) {
                // indexOf finds only the first occurrence. For text "Agree to Terms" and spec
                // "Terms", start is 9 and the span covers 9 to 14. An absent substring gives -1,
                // and setSpan then throws.
                final int start = text.indexOf(spec.text);
                ssb.setSpan(createClickableSpan(spec.listener),
                        start,
                        start + spec.text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The builder is rebuilt from the plain text, so any failure drops every link,
            // including spans already set for earlier specs.
            ssb = new SpannableStringBuilder(text);
        }

        return ssb;
    }

    static LinkSpanSpec createLinkSpan(String text, View.OnClickListener listener) {
        return new LinkSpanSpec(text, listener);
    }

    void setLinkText(String text, LinkSpanSpec... specs) {
        textView.setText(buildSpannable(text, specs));
        // Without this movement method, a ClickableSpan never receives taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Disable touching effect.
        textView.setHighlightColor(0);
    }

    private ClickableSpan createClickableSpan(final View.OnClickListener listener) {
        return new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                listener.onClick(widget);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Links have no underline and use the color ViewColors gives for this TextView, so
                // they are styled the same as the text around them.
                ds.setUnderlineText(false);
                ds.setColor(ViewColors.getTextColor(textView));
            }
        };
    }
}
