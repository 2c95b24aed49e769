/*
 * Keeps the SDK's process-wide state in one lazily created singleton: the contexts, the game
 * settings, the device and app info, the current account, and shared helpers that other modules
 * fetch from it (float assistant, coupon and order stores, tracker, permission checker, dialog
 * manager). init must run before the game, app and device getters return anything but null. Until
 * then getDevice returns an empty string and getUserInfo returns null. setAccount swaps null for
 * an empty AccountData, and the default listener's onLogout depends on that. All key-value
 * settings go to one private SharedPreferences file, reached through the application context.
 */
package cn.m4399.operate.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import app.pay.config.record.OrderStore;
import cn.m4399.common.permission.PermissionChecker;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Result;
import cn.m4399.operate.control.anti.AntiManager;
import cn.m4399.operate.data.coupon.CouponStore;
import cn.m4399.operate.model.AccountData;
import cn.m4399.operate.model.AppInfo;
import cn.m4399.operate.model.DeviceInfo;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.track.BackgroundTracker;
import cn.m4399.operate.ui.widget.ball.FloatAssistant;
import cn.m4399.operate.util.DeviceWatcher;
import cn.m4399.recharge.utils.common.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's environment: its context, the game's settings, the device, the current account and
 * the objects every module shares, plus the SDK's one preference file.
 */
public class SdkContext {

    /** What the login flow tells the rest of the SDK about the account's session. */
    public interface AccountListener {
        void onLoginSuccess();

        void onBeforeLogout();

        void onLogout();
    }

    private static final String PREFS_NAME = "m4399_operate_sdk";
    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static SdkContext instance;

    /**
     * The last context given to setContext, which may be an Activity. getContext prefers it over
     * appContext.
     */
    private Context context;
    /**
     * Filled by setContext, or lazily from the OperateCenter config in getAppContext. init reads
     * the field directly, so it relies on the setContext call made just before.
     */
    private Context appContext;
    private Activity currentActivity;
    private GameInfo gameInfo;
    private DeviceInfo deviceInfo;
    private AppInfo appInfo;
    private AccountData account = new AccountData();
    /**
     * The default listener creates the anti-addiction manager on the first login and restarts that
     * same instance on every later login. setAccountListener replaces the whole object, and this
     * behaviour goes with it.
     */
    private AccountListener accountListener = new AccountListener() {
        /** Anti-addiction watches the play time of each logged-in user. */
        private AntiManager anti;

        @Override
        public void onLoginSuccess() {
            if (anti == null) {
                anti = AntiManager.create();
            }
            anti.restart();
        }

        @Override
        public void onBeforeLogout() {
        }

        @Override
        public void onLogout() {
            // A logout before any login leaves anti null, so the teardown is skipped.
            if (anti != null) {
                anti.destroy();
                anti.dismissAll();
            }
            // Resets to an empty account rather than null, so getAccount callers need no null
            // check.
            setAccount(null);
        }
    };
    private final FloatAssistant assistant = new FloatAssistant();
    private final CouponStore couponStore = new CouponStore();
    private final OrderStore orderStore = new OrderStore();
    private final BackgroundTracker tracker = new BackgroundTracker();
    private final PermissionChecker permissionChecker = new PermissionChecker();
    private final DialogManager dialogManager = new DialogManager();
    private final Runtime runtime = new Runtime();
    private String phoneLoginUrl;
    private String phoneBackupLoginUrl;

    private SdkContext() {
    }

    /**
     * Synchronized so that two threads racing on first use can't create two instances.
     */
    public static synchronized SdkContext getInstance() {
        if (instance == null) {
            instance = new SdkContext();
        }
        return instance;
    }

    public static SdkContext get() {
        return getInstance();
    }

    public Context context() {
        return getContext();
    }

