/*
 * Describes one payment channel entry built from a JSON channel record, which can gather several
 * sdk ids through addSdkId. Its flags decide how the channel is shown and priced: enabled is
 * cleared for carrier ids when ChannelEnvironment reports carrier -1, highlighted or promoted
 * stops Order.getActualMoney from taking a coupon off, and isDisabled asks PayTypeRegistry whether
 * its ids are in maintenance. Money checks use allowMoney, either by its largest listed value in
 * allowsUpTo or through SpanFormatter.matchesAmount.
 */
package cn.m4399.recharge.model;

import app.pay.config.PayTypeRegistry;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.recharge.utils.common.SpanFormatter;
import sdk.pay.config.channel.ChannelEnvironment;
import sdk.pay.config.channel.ChannelIds;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * 支持的渠道
 */
public class PayIco {
    public String sdkName;
    // sdk在列表中的排序
    public int rank;
    private int sortIndex;
    public Set<Integer> sdkIds;
    // sdk的icon地址
    public String icoUrl;
    public String icoName;
    public String handMoney;
    // sdk支持的金额列表
    public String allowMoney;
    // sdk的开始和结束时间
    public String startTime;
    public String endTime;
    // 维护公告
    public String shutdownTip;
    // 是否可用
    public boolean enabled;
    private int sdkId;
    private String introduction;
    public boolean highlighted;
    private boolean promoted;

    public PayIco(int sdkId, JSONObject sdkInfo) {
        this.sdkName = sdkInfo.optString("sdk_name");
        this.rank = sdkInfo.optInt("sdk_rank");
        this.sdkId = sdkId;
        this.sdkIds = new HashSet<Integer>();
        this.sdkIds.add(sdkId);
        this.enabled = true;
        if (ChannelIds.CARRIER_IDS.contains(sdkId)
                && ChannelEnvironment.getInstance().getCarrier() == -1) {
            this.enabled = false;
        }
        this.icoUrl = sdkInfo.optString("ico_url");
        // Keeps the text after the last slash, e.g. "a/b/c.png" gives "c.png"; without a slash
        // lastIndexOf gives -1 and the whole URL is kept.
        this.icoName = this.icoUrl.substring(this.icoUrl.lastIndexOf('/') + 1);
        this.handMoney = sdkInfo.optString("sdk_hand_money");
        this.allowMoney = sdkInfo.optString("sdk_allow_money");
        // A missing or JSON-null shutdown key falls back to the resource title filled with the
        // record's name.
        if (sdkInfo.isNull("shutdown")) {
            this.shutdownTip = String.format(ResUtil.getString("m4399_rec_mt_title"), sdkInfo.optString("name"));
        } else {
            this.shutdownTip = sdkInfo.optString("shutdown");
        }
        this.startTime = sdkInfo.optString("starttime");
        this.endTime = sdkInfo.optString("endtime");
        this.introduction = sdkInfo.optString("introduction");
        // highlighted and promoted depend only on the id given here; ids merged later by addSdkId
        // change neither of them, nor sdkId.
        this.highlighted = ChannelIds.CARRIER_IDS.contains(sdkId)
                || ChannelIds.HIGHLIGHT_ID == sdkId;
        this.promoted = ChannelIds.PROMOTED_EXTRA_IDS.contains(sdkId)
                || ChannelIds.PROMOTED_IDS.contains(sdkId);
    }

    /**
     * Merges another id into this channel: its money list is appended after a comma and its tip
     * after a newline, and an id already present is ignored so neither string repeats.
     */
    public void addSdkId(int sdkId, String allowMoney, String tip) {
        if (!this.sdkIds.contains(sdkId)) {
            this.allowMoney = this.allowMoney + "," + allowMoney;
            this.shutdownTip = this.shutdownTip + "\n" + tip;
            this.sdkIds.add(sdkId);
        }
    }

    /**
     * 该渠道是否支持充值该指定的金额
     *
     * @param money 充值金额
     * @return true：支持，false：不支持
     */
    public boolean allowsUpTo(int money) {
        if (null != allowMoney) {
            // Splits on commas and hyphens, so ranges and single values both count, and keeps the
            // largest piece, each parsed with 0 as default. E.g. "10,50-100" gives 100, so 80 is
            // allowed and 120 is not; a null list allows nothing.
            String[] samples = allowMoney.split(",|-");
            int maxAllow = -1;
            for (int i = samples.length; i > 0; i--) {
                int temp = SpanFormatter.parseInt(samples[i - 1], 0);
                if (maxAllow <= temp) {
                    maxAllow = temp;
                }
            }
            if (money <= maxAllow) {
                return true;
            }
        }
        return false;
    }

    /**
     * 该渠道是否不可用
     *
     * @return true：不可用, false：可用
     */
    public boolean isDisabled() {
        // The channel is disabled only if every known id is in maintenance or unregistered;
        // unregistered ids are skipped, and the first id not in maintenance clears the flag.
        boolean disabled = true;
        for (int sdkId : sdkIds) {
            PayType type = PayTypeRegistry.getPayType(sdkId);
            if (type == null) continue;
            if (disabled && type.isInMaintenance()) {
                continue;
            }
            disabled = false;
        }
        return disabled;
    }


    public boolean isPromoted() {
        return promoted;
    }

    @Override
    public String toString() {
        return "PayIco: [" + sdkName + ", " + rank + ", " + sdkIds.toString() + ", " + enabled + ", " + handMoney + "," +
                " " + allowMoney + ", " + icoName + ", " + icoUrl + ", " + startTime + ", " + endTime + ", " +
                shutdownTip + "]";
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public boolean supportsMoney(String money) {
        return SpanFormatter.matchesAmount(money, allowMoney);
    }

    public boolean supportsMoneyAmount(int amount) {
        return SpanFormatter.matchesAmount(String.valueOf(amount), allowMoney);
    }

    public int getSdkId() {
        return sdkId;
    }

    public String getIntroduction() {
        return introduction;
    }
}
