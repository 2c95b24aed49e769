/*
 * Non-cancelable dialog that shows a sync prompt built from a SyncUserInfo and reacts to two
 * clickable views. One path asks for confirmation through a CommonAlertDialog; on confirm, it
 * closes both dialogs and either calls the supplied confirm listener or runs the login flow with
 * the stored sync data. The other path calls SyncGameUserApi.syncGameUser with the uid and state
 * from that data, passing this dialog so a successful reply dismisses it. Views are bound in
 * onCreate, so mSyncUserInfo must be non-null before the dialog is shown.
 */
package cn.m4399.operate.control.syncuser;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.model.AccountData;
import cn.m4399.operate.control.accountcenter.LoginController;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.ui.widget.AlignTextView;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.recharge.utils.common.ResUtil;

import org.json.JSONObject;

public class SyncGameUserDialog extends Dialog implements View.OnClickListener {

    private SyncUserInfo mSyncUserInfo;
    private Activity mActivity;
    /**
     * Supplies the uid and state for the sync request and is parsed into the account on confirm;
     * it may be null.
     */
    private JSONObject mSyncData;
    /**
     * When non-null, it replaces the built-in login handling after the user confirms.
     */
    private DialogInterface.OnClickListener mConfirmListener;
    /**
     * Forwarded unchanged to syncGameUser; null there means a successful sync goes through
     * LoginController.
     */
    private SyncGameUserApi.SyncResultListener mSyncResultListener;

    public SyncGameUserDialog(
            Activity activity, JSONObject syncData, SyncUserInfo syncUserInfo,
            DialogInterface.OnClickListener confirmListener, SyncGameUserApi.SyncResultListener syncResultListener) {
        super(activity, ResUtil.getStyleId("m4399ActivityTheme"));
        mSyncUserInfo = syncUserInfo;
        mActivity = activity;
        mSyncData = syncData;
        mConfirmListener = confirmListener;
        mSyncResultListener = syncResultListener;
    }

    @Override
    public void onClick(View v) {
        // Confirmation branch: without a host activity, no alert is shown.
        if (v.getId() == ResUtil.getId("")) {

            if (mActivity == null) {
                return;
            }

            new CommonAlertDialog.Builder(mActivity)
                    .setTitle(ResUtil.getString(""))
                    .setSureButton(ResUtil.getString("m4399_ope_confirm"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes the alert first, then this sync dialog (the outer instance's
                            // dismiss).
                            dialog.dismiss();
                            dismiss();

                            if (mActivity == null) {
                                return;
                            }

                            if (mConfirmListener == null) {
                                AccountData data = SdkContext.getInstance().getAccount() == null ?
                                        new AccountData() : SdkContext.getInstance().getAccount();
                                // With no sync data, the login result is reported with null data
                                // and code 25. Otherwise, the data is parsed into the current or a
                                // fresh account and reported with code 16.
                                if (null == mSyncData) {
                                    LoginController.handleLoginResult(true, 25, null, mActivity);
                                } else {
                                    LoginController.handleLoginResult(true, 16, data.parse(mSyncData), mActivity);
                                }
                            } else {
                             mConfirmListener.onClick(dialog, which);
                            }

                        }
                    })
                    .setCancelButton(ResUtil.getString("m4399_rec_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel closes only the alert; the sync dialog stays open.
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else if (v.getId() == ResUtil.getId("")) {
            // Sync branch: a missing "uid" or "state" is sent as an empty string. Nothing happens
            // without both an activity and sync data.
            if (mActivity != null && mSyncData != null) {
                SyncGameUserApi.syncGameUser(mActivity, mSyncData.optString("uid", ""), mSyncData.optString("state", ""), this, mSyncResultListener);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with the next line, this stops back presses and outside taps from closing the
        // dialog. It then closes only through the click paths or a successful sync.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(ResUtil.getLayoutId("m4399_ope_dialog_sync_game_user"));

        // Must follow setContentView, because findViewById needs the inflated layout.
        bindViews();
    }

    private void bindViews() {
        ImageView closeIv = this.findViewById(ResUtil.getId(""));
        AlignTextView titleTv = this.findViewById(ResUtil.getId(""));
        AlignTextView tipTv = this.findViewById(ResUtil.getId(""));
        TextView userTv = this.findViewById(ResUtil.getId(""));
        TextView nickNameTv = this.findViewById(ResUtil.getId(""));
        TextView syncUserGameBtn = this.findViewById(ResUtil.getId(""));

        // The title uses dark text, line spacing 6 and 16sp; the tip below uses gray text, spacing
        // 3 and 14sp.
        setupTextView(titleTv, ResUtil.getColorId("m4399_rec_color_black_333333"), 6, 16, mSyncUserInfo.getTitle());
        setupTextView(tipTv, ResUtil.getColorId("m4399_ope_bind_label_gray"), 3, 14, mSyncUserInfo.getContent());
        // Account and nickname are rendered as HTML. fromJson defaults them to "", so they are
        // non-null once it has run.
        userTv.setText(Html.fromHtml(mSyncUserInfo.getAccount()));
        nickNameTv.setText(Html.fromHtml(mSyncUserInfo.getNickname()));
        // A missing ok button leaves the label empty while the click listener is still attached.
        syncUserGameBtn.setText(Html.fromHtml(mSyncUserInfo.getOkButton() == null ? "" : mSyncUserInfo.getOkButton().getName()));

        closeIv.setOnClickListener(this);
        syncUserGameBtn.setOnClickListener(this);
    }

    /**
     * The color id is resolved through the application context's resources, not the dialog's
     * context.
     */
    private void setupTextView(AlignTextView alignTextView, int color, int spacingExtra, int sp, String text) {
        alignTextView.setColor(SdkContext.getInstance().getAppContext()
                .getResources().getColor(color));
        alignTextView.setLineSpacing(spacingExtra);
        alignTextView.setTextSizeSp(sp);
        alignTextView.setContent(text);
    }

}
