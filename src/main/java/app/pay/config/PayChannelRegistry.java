/*
 * Builds and ranks the payment channels from the server's channel JSON. parseChannels merges
 * entries into channels keyed by sdk_rank. It drops ids not known to ChannelCodes and every
 * SMS-type entry except the primary one, then rebuilds enabledChannels from the enabled entries.
 * refreshChannelStatus then walks enabledChannels and gives each channel a sort index for one
 * request, and can set locked and lockedIndex. All state is static, so all instances share it, and
 * constructing one replaces channels; parseChannels must run before refreshChannelStatus or
 * getEnabledChannels.
 */
package app.pay.config;

import android.util.SparseArray;

import app.recharge.GameConfig;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;

import java.util.Iterator;

import org.json.JSONObject;

public class PayChannelRegistry {
	/**
	 * Keyed by sdk_rank; SparseArray keeps keys in ascending order, so valueAt walks channels in
	 * rank order.
	 */
	private static SparseArray<PayIco> channels;
	/**
	 * Keys run 0..n-1 in rank order, so get(i) and valueAt(i) return the same entry.
	 */
	private static SparseArray<PayIco> enabledChannels;
	private static boolean locked = false;
	private static int lockedIndex = -1;
	private static int currentPayType = -1;

	public static int getCurrentPayType() {
		return currentPayType;
	}

	public static int getLockedIndex() {
		return lockedIndex;
	}

	public static boolean isLocked() {
		return locked;
	}

	/**
	 * Example: channels at ranks {2, 5, 9}, where rank 5 is disabled, gives {0: rank 2, 1: rank
	 * 9}.
	 */
	private static void buildEnabledChannels() {
		SparseArray<PayIco> result = new SparseArray<PayIco>();

		int n = 0;
		for (int i = 0; i < channels.size(); i++) {
			PayIco ico = channels.valueAt(i);
			if (ico != null && ico.enabled) {
				result.put(n, ico);
				n++;
			}
		}

		enabledChannels = result;
	}

	public PayChannelRegistry() {
		channels = new SparseArray<PayIco>();
	}

	public boolean parseChannels(JSONObject config) {
		if (channels == null) {
			channels = new SparseArray<PayIco>();
		}

		boolean loadPayConfigSuccess = true;
		try {
			JSONObject obj;
			Iterator<String> its = config.keys();
			while (its.hasNext()) {
				String key = its.next();
				// A non-numeric key throws NumberFormatException; the catch turns it into a false
				// return and keeps the entries merged so far.
				int sdkId = Integer.parseInt(key);
				obj = config.optJSONObject(key);

				// optInt gives 0 for a missing key, so all entries without sdk_rank share rank 0
				// and merge into one channel.
				int sdkRank = obj.optInt("sdk_rank");
				// Type 3 entries survive only when their id equals PayConfig's primary_sms. That
				// value is 0 before applyConfig runs and -1 when the config lacks the key.
				int sdkPayType = obj.optInt("sdk_pay_type");

				// 排序使用 sdk_rank；短信类渠道只保留主短信渠道
				if (sdkPayType == 3
						&& sdkId != PayConfig.getInstance()
								.getPrimarySms()) {
					continue;
				}

				if (!ChannelCodes.isKnownCode(String.valueOf(sdkId))) {
					continue;
				}

				// A later id with the same rank joins the existing PayIco with its allowed money
				// text and a shutdown message. When shutdown is absent or JSON null, the message
				// is the formatted resource title filled with the entry's name.
				if (channels.get(sdkRank, null) != null) {
					// 已有该支付方式，仅归并渠道，不归并支付方式
					String shutdown = "";
					if (obj.isNull("shutdown")) {
						shutdown = String
								.format(ResUtil.getString("m4399_rec_mt_title"),
										obj.optString("name"));
					} else {
						shutdown = obj.optString("shutdown");
					}
					channels.get(sdkRank).addSdkId(sdkId,
							obj.optString("sdk_allow_money"), shutdown);
				} else {
					// 不存在对应的支付方式，则先创建后放置
					channels.put(sdkRank, new PayIco(sdkId, obj));
				}
			}

		} catch (Exception e) {
			Logger.error("Stuff PayIcoVector error: " + e.getMessage());
			// The enabled list is still rebuilt after a failure, so it reflects whatever was
			// merged before the exception.
			loadPayConfigSuccess = false;
		}

		// 建立可用渠道
		buildEnabledChannels();
		logChannels();

		return loadPayConfigSuccess;
	}

	public void logChannels() {
		for (int i = 0; i < channels.size(); i++) {
			Logger.debug(i + ": "
					+ String.valueOf(channels.valueAt(i)));
		}
	}

	public static void setCurrentPayType(int currentPayType) {
		PayChannelRegistry.currentPayType = currentPayType;
	}

	/**
	 * 刷新渠道的能力值
	 */
	public static SparseArray<PayIco> refreshChannelStatus(int payType) {
		// Sort indexes are -2 for disabled and -1 when allowsUpTo(payType) fails; ordinary
		// channels get 0. Highlighted or promoted channels get 3 when in-app billing is
		// initialized, otherwise 2 if supportsMoneyAmount(payType) passes, else -1.
		boolean isIabInitialized = GameConfig.getInstance().isIabInitialized();

		for (int i = 0; i < enabledChannels.size(); i++) {
			if (enabledChannels.get(i).isDisabled()) {
				enabledChannels.get(i).setSortIndex(-2);
				continue;
			}
			if (!enabledChannels.get(i).highlighted
					&& !enabledChannels.get(i).isPromoted()) {
				if (!enabledChannels.get(i).allowsUpTo(payType)) {
					// 有渠道，但是不支持本次支付请求
					enabledChannels.get(i).setSortIndex(-1);
					continue;
				}
				enabledChannels.get(i).setSortIndex(0);
			} else {
				if (enabledChannels.get(i).highlighted) {
					// Nothing in this class sets locked back to false; lockedIndex ends as the
					// last highlighted index in enabledChannels order.
					locked = true;
					lockedIndex = i;
				}
				if (!enabledChannels.get(i).allowsUpTo(payType)) {
					// 有渠道，但是不支持本次支付请求
					enabledChannels.get(i).setSortIndex(-1);
				} else if (isIabInitialized) {
					enabledChannels.get(i).setSortIndex(3);
				} else if (enabledChannels.get(i).supportsMoneyAmount(payType)) {
					enabledChannels.get(i).setSortIndex(2);
				} else {
					enabledChannels.get(i).setSortIndex(-1);
				}
			}
		}

		return enabledChannels;
	}

	/**
	 * Searches all parsed channels, enabled or not, in rank order, comparing getSdkId, and returns
	 * the first match or null.
	 */
	public static PayIco findChannel(int sdkId) {

		for (int i = 0; i < channels.size(); i++) {
			if (channels.valueAt(i).getSdkId() == sdkId) {
				return channels.valueAt(i);
			}
		}

		return null;
	}

	public static SparseArray<PayIco> getEnabledChannels() {
		return enabledChannels;
	}
}
