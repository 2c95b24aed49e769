package cn.m4399.operate.account.login;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.account.core.SdkContext;
import cn.m4399.operate.control.onekey.wo.WoLoginProvider;
import cn.m4399.operate.onekey.ct.CtLoginProvider;
import cn.m4399.recharge.utils.common.ResUtil;

/**
 * The SIM card's carrier, by its operator code (MCC and MNC). Only Unicom and Telecom have a
 * one-key login; every other card is Other.
 */
public enum CarrierType {
    /**
     * Each operator code is five digits, listed comma-separated.
     */
    Unicom("46001,46006,46009", "unicom"),
    Telecom("46003,46005,46011", "telecom"),
    Other("", "");

    private final String operators;
    private final String suffix;

    CarrierType(String operators, String suffix) {
        this.operators = operators;
        this.suffix = suffix;
    }

    public static CarrierType detect() {
        // No telephony service or no SIM operator code leaves the card as Other.
        TelephonyManager tm = (TelephonyManager) SdkContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        // For a five-digit code, contains can only hit a whole entry: "46011" matches Telecom,
        // while a six-digit code never matches.
        if (operator != null && operator.length() == 5) {
            for (CarrierType type : values()) {
                if (type != Other && type.operators.contains(operator)) {
                    return type;
                }
            }
        }
        return Other;
    }

    /**
     * 0 for Other, which has no resource of its own.
     */
    public int getLogoRes() {
        return this == Other ? 0 : ResUtil.getDrawableId("m4399_login_logo_" + suffix);
    }

    /**
     * The carrier's name, a string resource.
     */
    public int getSpRes() {
        return this == Other ? 0 : ResUtil.getStringId("m4399_login_sp_" + suffix);
    }

    /**
     * The address of the carrier's authentication terms, a string resource.
     */
    public int getPrivacyRes() {
        return this == Other ? 0 : ResUtil.getStringId("m4399_login_privacy_protocol_" + suffix);
    }

    /**
     * Null for Other, which has no one-key login; a new provider on every call.
     */
    public LoginImpl getAuthenticator() {
        switch (this) {
            case Unicom:
                return new WoLoginProvider();
            case Telecom:
                return new CtLoginProvider();
            default:
                return null;
        }
    }
}
