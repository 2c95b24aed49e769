/*
 * Entry point of the one-key login SDK, held as a single lazily created instance. init records the
 * client, sets up SdkContext and prepares a carrier implementation from the persisted or fetched
 * config. canSupport and startLogin each load the config through ConfigLoader, pass it to
 * LoginHolder and then call the resulting implementation. Both refuse to run until isReady is
 * true. The holder and the pending listener are package-visible and shared with
 * LoginConfigCallback and ImplCallback.
 */
package cn.m4399.operate.account.login;

import android.annotation.SuppressLint;
import android.app.Activity;

import cn.m4399.operate.account.core.ActivityUtils;
import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Logger;
import cn.m4399.operate.account.core.Result;
import cn.m4399.operate.account.core.SdkContext;
import cn.m4399.operate.control.onekey.api.AccountCandidate;
import cn.m4399.operate.control.onekey.api.AccountNegotiation;
import cn.m4399.operate.control.onekey.api.Client;
import cn.m4399.operate.control.onekey.api.LoginUiModel;
import cn.m4399.operate.control.onekey.api.OnLoginFinishedListener;
import cn.m4399.operate.control.onekey.api.OnResultListener;
import cn.m4399.operate.control.onekey.api.Options;
import cn.m4399.operate.control.onekey.api.PreLoginStatus;
import cn.m4399.recharge.utils.common.ResUtil;

public class LoginManager {
    /**
     * Package-visible so LoginConfigCallback can prepare the implementation for a login.
     */
    final LoginHolder holder = new LoginHolder();
    private final ConfigLoader configLoader = new ConfigLoader();
    private Client client;
    /**
     * Set by ImplCallback just before login starts; onAccountSelected uses it to report an error
     * when no implementation is left.
     */
    OnLoginFinishedListener pendingListener;

    /**
     * The holder-class idiom creates the instance on the first getInstance call, and JVM class
     * initialization makes that creation happen once even across threads.
     */
    private static final class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final LoginManager instance = new LoginManager();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Query
    ///////////////////////////////////////////////////////////////////////////

    public static LoginManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Throws NullPointerException before init, since client is only set there.
     */
    public String getClientId() {
        return client.id();
    }

    public static String getSdkVersion() {
        return "2.0.0";
    }

    /**
     * A null listener cannot be told anything, so the error is only logged.
     */
    public static void finishWithError(OnLoginFinishedListener listener, long err, String errDesp) {
        if (null != listener) {
            listener.onLoginFinished(err, errDesp, null);
        } else {
            Logger.wtfIfEnabled("OnLoginFinishedListener invalid, maybe disposed, error code: %s", err);
        }
    }

    /**
     * With no implementation, whether none was set up yet, the carrier was unsupported or init
     * failed, this reports NOT_INITED with empty texts.
     */
    public PreLoginStatus preLoginStatus() {
        return null != holder.getImpl() ? holder.getImpl().getPreLoginStatus()
                : new PreLoginStatus(ErrorCodes.NOT_INITED, "", "");
    }

    /**
     * True once init has stored a client and SdkContext returns a context; it does not wait for
     * the config or the implementation.
     */
    public boolean isReady() {
        return null != client && null != SdkContext.getContext();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Actions
    ///////////////////////////////////////////////////////////////////////////

    private LoginManager() {
    }

    public void init(Options config, Client client, final OnResultListener listener) {
        // Stored before SdkContext.init because the SDK options read the client id from this
        // field.
        this.client = client;

        SdkContext.init(new SdkContext.Options.Builder(config.appContext())
                .setAppId(this.client.id())
                .setDebuggable(config.debuggable())
                .setSdkName("4399Login")
                .build());
        Logger.info("====== 1.0 Init SDK: %s, %s, %s", getSdkVersion(), config.debuggable(), client.id());

        // Here only the persisted config is tried before fetching. The listener receives the
        // implementation's init status, or the load error code and message.
        configLoader.loadFromCache(new Callback<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                if (result.isSuccess()) {
                    holder.initImpl(result.getData(), new LoginHolder.ImplResultListener() {
                        @Override
                        public void onImplResult(long status, String msg, LoginImpl impl) {
                            listener.onResult(status, msg);
                        }
                    });
                } else {
                    listener.onResult(result.getCode(), result.getMessage());
                }
            }
        });
    }

    public void canSupport(final OnResultListener listener) {
        // A missing listener cannot be reported to, so it is only logged and the call ends.
        if (null == listener) {
            Logger.error("OnResultListener invalid, error code: %s", ErrorCodes.INVALID_LISTENER);
            return;
        }

        if (!isReady()) {
            listener.onResult(ErrorCodes.NOT_INITED, ResUtil.getString("m4399_login_error_not_inited"));
            return;
        }

        // Chain: config load, then implementation setup, then the implementation's own support
        // check, which reports on the same listener. A failure at any step stops the chain and
        // reports that step's status.
        configLoader.loadConfig(new Callback<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                if (result.isSuccess()) {
                    holder.initImpl(result.getData(), new LoginHolder.ImplResultListener() {
                        @Override
                        public void onImplResult(long status, String msg, LoginImpl impl) {
                            Logger.debug("====== 2.0 Login-%s canSupport", null != impl ? impl.getTypeName() : "None");
                            if (status == 0 && null != impl) {
                                impl.canSupport(listener);
                            } else {
                                listener.onResult(status, msg);
                            }
                        }
                    });
                } else {
                    listener.onResult(result.getCode(), result.getMessage());
                }
            }
        });
    }

    public void startLogin(final Activity activity, final OnLoginFinishedListener listener,
                           final AccountNegotiation negotiation, final LoginUiModel model) {
        if (!checkLoginArgs(activity, listener, negotiation)) {
            return;
        }

        // The login continues asynchronously through LoginConfigCallback and ImplCallback; this
        // method returns before any result.
        configLoader.loadConfig(new LoginConfigCallback(this, listener, activity, model, negotiation));
    }

    public void onAccountSelected(AccountCandidate candidate) {
        Logger.debug("======= Account Negotiation: %s", candidate);
        // The error goes to the listener of the last started login, and finishWithError only logs
        // it if that listener is null.
        if (null == holder.getImpl()) {
            finishWithError(pendingListener, ErrorCodes.LOGIN_EXPIRED,
                    ResUtil.getString("m4399_login_error_object_dead"));
        } else {
            holder.getImpl().selectAccount(candidate.username());
        }
    }

    /**
     * Checks run in order: listener, negotiation, activity, readiness. Only the first failure is
     * reported, and a missing listener is just logged because there is nothing to report to.
     */
    private boolean checkLoginArgs(final Activity activity, final OnLoginFinishedListener listener, final AccountNegotiation negotiation) {
        if (null == listener) {
            Logger.error("OnLoginFinishedListener invalid, error code: %s", ErrorCodes.INVALID_LISTENER);
            return false;
        }
        if (null == negotiation) {
            finishWithError(listener, ErrorCodes.INVALID_NEGOTIATION, ResUtil.getString("m4399_login_error_invalid_negotiation"));
            return false;
        }

        if (!ActivityUtils.isActive(activity)) {
            finishWithError(listener, ErrorCodes.INVALID_ACTIVITY,
                    "'Activity activity' invalid: null or is finishing");
            return false;
        }

        if (!isReady()) {
            finishWithError(listener, ErrorCodes.NOT_INITED, ResUtil.getString("m4399_login_error_not_inited"));
            return false;
        }

        Logger.debug("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    public LoginImpl getCurrentImpl() {
        return holder.getImpl();
    }

    public OnLoginFinishedListener getPendingListener() {
        return pendingListener;
    }
}
