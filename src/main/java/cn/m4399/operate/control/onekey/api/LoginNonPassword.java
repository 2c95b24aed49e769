package cn.m4399.operate.control.onekey.api;

import android.app.Activity;

import cn.m4399.operate.account.login.LoginManager;

/**
 * 无需密码登录 API
 */
public class LoginNonPassword {
    /**
     * 初始化无需密码登录模块
     *
     * @param options  需要的配置信息
     * @param listener 初始化完成后的回调
     */
    public static void init(Options options, Client client, OnResultListener listener) {
        LoginManager.getInstance().init(options, client, listener);
    }

    /**
     * SDK 是否初始化完成
     *
     * @return 初始化完成则为 {@code true}，否则为 {@code false}
     */
    public static boolean isInited() {
        return LoginManager.getInstance().isReady();
    }

    /**
     * Passes through to LoginManager with no readiness check, so it may need isInited() first.
     */
    public static PreLoginStatus getPreLoginStatus() {
        return LoginManager.getInstance().preLoginStatus();
    }

    /**
     * 使用默认的 {@link LoginUiModel} 进行登录
     */
    public static void login(Activity activity, OnLoginFinishedListener listener, AccountNegotiation negotiation) {
        LoginManager.getInstance().startLogin(activity, listener, negotiation, new LoginUiModel());
    }

    public static void login(Activity activity, OnLoginFinishedListener listener, AccountNegotiation negotiation, LoginUiModel model) {
        LoginManager.getInstance().startLogin(activity, listener, negotiation, model);
    }

    /**
     * Starts LoginManager.canSupport with the listener.
     */
    public static void canSupport(OnResultListener listener)  {
        LoginManager.getInstance().canSupport(listener);
    }

    /**
     * 获取无需密码登录 SDK 的版本号
     *
     * @return SDK 版本号
     */
    public static String getVersion() {
        return LoginManager.getSdkVersion();
    }
}
