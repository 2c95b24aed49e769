/*
 * Loads the payment configuration into a process-wide singleton. init stores the preload flag and
 * listener, then requestConfig posts device, imsi and phone to the config endpoint. A response
 * that carries result.pay_config goes through handleConfig: it saves the version and text to
 * preferences, applies the values to fields and the static Messages, preloads channel icons and
 * notifies the listener. Any failure or missing level ends in fallbackToLocal. The progress dialog
 * is shown only when not preloading and a context was given.
 */
package app.pay.config;

import android.content.Context;

import lib.core.net.http.AsyncHttpClientImpl;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.EventLogger;
import cn.m4399.recharge.model.PayCurrency;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.PackageUtil;
import cn.m4399.recharge.utils.common.PreferenceStore;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.recharge.utils.common.SpanFormatter;

import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public final class PayConfig {

	/**
	 * When true, the load runs without the progress dialog, and a failure reports error 3008
	 * instead of trying the cached config.
	 */
	private boolean preload;

	private FtnnProgressDialog progressDialog;

	public interface ConfigListener {
		void onConfigLoaded(JSONObject config);

		void onError(int bizCode, String message);
	}

	/**
	 * A no-op default, so callbacks can always be invoked even when init was given a null
	 * listener.
	 */
	private ConfigListener listener = new ConfigListener() {
		public void onConfigLoaded(JSONObject config) {
		}

		public void onError(int bizCode, String message) {
		}
	};

	private PayCurrency payCurrency;
	private String helpForumsUrl;
	private int payOrderLifetime;
	private int primarySms;
	private int iabMinVersion;
	private String iabDownloadUrl;
	private boolean shouldOptimizeSms;

	private static PayConfig instance;

	/**
	 * Created on first call; init and every getter share this one instance.
	 */
	public static PayConfig getInstance() {
		if (instance == null) {
			instance = new PayConfig();
		}
		return instance;
	}

	private PayConfig() {
	}

	private JSONObject payConfigJson;
	/**
	 * Created only in requestConfig, so saveLocal and readLocalConfig work only after init has
	 * run.
	 */
	private PreferenceStore configStore;

	/**
	 * Asks the image loader to fetch each channel's ico_url, passing no listener, which fills its
	 * cache. The first entry that is not a JSON object stops the loop, and any later entries are
	 * skipped.
	 */
	private void preloadImages() {

		ImageLoader loader = DeviceInfoProvider.getImageLoader();
		DisplayImageOptions op = DeviceInfoProvider.getDisplayOptions();

		// 预下载缓存
		if (!payConfigJson.isNull("pay_channels")) {
			JSONObject obj = payConfigJson.optJSONObject("pay_channels");
			Iterator<String> iterator = obj.keys();
			while (iterator.hasNext()) {
				JSONObject paywayObj = obj.optJSONObject(iterator.next());
				if (paywayObj == null) {
					Logger.error("preloadImageSrc() pay_channels is null");
					return;
				}
				loader.loadImage(paywayObj.optString("ico_url"), op, null);
			}
		}
	}

	public void applyConfig(JSONObject payConfig) {
		payConfigJson = payConfig;
		Logger.debugFormat("%d, %s", payConfig.length(), payConfig.toString());

		// Missing keys take defaults: empty currency name with rate 0, lifetime 48, iab version
		// -1, null URLs and primary_sms -1. switch_optimize_sms counts as on unless it is present
		// and not 1; for example, 0 turns it off.
		payCurrency = new PayCurrency(
				payConfig.optString("currency_name", ""),
				payConfig.optInt("currency_rate", 0));
		helpForumsUrl = payConfig.optString("help_forums_url", null);
		payOrderLifetime = payConfig.optInt("pay_order_lifetime", 48);
		iabMinVersion = payConfig.optInt("iab_available_version",
				-1);
		iabDownloadUrl = payConfig.optString("iab_download_url", null);
		shouldOptimizeSms = payConfig.optInt("switch_optimize_sms", 1) == 1;
		primarySms = payConfig.optInt("primary_sms", -1);
		// Messages are static, so each apply overwrites them for the whole process; a missing key
		// resets them to empty, which makes isDirect false.
		Messages.smsHint = payConfig.optString("sms_hint", "");
		Messages.directUrl = payConfig.optString("direct_url", "");

		Logger.debug(toString());

		// Runs last because it reads payConfigJson, which was set at the top.
		preloadImages();
	}

	@Override
	public String toString() {
		return "PayConfig{" + "mPayCurrency=" + payCurrency
				+ ", mHelpForumsUrl=\'" + helpForumsUrl + '\''
				+ ", mPrimarySms=" + primarySms + ", mPayOrderLifetime="
				+ payOrderLifetime + ", mIabMinVersion=" + iabMinVersion
				+ ", mIabDownloadUrl=\'" + iabDownloadUrl + '\''
				+ ", mShouldOptimizeSms=" + shouldOptimizeSms + '}';
	}

	private void requestConfig() {
		// readLocalConfig and saveLocal use this same store, so cached text survives for the next
		// failed load.
		configStore = new PreferenceStore(DeviceInfoProvider.getContext(),
				"rec_sdk", "pay_config");

		final AsyncHttpClient client = new AsyncHttpClientImpl();
		final RequestParams params = new RequestParams();
		params.put("device", DeviceInfoProvider.getInstance().getDeviceId());
		params.put("imsi", PackageUtil.getImsi(DeviceInfoProvider.getContext()));
		params.put("phone", DeviceInfoProvider.getPhone());

		Logger.debug("preload: " + preload + ", load rec config params: " + params);

		// The callbacks run later, after init has returned, so results reach callers only through
		// the listener.
		client.post(ApiUrls.REC_CONFIG_URL, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// Reports the request params, status, error body and throwable under init.config.
				// A JSONException while building the report skips only the report; the fallback
				// below still runs.
				super.onFailure(statusCode, headers, throwable, errorResponse);

				JSONObject extra = new JSONObject();
				try {
					extra.put("params", params.toString());

					RequestParams response = new RequestParams();
					response.put("statusCode", statusCode);
					if (errorResponse != null) {
						response.put("errorResponse", errorResponse.toString());
					}
					if (throwable != null) {
						response.put("throwable", throwable.toString());
					}
					extra.put("response", response.toString());
					EventLogger.report("init.config", extra);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Logger.debug("load rec config, onFailure: [ statusCode="
						+ statusCode + ", errorResponse=" + errorResponse + "]");

				fallbackToLocal();
			}

			@Override
			public void onFinish() {
				super.onFinish();

				// Runs after success and failure alike, closing the dialog opened in onStart.
				if (!preload && progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onStart() {
				super.onStart();

				if (!preload && progressDialog != null) {
					progressDialog.showWithMessage(ResUtil
							.getString("m4399_rec_on_fetching_config"));
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.debug("load rec config, onSuccess: [ statusCode="
						+ statusCode + ", response=" + response + "]");

				// A missing response, result or pay_config each falls back to the cache, but only
				// a null response is also reported.
				if (response != null) {
					JSONObject result = response.optJSONObject("result");
					if (result != null) {
						JSONObject config = result.optJSONObject("pay_config");
						if (config != null) {
							handleConfig(config);
						} else {
							fallbackToLocal();
						}
					} else {
						fallbackToLocal();
					}
				} else {
					JSONObject extra = new JSONObject();
					try {
						extra.put("params", params.toString());

						RequestParams res = new RequestParams();
						res.put("statusCode", statusCode);
						extra.put("response", res.toString());
						EventLogger.report("init.config", extra);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					fallbackToLocal();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// Handles failures whose body is not JSON; the report holds only the status and
				// throwable, not the body text.
				super.onFailure(statusCode, headers, responseString, throwable);

				JSONObject extra = new JSONObject();
				try {
					extra.put("params", params.toString());

					RequestParams response = new RequestParams();
					response.put("statusCode", statusCode);
					if (throwable != null) {
						response.put("throwable", throwable.toString());
					}
					extra.put("response", response.toString());
					EventLogger.report("init.config", extra);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Logger.debug("load rec config, onFailure: [ statusCode="
						+ statusCode + ", responseString=" + responseString
						+ "]");
				fallbackToLocal();
			}
		});
	}

	/**
	 * In preload mode, the cache is ignored and 3008 is sent at once. Otherwise, a cached config
	 * goes to onConfigLoaded without this method calling applyConfig, so fields keep their earlier
	 * values. With no cache, the listener gets 3008. An exception here is printed, and no callback
	 * follows.
	 */
	private void fallbackToLocal() {
		if (!preload) {

			try {
				// 尝试使用本地缓存的配置
				JSONObject config = readLocalConfig("pay_config_content");
				if (config != null) {
					listener.onConfigLoaded(config);
				} else {
					listener.onError(
							3008,
							ResUtil.getString("m4399_rec_result_access_rec_config_error"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			listener.onError(3008,
					ResUtil.getString("m4399_rec_result_access_rec_config_error"));
		}
	}

	private void handleConfig(JSONObject config) {

		String newVersion = config.optString("version");

		// 保存非空的版本号
		if (!SpanFormatter.isEmpty(newVersion)) {
			saveLocal("pay_config_version", newVersion);
		}

		// The cache is written only after applyConfig returns without throwing, and the listener
		// is told last.
		applyConfig(config);
		if (payConfigJson != null) {
			saveLocal("pay_config_content", config.toString());
		}
		listener.onConfigLoaded(config);
	}

	/**
	 * Each call sends a new request. A null listener keeps the previous one, and a null context
	 * keeps any earlier dialog.
	 */
	public void init(Context context, boolean preload, ConfigListener listener) {
		this.preload = preload;

		if (listener != null) {
			this.listener = listener;
		}

		if (context != null) {
			progressDialog = new FtnnProgressDialog(context);
		}

		requestConfig();
	}

	private void saveLocal(String key, String value) {
		configStore.put(key, value);
	}

	/**
	 * Returns null when nothing is stored or the stored text is not valid JSON.
	 */
	private JSONObject readLocalConfig(String key) {
		JSONObject cachedConfig = null;
		String strConfig = configStore.get("pay_config_content", null);
		Logger.debug("read local rec config: " + strConfig);
		if (strConfig != null) {
			try {
				cachedConfig = new JSONObject(strConfig);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return cachedConfig;
	}

	/**
	 * Null until applyConfig has run once.
	 */
	public final PayCurrency getPayCurrency() {
		return this.payCurrency;
	}

	/**
	 * 0 before any config is applied; 48 when the applied config lacks pay_order_lifetime.
	 */
	public final int getPayOrderLifetime() {
		return this.payOrderLifetime;
	}

	public final int getPrimarySms() {
		return this.primarySms;
	}

	public final boolean shouldOptimizeSms() {
		return this.shouldOptimizeSms;
	}

	/** The config's texts and links that the channels show or open (sms_hint, direct_url). */
	public static final class Messages {
		public static String smsHint = "";
		public static String directUrl = "";
	}

	/** True when the config gives a direct pay URL, which WechatPay then opens. */
	public static boolean isDirect() {
		return !SpanFormatter.isEmpty(Messages.directUrl);
	}
}
