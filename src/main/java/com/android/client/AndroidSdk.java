/*
 * Static entry point a game calls for ads, payment, login, analytics, screen recording, config
 * lookups and small UI helpers. Most calls are forwarded to the single SdkFacade stored in
 * sdkFacade, and ad ids are first turned into place ids through the banner, full, video and native
 * tables of SdkConfig. onCreate(Activity, Builder) must run first: it stores the activity weak
 * reference, the builder and its listeners, starts SdkEnv, derives the key used by encodeParams
 * and decodeParams, creates the facade, and then reports intent extras, initialisation and server
 * extra data to the builder's result listener. Calls that touch the UI are handed to SdkEnv.post
 * or runOnUiThread.
 */
package com.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.common.SdkCache;
import com.android.common.SdkEnv;
import com.android.common.SdkLog;
import com.sdk.SdkConfig;
import com.support.module.adunion4399.AdUnion4399Facade;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidSdk {
  public static final String TAG = AndroidSdk.class.getSimpleName();

  /**
   * Looks a key up in two places: first the facade's own config, used only when it actually
   * contains the key, then the "remoteconfig" object inside the "data" section of SdkConfig, which
   * must be non-null because it is dereferenced directly. For example, a facade config {"k":3}
   * gives 3 even if remoteconfig also holds k. Integer.MIN_VALUE means the key was found in
   * neither place.
   */
  public static int getRemoteConfigInt(String key) {
    if (sdkFacade != null) {
      JSONObject config = sdkFacade.getConfig();
      if (config != null && config.has(key)) {
        return config.optInt(key);
      }
    }
    JSONObject remoteConfig = SdkConfig.config().getConf("data");
    remoteConfig = remoteConfig.optJSONObject(REMOTECONFIG);
    if (remoteConfig != null)
      return remoteConfig.optInt(key, Integer.MIN_VALUE);
    return Integer.MIN_VALUE;
  }

  /**
   * Uses the same two-step lookup as getRemoteConfigInt, facade config first and then
   * "data"/"remoteconfig". Long.MIN_VALUE is the not-found sentinel.
   */
  public static long getRemoteConfigLong(String key) {
    if (sdkFacade != null) {
      JSONObject config = sdkFacade.getConfig();
      if (config != null && config.has(key)) {
        return config.optLong(key);
      }
    }
    JSONObject remoteConfig = SdkConfig.config().getConf("data");
    remoteConfig = remoteConfig.optJSONObject(REMOTECONFIG);
    if (remoteConfig != null) {
      return remoteConfig.optLong(key, Long.MIN_VALUE);
    }
    return Long.MIN_VALUE;
  }

  /**
   * Same two-step lookup. When the key is in neither place it returns Double.MIN_VALUE, which is
   * the smallest positive double, not a negative number.
   */
  public static double getRemoteConfigDouble(String key) {
    if (sdkFacade != null) {
      JSONObject config = sdkFacade.getConfig();
      if (config != null && config.has(key)) {
        return config.optDouble(key);
      }
    }
    JSONObject remoteConfig = SdkConfig.config().getConf("data");
    remoteConfig = remoteConfig.optJSONObject(REMOTECONFIG);
    if (remoteConfig != null) {
      return remoteConfig.optDouble(key, Double.MIN_VALUE);
    }
    return Double.MIN_VALUE;
  }

  /**
   * Same two-step lookup. A missing key and a stored false both return false, so callers can't
   * tell them apart.
   */
  public static boolean getRemoteConfigBoolean(String key) {
    if (sdkFacade != null) {
      JSONObject config = sdkFacade.getConfig();
      if (config != null && config.has(key)) {
        return config.optBoolean(key);
      }
    }
    JSONObject remoteConfig = SdkConfig.config().getConf("data");
    remoteConfig = remoteConfig.optJSONObject(REMOTECONFIG);
    if (remoteConfig != null) {
      return remoteConfig.optBoolean(key, false);
    }
    return false;
  }

  /**
   * Same two-step lookup. An empty string is returned both for a missing key and for a stored
   * empty value.
   */
  public static String getRemoteConfigString(String key) {
    if (sdkFacade != null) {
      JSONObject config = sdkFacade.getConfig();
      if (config != null && config.has(key)) {
        return config.optString(key);
      }
    }
    JSONObject remoteConfig = SdkConfig.config().getConf("data");
    remoteConfig = remoteConfig.optJSONObject(REMOTECONFIG);
    if (remoteConfig != null) {
      return remoteConfig.optString(key, "");
    }
    return "";
  }

  public static final String VIEWTAG_BANNER_AD = "ad_banner";

  /**
   * Screen anchor codes for banners, passed through as pos in showBanner(String, int).
   */
  public static final int POS_LEFT_TOP = 1;

  public static final int POS_LEFT_BOTTOM = 2;

  public static final int POS_CENTER_TOP = 3;

  public static final int POS_CENTER_BOTTOM = 4;

  public static final int POS_CENTER = 5;

  public static final int POS_RIGHT_TOP = 6;

  public static final int POS_RIGHT_BOTTOM = 7;
  /**
   * banner hide behavior auto hide banner
   */
  public static final int HIDE_BEHAVIOR_AUTO_HIDE = 1;
  /**
   * banner hide behavior hidden
   */
  public static final int HIDE_BEHAVIOR_HIDDEN = 2;
  /**
   * banner hide behavior no hide
   */
  public static final int HIDE_BEHAVIOR_NO_HIDE = 3;

  /**
   * Native ad type selectors, kept as public constants for callers.
   */
  public static final int NATIVE_AD_TYPE_OUR = 1;

  public static final int NATIVE_AD_TYPE_ALL = 2;
  /**
   * Name of the object inside SdkConfig's "data" section that the getRemoteConfig* methods fall
   * back to.
   */
  private static final String REMOTECONFIG = "remoteconfig";

  /**
   * Reads a manifest meta-data entry for this package and returns its String.valueOf form. An
   * integer entry 123, for example, comes back as "123". Returns null when the package lookup
   * fails, when there is no meta-data or when the key is absent.
   */
  public static String getMetaData(Context context, String key) {
    ApplicationInfo applicationInfo = null;
    try {
      PackageManager packageManager = context.getPackageManager();
      // GET_META_DATA is required; without it applicationInfo.metaData is not filled in and every
      // lookup would return null.
      applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
    }
    if (applicationInfo != null && applicationInfo.metaData != null && applicationInfo.metaData.get(key) != null) {
      return String.valueOf(applicationInfo.metaData.get(key));
    }
    return null;
  }

  /**
   * Copied from the builder in onCreate; the payment listener is told there that the payment
   * system is valid.
   */
  static PaymentSystemListener paymentResultListener;

  static boolean paid;

  static UserCenterListener userCenterListener;

  /**
   * Created in onCreate(Activity, Builder). Only onStart, onStop and the getRemoteConfig* methods
   * check it for null; the other forwarding methods require onCreate to have run.
   */
  public static SdkFacade sdkFacade;

  // 当前运行的Activity，要使用弱引用
  static WeakReference<Activity> activityWeakReference;

  static AdEventListener adEventListener;

  /**
   * Kept so that later calls such as login and cacheUrl can read the user center and URL listeners
   * at the time they run.
   */
  static Builder builder;

  /**
   * AES key text built by key() from the signature hash; it stays null until onCreate has called
   * key().
   */
  private static String keyHash;

  /**
   * Serves both as the CBC IV for encodeParams and decodeParams and as the source of the padding
   * bytes in key().
   */
  private static byte[] ivBytes = { 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 };

  /**
   * Collects the caller's listeners before onCreate. Each setter returns this so calls can be
   * chained. onCreate copies the payment and user center listeners into static fields and passes
   * the whole builder on to the facade.
   */
  public static class Builder {
    public PaymentSystemListener paymentResultListener;

    public IdCardVerifiedListener idCardVerifiedListener;

    public UserCenterListener userCenterListener;

    public UrlListener urlListener;

    public SdkResultListener sdkResultListener;

    public AdEventListener adEventListener;

    public Builder setPaymentListener(PaymentSystemListener paymentResultListener) {
      this.paymentResultListener = paymentResultListener;
      return this;
    }

    public Builder setIdCardVerifiedListener(IdCardVerifiedListener listener) {
      this.idCardVerifiedListener = listener;
      return this;
    }

    public Builder setUserCenterListener(UserCenterListener userCenterListener) {
      this.userCenterListener = userCenterListener;
      return this;
    }

    public Builder setUrlListener(UrlListener urlListener) {
      this.urlListener = urlListener;
      return this;
    }

    public Builder setSdkResultListener(SdkResultListener sdkResultListener) {
      this.sdkResultListener = sdkResultListener;
      return this;
    }

    public Builder setAdEventListener(AdEventListener adEventListener) {
      this.adEventListener = adEventListener;
      return this;
    }
  }

  /**
   * Replaces the static ad event listener. onCreate always sets one, using a default
   * AdEventListener when the builder has none.
   */
  public static void registerAdEventListener(AdEventListener listener) {
    adEventListener = listener;
  }

  /**
   * Main initialisation; builder must be non-null because its fields are read right away. The
   * steps run in a fixed order: listeners are stored and notified first, SdkEnv is started, then
   * key() and the facade. The result listener then gets notification data, onInitialized and the
   * server extra, in that order.
   */
  public static void onCreate(Activity activity, Builder builder) {
    // Only a weak reference is held, so this class does not keep a finished activity alive.
    activityWeakReference = new WeakReference<Activity>(activity);
    AndroidSdk.builder = builder;
    AndroidSdk.paymentResultListener = builder.paymentResultListener;
    AndroidSdk.userCenterListener = builder.userCenterListener;

    if (null != paymentResultListener) {
      paymentResultListener.onPaymentSystemValid();
    }
    if (null != builder.adEventListener) {
      AndroidSdk.registerAdEventListener(builder.adEventListener);
    } else {
      AndroidSdk.registerAdEventListener(new AdEventListener());
    }

    // SdkEnv is started before key(), because key() reads the signature hash from SdkEnv.
    SdkEnv.onCreate(activity, "android", ".cache");

    key();

    //初始化中心
    sdkFacade = AdUnion4399Facade.Instance();
    // The facade receives the "data" section of SdkConfig and the full builder.
    sdkFacade.onCreate(activity, SdkConfig.config().getConf("data"), builder);

    // Turns the launching intent's extras into a JSON string, for example extras {a=1} give
    // {"a":1}. A missing intent or missing extras both give "{}", so the listener is always called
    // once when it exists.
    if (builder.sdkResultListener != null) {
      Intent intent = activity.getIntent();
      if (intent != null) {
        SdkLog.log("Debug:intent " + intent);
      } else {
        SdkLog.log("Debug:intent null");
      }
      if (intent != null) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
          SdkLog.log("Debug:extra " + extras);
        } else {
          SdkLog.log("Debug:extra null");
        }
        JSONObject notifyExtra = new JSONObject();
        if (extras != null) {
          Set<String> keys = extras.keySet();
          for (String input : keys) {
            try {
              // A value JSONObject rejects is logged and skipped, and the other keys are still
              // delivered.
              notifyExtra.put(input, extras.get(input));
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          builder.sdkResultListener.onReceiveNotificationData(notifyExtra.toString());
        } else {
          builder.sdkResultListener.onReceiveNotificationData("{}");
        }
      }else{        
        builder.sdkResultListener.onReceiveNotificationData("{}");
      }
    }

    //调用完成监听器
    if (builder.sdkResultListener != null) {
      builder.sdkResultListener.onInitialized();
    }

    if (builder.sdkResultListener != null) {
      builder.sdkResultListener.onReceiveServerExtra(getExtraData());
    }

  }

  /**
   * Lighter setup that takes only a Context. It starts SdkEnv under a different name and validates
   * SdkConfig, and it creates no facade and no listeners.
   */
  public static void onCreate(Context context) {
    SdkEnv.onCreate(context, "risesdk", ".cache");
    SdkConfig config = SdkConfig.config();
    config.makeValid(context);
  }

  /**
   * Both checks are needed together: sdkFacade and activityWeakReference are set in the same
   * onCreate call, so a non-null facade means the reference exists too.
   */
  public static void onStart() {
    if (sdkFacade != null) {
      sdkFacade.onStart(activityWeakReference.get());
    }
  }

  public static void onStop() {
    if (sdkFacade != null) {
      sdkFacade.onStop(activityWeakReference.get());
    }
  }

  /**
   * Not null-guarded, so onCreate(Activity, Builder) must have run. The activity comes from SdkEnv
   * rather than from the weak reference.
   */
  public static void onPause() {
    sdkFacade.onPause(SdkEnv.getActivity());
  }

  /**
   * Refreshes the weak reference and SdkEnv's activity before telling the facade, so later calls
   * see the resumed activity.
   */
  public static void onResume(Activity activity) {
    activityWeakReference = new WeakReference<Activity>(activity);
    SdkEnv.onResume(activity);

    sdkFacade.onResume(activity);
  }

  public static void onDestroy() {
    sdkFacade.onDestroy(activityWeakReference.get());
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    sdkFacade.onActivityResult(requestCode, resultCode, data);
  }

  public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    sdkFacade.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  public static boolean isNetworkConnected() {
    return SdkEnv.isNetworkConnected();
  }

  public static void showBanner(final int pos) {
    showBanner("default", pos);
  }

  /**
   * Resolves bannerId through SdkConfig.banners and uses the first ad's placeId; an unknown id is
   * logged and nothing is shown. The facade call is posted through SdkEnv instead of run in place.
   */
  public static void showBanner(String bannerId, final int pos) {
    if (!SdkConfig.config().banners.containsKey(bannerId)) {
      Log.e(TAG, "banner ad not exists: " + bannerId);
      return;
    }
    // The banner entry must have at least one ad, because index 0 is read without a size check.
    final String placeId = SdkConfig.config().banners.get(bannerId).ads.get(0).placeId;
    SdkEnv.post(new Runnable() {
      @Override
      public void run() {
        sdkFacade.showBanner(placeId, pos);
      }
    });
  }

  public static void closeBanner(String bannerId) {
    SdkEnv.post(new Runnable() {

      @Override
      public void run() {
        sdkFacade.closeBanner();

      }
    });
  }

  public static void closeBanner() {
    closeBanner("default");
  }

  public static View getBannerView(String bannerId) {
    // Gets the window's root view as a FrameLayout.
    FrameLayout frameLayout = (FrameLayout) (SdkEnv.getActivity().getWindow().getDecorView().getRootView());

    return null;
  }

  /**
   * Preloads a full-screen ad for fullId. Unknown ids are logged and ignored, and an entry with no
   * ads returns quietly. There is no fallback to "default" here, unlike showFullAd.
   */
  public static void loadFullAd(final String fullId, final AdListener listener) {
    Log.d(TAG, "load Full Ad");

    if (!SdkConfig.config().fulls.containsKey(fullId)) {
      Log.e(TAG, "full ad : " + fullId + " not exists");
      return;
    }
    SdkConfig.AdEntity adEntity = SdkConfig.config().fulls.get(fullId);
    if (adEntity.ads.size() == 0) {
      return;
    }

    final String placeId = adEntity.ads.get(0).placeId;
    SdkEnv.post(new Runnable() {
      @Override
      public void run() {
        sdkFacade.loadFullAd(placeId, listener);
      }
    });
  }

  /**
   * Resolution order: fullId, then "default". If neither exists the call returns without notifying
   * adListener. Otherwise the first ad's placeId is posted to the facade.
   */
  public static void showFullAd(String fullId, final AdListener adListener) {
    Log.d(TAG, "showFullAd called");

    if (!SdkConfig.config().fulls.containsKey(fullId)) {
      Log.e(TAG, "full ad : " + fullId + " not exists, will fall back to default");
      fullId = "default";
      if (!SdkConfig.config().fulls.containsKey(fullId)) {
        return;
      }
    }

    final SdkConfig.AdEntity adEntity = SdkConfig.config().fulls.get(fullId);
    if (adEntity != null && adEntity.ads != null && adEntity.ads.size() == 0) {
      Log.d(TAG, "ads : " + fullId + " not defined");
      return;
    }

    final String placeId = adEntity.ads.get(0).placeId;
    SdkEnv.post(new Runnable() {
      @Override
      public void run() {
        sdkFacade.showFullAd(placeId, adListener);

      }
    });

  }

  public static void showFullAd(String fullId) {
    showFullAd(fullId, null);
  }

  /**
   * Resolves rewardId, falling back to "default". When neither exists it shows a toast and calls
   * listener.onAdShowFails so the caller isn't left waiting. An existing entry with an empty ads
   * list returns without notifying the listener.
   */
  public static void showRewardAd(String rewardId, AdListener listener) {
    if (!SdkConfig.config().videos.containsKey(rewardId)) {
      if (!SdkConfig.config().videos.containsKey("default")) {
        showToast("暂无视频广告!");
        if (listener != null) {
          listener.onAdShowFails();
        }
        return;
      } else {
        rewardId = "default";
      }
    }
    SdkConfig.AdEntity adEntity = SdkConfig.config().videos.get(rewardId);
    if (adEntity.ads.size() == 0) {
      return;
    }

    final String placeId = adEntity.ads.get(0).placeId;
    // A final copy is needed because the anonymous Runnable can only capture effectively final
    // locals, and rewardId and listener are reassignable parameters here.
    final AdListener finalListener = listener;
    SdkEnv.post(new Runnable() {
      @Override
      public void run() {
        sdkFacade.showRewardAd(placeId, finalListener);
      }
    });

  }

  /**
   * Uses the same resolution as the listener version, but with no listener: the facade call passes
   * null, and the missing-ad case only shows the toast.
   */
  public static void showRewardAd(String rewardId, final int times) {
    if (!SdkConfig.config().videos.containsKey(rewardId)) {
      if (!SdkConfig.config().videos.containsKey("default")) {
        showToast("暂无视频广告!");
        return;
      } else {
        rewardId = "default";
      }
    }
    SdkConfig.AdEntity adEntity = SdkConfig.config().videos.get(rewardId);
    if (adEntity.ads.size() == 0) {
      return;
    }

    final String placeId = adEntity.ads.get(0).placeId;
    SdkEnv.post(new Runnable() {
      @Override
      public void run() {
        sdkFacade.showRewardAd(placeId, null);
      }
    });

  }

  public static void showRewardAd(final int times) {
    showRewardAd("default", times);
  }

  public static boolean hasRewardAd() {
    return hasRewardAd("default");
  }

  public static boolean hasRewardAd(String rewardId) {
    return true;
  }

  public static boolean hasFull(String bannerId) {
    return true;
  }

  public static boolean hasBanner(String bannerId) {
    return true;
  }

  /**
   * Checks for a screen notch through a chain of probes. The first is a reflective static call on
   * a device utility class; if it throws, a system feature flag is checked, and then another
   * reflective class. False is returned only when every probe fails.
   */
  public static boolean hasNotch() {
    Context context = SdkEnv.context();

    try {
      ClassLoader classLoader = context.getClassLoader();
      Class cls = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
      Method hasNotchInScreen = cls.getMethod("hasNotchInScreen");
      // invoke receives the Class object as the receiver, which works only because the looked-up
      // method is static.
      return (boolean) hasNotchInScreen.invoke(cls);
    } catch (Exception | Error e) {
      e.printStackTrace();
      try {
        if (context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
          return true;
        }
      } catch (Exception | Error e1) {
        e1.printStackTrace();
      }
      try {
        ClassLoader classLoader = context.getClassLoader();
        Class cls = classLoader.loadClass("com.util.FtFeature");
        Method hasFeature = cls.getMethod("isFeatureSupport", int.class);
        return (boolean) hasFeature.invoke(cls, 0x00000020);
      } catch (Exception | Error e1) {
        e1.printStackTrace();
      }

      return false;
    }
  }

  /**
   * Only logs the request and returns the id it was given.
   */
  public static String showNativeAd(String id) {
    SdkLog.log("display native ad: " + id);
    return id;
  }

  public static boolean hasNativeAd(String id) {
    return false;
  }

  public static void clickNativeAd(final String adId) {
  }

  public static void closeNativeAd(String adId) {
  }

  // 点击直接打开URL
  public static void clickUrl(final String url) {
    SdkEnv.openBrowser(url);
  }

  /**
   * The four track overloads forward directly to the facade and need onCreate to have run first.
   */
  public static void track(String category, String action, String label, int value) {
    sdkFacade.track(category, action, label, value);
  }

  public static void track(String category, String action) {
    sdkFacade.track(category, action);
  }

  public static void track(String category, Map<String, Object> eventDetail) {
    sdkFacade.track(category, eventDetail);
  }

  public static void track(String category) {
    sdkFacade.track(category);
  }

  public static void pay(int level, PaymentSystemListener listener) {
    pay(level);
  }

  /**
   * The tier number is posted through SdkEnv to the facade, which reports results to the listeners
   * given in the builder.
   */
  public static void pay(final int level) {
    SdkEnv.post(new Runnable() {
      @Override
      public void run() {
        sdkFacade.pay(level);
      }
    });
  }

  public static void query(int level, PaymentSystemListener listener) {
    query(level);
  }

  public static void query(final int level) {
    SdkEnv.post(new Runnable() {
      @Override
      public void run() {
        sdkFacade.query(level);
      }
    });
  }

  public static void invite() {

  }

  public static void share() {
    // Only shares while the activity behind the weak reference is still alive.
    if (activityWeakReference.get() != null) {
      SdkEnv.share("http://www.baidu.com");
    }
  }

  public static void share(String url) {
    if (activityWeakReference.get() != null) {
      SdkEnv.share(url);
    }
  }

  public static void moreGame() {
  }

  public static void rateUs() {
    if (activityWeakReference.get() != null) {
      SdkEnv.rateUs();
    }
  }

  public static void rateUs(float score) {
    rateUs();
  }

  /**
   * Shows the toast only when SdkConfig's "debug" flag is true; the default is false.
   */
  public static void debugToast(String text) {
    if (SdkConfig.config().getBoolean("debug", false)) {
      toast(text);
    }
  }

  // Toast工具
  static void toast(String msg) {
    // Runs the toast on the activity's UI thread because Toast must be created on a looper thread.
    // The reference is read again inside run.
    if (activityWeakReference.get() != null) {
      activityWeakReference.get().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(activityWeakReference.get(), msg, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  /**
   * Returns SdkConfig's extra data string; onCreate also sends this value to onReceiveServerExtra.
   */
  public static String getExtraData() {
    String extra = SdkConfig.config().getDataExtra();
    Log.d(TAG, "Game request extra data: " + extra);

    return extra;
  }

  public static void onQuit() {
    Log.d(TAG, "OnQuit called");
    sdkFacade.onQuit();
  }

  /**
   * builder.userCenterListener is read when the posted Runnable runs, not when login is called, so
   * builder must be set by then.
   */
  public static void login() {
    SdkEnv.post(new Runnable() {
      @Override
      public void run() {
        sdkFacade.login(builder.userCenterListener);
      }
    });
  }

  // 用户登出
  public static void logout() {
    sdkFacade.logout();
  }

  public static boolean isLogin() {
    return sdkFacade.isLogin();
  }

  /**
   * Turns the facade's user object into a JSON string, with "{}" when there is no user.
   */
  public static String me() {
    JSONObject user = sdkFacade.me();
    if (user != null) {
      return user.toString();
    } else {
      return "{}";
    }
  }

  public static String getPrices() {
    return "{}";
  }

  /**
   * Reports a successful like straight away through the stored user center listener, without
   * calling the facade.
   */
  public static void like() {
    if (userCenterListener != null) {
      userCenterListener.onReceiveLikeResult(true);
    }
  }

  /**
   * Posted, then checked again at run time, so a dialog is only shown on a live activity.
   */
  public static void alert(final String title, final String message) {
    SdkEnv.post(new Runnable() {
      @Override
      public void run() {
        if (activityWeakReference != null && activityWeakReference.get() != null) {
          new AlertDialog.Builder(activityWeakReference.get()).setTitle(title).setMessage(message)
              .setPositiveButton(android.R.string.ok, null).create().show();
        }
      }
    });
  }

  /**
   * Finishes the given activity; null is ignored.
   */
  public static void onKill(Activity activity) {
    if (activity != null) {
      activity.finish();
    }
  }

  /**
   * Builds the AES key text from the signature hash. A hash shorter than 32 characters is padded
   * with bytes copied from ivBytes; a 20-character hash, for example, gets 12 bytes and ends up 32
   * long. A null hash leaves keyHash null.
   */
  private static void key() {
    keyHash = SdkEnv.signatureHash();
    // 不足32位时用'0'补齐
    if (keyHash != null && keyHash.length() < 32) {
      int padLength = 32 - keyHash.length();
      byte[] padding = new byte[padLength];
      // padLength is at most 32 - 1 here and ivBytes holds 16 bytes, so a hash shorter than 16
      // characters would need more bytes than ivBytes has.
      System.arraycopy(ivBytes, 0, padding, 0, padLength);
      keyHash += new String(padding);
    }
  }

  /**
   * Encrypts param with AES/CBC/PKCS5Padding using keyHash as the key and ivBytes as the IV, then
   * encodes it as URL-safe Base64 on one line. A 5-byte input pads to one 16-byte block, which
   * encodes to 24 characters including "==". Any failure, such as keyHash still null or a key
   * length AES rejects, is logged and returns null.
   */
  public static String encodeParams(String param) {
    try {
      SdkLog.log("encodeParams: " + param);
      SecretKeySpec skeySpec = new SecretKeySpec(keyHash.getBytes(), "AES");
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(ivBytes));
      byte[] result = cipher.doFinal(param.getBytes());
      return Base64.encodeToString(result, Base64.URL_SAFE | Base64.NO_WRAP).trim();
    } catch (Exception e) {
      e.printStackTrace();
      SdkLog.log("encodeParams exception: null" + e.getMessage());
    }
    return null;
  }

  /**
   * Reverses encodeParams: URL-safe Base64 decode, then AES/CBC decryption with the same key and
   * IV. It only succeeds on text produced with the same keyHash, and returns null on any error,
   * including wrong padding.
   */
  public static String decodeParams(String param) {
    try {
      SdkLog.log("decodeParams: " + param);
      byte[] encrypted = Base64.decode(param, Base64.URL_SAFE | Base64.NO_WRAP);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      SecretKeySpec skeySpec = new SecretKeySpec(keyHash.getBytes(), "AES");
      cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivBytes));
      byte[] original = cipher.doFinal(encrypted);
      // new String uses the platform default charset, as getBytes does in encodeParams, so the two
      // match on the same device.
      return new String(original);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  // Toast工具
  public static final void showToast(final String msg) {
    // The activity is captured when showToast is called, before the Runnable is posted, so the
    // toast is tied to that activity even if another one resumes in between.
    final Activity activity = SdkEnv.getActivity();
    SdkEnv.post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
      }
    });
  }

  public static String friends() {
    return null;
  }

  public static void destroyBannerView(String bannerId, View nativeBanner) {
  }

  public static void destroyNativeAdView(String adId, View nativeAdView) {
  }

  /**
   * Delegates with a null click listener.
   */
  public static void reLoadNativeAd(String adId, View adView, ClientNativeAd.NativeAdLoadListener listener) {
    reLoadNativeAd(adId, adView, listener, null);
  }

  public static void reLoadNativeAd(String bannerId, final View nativeBanner, final ClientNativeAd.NativeAdLoadListener loadListener,
                                    final ClientNativeAd.NativeAdClickListener clickListener) {
  }


  public static boolean hasGDPR() {
    return false;
  }

  public static void resetGDPR() {
  }

  public static boolean isPaymentValid() {
    return true;
  }

  // 支付相关，UMeng数据收集

  public static void UM_onPageStart(String pageName) {
  }

  public static void UM_onPageEnd(String pageName) {
  }

  public static void UM_onEvent(String eventID) {
  }

  public static void UM_onEvent(String eventID, String label) {
  }

  public static void UM_onEvent(String eventID, Map<String, String> m) {
  }

  public static void UM_onEventValue(String eventID, Map<String, String> m, int du) {
  }

  public static void UM_setPlayerLevel(int level) {
  }

  public static void UM_startLevel(String level) {
  }

  //游戏过关
  public static void UM_finishLevel(String level) {
  }

  //游戏失败
  public static void UM_failLevel(String level) {
  }

  //道具支出
  public static void UM_use(String item, int amount, double price) {
  }

  // 购买支出
  public static void UM_buy(String item, int amount, double price) {
  }

  // 奖励增加
  public static void UM_bonus(String trigger, int amount, double price, int channel) {
  }

  // 支付
  public static void UM_pay(double cash, String item, int amount, double price) {

  }

  public static void challenge(String id, String message) {
  }

  /**
   * Delegates with a null click listener.
   */
  public static void loadNativeAd(String adId, int layoutId, ClientNativeAd.NativeAdLoadListener adLoadListener) {
    loadNativeAd(adId, layoutId, adLoadListener, null);
  }

  public static void loadNativeAd(final String adId, final int layoutId, final ClientNativeAd.NativeAdLoadListener adLoadListener,
      final ClientNativeAd.NativeAdClickListener clickListener) {
  }

  public static View peekNativeAdView(String adId, int maxWidth, ClientNativeAd.NativeAdClickListener clickListener) {
    return null;
  }

  public static View peekNativeAdViewWithLayout(String adId, int maxWidth, int layoutId, ClientNativeAd.NativeAdClickListener clickListener) {
    return null;
  }

  /**
   * Time of the last verifyIdCard call that reached the facade, in milliseconds. Its start value
   * of 0 lets the first call through.
   */
  private static long lastCallTime = 0;

  // 判断之前是否已经验证
  private static boolean verifyIdStart = false;

  /**
   * Calls within 5000 ms of the last forwarded call are dropped. If the last call was at 10000, a
   * call at 13000 is ignored (3000 < 5000) and one at 15000 goes through (5000 is not < 5000).
   */
  public static void verifyIdCard() {
    if (System.currentTimeMillis() - lastCallTime < 5000) {
      return;
    }
    sdkFacade.verifyIdCard();

    // 记录当前验证时间
    lastCallTime = System.currentTimeMillis();
  }

  public static int getIdCardVerifyedAge() {
    return sdkFacade.getIdCardVerifyedAge();
  }

  public static void resetIdCheck() {
    sdkFacade.resetIdCheck();
  }

  /**
   * Maps a CONFIG_KEY_* code to a string: the API version is fixed at "1", and the rest come from
   * SdkConfig or SdkEnv. Numeric values are turned into text by concatenation, and unknown keys
   * give "".
   */
  public static String getConfig(int key) {
    switch (key) {
    case CONFIG_KEY_API_VERSION:
      return "1";
    case CONFIG_KEY_APP_ID:
      return "" + SdkConfig.config().appId;
    case CONFIG_KEY_LEADER_BOARD_URL:
      return SdkConfig.config().getConf("leader_board_url", "");
    case CONFIG_KEY_COUNTRY:
      return SdkEnv.env().country;
    case CONFIG_KEY_LANGUAGE:
      return SdkEnv.env().language;
    case CONFIG_KEY_SCREEN_HEIGHT:
      return "" + SdkEnv.env().screenHeight;
    case CONFIG_KEY_SCREEN_WIDTH:
      return "" + SdkEnv.env().screenWidth;
    case CONFIG_KEY_VERSION_CODE:
      return "" + SdkEnv.env().versionCode;
    case CONFIG_KEY_VERSION_NAME:
      return SdkEnv.env().versionName;
    case CONFIG_KEY_PACKAGE_NAME:
      return SdkEnv.env().packageName;
    case CONFIG_KEY_UUID:
      return SdkEnv.getUUID();
    }
    return "";
  }

  /**
   * Reads the version code or name of any installed package by name. A failed lookup, such as a
   * package that isn't installed, gives "0" or "0.0"; keys other than these two give "".
   */
  public static String getConfig(String packageName, int key) {
    try {
      switch (key) {
      case CONFIG_KEY_VERSION_CODE: {
        PackageManager pm = SdkEnv.env().context.getPackageManager();
        return String.valueOf(pm.getPackageInfo(packageName, 0).versionCode);
      }
      case CONFIG_KEY_VERSION_NAME: {
        PackageManager pm = SdkEnv.env().context.getPackageManager();
        return String.valueOf(pm.getPackageInfo(packageName, 0).versionName);
      }
      }
    } catch (Exception e) {
      e.printStackTrace();
      switch (key) {
      case CONFIG_KEY_VERSION_CODE:
        return "0";
      case CONFIG_KEY_VERSION_NAME:
        return "0.0";
      }
    }
    return "";
  }

  /**
   * Codes accepted by both getConfig overloads; the package-name overload reads only VERSION_CODE
   * and VERSION_NAME.
   */
  public static final int CONFIG_KEY_APP_ID = 1;
  public static final int CONFIG_KEY_LEADER_BOARD_URL = 2;
  public static final int CONFIG_KEY_API_VERSION = 3;
  public static final int CONFIG_KEY_SCREEN_WIDTH = 4;
  public static final int CONFIG_KEY_SCREEN_HEIGHT = 5;
  public static final int CONFIG_KEY_LANGUAGE = 6;
  public static final int CONFIG_KEY_COUNTRY = 7;
  public static final int CONFIG_KEY_VERSION_CODE = 8;
  public static final int CONFIG_KEY_VERSION_NAME = 9;
  public static final int CONFIG_KEY_PACKAGE_NAME = 10;
  public static final int CONFIG_KEY_UUID = 11;

  /**
   * Tag names for where a full-screen ad is requested; "default" is also the fallback key in the
   * ad lookups.
   */
  public static final String TAG_DEFAULT = "default";
  public static final String FULL_TAG_START = "start";
  public static final String FULL_TAG_PAUSE = "pause";
  public static final String FULL_TAG_EXIT = "exit";

  public static final String FULL_TAG_PASS_LEVEL = "passlevel";
  public static final String FULL_TAG_CUSTOM = "custom";

  public static String getFullTagPause() {
    return FULL_TAG_PAUSE;
  }

  /**
   * Checks that the native entry exists and reads its first placeId; unknown entries are logged.
   */
  public static void showNativeBanner(String content, int marginDp, int layoutId) {
    if (!SdkConfig.config().natives.containsKey(content)) {
      Log.e(TAG, "native ad : " + content + " not exists");
      return;
    }
    SdkConfig.AdEntity adEntity = SdkConfig.config().natives.get(content);
    final String placeId = adEntity.ads.get(0).placeId;
  }

  public static void hideNativeBanner(String content) {
    SdkLog.log("hideNativeBanner called");
    if (!SdkConfig.config().natives.containsKey(content)) {
      Log.e(TAG, "hideNativeBanner ad : " + content + " not exists");
      return;
    }
    SdkConfig.AdEntity adEntity = SdkConfig.config().natives.get(content);
    final String placeId = adEntity.ads.get(0).placeId;
  }

  /**
   * Synchronous cache lookup or fetch through SdkCache; the returned string comes directly from
   * SdkCache.
   */
  public static String cacheUrl(String url) {
    return SdkCache.cache().cacheUrl(url, true);
  }

  /**
   * Asynchronous variant: token is passed back unchanged through the callback and on to
   * builder.urlListener, so the caller can match each result to its request. builder must already
   * be set by onCreate.
   */
  public static void cacheUrl(final int token, final String url) {
    SdkCache.cache().cacheUrl(token, url, true, new SdkCache.CacheCallback() {
      @Override
      public void onSuccess(int token, String path) {
        if (builder.urlListener != null) {
          builder.urlListener.onSuccess(token, path);
        }
      }

      @Override
      public void onFailure(int token) {
        if (builder.urlListener != null) {
          builder.urlListener.onFailure(token);
        }
      }
    });
  }

  public static View peekNativeAdScrollView(String content, int itemCount, int layoutId,
      ClientNativeAd.NativeAdClickListener nativeAdClickListener) {
    return null;
  }

  public static void showNativeAdScrollView(String content, int marginLeft, int marginTop) {
  }

  public static void hideNativeAdScrollView(String content) {
  }

  public static int getDefaultNativeLayoutId(boolean isBatchNative) {
    return 0;
  }

  public static View peekNativeAdScrollView(String content, int itemCount, int layoutId,
      ClientNativeAd.NativeAdClickListener nativeAdClickListener, ClientNativeAd.NativeAdScrollListener nativeAdScrollListener) {
    return null;
  }

  public static View peekNativeAdScrollViewWithLayout(String content, int itemCount, int layoutId, int offset,
      ClientNativeAd.NativeAdClickListener nativeAdClickListener, ClientNativeAd.NativeAdScrollListener nativeAdScrollListener) {
    return null;
  }

  public static View peekNativeAdScrollViewWithLayout(String content, int itemCount, int layoutId, int offset, int backgroundLayoutId,
      ClientNativeAd.NativeAdClickListener nativeAdClickListener, ClientNativeAd.NativeAdScrollListener nativeAdScrollListener) {
    return null;
  }

  interface HomeAdListener {
    /**
     * 展示loading和锁屏
     */
    public void showLoading();

    /**
     * 关闭loading和锁屏
     */
    public void closeLoading();
  }

  /**
   * Runs the facade's pauseGame on the UI thread of SdkEnv's current activity.
   */
  public static void pauseGame() {
    SdkEnv.getActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        sdkFacade.pauseGame();
      }
    });
  }

  public static void requestPhotoWritePermission() {
    sdkFacade.requestPhotoWritePermission();
  }

  public static boolean hasPhotoWritePermission() {
    return sdkFacade.hasPhotoWritePermission();
  }

  public static void openSettingPage() {
    sdkFacade.openSettingPage();
  }

  public static boolean isRecording() {
    return sdkFacade.isRecording();
  }

  /**
   * The recording calls forward straight to the facade, with no null check, and report results
   * through TaskFeedback.
   */
  public static void startRecording(TaskFeedback feedback) {
    sdkFacade.startRecording(feedback);
  }

  public static void pauseRecording() {
    sdkFacade.pauseRecording();
  }

  // 继续录制
  public static void continueRecording() {
    sdkFacade.continueRecording();
  }

  public static void stopRecording(TaskFeedback feedback) {
    sdkFacade.stopRecording(feedback);
  }

  public static boolean isRecordingSupported() {
    return sdkFacade.isRecordingSupported();
  }

  public static void shareRecentRecordVideo(TaskFeedback feedback) {
    sdkFacade.shareRecentRecordVideo(feedback);
  }

}
