package app.pay.config;

import android.util.SparseArray;

import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.model.SdkInfo;
import cn.m4399.recharge.utils.common.Logger;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The pay type of each channel id in the config's pay_channels, found by id (getPayType).
 */
public class PayTypeRegistry {
    /**
     * Static, so a parseChannels call on any instance replaces what getPayType sees.
     */
    private static SparseArray<PayType> payTypes = new SparseArray<PayType>();

    /**
     * Replaces the table with the config's channels; false when an entry is not an id with an
     * object, in which case the entries read before it stay.
     */
    public boolean parseChannels(JSONObject config) {
        // The old table is dropped before parsing, so after a failure only the entries read before
        // the bad one remain.
        payTypes = new SparseArray<PayType>();
        try {
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key that is not an integer, or a value that is not an object, throws and ends
                // the parse.
                PayType type = new PayType(key, new SdkInfo(config.getJSONObject(key)));
                payTypes.put(Integer.parseInt(key), type);
            }
        } catch (Exception e) {
            Logger.error("parse pay types error: " + e.getMessage());
            return false;
        }
        return true;
    }

    public static PayType getPayType(int payId) {
        // Null for an id not in the table.
        return payTypes.get(payId);
    }
}
