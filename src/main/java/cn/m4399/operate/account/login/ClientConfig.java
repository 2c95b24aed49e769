/*
 * Holds the one-key login credentials sent by the config endpoint: a key, a secret and an API
 * value for the telecom carrier, and the same three for the default case. The request layer first
 * calls isSuccess on the raw reply. parseResponse then decrypts the "config" string and reads it
 * as JSON into the six fields. Callers accept a config only when isValid finds all six non-empty.
 * The class is Serializable so ConfigLoader can persist and restore it whole.
 */
package cn.m4399.operate.account.login;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.api.request.ApiResponse;

public class ClientConfig implements Serializable, ApiResponse {

    private static final byte[] ivBytes = {};

    private String keyTelecom;
    private String secretTelecom;
    private String apiTelecom;
    private String keyDefault;
    private String secretDefault;
    private String apiDefault;

    /**
     * Removes backslashes, decodes the text as Base64 without line wrapping, and decrypts it with
     * DES in CBC mode and PKCS5 padding into UTF-8 text. Any exception along the way makes it
     * return "{}", so parseResponse sees an empty object and leaves the fields unset.
     */
    private String decrypt(String message) {
        String decrypted = "";
        try {
            // Backslashes are not part of the Base64 alphabet, so they are removed before
            // decoding.
            String cc = message.replaceAll("\\\\", "");
            DESKeySpec desKS = new DESKeySpec("".getBytes("utf-8"));
            SecretKeyFactory sf = SecretKeyFactory.getInstance("DES");
            SecretKey k = sf.generateSecret(desKS);
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(ivBytes));
            byte[] plain = c.doFinal(Base64.decode(cc.getBytes("utf-8"), Base64.NO_WRAP));
            decrypted = new String(plain, "utf-8");

        } catch (Exception e) {
            e.printStackTrace();
            decrypted = "{}";
        }
        return decrypted;
    }

    public String getApiDefault() {
        return apiDefault;
    }

    public String getKeyTelecom() {
        return keyTelecom;
    }

    public String getKeyDefault() {
        return keyDefault;
    }

    public String getSecretTelecom() {
        return secretTelecom;
    }

    public String getSecretDefault() {
        return secretDefault;
    }

    /**
     * One empty or null field makes the whole config unusable; ConfigLoader relies on this to
     * reject both fetched and cached configs.
     */
    boolean isValid() {
        return !TextUtils.isEmpty(keyTelecom) && !TextUtils.isEmpty(secretTelecom)
                && !TextUtils.isEmpty(apiTelecom) && !TextUtils.isEmpty(keyDefault)
                && !TextUtils.isEmpty(secretDefault) && !TextUtils.isEmpty(apiDefault);
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject response) {
        // All three must hold: HTTP 200, a body code of 100, and a "result" entry that is present
        // and not JSON null. parseResponse then reads the separate "config" entry.
        return httpCode == 200
                && response.optInt("code") == 100
                && !response.isNull("result");
    }

    @Override
    public void parseResponse(JSONObject response) {
        // Blocks are read with optJSONObject, so a missing "app", carrier or "api" block just
        // leaves its fields null. Only the JSONObject constructor can throw here, and if it does,
        // every field stays unset.
        try {
            String r = decrypt(response.optString("config"));

            JSONObject detail = new JSONObject(r);
            JSONObject app = detail.optJSONObject("app");
            if (null != app) {
                // Telecom credentials come from the "tianyi" block as its appId and secret.
                JSONObject tianyi = app.optJSONObject("tianyi");
                if (null != tianyi) {
                    keyTelecom = tianyi.optString("appId");
                    secretTelecom = tianyi.optString("secret");
                }

                JSONObject def = app.optJSONObject("");
                if (null != def) {
                    keyDefault = def.optString("appId");
                    secretDefault = def.optString("secret");
                }
            }

            // API values sit in a separate top-level block, keyed the same way as the credential
            // blocks under "app".
            JSONObject api = detail.optJSONObject("api");
            if (null != api) {
                apiTelecom = api.optString("tianyi");
                apiDefault = api.optString("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    @NonNull
    public String toString() {
        // secrets are masked so that logging this object does not expose them
        StringBuilder sb = new StringBuilder();
        sb.append("ClientConfig{");
        sb.append("keyTelecom='").append(keyTelecom).append('\'');
        sb.append(", secretTelecom='").append("***").append('\'');
        sb.append(", apiTelecom='").append(apiTelecom);
        sb.append(keyDefault);
        sb.append("***");
        sb.append(apiDefault).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String getApiTelecom() {
        return apiTelecom;
    }
}
