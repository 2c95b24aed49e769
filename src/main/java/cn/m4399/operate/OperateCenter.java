/*
 * Serves as the SDK's public entry point: a lazily created singleton that prepares the shared
 * SdkContext, builds the account, payment, init and update managers, and forwards the game's calls
 * to them. init must run first. It starts the base environment asynchronously, and only on success
 * does initModules create the managers and start InitProcessor. The loader's config callback
 * pushes settings into SdkContext, PayManager and UpdateManager, and onFinished reports to the
 * global listener. Most public methods first ask PageChecker whether configuration is missing; if
 * so they log and return early, often telling the listener with a failure code. Several calls also
 * refresh SdkContext's current context with the activity passed in.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Result;
import cn.m4399.operate.control.accountcenter.AccountManager;
import cn.m4399.operate.control.update.UpdateManager;
import cn.m4399.operate.net.ResultCodes;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.module.init.InitProcessor;
import cn.m4399.operate.module.pay.PayManager;
import cn.m4399.operate.util.DeviceWatcher;
import cn.m4399.operate.util.PageChecker;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 使用前需要进行初始化操作 {@link #init(Activity, OnInitGloabListener)}
 *
 */
public class OperateCenter {
    /**
     * Created on the first getInstance call. destroy does not clear it.
     */
    private static OperateCenter operateCenter = null;
    private OperateCenterConfig mConfig; // 配置信息
    /**
     * payManager, mLoader and mAccountCenter stay null until initModules runs after a successful
     * base init, so every method that uses them depends on init having completed.
     */
    private PayManager payManager;
    private InitProcessor mLoader;
    private AccountManager mAccountCenter;
    /**
     * Stored by init and read back through getOnInitGloabListener when initialization ends,
     * whether it succeeds or fails.
     */
    private OnInitGloabListener mOnInitGloabListener; // 全局初始化监听

    // 把构造设为私有，外部只能通过getInstance方式获取对象
    private OperateCenter() {
    }

    /**
     * 全局初始化监听
     *
     */
    public interface OnInitGloabListener {
        void onInitFinished(boolean isSucc, User user);

        void onUserAccountLogout(boolean isSucc);

        void onSwitchUserAccountFinished(boolean isSucc, User user);
    }

    /**
     * 登录结果监听
     *
     */
    public interface OnLoginFinishedListener {
        void onLoginFinished(boolean isSuccess, int code, User user);
    }

