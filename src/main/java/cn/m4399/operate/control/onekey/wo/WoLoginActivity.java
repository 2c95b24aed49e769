/*
 * Shows the Unicom one-key login screen. In initData it reads the masked phone number and access
 * code that WoLoginProvider put into the intent, and it takes the UI model and result callback
 * from the provider that LoginManager currently holds. Tapping login with the privacy box checked
 * requests a token from UniAccountHelper. Tapping it with the box unchecked opens WoPrivacyDialog,
 * whose confirm starts the same request. Return, back key, switch-login-way and the token reply
 * each report a Result to that callback before the screen finishes with the model's animations.
 */
package cn.m4399.operate.control.onekey.wo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Logger;
import cn.m4399.operate.account.core.Result;
import cn.m4399.operate.account.login.CarrierType;
import cn.m4399.operate.account.login.ErrorCodes;
import cn.m4399.operate.account.login.LoginManager;
import cn.m4399.operate.control.onekey.api.LoginUiModel;
import cn.m4399.recharge.utils.common.ResUtil;

import com.unicom.xiaowo.account.shield.ResultListener;
import com.unicom.xiaowo.account.shield.UniAccountHelper;

public class WoLoginActivity extends FragmentActivity {
    private String phoneNo;
    private String accessCode;
    private LoginUiModel loginUiModel;
    private Callback<String> loginListener;

    private void switchLoginWay() {
        if (loginListener != null) {
            // The result is reported and the screen finished only when a callback exists; with no
            // callback, the tap does nothing.
            loginListener.onResult(new Result<>(ErrorCodes.OTHER_LOGIN_WAY, false,
                    ResUtil.getStringId("unicom_message_80201")));
            finish();
        }
    }

    private void disableLoginButton() {
        // Disabling the button while the token request runs blocks a second request from repeat
        // taps; handleLoginResult enables it again.
        findViewById(ResUtil.getId("ct_account_login_btn")).setEnabled(false);
        findViewById(ResUtil.getId("ct_account_login_text")).setVisibility(View.GONE);
    }

    private void showPrivacyDialog() {
        new WoPrivacyDialog(this) {
            @Override
            void onConfirm() {
                startLogin();
            }

            @Override
            void onOpenPlatformProtocol() {
                openPrivacyPage(ResUtil.getStringId("m4399_login_privacy_protocol_4399"));
            }

            @Override
            void onOpenUnicomProtocol() {
                openPrivacyPage(ResUtil.getStringId("m4399_login_privacy_protocol_unicom"));
            }
        }.show();
    }

