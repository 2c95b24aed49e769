/*
 * Builds a dialog with no title and no cancel from back or outside taps, holding a message line
 * and a close view. The static show and showProgress create and display the dialog; showProgress
 * also makes the close view visible. The close view does nothing until setOnCloseListener gives it
 * a listener.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResUtil;

/**
 * Modal loading dialog: a spinner with a message, and a close button when shown through
 * {@link #showProgress(Context, String)}.
 */
public class FtnnProgressDialog extends Dialog {
    private final TextView messageView;
    private final View closeView;

    public FtnnProgressDialog(Context context) {
        // Starts with no message, so the message line is hidden.
        this(context, null);
    }

    public FtnnProgressDialog(Context context, String message) {
        super(context);
        // Must come before setContentView, since Android rejects window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResUtil.getLayoutId("m4399_ope_progress_dialog"));
        // Back and outside taps do not dismiss the dialog; only code or a close listener that
        // dismisses it can.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        messageView = findViewById(ResUtil.getId("m4399_ope_progress_message"));
        closeView = findViewById(ResUtil.getId("m4399_ope_progress_close"));
        // A null message hides the text view with GONE; any other message shows it.
        setMessage(message);
    }

    public static FtnnProgressDialog show(Context context, String message) {
        FtnnProgressDialog dialog = new FtnnProgressDialog(context, message);
        dialog.show();
        return dialog;
    }

    /**
     * Shows the dialog with its close button; the button runs the listener set by
     * {@link #setOnCloseListener(View.OnClickListener)}.
     */
    public static FtnnProgressDialog showProgress(Context context, String message) {
        FtnnProgressDialog dialog = new FtnnProgressDialog(context, message);
        // Only this factory makes the close view visible, and it does so before the dialog is
        // shown.
        dialog.closeView.setVisibility(View.VISIBLE);
        dialog.show();
        return dialog;
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        // Without a listener set here, tapping the close view does nothing.
        closeView.setOnClickListener(listener);
    }

    public void showWithMessage(String message) {
        // Updates the message before showing, so one dialog can be reused with new text.
        setMessage(message);
        show();
    }

    private void setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }
}