    /**
     * 充值监听
     *
     */
    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean isSuccess, int bt, String msg);
    }

    /**
     * 检查更新监听
     *
     */
    public interface OnCheckFinishedListener {
        void onCheckResponse(UpgradeInfo info);
    }

    /**
     * 下载更新监听
     *
     */
    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloadFail(int code, String msg);

        void onDownloadProgress(long total, long current);

        void onDownloadStart();
    }

    /**
     * 是否退出游戏选项监听
     *
     */
    public interface OnQuitGameListener {
        void onQuitGame(boolean isShouldQuit);
    }

    /**
     * 手机绑定结果监听
     *
     */
    public interface OnPhoneBindResultListener {
        void onPhoneBindResult(int code, String msg);
    }

    public interface OnCheckPhoneBindStateListener {
        void onCheckPhoneBindState(int isBind, String phoneNum);
    }

    public interface NameAuthSuccessListener {
        void onAuthSuccess(int code);

        void onCancel();
    }

    public interface OnScreenshotListener {
        void onGetData(int resultCode, Intent intent);
    }

    public static OperateCenter getInstance() {
        // Locking on the class makes the null check and the creation one step, so concurrent first
        // calls still share a single instance.
        synchronized (OperateCenter.class) {
            if (null == operateCenter) {
                operateCenter = new OperateCenter();
            }
        }
        return operateCenter;
    }

    public void setConfig(OperateCenterConfig config) {
        this.mConfig = config;
    }

    public OperateCenterConfig getConfig() {
        return mConfig;
    }

    public static final String getVersion() {
        return "2.32.1.1";
    }

    public static String getResultMsg(int resultId) {
        // Looks up the shared message table; an id with no entry gets the localized "unknown
        // circumstance" text.
        return ResultCodes.messages.get(resultId,
                ResUtil.getString("m4399_ope_sdk_unknown_circumstance"));
    }

    public void setSupportExcess(boolean auto) {
        // PageChecker reports missing configuration when init has not run or the process was
        // restarted, as the log text says. The call is then logged and dropped.
        if (PageChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:setSupportExcess()");
            return;
        }
        payManager.setSupportExcess(auto);
    }

    public String[] getCacheAccounts() {
        return mAccountCenter.getCacheAccounts();
    }

    public boolean removeCacheAccount(String account) {
        if (PageChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:removeCacheAccount()");
            return false;
        }
        return mAccountCenter.removeCacheAccount(account);
    }

    public void setServer(String serverName) {
        if (PageChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:setServer()");
            return;
        }

        mAccountCenter.setServer(serverName);
    }

    public User getCurrentAccount() {
        if (PageChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:getCurrentAccount()");
            // Returns an empty User instead of null, so callers can read the result without a null
            // check.
            return new User();
        }

        return mAccountCenter.getCurrentAccount();
    }

    public void recharge(Context activity, int money, String serverName,
                         String userName, OnRechargeFinishedListener listener) {
        if (PageChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:recharge()");
            // The listener hears a failure with code -153 and the localized process-killed text,
            // so it must be non-null here.
            listener.onRechargeFinished(false, -153,
                    ResUtil.getString("m4399_ope_process_killed"));
            return;
        }
        // 设置上下文环境
        SdkContext.getInstance().setContext(activity);

        // The context is refreshed before the payment flow starts, so PayManager works against
        // this activity.
        payManager.recharge(activity, money, serverName, userName, listener);
    }

    /**
     * 切换账号（已登录状态）
     */
    public void switchAccount(Activity activity, OnLoginFinishedListener listener) {
        if (PageChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:switchAccount");
            // Reports the same -153 failure with a null user that login uses for a missing config.
            listener.onLoginFinished(false, -153, null);
            return;
        }
        // 注销当前账号后重新登录
        mAccountCenter.logout(true);
        // login repeats the config and loader checks itself after the logout.
        login(activity, listener);
    }

    public final OnInitGloabListener getOnInitGloabListener() {
        return mOnInitGloabListener;
    }

    /**
     * 初始化SDK
     */
    public void init(final Activity activity, OnInitGloabListener listener) {
        // Only above API 27 is the hidden-API warning suppressed, and that happens before any
        // other setup.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            disableHiddenApiWarning();
        }
        DeviceWatcher.getInstance().start();

        mOnInitGloabListener = listener;
        SdkContext.getInstance().setContext(activity);
        // 初始化SDK基本环境
        SdkContext.getInstance().init(activity, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // On failure initModules does not run and the init listener is told at once.
                if (result.isSuccess()) {
                    Logger.logf("Init base info success: %s", result.toString());
                    // initModules runs inside the callback, so the managers exist only after the
                    // base environment reports success.
                    initModules(activity);
                } else {
                    Log.v("m4399SDK", "Init SDK Environment Failed...");
                    getOnInitGloabListener().onInitFinished(false, new User());
                }
            }
        });
    }

    /**
     * 初始化SDK相关模块
     */
    private void initModules(Activity activity) {
        // All managers are built before the loader starts, so the config callback can use
        // payManager and UpdateManager.
        mLoader = new InitProcessor(activity);

        mAccountCenter = new AccountManager(activity);

        payManager = new PayManager(activity);

        UpdateManager.getInstance().init(activity);


        // 执行初始化流程
        mLoader.start(new InitProcessor.Callback() {
            @Override
            public void onConfigLoaded(JSONObject jo) {
                // 初始化SdkContext环境中的配置项
                SdkContext.getInstance().getSettings().update(jo.optJSONObject("operate_config"));
                payManager.applyConfig(jo.optJSONObject("pay_config"));

                UpdateManager.getInstance().onConfigReady();
            }

            @Override
            public void onFinished(boolean success, User user) {
                // 初始化完成回调
                OperateCenter.getInstance().getOnInitGloabListener().onInitFinished(success, user);
                AccountManager.onInitFinished(success);
            }
        });
    }

    /**
     * 登录
     */
    public void login(Activity activity, OnLoginFinishedListener listener) {
        // 更新activity持有对象
        SdkContext.getInstance().setContext(activity);
        // The checks run in order. A missing config gives -153 with a null user. Next, mLoader is
        // null until initModules runs, and a loader that is not ready gives 21 with an empty User.
        // Only after both pass does the account manager see the call.
        if (PageChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:login");
            // 未初始化
            listener.onLoginFinished(false, -153, null);
        } else if (mLoader == null || !mLoader.isReady()) {
            // 未获取配置信息
            listener.onLoginFinished(false, 21,
                    new User());
        } else {
            mAccountCenter.login(activity, listener);
            // The assistant is attached to the activity only once account login has been started.
            SdkContext.getInstance().getAssistant().attach(activity);
        }
    }

    /**
     * 登出
     */
    public void logout() {
        if (PageChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:logout");
            return;
        }
        // Passes false here, while switchAccount passes true before logging in again.
        mAccountCenter.logout(false);
    }

    /**
     * 检查更新
     */
    public void doCheck(Context context, final OnCheckFinishedListener listener) {
        if (PageChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:doCheck()");
            return;
        }
        // 更新去检测的上下文对象
        SdkContext.getInstance().setContext(context);
        // 判断是否已适配自动更新
        if (SdkContext.getInstance().getGameConfig().isAutoupdateEnabled()) {
            Logger.warn("Autoupdae has been adapted, and manual locate is forbit.");
            listener.onCheckResponse(UpgradeInfo.InvalidUpgrade);
        } else {
            UpdateManager.getInstance().check(listener);
        }
    }

    /**
     * 下载
     */
    public void doDownload(Context context, OnDownloadListener listener) {
        UpdateManager.getInstance().download(listener);
    }

    /**
     * 安装
     */
    public void doInstall(Context context) {
        UpdateManager.getInstance().install();
    }

    /**
     * 是否退出游戏
     */
    public void shouldQuitGame(Activity activity, OnQuitGameListener listener) {
        // A null listener is handled like a missing config: it is logged and dropped with no
        // callback.
        if (PageChecker.isConfigMissing() || listener == null) {
            Logger.error("not init or sdk process is killed,method:shouldQuitGame()");
            return;
        }
        SdkContext.getInstance().setContext(activity);
        mAccountCenter.shouldQuitGame(activity, listener);
    }

    /**
     * 用户中心绑定手机
     */
    public void bindPhone(Context context,
                          OnPhoneBindResultListener onPhoneBindResultListener) {
        if (PageChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:bindPhone()");
            // Reports code -4 with a fixed message string.
            onPhoneBindResultListener.onPhoneBindResult(-4, "SDK进程被杀");
            return;
        }
        mAccountCenter.bindPhone(context, onPhoneBindResultListener);
    }

    /**
     * 检查绑定手机状态
     */
    public void checkBindPhoneState(
            OnCheckPhoneBindStateListener onCheckPhoneBindStateListener) {
        if (PageChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:checkBindPhoneState()");
            onCheckPhoneBindStateListener.onCheckPhoneBindState(-4, "SDK进程被杀");
            return;
        }

        mAccountCenter.checkBindPhoneState(onCheckPhoneBindStateListener);

    }

    public void nameAuthentication(Activity activity, NameAuthSuccessListener listener) {
        if (PageChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:nameAuthentication()");
            return;
        }

        // When no user is logged in, a short toast is shown and the method returns without calling
        // the listener.
        if (!isLogin()) {
            Toast.makeText(activity, ResUtil.getString("m4399_ope_error_unlogin"), Toast.LENGTH_SHORT).show();
            return;
        }

        mAccountCenter.nameAuthentication(activity, listener);
    }

    public boolean isLogin() {
        if (PageChecker.isConfigMissing()) {
            Logger.error("not init or sdk process is killed,method:isLogin()");
            return false;
        }

        // Login state comes from AccountManager's static state, not from this instance.
        return AccountManager.isLogin();
    }


    /**
     * 显示游戏论坛
     */
    public void showGameForum(Activity activity) {
        mAccountCenter.showGameForum(activity);
    }

    /**
     * 显示游戏评论区
     */
    public void showGameCommentArea(Activity activity) {
        mAccountCenter.showGameCommentArea(activity);
    }

    /**
     * 显示游戏动态界面中的某一个动态详情
     */
    public void  showGameCircleDetail(Activity activity, int contentId) {
        mAccountCenter.showGameCircleDetail(activity, contentId);
    }

    public void destroy() {
        Logger.info("DESTROY SDK...");
        // Every teardown step shares one try block, so a throw in an earlier step skips the later
        // ones and is only printed. The managers and the singleton stay in place afterwards.
        try {
            SdkContext.getInstance().getSettings().reset();
            SdkContext.getInstance().getAssistant().destroy();
            if (mLoader != null) {
                mLoader.stop();
            }
            UpdateManager.getInstance().destroy();
            // 执行顶层父类的finalize()
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses reflection to make PackageParser$Package's String constructor accessible. It then sets
     * mHiddenApiWarningShown to true on the current ActivityThread, so the platform treats its
     * hidden-API warning as already shown. A missing class or member, or an access failure, is
     * caught and only logged at debug level, so init carries on either way.
     */
    private void disableHiddenApiWarning() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            if (aClass != null) {
                Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
                declaredConstructor.setAccessible(true);
            }

            Class cls = Class.forName("android.app.ActivityThread");
            if (cls != null) {
                Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
                if (declaredMethod != null) {
                    declaredMethod.setAccessible(true);
                    Object activityThread = declaredMethod.invoke(null);
                    Field declaredField = cls.getDeclaredField("mHiddenApiWarningShown");
                    declaredField.setAccessible(true);
                    declaredField.setBoolean(activityThread, true);
                }
            }
        } catch (Exception e) {
            Logger.debug(e.toString());
        }
    }
}
