/*
 * Builds the two configuration objects the CtAuth SDK needs to show its one-key login page.
 * createPageConfig names the layouts from the UI model, the view ids inside them, up to three
 * extra views and the activity transitions. createViewConfig inflates the login layout, and
 * applyDialogConfig inflates the dialog layout, without a parent and only to read sizes, colors
 * and text sizes from their views. From those values it sets the logo, the privacy prompt with its
 * link range and the dialog style. The carrier is detected lazily and cached, so the logo and both
 * privacy texts use the same value.
 */
package cn.m4399.operate.onekey.ct;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.m4399.operate.account.core.SdkContext;
import cn.m4399.operate.account.login.CarrierType;
import cn.m4399.operate.account.login.ViewColors;
import cn.m4399.operate.control.onekey.api.LoginUiModel;
import cn.m4399.recharge.utils.common.ResUtil;

/**
 * Building {@link AuthPageConfig} and {@link AuthViewConfig}.
 */
class CtAuthConfigFactory {
    /**
     * Used only to inflate layouts detached, as a source of view attributes; nothing it inflates
     * is shown.
     */
    private final LayoutInflater inflater;
    /**
     * Null until getOperatorType first runs, then reused by every later call on this factory.
     */
    private CarrierType operatorType;

    CtAuthConfigFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    AuthPageConfig createPageConfig(LoginUiModel uiModel) {
        // Layouts come from the UI model, but view ids are resolved by name through ResUtil, so
        // every layout the model returns must contain views with these names.
        final AuthPageConfig.Builder builder = new AuthPageConfig.Builder()
                // login activity view ids
                .setAuthActivityLayoutId(uiModel.loginActivityLayout())
                .setAuthActivityViewIds(
                        ResUtil.getId("ct_account_nav_return"),
                        ResUtil.getId("ct_account_insensitive_phone"),
                        ResUtil.getId("ct_account_brand_view"),
                        ResUtil.getId("ct_account_login_btn"),
                        ResUtil.getId("ct_account_login_loading"),
                        ResUtil.getId("ct_account_login_text"),
                        ResUtil.getId("ct_account_other_login_way"),
                        ResUtil.getId("ct_auth_privacy_checkbox"),
                        ResUtil.getId("ct_auth_privacy_text")
                )
                /* privacy confirm dialog */
                .setPrivacyDialogLayoutId(uiModel.privacyConfirmDialogLayout())
                .setPrivacyDialogViewIds(
                        ResUtil.getId("ct_account_dialog_privacy"),
                        ResUtil.getId("ct_account_dialog_cancel"),
                        ResUtil.getId("ct_account_dialog_confirm")
                )
                /* web view */
                .setWebviewActivityLayoutId(uiModel.privacyContentActivityLayout())
                .setWebviewActivityViewIds(
                        ResUtil.getId("ct_account_webview_return"),
                        ResUtil.getId("ct_account_progressbar_gradient"),
                        ResUtil.getId("ct_account_webview")
                );

        // Missing holders or entries simply leave the extra views unset.
        applyExtendViews(builder, uiModel);
        // transition anim
        builder.setStartActivityTransition(uiModel.startEnterAnimation(), uiModel.startExitAnimation())
                .setFinishActivityTransition(uiModel.finishEnterAnimation(), uiModel.finishExitAnimation());

        return builder.build();
    }

    /**
     * Build details about auth view configurations.
     *
     * @param uiModel The custom layout model.
     * @return {@link AuthViewConfig}
     */
    public AuthViewConfig createViewConfig(LoginUiModel uiModel) {
        // Inflated with a null parent: child views keep the layout params from their XML, which
        // applyLogo reads for the logo size.
        ViewGroup view = (ViewGroup) inflater.inflate(uiModel.loginActivityLayout(), null);
        AuthViewConfig.Builder builder = new AuthViewConfig.Builder();
        applyLogo(builder, uiModel, view);
        applyPrivacyText(builder, uiModel, view);
        applyDialogConfig(builder, uiModel);

        return builder.build();
    }

    /**
     * A nonzero model logo wins. Otherwise the carrier logo is used only when the layout's image
     * view has no drawable; when it has one, nothing is set and the layout's own image stays.
     * Width and height are passed as found, so they may be the negative MATCH_PARENT or
     * WRAP_CONTENT constants.
     */
    private void applyLogo(AuthViewConfig.Builder builder, LoginUiModel uiModel, ViewGroup loginView) {
        ImageView operatorView = loginView.findViewById(ResUtil.getId("ct_account_app_logo"));
        ViewGroup.LayoutParams params = operatorView.getLayoutParams();
        if (uiModel.appLogo() != 0) {
            builder.setLogoView(ResUtil.getId("ct_account_app_logo"), uiModel.appLogo(),
                    params.width, params.height, false, 0);
        } else if (operatorView.getDrawable() == null) {
            // Set the device operator's logo as default.
            builder.setLogoView(ResUtil.getId("ct_account_app_logo"),
                    getOperatorType().getLogoRes(), params.width, params.height, false, 0);
        }
    }

    private CarrierType getOperatorType() {
        if (operatorType == null) {
            operatorType = CarrierType.detect();
        }

        return operatorType;
    }

