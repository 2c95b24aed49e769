/*
 * Connects OperateCenter's account calls to their helpers: login goes through LoginController and
 * logout through LogoutHelper. A logout flagged as switching makes the next login also report to
 * the global switch listener. Past usernames are kept as one comma-joined string in the SDK
 * preferences and rewritten whole on each change. Phone binding and the community pages fetch a
 * link through AccountCenterHelper and open it in a WapDialog, while the binding state comes from
 * a direct HTTP post. getInstance returns the most recently constructed instance.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.operate.ui.widget.WapDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.ResUtil;

import lib.core.net.http.AsyncHttpClientImpl;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The account side of OperateCenter: login, logout and switch, the usernames kept across logins,
 * the quit prompt, phone binding and the game's community pages.
 */
public class AccountManager {
    private static final String KEY_USERNAMES = "usernames";
    private static final String KEY_SERVER = "game_server";

    /**
     * Static reference set by every constructor call; it is null until the first AccountManager is
     * made.
     */
    private static AccountManager instance;

    private final LoginController loginController;
    /** Set by a logout that is part of a switch, so the next login also ends the switch. */
    private boolean switching;

    public AccountManager(Activity activity) {
        loginController = new LoginController(activity);
        // Overwrites any earlier instance, so getInstance returns the manager made last.
        instance = this;
    }

    public static AccountManager getInstance() {
        return instance;
    }

    public static boolean isLogin() {
        // Login state is whatever ValidateState reports; no request is made.
        return ValidateState.isValidated();
    }

    /** After a successful init, a token left by an older SDK is exchanged once for a session. */
    public static void onInitFinished(boolean success) {
        if (success) {
            new LegacyTokenMigrator(SdkContext.getInstance().getAppContext()).migrate();
        }
    }

    public void login(Activity activity, final OperateCenter.OnLoginFinishedListener listener) {
        OperateCenter.OnLoginFinishedListener target = listener;
        // The flag is cleared before the login starts, so only the first login after a switching
        // logout is wrapped. For example, logout(true) followed by two logins notifies the switch
        // listener once.
        if (switching) {
            switching = false;
            target = new OperateCenter.OnLoginFinishedListener() {
                @Override
                public void onLoginFinished(boolean isSuccess, int code, User user) {
                    // The game's own listener is optional; the switch listener is called either
                    // way, with the same success flag and user.
                    if (listener != null) {
                        listener.onLoginFinished(isSuccess, code, user);
                    }
                    OperateCenter.getInstance().getOnInitGloabListener().onSwitchUserAccountFinished(isSuccess, user);
                }
            };
        }
        loginController.login(activity, target);
    }

    public void logout(boolean switching) {
        // A plain logout also resets the flag, so a switch that was pending is dropped.
        this.switching = switching;
        LogoutHelper.logout(true, switching);
    }

    public User getCurrentAccount() {
        return SdkContext.getInstance().getAccount().toUser();
    }

    public void setServer(String serverName) {
        // Stored under "game_server" in the SDK preferences, replacing the previous server.
        SdkContext.getInstance().putString(KEY_SERVER, serverName);
    }

    // Usernames of past logins, the latest first, kept in the SDK's preferences.

    public void addUsername(String username) {
        if (TextUtils.isEmpty(username)) {
            return;
        }
        List<String> names = usernameList();
        // Removing first keeps each name only once. With "b,a" saved, adding "a" gives "a,b".
        names.remove(username);
        names.add(0, username);
        saveUsernames(names);
    }

    /** The usernames as the validate request's "usernames" parameter carries them. */
    public String getUsernames() {
        return SdkContext.getInstance().getString(KEY_USERNAMES, "");
    }

    public String[] getCacheAccounts() {
        List<String> names = usernameList();
        // A fresh array is built on each call, so changing it does not touch the saved list.
        return names.toArray(new String[0]);
    }

    public boolean removeCacheAccount(String account) {
        List<String> names = usernameList();
        // Removes only the first match, and the preference is rewritten only when something was
        // removed.
        boolean removed = names.remove(account);
        if (removed) {
            saveUsernames(names);
        }
        return removed;
    }

    private List<String> usernameList() {
        String saved = getUsernames();
        List<String> names = new ArrayList<>();
        if (!TextUtils.isEmpty(saved)) {
            // An empty preference gives an empty list instead of [""], which "".split(",") would
            // return.
            names.addAll(Arrays.asList(saved.split(",")));
        }
        return names;
    }

    private void saveUsernames(List<String> names) {
        // An empty list saves "", which usernameList reads back as no names.
        SdkContext.getInstance().putString(KEY_USERNAMES, TextUtils.join(",", names));
    }

