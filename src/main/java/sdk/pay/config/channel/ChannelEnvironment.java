/*
 * Reads the SIM operator code through TelephonyManager, using the SDK context, and maps it to one
 * of the carrier numbers listed below.
 */
package sdk.pay.config.channel;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.net.SdkContext;

/**
 * The device's carrier as the carrier channels need it: 0 China Mobile, 1 China Unicom,
 * 2 China Telecom, -1 none detected.
 */
public class ChannelEnvironment {
    private static final ChannelEnvironment INSTANCE = new ChannelEnvironment();

    public static ChannelEnvironment getInstance() {
        return INSTANCE;
    }

    public int getCarrier() {
        Context context = SdkContext.getInstance().getContext();
        TelephonyManager tm = context == null ? null
                : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        // No context, no TelephonyManager or no operator code all give -1.
        if (operator == null) {
            return -1;
        }
        // Each pattern must match the whole code. For example, "46001" fails this pattern, matches
        // the next and gives 1, while an empty or unknown code falls through to -1.
        if (operator.matches("4600[0278]")) {
            return 0;
        }
        if (operator.matches("4600[16]")) {
            return 1;
        }
        if (operator.matches("4600[35]|46011")) {
            return 2;
        }
        return -1;
    }
}
