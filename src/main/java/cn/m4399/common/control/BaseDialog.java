/*
 * Builds a title-less dialog from a single layout resource whose parts are found by name through
 * ResUtil. The Builder only stores values. create inflates the layout and fills or hides the
 * title, message, custom content area and the two buttons. It then applies the cancel rules, the
 * dismiss listener and the window size. The custom view is moved rather than copied, so creating
 * twice from one builder leaves the view only in the latest dialog.
 */
package cn.m4399.common.control;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResUtil;

/**
 * Dialog with an optional title, message, custom view and up to two buttons, built by
 * {@link Builder}. Parts left unset are hidden.
 */
public class BaseDialog extends Dialog {

    /**
     * Instances come from Builder.create, which passes the builder's style; this is 0 if setStyle
     * was never called, and Dialog treats 0 as its default theme.
     */
    protected BaseDialog(Context context, int style) {
        super(context, style);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private boolean cancelOnTouchOutside;
        private String message;
        private View view;
        private Pair<Integer, Integer> layoutSize;
        /**
         * The dialog is cancelable by default. This value also gates the outside-touch setting in
         * create.
         */
        private boolean cancelable = true;
        private int style;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private String negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            // The one-argument form means touches outside the dialog cannot cancel it.
            return setTitle(title, false);
        }

        /**
         * @param touchOutside whether a touch outside the dialog cancels it
         */
        public Builder setTitle(String title, boolean touchOutside) {
            this.title = title;
            this.cancelOnTouchOutside = touchOutside;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setContentView(View view) {
            // Same as setView; both fill the custom content area.
            return setView(view);
        }

        /**
         * Window width and height, as pixels or ViewGroup.LayoutParams constants.
         */
        public Builder setLayoutSize(Pair<Integer, Integer> size) {
            this.layoutSize = size;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public BaseDialog create() {
            final BaseDialog dialog = new BaseDialog(context, style);
            // The title feature must be dropped before setContentView. The layout's own title text
            // replaces the window title bar.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResUtil.getLayoutId("m4399_ope_base_dialog"));
            showText(dialog, "m4399_ope_base_dialog_title", title);
            showText(dialog, "m4399_ope_base_dialog_message", message);
            FrameLayout content = dialog.findViewById(ResUtil.getId("m4399_ope_base_dialog_content"));
            if (view != null) {
                // A view already attached elsewhere is detached first, because addView throws when
                // the child already has a parent.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                content.addView(view);
            } else {
                // Without a custom view, the content frame is hidden so it takes no space.
                content.setVisibility(View.GONE);
            }
            // A button is shown only when its text is non-null, so an empty string still shows a
            // button. Title and message behave differently: they hide on empty text too.
            boolean hasPositive = bindButton(dialog, "m4399_ope_base_dialog_positive", positiveText,
                    positiveListener, DialogInterface.BUTTON_POSITIVE);
            boolean hasNegative = bindButton(dialog, "m4399_ope_base_dialog_negative", negativeText,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);
            // With neither button, the whole button row is hidden.
            if (!hasPositive && !hasNegative) {
                dialog.findViewById(ResUtil.getId("m4399_ope_base_dialog_buttons")).setVisibility(View.GONE);
            }
            dialog.setCancelable(cancelable);
            // Outside touches cancel only when the dialog is cancelable and setTitle asked for it.
            // For example, setCancelable(false) together with setTitle(t, true) gives false.
            dialog.setCanceledOnTouchOutside(cancelable && cancelOnTouchOutside);
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            // The size is applied only when a window exists; first is the width and second the
            // height.
            if (layoutSize != null && dialog.getWindow() != null) {
                dialog.getWindow().setLayout(layoutSize.first, layoutSize.second);
            }
            return dialog;
        }

        private static void showText(Dialog dialog, String id, String text) {
            TextView tv = dialog.findViewById(ResUtil.getId(id));
            // Null and empty text both hide the view.
            if (TextUtils.isEmpty(text)) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setText(text);
            }
        }

        private static boolean bindButton(final Dialog dialog, String id, String text,
                                          final DialogInterface.OnClickListener listener, final int which) {
            Button button = dialog.findViewById(ResUtil.getId(id));
            if (text == null) {
                button.setVisibility(View.GONE);
                return false;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a listener, the click goes to it and the dialog stays open unless the
                    // listener dismisses it; without one, the button only dismisses the dialog.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return true;
        }
    }
}