    /**
     * The link span is the carrier's service name formatted into a link phrase, and that span is
     * then formatted into the prompt. The fixed start of 5 matches the link only while the prompt
     * format places the span at that offset; for a 12-character span the link covers 5 to 17.
     */
    private void applyPrivacyText(AuthViewConfig.Builder builder, LoginUiModel uiModel,
                                  ViewGroup loginView) {
        //隐私栏
        String span = SdkContext.getString(ResUtil.loadString("ct_account_fmt_link_privacy_span"),
                SdkContext.getString(getOperatorType().getSpRes()));

        String operatorPrivacyText = SdkContext.getString(
                ResUtil.loadString("al_formatter_privacy_prompt"),
                span
        );

        final TextView operatorTextView = loginView.findViewById(ResUtil.getId("ct_auth_privacy_text"));
        // The link color comes from ViewColors.getTextColor, while the prompt body below uses the
        // view's current text color.
        int foreColor = ViewColors.getTextColor(operatorTextView);

        // Range of the operator privacy link in the prompt text.
        int start = 5;
        int end = start + span.length();
        builder.setPrivacyTextView(ResUtil.getId("ct_auth_privacy_text"), operatorPrivacyText,
                operatorTextView.getCurrentTextColor(), getTextSizeDp(operatorTextView))
                .setCtAccountPrivacyProtocolLink(start, end, foreColor);
    }

    /**
     * Array positions 0, 1 and 2 map to extend views 1, 2 and 3; a null entry is skipped and
     * entries past the third are ignored.
     */
    private void applyExtendViews(AuthPageConfig.Builder builder, LoginUiModel uiModel) {
        final LoginUiModel.ExtendViewHolder[] holders = uiModel.extendViewHolders();
        if (holders == null) {
            return;
        }
        LoginUiModel.ExtendViewHolder holder = getExtendViewHolder(holders, 0);
        if (holder != null) {
            builder.setExtendView1(holder.view, holder.listener);
        }
        holder = getExtendViewHolder(holders, 1);
        if (holder != null) {
            builder.setExtendView2(holder.view, holder.listener);
        }
        holder = getExtendViewHolder(holders, 2);
        if (holder != null) {
            builder.setExtendView3(holder.view, holder.listener);
        }
    }

    /**
     * The dialog prompt has two parts: the carrier span and the app agreement text. The dialog's
     * text size follows the confirm button and the prompt's text size follows the privacy text
     * view, both read from a detached inflate of the dialog layout. The carrier links use the
     * fixed range 5 to 18, while the agreement's range is searched for in the formatted text.
     */
    private void applyDialogConfig(AuthViewConfig.Builder builder, LoginUiModel uiModel) {
        String span = SdkContext.getString(ResUtil.loadString("ct_account_fmt_link_privacy_span"),
                SdkContext.getString(getOperatorType().getSpRes()));
        String private4399 = ResUtil.getString("m4399_ope_quick_auth_agreement");
        String operatorPrivacyText = SdkContext.getString(
                ResUtil.loadString("al_two_formatter_privacy_prompt"),
                span,
                private4399
        );

        final ViewGroup view = (ViewGroup) inflater.inflate(uiModel.privacyConfirmDialogLayout(), null);
        final TextView privacyTextView = view.findViewById(ResUtil.getId("ct_account_dialog_privacy"));

        int foreColor = ViewColors.getTextColor(privacyTextView);

        // Finds the app agreement text in the formatted prompt. If it is not found, agreementStart
        // is -1 and the range becomes -1 to length-1.
        int agreementStart = operatorPrivacyText.indexOf(private4399);
        // For example, an agreement text of 8 characters found at index 30 gives the range 30 to
        // 38.
        int agreementEnd = agreementStart + private4399.length();

        final TextView confirmTextView = view.findViewById(ResUtil.getId("ct_account_dialog_confirm"));
        builder.setDialogView(ResUtil.getId("ct_account_dialog_layout"),
                ResUtil.getDrawableId("ct_account_dialog_conner_bg"), foreColor, getTextSizeDp(confirmTextView))
                .setDialogPrivacyText(ResUtil.getId("ct_account_dialog_privacy"), operatorPrivacyText,
                        privacyTextView.getCurrentTextColor(), getTextSizeDp(privacyTextView))
                .setDialogCtAccountPrivacyProtocolLink(5, 18, foreColor)
                .setDialogCustomPrivacyProtocolLink(5, 18, foreColor,
                        SdkContext.getString(getOperatorType().getPrivacyRes()), span)
                .setDialogCustomPrivacyProtocolLink(agreementStart, agreementEnd, foreColor,
                        ResUtil.getString("m4399_login_privacy_protocol_4399"), span);
    }

    /**
     * Divides the pixel size by scaledDensity and rounds half up: 42 px at 3.0 gives 14.5,
     * truncated to 14; 45 px at 2.75 gives about 16.86, truncated to 16.
     */
    private int getTextSizeDp(TextView textView) {
        float scaleDensity = SdkContext.getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (textView.getTextSize() / scaleDensity + 0.5f);
    }

    private LoginUiModel.ExtendViewHolder getExtendViewHolder(final LoginUiModel.ExtendViewHolder[] holders,
                                                              int position) {
        // Bounds check: for an array of length 2, position 2 gives 2 >= 3, which is false, so null
        // is returned.
        if (holders.length >= position + 1) {
            return holders[position];
        }
        return null;
    }
}
