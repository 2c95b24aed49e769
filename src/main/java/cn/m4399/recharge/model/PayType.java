package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.SpanFormatter;
import cn.m4399.recharge.utils.common.TimeHelper;

public class PayType {
    public int typeId;
    public String typeCode;
    public boolean enabled;

    // 充值渠道信息
    public SdkInfo info;

    public PayType() {
        enabled = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 是否支持该金额
     *
     * @param money 充值额度
     */
    public boolean supports(String money) {
        return SpanFormatter.matchesAmount(money, info.allowMoney);
    }

    @Override
    public String toString() {
        return "PayType: [" + typeId + ", " + typeCode + ", " + enabled + ", " + info + "]";
    }

    /**
     * 根据渠道状态和上下线时间判断
     */
    public boolean isInMaintenance() {
        // State 0 marks a maintenance from the start time (to the end time, if any); state 1, the
        // default, and other states mean the channel is not in maintenance.
        if (1 == info.state) {
            return false;
        }
        if (0 == info.state) {
            boolean hasOnDate = !SpanFormatter.isEmpty(info.startTime);
            boolean hasOffDate = !SpanFormatter.isEmpty(info.endTime);
            if (hasOnDate && hasOffDate) {
                return TimeHelper.isNowBetween(info.startTime, info.endTime);
            } else if (hasOnDate && !hasOffDate) {
                // With no end time, the maintenance lasts from the start time on.
                return TimeHelper.isNowAfter(info.startTime);
            }
        }
        return false;
    }

    /**
     * 是否允许充值该金额
     *
     * @param money 充值额度
     */
    public boolean allowsAmount(String money) {
        if (null != info.allowMoney) {
            // Same largest-value rule as PayIco.allowsUpTo; an amount that cannot be parsed counts
            // as 0 and passes whenever any limit is 0 or more.
            String[] samples = info.allowMoney.split(",|-");
            int maxAllow = -1;
            for (int i = samples.length; i > 0; i--) {
                int temp = SpanFormatter.parseInt(samples[i - 1], 0);
                if (maxAllow <= temp) {
                    maxAllow = temp;
                }
            }
            if (SpanFormatter.parseInt(money, 0) <= maxAllow) {
                return true;
            }
        }
        return false;
    }

    public PayType(String typeCode, SdkInfo sdkInfo) {
        this.typeCode = typeCode;
        // A type code that is not numeric gives typeId -1.
        this.typeId = SpanFormatter.parseInt(this.typeCode, -1);
        this.enabled = true;
        this.info = sdkInfo;
    }
}