    public void setContext(Context context) {
        // A null context is ignored, and the previous context, app context and activity are kept.
        if (context == null) {
            return;
        }
        this.context = context;
        this.appContext = context.getApplicationContext();
        // currentActivity changes only when an Activity is passed. An application context leaves
        // the last activity in place.
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public Context getContext() {
        // Falls back to the application context. That can also be null if neither setContext nor
        // the config has supplied one.
        return context != null ? context : getAppContext();
    }

    public Context getAppContext() {
        // Fills appContext only while it is null. After that, the cached value is returned even if
        // the config changes.
        if (appContext == null && OperateCenter.getInstance().getConfig() != null) {
            appContext = OperateCenter.getInstance().getConfig().getAppContext();
        }
        return appContext;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Sets up the game's settings from the config and the stored values, the device and, at the
     * first init, the empty account, then answers the callback.
     */
    public void init(Activity activity, Callback<Void> callback) {
        setContext(activity);
        // A missing config answers -153, the code ResultCodes maps to an uninitialised SDK.
        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) {
            callback.onResult(new Result<Void>(-153, false, "config missing"));
            return;
        }
        // Any exception while building the game, app or device info answers -1 with the exception
        // text. Fields assigned before the failure keep their new values.
        try {
            gameInfo = new GameInfo(config.getGameKey());
            gameInfo.loadFromPreferences();
            // appContext here comes from setContext above. If activity was null, it is whatever an
            // earlier call left.
            appInfo = AppInfo.of(appContext);
            deviceInfo = DeviceWatcher.getInstance().collect(appContext);
            deviceInfo.setGameKey(config.getGameKey());
            if (account == null) {
                // A later init keeps the account, so it still matches the login flag.
                account = new AccountData();
            }
        } catch (Exception e) {
            Logger.error("init sdk environment failed: " + e);
            callback.onResult(new Result<Void>(-1, false, String.valueOf(e)));
            return;
        }
        // Success answers code 0 with an empty message.
        callback.onResult(new Result<Void>(0, true, "", null));
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public GameInfo getSettings() {
        return gameInfo;
    }

    public GameInfo getConfig() {
        return gameInfo;
    }

    public GameInfo getGameConfig() {
        return gameInfo;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    /** The device as the JSON text the server's "device" parameter carries. */
    public synchronized String getDevice() {
        return getDeviceWithUid(account.getUid());
    }

    public String getDeviceInfo() {
        return getDevice();
    }

    /**
     * Synchronized together with getDevice because the uid is written into the shared DeviceInfo
     * before it is turned into text. Without the lock, two callers passing different uids could
     * each read the other's uid.
     */
    public synchronized String getDeviceWithUid(String uid) {
        if (deviceInfo == null) {
            // Before init there is no device, so the parameter is an empty string instead of JSON.
            return "";
        }
        deviceInfo.setUid(uid);
        return deviceInfo.toString();
    }

    public DeviceInfo getDeviceIdentity() {
        return deviceInfo;
    }

    public AccountData getAccount() {
        return account;
    }

    public AccountData getUser() {
        return account;
    }

    /** Null until init, so PageChecker can tell an initialised SDK. */
    public AccountData getUserInfo() {
        return deviceInfo == null ? null : account;
    }

    public void setAccount(AccountData account) {
        this.account = account == null ? new AccountData() : account;
    }

    public AccountListener getAccountListener() {
        return accountListener;
    }

    public void setAccountListener(AccountListener listener) {
        this.accountListener = listener;
    }

    public FloatAssistant getAssistant() {
        return assistant;
    }

    public CouponStore getCouponStore() {
        return couponStore;
    }

    public OrderStore getOrderStore() {
        return orderStore;
    }

    public BackgroundTracker getTracker() {
        return tracker;
    }

    public PermissionChecker getPermissionChecker() {
        return permissionChecker;
    }

    public DialogManager getDialogManager() {
        return dialogManager;
    }

    public Runtime getRuntime() {
        return runtime;
    }

    public void onStorageDenied() {
        Logger.warn("storage permission denied");
    }

    public void setPhoneLoginUrl(String url) {
        phoneLoginUrl = url;
    }

    public String getPhoneLoginUrl() {
        return phoneLoginUrl;
    }

    public void setPhoneBackupLoginUrl(String url) {
        phoneBackupLoginUrl = url;
    }

    public String getPhoneBackupLoginUrl() {
        return phoneBackupLoginUrl;
    }

    /**
     * Needs an application context. setContext or the OperateCenter config must supply one before
     * any read or write.
     */
    private SharedPreferences prefs() {
        return getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but the next get sees the new value at once.
        prefs().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public String getValue(String key, String defValue) {
        return getString(key, defValue);
    }

    public void saveValue(String key, String value) {
        putString(key, value);
    }

    /** Keeps one shown dialog per name; a new one replaces and dismisses the old. */
    public static class DialogManager {
        private final Map<String, Dialog> dialogs = new HashMap<>();

        public void register(String name, Dialog dialog) {
            // HashMap.put returns the dialog previously registered under this name, if any.
            Dialog old = dialogs.put(name, dialog);
            // Registering the same dialog again leaves it showing. A replaced dialog that is
            // already hidden is simply dropped.
            if (old != null && old != dialog && old.isShowing()) {
                old.dismiss();
            }
        }
    }

    /** The running SDK's context and the assistant's settings. */
    public class Runtime {
        /**
         * Runtime is an inner class, so its getContext always follows SdkContext's current
         * context.
         */
        private final AssistConfig assistConfig = new AssistConfig();

        public Context getContext() {
            return SdkContext.this.getContext();
        }

        public AssistConfig getAssistConfig() {
            return assistConfig;
        }
    }

    /** Whether the assistant still shows its lock prompt; once disabled it stays so. */
    public class AssistConfig {
        private static final String KEY = "assist_lock_prompt";

        public boolean isLockPromptEnabled() {
            // With no stored value this returns true, so the prompt shows until disableLockPrompt
            // writes false.
            return getBoolean(KEY, true);
        }

        public void disableLockPrompt() {
            putBoolean(KEY, false);
        }
    }
}
