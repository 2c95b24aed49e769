/*
 * Keeps a few small per-device values in a preference store (times, type, phone and launch), each
 * saved as text and parsed back with a default, plus an enabled flag held only in memory. init
 * must run first, because every read and write goes through the static store.
 */
package app.pay.config;

import android.content.Context;

import cn.m4399.recharge.utils.common.PreferenceStore;
import cn.m4399.recharge.utils.common.SpanFormatter;

public class PayHistory {

	private static PreferenceStore store;
	private static boolean enabled;

	public static void init(Context context) {
		store = new PreferenceStore(context, "rec_config",
				"history");
	}

	public static void incrementTimes() {
		// Example: stored "4" becomes "5"; when nothing is stored or the text does not parse,
		// counting starts from 0 and "1" is saved.
		int time = getTimes();
		saveValue("times", String.valueOf(++time));
	}

	public static int getTimes() {
		String tmp = loadValue("times", null);
		if (tmp == null) {
			return 0;
		} else {
			return SpanFormatter.toInt(tmp, 0);
		}
	}

	/**
	 * Returns 68 both when the key is absent and when the stored text does not parse.
	 */
	public static int getType() {
		String tmp = loadValue("type", null);
		if (tmp == null) {
			return 68;
		} else {
			return SpanFormatter.toInt(tmp, 68);
		}
	}

	public static void setType(int type) {
		saveValue("type", String.valueOf(type));
	}

	public static String getPhone() {
		String tmp = loadValue("phone", "");
		if (tmp == null) {
			return "";
		} else {
			return tmp;
		}
	}

	public static void setPhone(String phone) {
		// String.valueOf turns a null phone into the text "null", which getPhone then returns.
		saveValue("phone", String.valueOf(phone));
	}

	/**
	 * True when no launch value exists or the value is exactly 1; after incrementLaunchCount has
	 * run twice, the count is 2 and this returns false.
	 */
	public static boolean hasLaunchFlag() {
		String tmp = loadValue("launch", null);
		if (tmp == null) {
			return true;
		} else {
			return SpanFormatter.toInt(tmp, 0) == 1;
		}
	}

	public static void incrementLaunchCount() {
		String tmp = loadValue("launch", "0");
		int count = SpanFormatter.toInt(tmp, 0) + 1;
		saveValue("launch", String.valueOf(count));
	}

	private static void saveValue(String key, String value) {
		store.put(key, value);
	}

	private static String loadValue(String key, String defaultValue) {
		return store.get(key, defaultValue);
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		PayHistory.enabled = enabled;
	}
}
