/*
 * Parses one channel's JSON entry into public fields. Missing keys become empty strings, except
 * amountRange, which defaults to "1-100000", and state, which defaults to 1.
 */
package cn.m4399.recharge.model;

import org.json.JSONObject;

/**
 * One pay channel's entry of the pay config.
 */
public class SdkInfo {
    public String name;
    public String allowMoney;
    public String amountRange;
    public int state;
    public String startTime;
    public String endTime;
    public String instruction;
    public String servicePhone;
    public String smsHint;

    public SdkInfo(JSONObject jo) {
        name = jo.optString("name");
        allowMoney = jo.optString("sdk_allow_money");
        // The default range of 1 to 100000 is used when the entry gives none.
        amountRange = jo.optString("amount_range", "1-100000");
        state = jo.optInt("state", 1);
        startTime = jo.optString("starttime");
        endTime = jo.optString("endtime");
        instruction = jo.optString("shutdown");
        servicePhone = jo.optString("service_phone");
        smsHint = jo.optString("sms_hint");
    }

    @Override
    public String toString() {
        return "SdkInfo: [" + name + ", " + allowMoney + ", " + amountRange + ", " + state + "]";
    }
}
