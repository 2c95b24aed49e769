/*
 * Asks for privacy consent when login is tapped with the privacy box unchecked. Subclasses supply
 * the confirm action and the two agreement-opening actions. The layout comes from the current
 * provider's LoginUiModel. The text carries two links, one for the Unicom agreement and one for
 * the platform agreement. Cancel only dismisses; confirm runs onConfirm and then dismisses.
 */
package cn.m4399.operate.control.onekey.wo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.account.login.LoginManager;
import cn.m4399.operate.control.onekey.api.LoginUiModel;
import cn.m4399.recharge.utils.common.ResUtil;

abstract class WoPrivacyDialog extends Dialog {

    abstract void onConfirm();

    abstract void onOpenUnicomProtocol();

    abstract void onOpenPlatformProtocol();

    WoPrivacyDialog(@NonNull Context context) {
        // The dialog style is resolved by resource name.
        super(context, ResUtil.getStyle("CtAuthDialog"));
    }

    private String formatString(int format, Object... args) {
        return getContext().getString(format, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the current LoginImpl to be WoLoginProvider with its UI model set, which
        // happens before WoLoginActivity opens.
        final LoginUiModel loginUiModel = ((WoLoginProvider) LoginManager.getInstance().getCurrentImpl()).getLoginUiModel();
        setContentView(loginUiModel.privacyConfirmDialogLayout());

        findViewById(ResUtil.getId("ct_account_dialog_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WoPrivacyDialog.this.dismiss();
            }
        });
        findViewById(ResUtil.getId("ct_account_dialog_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirm runs before dismiss; in WoLoginActivity it starts the token request.
                onConfirm();
                WoPrivacyDialog.this.dismiss();
            }
        });

        TextView tvPrivacy = findViewById(ResUtil.getId("ct_account_dialog_privacy"));
        PrivacyLinkText privacyLinkText = new PrivacyLinkText(tvPrivacy);
        String linkUnicom = ResUtil.getString("unicom_link_privacy_name");
        String linkAgreement = ResUtil.getString("m4399_ope_quick_auth_agreement");

        // Both names must appear in the formatted text. If either is missing, PrivacyLinkText
        // shows the text with no links at all.
        privacyLinkText.setLinkText(formatString(ResUtil.getStringId("al_two_formatter_privacy_prompt"), linkUnicom, linkAgreement),
                PrivacyLinkText.createLinkSpan(linkUnicom, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOpenUnicomProtocol();
                    }
                }), PrivacyLinkText.createLinkSpan(linkAgreement, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenPlatformProtocol();
            }
        }));
    }
}
