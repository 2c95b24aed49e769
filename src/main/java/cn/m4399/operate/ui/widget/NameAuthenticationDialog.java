/*
 * A real-name verification dialog. onCreate fills its texts from the given NameAuthText and
 * pre-fills any existing name and id number. When a name is present it uses the "update" wording
 * instead of "add". OK trims both fields and requires both to be filled. An id that isUnderAge
 * judges under 18 first loads the under-age text, then swaps this dialog for an UnderAgeDialog
 * that gets the same controller and listener. Any other id is submitted straight away. When
 * verification is required, back and outside touches can't close the dialog and the cancel button
 * is hidden.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.NameAuthController;
import cn.m4399.operate.nameauth.NameAuthText;
import cn.m4399.operate.nameauth.UnderAgeLoader;
import cn.m4399.operate.nameauth.UnderAgeText;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.ResUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 实名认证弹框：输入姓名和身份证号并提交；未成年身份先经未成年人提示
 */
public class NameAuthenticationDialog extends Dialog {
    private final Context context;
    private final boolean nameAuthRequired;
    private final OperateCenter.NameAuthSuccessListener listener;
    private final String realName;
    private final String idCard;
    private final NameAuthText text;
    private final NameAuthController controller = new NameAuthController();
    private EditText nameEdit;
    private EditText idCardEdit;

    public NameAuthenticationDialog(Context context, boolean nameAuthRequired,
                                    OperateCenter.NameAuthSuccessListener listener,
                                    String realName, String idCard, NameAuthText text) {
        super(context, ResUtil.getStyleId("m4399ActivityTheme"));
        this.context = context;
        this.nameAuthRequired = nameAuthRequired;
        this.listener = listener;
        this.realName = realName;
        this.idCard = idCard;
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayoutId("m4399_ope_dialog_name_auth"));
        // When verification is required, the back key can't close the dialog, so onCancel can only
        // fire when verification is optional.
        setCancelable(!nameAuthRequired);
        setCanceledOnTouchOutside(false);

        // 已有实名信息时为修改，否则为新增
        boolean update = !TextUtils.isEmpty(realName);
        ((TextView) findViewById(ResUtil.getId("m4399_ope_id_tv_name_auth_title"))).setText(text.getTitle());
        ((TextView) findViewById(ResUtil.getId("m4399_ope_id_tv_name_auth_law"))).setText(text.getLawContent());
        ((TextView) findViewById(ResUtil.getId("m4399_ope_id_tv_label_name"))).setText(text.getLabelName());
        ((TextView) findViewById(ResUtil.getId("m4399_ope_id_tv_label_idcard"))).setText(text.getLabelIdcard());
        NameAuthText.TipsText demo = text.getDemoTips();
        ((TextView) findViewById(ResUtil.getId("m4399_ope_id_tv_demo_tips"))).setText(update ? demo.getUpdate() : demo.getAdd());
        nameEdit = findViewById(ResUtil.getId("m4399_ope_id_et_name"));
        nameEdit.setHint(update ? text.getInputNamePlaceholder().getUpdate() : text.getInputNamePlaceholder().getAdd());
        nameEdit.setText(realName);
        idCardEdit = findViewById(ResUtil.getId("m4399_ope_id_et_idcard"));
        idCardEdit.setHint(update ? text.getInputIdcardPlaceholder().getUpdate() : text.getInputIdcardPlaceholder().getAdd());
        idCardEdit.setText(idCard);

        // The back key and the cancel button both go through cancel(), so the listener hears
        // onCancel from either one.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        Button cancel = findViewById(ResUtil.getId("m4399_ope_id_btn_name_auth_cancel"));
        cancel.setText(text.getBtnCancel().getName());
        cancel.setVisibility(nameAuthRequired ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        Button ok = findViewById(ResUtil.getId("m4399_ope_id_btn_name_auth_ok"));
        ok.setText(text.getBtnOk().getName());
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit(nameEdit.getText().toString().trim(), idCardEdit.getText().toString().trim());
            }
        });
    }

    private void onSubmit(final String name, final String idNo) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idNo)) {
            ToastUtil.show(context, ResUtil.getString("m4399_ope_name_auth_empty"));
            return;
        }
        if (!isUnderAge(idNo)) {
            submit(name, idNo);
            return;
        }
        // If no text comes back, nothing happens and this dialog stays open for another try.
        UnderAgeLoader.fetchText("under-age", new UnderAgeLoader.UnderAgeCallback() {
            @Override
            public void onLoaded(UnderAgeText underAgeText) {
                // This dialog closes before the under-age one shows, so the two never stack.
                dismiss();
                new UnderAgeDialog(context, nameAuthRequired, controller, listener, name, idNo, text, underAgeText).show();
            }

            @Override
            public void onEmpty() {
            }
        });
    }

    private void submit(String name, String idNo) {
        // The progress dialog is dismissed on either result from the controller.
        final FtnnProgressDialog progress = new FtnnProgressDialog(context);
        progress.showWithMessage(ResUtil.getString("m4399_rec_on_processing"));
        controller.submit(this, name, idNo, new NameAuthController.SubmitCallback() {
            @Override
            public void onResult(boolean result, String message) {
                progress.dismiss();
                // A failure shows the controller's message. A success passes the account's id card
                // state to the listener.
                if (!result) {
                    ToastUtil.show(context, message);
                } else if (listener != null) {
                    listener.onAuthSuccess(SdkContext.getInstance().getAccount().getIdcardState());
                }
            }
        });
    }

    /** An 18-digit id number carries the birth date at 7-14; under 18 years old today is under age. */
    static boolean isUnderAge(String idNo) {
        // Any id whose length is not 18 is treated as not under age.
        if (idNo.length() != 18) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Strict parsing rejects impossible digits such as month 13 or day 32. Such an id then
        // counts as not under age.
        format.setLenient(false);
        Calendar adult = Calendar.getInstance();
        try {
            // substring(6, 14) takes the eight characters after the first six as yyyyMMdd.
            adult.setTime(format.parse(idNo.substring(6, 14)));
        } catch (ParseException e) {
            return false;
        }
        // Adding 18 years gives the 18th birthday, and a birthday still in the future means under
        // age. On the birthday itself the parsed time is midnight, which is already past, so the
        // holder counts as an adult.
        adult.add(Calendar.YEAR, 18);
        return adult.after(Calendar.getInstance());
    }
}
