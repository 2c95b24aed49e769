/*
 * Holds the layouts, app name, logo, animations and extra clickable views used by the login
 * screens. Chained setters each return this, and plain getters read the values back. The
 * constructor fills in the default layouts and app-name id by looking up resource names. The logo
 * and animation ids stay 0 until set.
 */
package cn.m4399.operate.control.onekey.api;

import android.view.View;

import cn.m4399.operate.account.core.Logger;
import cn.m4399.recharge.utils.common.ResUtil;

public class LoginUiModel {
    private int loginActivityLayout;
    private int privacyConfirmDialogLayout;
    private int privacyContentActivityLayout;
    private String appNameText;
    /**
     * The two app-name forms are stored separately. appName(int) sets this id and appName(String)
     * sets appNameText, and setting one leaves the other unchanged. A model given only a text name
     * therefore still carries the default id.
     */
    private int appNameRes;
    private int startEnterAnimation;
    private int startExitAnimation;
    private int finishEnterAnimation;
    private int finishExitAnimation;
    private int appLogo;
    private ExtendViewHolder[] extendViewHolders;


    /**
     * Defaults are resolved by resource name through ResUtil, so every new model repeats these
     * four lookups.
     */
    public LoginUiModel() {
        appNameRes = ResUtil.getStringId("ct_account_default_app_name");
        loginActivityLayout = ResUtil.getLayoutId("ct_account_auth_activity");
        privacyConfirmDialogLayout = ResUtil.getLayoutId("ct_account_privacy_dialog");
        privacyContentActivityLayout = ResUtil.getLayoutId("ct_account_privacy_webview_activity");
    }

    public LoginUiModel appLogo(int appLogo) {
        this.appLogo = appLogo;
        return this;
    }

    public LoginUiModel appName(int appName) {
        appNameRes = appName;
        return this;
    }

    public int appNameRes() {
        return appNameRes;
    }

    public String appNameText() {
        return appNameText;
    }

    /**
     * 最多支持3个
     */
    public LoginUiModel extendView(ExtendViewHolder... extendViewHolders) {

        // More than three holders only produce a log line; the whole array is stored, so
        // extendViewHolders returns every entry. A call with no arguments stores an empty array,
        // and an explicit null stores null.
        if (extendViewHolders != null && extendViewHolders.length > 3) {
            Logger.wtf("Only 3 extended view supported, ignore the excess");
        }
        this.extendViewHolders = extendViewHolders;

        return this;
    }

    public ExtendViewHolder[] extendViewHolders() {
        return extendViewHolders;
    }

    public LoginUiModel finishActivityAnimation(int enterAnim, int exitAnim) {
        this.finishEnterAnimation = enterAnim;
        this.finishExitAnimation = exitAnim;
        return this;
    }

    public LoginUiModel finishEnterAnimation(int enterAnim, int exitAnim) {
        // Sets the same two fields as finishActivityAnimation, so a later call of either one
        // overwrites the other.
        this.finishEnterAnimation = enterAnim;
        this.finishExitAnimation = exitAnim;
        return this;
    }

    public int finishExitAnimation() {
        return finishExitAnimation;
    }

    public LoginUiModel loginActivityLayout(int layout) {
        loginActivityLayout = layout;
        return this;
    }

    public LoginUiModel privacyConfirmDialogLayout(int privacyConfirmDialogLayout) {
        this.privacyConfirmDialogLayout = privacyConfirmDialogLayout;
        return this;
    }

    public LoginUiModel privacyContentActivityLayout(int privacyContentActivityLayout) {
        this.privacyContentActivityLayout = privacyContentActivityLayout;
        return this;
    }

    public LoginUiModel startActivityAnimation(int enterAnim, int exitAnim) {
        this.startEnterAnimation = enterAnim;
        this.startExitAnimation = exitAnim;
        return this;
    }

    public int startEnterAnimation() {
        return startEnterAnimation;
    }

    public int startExitAnimation() {
        return startExitAnimation;
    }

    public int appLogo() {
        return appLogo;
    }

    public LoginUiModel appName(String appName) {
        appNameText = appName;
        return this;
    }

    public int loginActivityLayout() {
        return loginActivityLayout;
    }

    public int privacyConfirmDialogLayout() {
        return privacyConfirmDialogLayout;
    }

    public int privacyContentActivityLayout() {
        return privacyContentActivityLayout;
    }

    public int finishEnterAnimation() {
        return finishEnterAnimation;
    }

    /**
     * Pairs the int view value with its click listener; both are final and set only by this
     * constructor.
     */
    public static final class ExtendViewHolder {

        public final int view;
        public final View.OnClickListener listener;

        public ExtendViewHolder(int view, View.OnClickListener listener) {
            this.view = view;
            this.listener = listener;
        }
    }
}