    public void shouldQuitGame(Activity activity, final OperateCenter.OnQuitGameListener listener) {
        // Tapping either button dismisses the dialog and reports the choice, so the listener must
        // be non-null.
        new CommonAlertDialog.Builder(activity)
                .setTitle(ResUtil.getString("m4399_ope_quit_game_tip"))
                .setSureButton(ResUtil.getString("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onQuitGame(true);
                    }
                })
                .setCancelButton(ResUtil.getString("m4399_ope_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onQuitGame(false);
                    }
                })
                .create()
                .show();
    }

    /**
     * Opens the binding page; when it closes, the listener gets the binding state the server
     * then reports.
     */
    public void bindPhone(Context context, final OperateCenter.OnPhoneBindResultListener listener) {
        // A non-Activity context is replaced by the current Activity, which is captured as final
        // for the dialog built later in the callback.
        final Activity activity = context instanceof Activity ? (Activity) context
                : SdkContext.getInstance().getCurrentActivity();
        AccountCenterHelper.requestLink(activity, ApiUrls.LINK_URL, "bind_phone", new AccountCenterHelper.UrlCallback() {
            @Override
            public void onLinkResolved(String url, String backupUrl) {
                WapDialog dialog = new WapDialog(activity, url);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        // The state is queried on every dismissal, whether or not the user bound a
                        // phone, and the listener gets the server's message rather than the phone
                        // number.
                        queryBindState(new BindStateCallback() {
                            @Override
                            public void onBindState(int isBind, String phone, String message) {
                                listener.onPhoneBindResult(isBind, message);
                            }
                        });
                    }
                });
                dialog.show();
            }
        });
    }

    public void checkBindPhoneState(final OperateCenter.OnCheckPhoneBindStateListener listener) {
        queryBindState(new BindStateCallback() {
            @Override
            public void onBindState(int isBind, String phone, String message) {
                listener.onCheckPhoneBindState(isBind, phone);
            }
        });
    }

    private interface BindStateCallback {
        void onBindState(int isBind, String phone, String message);
    }

    /** Asks the server whether the account has a bound phone: 1 bound, 0 not, -1 unknown. */
    private void queryBindState(final BindStateCallback callback) {
        RequestParams params = new RequestParams();
        params.put("device", SdkContext.getInstance().getDevice());
        params.put("state", SdkContext.getInstance().getAccount().getState());
        new AsyncHttpClientImpl().post(ApiUrls.BIND_STATE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject result = response.optJSONObject("result");
                // The body must be a JSON object. Code 200 with a "result" object gives is_bind
                // and phone. Anything else gives -1 and an empty phone, with the server's message
                // when there is one.
                if (response.optInt("code") == 200 && result != null) {
                    callback.onBindState(result.optInt("is_bind"), result.optString("phone"),
                            response.optString("message"));
                } else {
                    callback.onBindState(-1, "", response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Transport or parse failures report -1 with the SDK's generic error string
                // instead of a server message.
                callback.onBindState(-1, "", ResUtil.getString("m4399_ope_error_known"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onBindState(-1, "", ResUtil.getString("m4399_ope_error_known"));
            }
        });
    }

    public void nameAuthentication(Activity activity, OperateCenter.NameAuthSuccessListener listener) {
        new NameAuthController().start(activity, listener);
    }

    /** The game circle's forum: the host's app for the circle action, else the forum page. */
    public void showGameForum(Activity activity) {
        showPage(activity, SdkContext.getInstance().getGameInfo().getCircleAction(), ApiUrls.LINK_URL, "forum");
    }

    public void showGameCommentArea(Activity activity) {
        showPage(activity, null, ApiUrls.LINK_URL, "comment");
    }

    public void showGameCircleDetail(Activity activity, int contentId) {
        // The content id travels as a query parameter appended to the link address. For example,
        // id 42 gives LINK_URL followed by "?content_id=42".
        showPage(activity, null, ApiUrls.LINK_URL + "?content_id=" + contentId, "circle_detail");
    }

    private void showPage(final Activity activity, String action, String linkUrl, String type) {
        // An action is used only when AccountCenterHelper says it can be resolved. The comment and
        // circle-detail pages pass null, so they always load a link.
        if (!TextUtils.isEmpty(action) && AccountCenterHelper.canResolveAction(action)) {
            activity.startActivity(new Intent(action));
            return;
        }
        AccountCenterHelper.requestLink(activity, linkUrl, type, new AccountCenterHelper.UrlCallback() {
            @Override
            public void onLinkResolved(String url, String backupUrl) {
                new WapDialog(activity, url).show();
            }
        });
    }
}