    @Override
    public void finish() {
        super.finish();
        // Uses loginUiModel without a null check, so this relies on initData having run in
        // onCreate before any finish.
        overridePendingTransition(loginUiModel.finishEnterAnimation(), loginUiModel.finishExitAnimation());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getLoginOrientation());
        // Must come before setContentView, because the layout id comes from the loginUiModel that
        // initData loads.
        initData();
        setContentView(loginUiModel.loginActivityLayout());
        setupViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so cancellation is reported once here and the
        // default back handling is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            notifyCancelLogin();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            phoneNo = intent
                    .getStringExtra("UnicomLoginActivity.KEY_DESENSITISED_PHONE_NO");
            accessCode = intent
                    .getStringExtra("UnicomLoginActivity.KEY_DESENSITISED_ACCESS_CODE");
        }
        if (TextUtils.isEmpty(phoneNo)) {
            // Without a phone number in the intent, a placeholder string from resources is shown
            // instead.
            phoneNo = ResUtil.getString("ct_account_label_desensitise_phone_no_default");
        }

        // The cast requires the current LoginImpl to be WoLoginProvider. Its UI model and callback
        // are set in startLoginActivity before this activity is started.
        final WoLoginProvider provider = (WoLoginProvider) LoginManager.getInstance().getCurrentImpl();
        loginUiModel = provider.getLoginUiModel();
        loginListener = provider.getLoginCallback();
    }

    private void setupViews() {
        bindClickListener(ResUtil.getId("ct_account_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancelLogin();
                finish();
            }
        });

        bindClickListener(ResUtil.getId("ct_account_other_login_way"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLoginWay();
            }
        });

        ImageView logo = findViewById(ResUtil.getId("ct_account_app_logo"));
        // An appLogo of 0 means none is configured. The layout's own drawable is then kept, and
        // only an empty logo falls back to the detected carrier's logo.
        if (loginUiModel.appLogo() != 0) {
            logo.setImageResource(loginUiModel.appLogo());
        } else if (logo.getDrawable() == null) {
            logo.setImageResource(CarrierType.detect().getLogoRes());
        }

        TextView viewPhoneNo = findViewById(ResUtil.getId("ct_account_insensitive_phone"));
        viewPhoneNo.setText(phoneNo);

        TextView viewBrand = findViewById(ResUtil.getId("ct_account_brand_view"));
        viewBrand.setText(ResUtil.getString("unicom_label_service_provider"));

        bindClickListener(ResUtil.getId("ct_account_login_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox privacyCheckBox = findViewById(ResUtil.getId("ct_auth_privacy_checkbox"));
                if (privacyCheckBox.isChecked()) {
                    startLogin();
                } else {
                    showPrivacyDialog();
                }
            }
        });

        TextView tvPrivacy = findViewById(ResUtil.getId("ct_auth_privacy_text"));
        PrivacyLinkText privacyLinkText = new PrivacyLinkText(tvPrivacy);
        String linkName = ResUtil.getString("unicom_link_privacy_name");
        // The link name is formatted into the prompt, then found again in the formatted text so
        // the span can be placed over it.
        privacyLinkText.setLinkText(getString(ResUtil.getStringId("al_formatter_privacy_prompt"), linkName),
                PrivacyLinkText.createLinkSpan(linkName, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPrivacyPage(ResUtil.getStringId("m4399_login_privacy_protocol_unicom"));
                    }
                }));

        // Add extend views.
        addExtendViews(loginUiModel.extendViewHolders());
    }

    private void notifyCancelLogin() {
        if (loginListener != null) {
            // Only reports USER_CANCELLED; each caller finishes the activity itself.
            loginListener.onResult(new Result<>(ErrorCodes.USER_CANCELLED, false,
                    ResUtil.getStringId("unicom_message_80200")));
        }
    }

    private void addExtendViews(LoginUiModel.ExtendViewHolder... holders) {
        // Accepts null or empty input, and skips holders whose view id is not in this layout.
        if (holders == null || holders.length <= 0) {
            return;
        }
        for (LoginUiModel.ExtendViewHolder holder : holders) {
            View view = findViewById(holder.view);
            if (view != null) {
                view.setOnClickListener(holder.listener);
            }
        }
    }

    private void openPrivacyPage(int privacyUrl) {
        Intent intent = new Intent(this, WoPrivacyContentActivity.class);
        // Passes a string resource id, not a URL; WoPrivacyContentActivity resolves it with
        // getString.
        intent.putExtra("WoPrivacyContentActivity.KEY_PRIVACY_URL", privacyUrl);
        startActivity(intent);
        overridePendingTransition(loginUiModel.startEnterAnimation(), loginUiModel.startExitAnimation());
    }

    private void startLogin() {
        disableLoginButton();

        // The access code comes from the pre-login result. The reply arrives in this listener
        // later, and the button stays disabled until then.
        UniAccountHelper.getInstance().getLoginToken(this, accessCode, new ResultListener() {
            @Override
            public void onResult(String json) {
                WoLoginResult result = WoLoginResult.parse(json);
                handleLoginResult(result);

                Logger.debug("====== 3.3 Login-Wo callback: %s", result.code == 0L);
                Logger.wtfIfEnabled("****** 3.3 Login-Wo callback: %s", result.code);
            }
        });
    }

    private void handleLoginResult(WoLoginResult loginResult) {
        // Restores the button and hides the loading view before the result is reported.
        findViewById(ResUtil.getId("ct_account_login_btn")).setEnabled(true);
        findViewById(ResUtil.getId("ct_account_login_text")).setVisibility(View.VISIBLE);
        ImageView loadingView = findViewById(ResUtil.getId("ct_account_login_loading"));
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);

        if (loginListener == null) {
            Toast.makeText(this, ResUtil.getString("m4399_login_error_no_login_listener"), Toast.LENGTH_SHORT).show();
        } else if (loginResult.code == 0L) {
            loginListener.onResult(new Result<String>(0L, true, "success", loginResult.accessToken));
        } else {
            // Every nonzero SDK code becomes LOGIN_FAILED with a generic message; the SDK code is
            // only logged.
            loginListener.onResult(new Result<String>(ErrorCodes.LOGIN_FAILED,
                    false, ResUtil.getStringId("m4399_login_error_normal"), ""));
        }
        // Reached on all three branches, so the screen always closes after the token reply.
        finish();
    }

    private void bindClickListener(int id, View.OnClickListener listener) {
        // Used without a null check, so the id must exist in the current layout.
        View view = findViewById(id);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(listener);
    }
}
