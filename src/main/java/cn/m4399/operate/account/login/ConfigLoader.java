/*
 * Supplies a ClientConfig to the login flow from one of three sources: the in-memory copy, a copy
 * persisted in SharedPreferences, or a fresh request to the config endpoint. loadFromCache checks
 * the persisted copy and loadConfig checks the in-memory one. Either falls back to fetchConfig,
 * which validates the reply, keeps it in memory and persists it before passing the result on.
 * Persisting uses Java serialization wrapped in URL-safe Base64, and reading reverses the same
 * steps. The request URL is built once and reused.
 */
package cn.m4399.operate.account.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import cn.m4399.operate.account.core.Callback;
import cn.m4399.operate.account.core.Logger;
import cn.m4399.operate.account.core.Result;
import cn.m4399.operate.account.core.SdkContext;
import cn.m4399.operate.api.request.ApiRequest;
import cn.m4399.recharge.utils.common.ResUtil;

@SuppressWarnings({"CharsetObjectCanBeUsed", "CharsetObjectReference"})
class ConfigLoader {
    // Set only by a successful, valid fetch. A config restored by loadFromCache is handed to the
    // callback but not stored here, so the first loadConfig after that still fetches.
    private ClientConfig config;
    // Built lazily by buildConfigUrl and kept for the life of this loader.
    private String configUrl;

    // A readable, valid persisted config answers at once with a success Result and no network
    // request; anything else leads to a fetch.
    void loadFromCache(final Callback<ClientConfig> callback) {
        ClientConfig c = readPersistedConfig();
        if (c.isValid()) {
            Logger.wtfIfEnabled("1.1.2 ****** Use cached client config: %s", c);
            Logger.dumpObjectIfEnabled("1.1.2 ====== Use cached client config");
            callback.onResult(new Result<>(0, true, "", c));
            return;
        }

        fetchConfig(callback);
    }

    // Only a config fetched earlier in this process counts here; otherwise a new request is made.
    void loadConfig(Callback<ClientConfig> callback) {
        if (null != config && config.isValid()) {
            Logger.wtfIfEnabled("****** 1.1.3 Use current client config: %s", config);
            Logger.dumpObjectIfEnabled("====== 1.1.3 Use current client config");
            callback.onResult(new Result<>(0, true, "", config));
            return;
        }

        fetchConfig(callback);
    }

    // A failed request is forwarded unchanged. A successful reply whose config is incomplete is
    // turned into a CONFIG_MISSING failure, so callers never receive an invalid config marked as
    // success.
    private void fetchConfig(final Callback<ClientConfig> callback) {
        new ApiRequest<>(buildConfigUrl(), ClientConfig.class, new Callback<ClientConfig>() {
            @Override
            public void onResult(Result<ClientConfig> result) {
                Logger.wtfIfEnabled("****** 1.1.1 Init config callback: %s", result);
                Logger.debug("====== 1.1.1 Init config callback: %s", result.isSuccess());
                if (result.isSuccess()) {
                    ClientConfig c = result.getData();

                    if (!c.isValid()) {
                        callback.onResult(new Result<ClientConfig>(ErrorCodes.CONFIG_MISSING, false, ResUtil.findString("m4399_login_error_config_miss")));
                        return;
                    }

                    // Stored and persisted before the callback runs, so anything the callback
                    // triggers already sees the new config.
                    config = c;
                    persistConfig(config);
                }

                callback.onResult(result);
            }
        }).send();
    }

    // Serialization or storage errors are only printed; the in-memory config stays usable, and the
    // next start just fetches again.
    private static void persistConfig(ClientConfig config) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream;
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(config);
            objectOutputStream.close();
            byte[] content = byteArrayOutputStream.toByteArray();
            // readPersistedConfig must use the same URL_SAFE and NO_WRAP flags, or the stored text
            // cannot be decoded.
            String base64 = new String(Base64.encode(content, Base64.URL_SAFE | Base64.NO_WRAP));
            // apply writes to disk asynchronously, so this method does not wait on storage.
            getPrefs().edit().putString("persist_client_config", base64).apply();

        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    // Never returns null. An absent, empty or unreadable entry yields a fresh ClientConfig with
    // all fields null, which fails isValid and sends loadFromCache to the network.
    private static ClientConfig readPersistedConfig() {
        ClientConfig config = new ClientConfig();
        try {
            String configStr = getPrefs().getString("persist_client_config", "");
            if (TextUtils.isEmpty(configStr)) {
                return config;
            }
            byte[] content = Base64.decode(configStr.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
            ObjectInputStream objectInputStream;
            objectInputStream = new ObjectInputStream(byteArrayInputStream);
            byteArrayInputStream.close();
            objectInputStream.close();
            config = (ClientConfig) objectInputStream.readObject();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return config;
    }

    private static SharedPreferences getPrefs() {
        // Dots become underscores, so the preferences file is named cn_m4399_operate.
        String fileName = "cn.m4399.operate".replaceAll("\\.", "_");
        return SdkContext.getContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    private String buildConfigUrl() {
        // The first call reads the client id through LoginManager.getClientId, which dereferences
        // the client set in init, so this must not run before init.
        if (null == configUrl) {
            String clientId = LoginManager.getInstance().getClientId();
            String appPackage = ApiUtils.getAppPackage();
            String sign = ApiUtils.sign(clientId, appPackage);

            configUrl = ApiUtils.getBaseUrl()
                    + "/user/sdk/android/v1.0/oneKey-config.html"
                    + "?clientId=" + clientId
                    + "&packageName=" + appPackage
                    + "&sign=" + sign;
        }

        return configUrl;
    }
}
