/*
 * Builds and shows a two-button alert dialog whose text, buttons, layout and theme come from a
 * BuildParams object. A Builder collects the settings, fills in a default theme and layout in
 * create(), and hands the same BuildParams instance to a dialog that it creates at most once. When
 * the dialog is created, onCreate inflates the layout and looks up a fixed set of view ids, and
 * applyParams then wires the title, button texts and click listeners from the shared params.
 * startLoading and stopLoading toggle a progress bar and the cancel button, and they only work
 * after onCreate has looked up the views.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResUtil;

public class CommonAlertDialog extends AlertDialog {
    private ProgressBar progressBar;
    private LinearLayout sureView;
    private TextView sureTextView;
    private TextView cancelView;
    private TextView titleView;
    private View centerLine;
    /**
     * This is the same object the Builder keeps filling, so setter calls made after onCreate has
     * run are not reflected in the views.
     */
    protected BuildParams params;

    public CommonAlertDialog(Context context, BuildParams params) {
        super(context, params.themeId);
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any custom layout must contain views with all the ids looked up below, because
        // applyParams uses the title, both buttons and the center line without null checks.
        setContentView(params.layoutId);
        titleView = findViewById(ResUtil.getId("alert_title"));
        sureTextView = findViewById(ResUtil.getId("alert_sure_tv"));
        cancelView = findViewById(ResUtil.getId("alert_cancel"));
        sureView = findViewById(ResUtil.getId("alert_sure"));
        progressBar = findViewById(ResUtil.getId("alert_loading"));
        centerLine = findViewById(ResUtil.getId("center_line"));
        applyParams();
    }

    public void stopLoading() {
        cancelView.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Locks the cancel button while the progress bar is visible; calling it before the dialog is
     * created fails because the views are still unassigned.
     */
    public void startLoading() {
        cancelView.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void applyParams() {
        // An extra button inside a custom layout gets its listener only when both an id and a
        // listener were set; the default id 0 means there is none.
        if (params.buttonId != 0 && params.buttonListener != null) {
            findViewById(params.buttonId).setOnClickListener(params.buttonListener);
        }

        if (!TextUtils.isEmpty(params.title)) {
            titleView.setText(params.title);
        }

        // With no cancel text, the cancel button and divider are hidden and the sure button takes
        // the single-button background; the same happens the other way round below, so with
        // neither text both buttons are hidden.
        if (!TextUtils.isEmpty(params.cancelText)) {
            cancelView.setText(params.cancelText);
            if (params.cancelListener != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clickability is turned off during the callback and restored after it.
                        // The listener gets 0 here and 1 for the sure button, not the
                        // DialogInterface.BUTTON_ constants, and the dialog is not dismissed
                        // unless the listener does it.
                        CommonAlertDialog.this.cancelView.setClickable(false);
                        // While clickBlocked is true, a tap is swallowed without calling the
                        // listener.
                        if (!CommonAlertDialog.this.params.clickBlocked) {
                            CommonAlertDialog.this.params
                                    .cancelListener
                                    .onClick(CommonAlertDialog.this, 0);
                        }
                        CommonAlertDialog.this.cancelView.setClickable(true);
                    }
                });
            }
        } else {
            centerLine.setVisibility(View.GONE);
            cancelView.setVisibility(View.GONE);
            sureView.setBackgroundResource(ResUtil.getDrawable("m4399_ope_dialog_button_bg_single"));
        }

        if (!TextUtils.isEmpty(params.sureText)) {
            sureTextView.setText(params.sureText);
            if (params.sureListener != null) {
                sureView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonAlertDialog.this.sureView.setClickable(false);
                        if (!CommonAlertDialog.this.params.clickBlocked) {
                            CommonAlertDialog.this.params
                                    .sureListener
                                    .onClick(CommonAlertDialog.this, 1);
                        }
                        CommonAlertDialog.this.sureView.setClickable(true);
                    }
                });
            }
        } else {
            centerLine.setVisibility(View.GONE);
            sureView.setVisibility(View.GONE);
            cancelView.setBackgroundResource(ResUtil.getDrawable("m4399_ope_dialog_button_bg_single"));
        }

        // cancelable defaults to false, so unless it is set, neither an outside touch nor the back
        // key closes the dialog.
        setCanceledOnTouchOutside(params.cancelable);
        setCancelable(params.cancelable);
        // lineSpacing is extra spacing added on top of the font's own, so its default of 0 leaves
        // the title's spacing unchanged.
        titleView.setLineSpacing(params.lineSpacing, 1f);
    }

    /**
     * 父dialog构建参数
     *
     */
    protected static class BuildParams {
        public Context context;
        public CharSequence title;
        public boolean cancelable = false;
        public boolean clickBlocked = false;
        public View.OnClickListener buttonListener;
        public int buttonId;
        public CharSequence cancelText;
        public CharSequence sureText;
        public int layoutId;
        public int themeId;
        public DialogInterface.OnClickListener sureListener;
        public DialogInterface.OnClickListener cancelListener;
        public float lineSpacing;

        public BuildParams(Context context) {
            this.context = context;
        }

        @Override
        public String toString() {
            return "BuildParams ]";
        }
    }

    /**
     * dialog构造类
     *
     */
    public static class Builder {
        private CommonAlertDialog dialog;
        BuildParams params;

        public Builder(Context context) {
            // Only an Activity context is accepted; any other Context throws immediately.
            if (!(context instanceof Activity)) {
                throw new IllegalArgumentException("Only Activit "
                        + "context can be used to create CommonAlertDialog");
            }
            params = new BuildParams(context);
        }

        public CommonAlertDialog create() {
            // A theme or layout id of 0 or less counts as unset and is replaced by the bundled
            // default style or layout.
            if (this.params.themeId <= 0) {
                this.params.themeId = ResUtil.getStyle("m4399ActivityTheme");
            }
            if (this.params.layoutId <= 0) {
                this.params.layoutId = ResUtil.getLayout("m4399_ope_common_alert_dialog");
            }
            return buildDialog();
        }

        /**
         * 设置自定义布局Id
         */
        public Builder setLayoutId(int id) {
            params.layoutId = id;
            return this;
        }

        /**
         * 设置弹窗居中显示的内容
         *
         */
        public Builder setTitle(CharSequence title) {
            params.title = title;
            return this;
        }

        /**
         * 设置是否能点击对话框外关闭对话框
         */
        public Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public Builder setThemeId(int themeId) {
            params.themeId = themeId;
            return this;
        }

        public Builder setSureButton(CharSequence text,
                                     DialogInterface.OnClickListener listener) {
            params.sureText = text;
            params.sureListener = listener;
            return this;
        }

        public Builder setLineSpacing(float lineSpacing) {
            params.lineSpacing = lineSpacing;
            return this;
        }

        /**
         * 设置布局内的按钮
         * @param buttonId 按钮的id
         * @param buttonListener 按钮事件监听器
         */
        public Builder setButtonListener(int buttonId, View.OnClickListener buttonListener) {
            params.buttonId = buttonId;
            params.buttonListener = buttonListener;
            return this;
        }

        public Builder setCancelButton(CharSequence text,
                                       DialogInterface.OnClickListener listener) {
            params.cancelText = text;
            params.cancelListener = listener;
            return this;
        }

        /**
         * 构建对话框，只创建一次
         */
        protected CommonAlertDialog buildDialog() {
            // Repeated create() calls return the first dialog; settings changed later still reach
            // it through the shared params, but only if onCreate has not run yet.
            if (dialog == null) {
                dialog = new CommonAlertDialog(params.context, params);
            }
            return dialog;
        }
    }
}
