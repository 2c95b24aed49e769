/*
 * Full-screen age-suitability notice shown around real-name verification, with its texts taken
 * from UnderAgeText. It keeps the name and ID number already entered so it can either submit them
 * through NameAuthController or pass them to a new NameAuthenticationDialog. The back key and the
 * confirm button both close this notice and open the verification dialog. The cancel button
 * submits the stored details and reports the outcome to the success listener. initViews runs after
 * setContentView in onCreate because it looks up views in that layout.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.NameAuthController;
import cn.m4399.operate.nameauth.NameAuthText;
import cn.m4399.operate.nameauth.UnderAgeText;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.ResUtil;

/**
 * 未成年人适龄提示
 */
public class UnderAgeDialog extends Dialog {
    private Context context;
    private NameAuthText authInfo;
    private UnderAgeText dialogTexts;
    private String realName, idCard;
    private NameAuthController authController;
    private OperateCenter.NameAuthSuccessListener authSuccessListener;
    private NameAuthenticationDialog nameAuthDialog;
    // 是否要求实名认证
    private boolean nameAuthRequired;
    // 是否二级弹框，二级弹框会登记到弹框管理中
    private boolean secondLevel;

    /**
     * Package-private; it only stores its arguments, since views are built in onCreate.
     * secondLevel starts as false.
     */
    UnderAgeDialog(@NonNull Context context, boolean nameAuthRequired, NameAuthController controller,
                   OperateCenter.NameAuthSuccessListener listener, String realName, String idCard, NameAuthText fields, UnderAgeText texts) {
        super(context, ResUtil.getStyleId("m4399ActivityTheme"));
        this.context = context;
        this.nameAuthRequired = nameAuthRequired;
        this.authController = controller;
        this.authSuccessListener = listener;
        this.realName = realName;
        this.idCard = idCard;
        this.authInfo = fields;
        this.dialogTexts = texts;
        secondLevel = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside does not close the notice, so the user has to use a button or the back
        // key.
        setCanceledOnTouchOutside(false);
        setContentView(ResUtil.getLayoutId("m4399_ope_dialog_under_age"));

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back dismisses the notice. When a context and a listener are present and no verification
        // dialog is already showing, it opens a new one with the same details. True is returned
        // for every back press, so the default handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            // 返回处理
            if (context != null && authSuccessListener != null) {
                if (nameAuthDialog == null || !nameAuthDialog.isShowing()) {
                    nameAuthDialog = new NameAuthenticationDialog(context, nameAuthRequired, authSuccessListener, realName, idCard, authInfo);
                    // When secondLevel is true, the new dialog is registered with the dialog
                    // manager under "second_level_dialog"; the confirm path below does not
                    // register it.
                    if (secondLevel) {
                        SdkContext.getInstance().getDialogManager().register("second_level_dialog", nameAuthDialog);
                    }
                    nameAuthDialog.show();
                }
            }
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void initViews() {
        final AlignTextView titleView = findViewById(ResUtil.getId("m4399_ope_id_tv_tip_title"));
        final AlignTextView contentView = findViewById(ResUtil.getId("m4399_ope_id_tv_tip_content"));
        // The title is black with line space 6 and size 16. getTitle and getContent must be
        // non-null, because isEmpty is called on them.
        styleTipView(titleView,
                ResUtil.getColorId("m4399_rec_color_black_333333"),
                6, 16, dialogTexts.getTitle().isEmpty() ? "" : dialogTexts.getTitle());
        // An empty content string hides its view completely instead of leaving a blank area.
        contentView.setVisibility(dialogTexts.getContent().isEmpty() ? View.GONE : View.VISIBLE);
        styleTipView(contentView,
                ResUtil.getColorId("m4399_ope_bind_label_gray"),
                3, 14, dialogTexts.getContent().isEmpty() ? "" : dialogTexts.getContent());

        TextView cancel = findViewById(ResUtil.getId("id_bind_cancel"));
        cancel.setText(dialogTexts.getCancelButton().getName());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap does nothing unless a controller, a name and an ID number are all present,
                // and the notice then stays open.
                if (authController == null || TextUtils.isEmpty(realName) || TextUtils.isEmpty(idCard)) {
                    return;
                }

                // A progress dialog covers the request and is closed first in the callback,
                // whatever the result.
                final FtnnProgressDialog ftDialog = new FtnnProgressDialog(context);
                ftDialog.showWithMessage(ResUtil.getString("m4399_rec_on_processing"));
                authController.submit(UnderAgeDialog.this, realName, idCard, new NameAuthController.SubmitCallback() {
                    @Override
                    public void onResult(boolean result, String message) {
                        ftDialog.dismiss();
                        if (result) {
                            // 提交成功
                            if (authSuccessListener != null) {
                                // Reports the account's ID-card state as read when the callback
                                // runs.
                                authSuccessListener.onAuthSuccess(SdkContext.getInstance().getAccount().getIdcardState());
                            }

                        } else {
                            // 提交失败，按取消处理
                            if (authSuccessListener != null) {
                                // A failed submission is reported as a cancel, and its message is
                                // shown as a toast through the application context.
                                authSuccessListener.onCancel();
                            }

                            ToastUtil.show(SdkContext.getInstance().getAppContext(), message);
                        }

                        // The notice closes after either outcome.
                        dismiss();
                    }
                });
            }
        });

        TextView submit = findViewById(ResUtil.getId("id_bind_submit"));
        submit.setText(dialogTexts.getConfirmButton().getName());
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm opens the verification dialog under the same conditions as back, and
                // dismisses the notice even when no dialog is opened.
                if (context != null && authSuccessListener != null) {
                    if (nameAuthDialog == null || !nameAuthDialog.isShowing()) {
                        nameAuthDialog = new NameAuthenticationDialog(context, nameAuthRequired, authSuccessListener, realName, idCard, authInfo);
                        nameAuthDialog.show();
                    }
                }
                dismiss();
            }
        });
    }

    private void styleTipView(AlignTextView view, int id, int v_space, int size, String content) {
        // The colour is resolved through the application context rather than this dialog's
        // context; v_space and size go straight to AlignTextView.
        view.setContentColor(SdkContext.getInstance().getAppContext().getResources().getColor(id));
        view.setLineSpace(v_space);
        view.setFontSize(size);
        view.setContent(content);
    }
}
