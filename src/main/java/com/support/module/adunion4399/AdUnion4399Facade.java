/*
 * Binds the client SDK's SdkFacade interface to the 4399 operate center (init, login, recharge,
 * quit dialog) and to the 4399 ad union (banners, plus Video and Full objects for reward and
 * full-screen placements), as a singleton reached through Instance(). onCreate runs initSDK, keeps
 * the builder whose paymentResultListener receives payment outcomes, and builds one Video per
 * configured video placement. The operate center's init, logout and account-switch callbacks all
 * call login, which retries until it succeeds and then fills the shared _me object. pay writes a
 * pending "billId:orderId" entry to SharedPreferences before starting recharge. The success,
 * failure and cancel handlers remove that entry, reset the paying state and notify the listener,
 * while query scans the entries still pending.
 */
package com.support.module.adunion4399;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;

import com.android.client.AdListener;
import com.android.client.AndroidSdk;
import com.android.client.SdkFacade;
import com.android.client.TaskFeedback;
import com.android.client.UserCenterListener;
import com.android.common.SdkEnv;
import com.android.common.SdkLog;
import com.mob4399.adunion.AdUnionBanner;
import com.mob4399.adunion.listener.OnAuBannerAdListener;
import com.sdk.SdkConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdUnion4399Facade implements SdkFacade {

	/**
	 * Eager singleton; the constructor is private, so Instance() is the only way to reach it.
	 */
	private final static AdUnion4399Facade _instance = new AdUnion4399Facade();
	/**
	 * Filled by login with "_id" and "name"; me() returns this same object, so callers holding it
	 * see later logins.
	 */
	private final JSONObject _me = new JSONObject();
	private boolean _enabled = false;
	private JSONObject _data = null;
	private Context context = null;
	private HashMap<String,String> _productId2Idx = null;
	/**
	 * Set by pay before recharge starts and cleared by each outcome handler; while it is true, a
	 * further pay call is reported as canceled.
	 */
	private boolean isPaying = false;
	private JSONObject _paymentData = null;
	private boolean _isLogin = false;
	private int _getProductDetailsTaskCount = 0;
	private static final String TAG = AdUnion4399Facade.class.getName();
	/**
	 * SharedPreferences file whose keys are "billId:orderId" and whose Boolean values are false
	 * while the payment is unresolved.
	 */
	private static final String UNCHECK_PAYREQUESTID_FILE = "pay_request_ids";
	/**
	 * Filled in onCreate, keyed by placeId, and read by showRewardAd; a repeated placeId replaces
	 * the earlier Video.
	 */
	private Map<String, Video> videoMap = new HashMap<String, Video>();

	private AndroidSdk.Builder builder;
	private static final String[] RequestPermissions = {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.SEND_SMS,
			Manifest.permission.CALL_PHONE
	};

	private AdUnion4399Facade(){
	}

	/**
	 * Posts to the UI thread, because Toast needs a looper thread and this is called from SDK
	 * callbacks as well as from game calls.
	 */
	private void toast(final String msg){
		SdkEnv.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SdkEnv.getActivity(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private OperateCenter mOpeCenter;
	/**
	 * Reads "appKey" and the optional "debug" flag (default false) from SdkConfig and configures
	 * the operate center for portrait. It must run before login, which uses mOpeCenter.
	 */
	private void initSDK(final Activity activity){
		mOpeCenter = OperateCenter.getInstance();
        final String gameKey = SdkConfig.config().getString("appKey");
        final boolean debug = SdkConfig.config().getBoolean("debug", false);
		OperateCenterConfig config = new OperateCenterConfig.Builder(activity)
				.setGameKey(gameKey)
				.setDebugEnabled(debug)
				.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				.setSupportExcess(true)
				.setPopLogoStyle(OperateCenterConfig.PopLogoStyle.POPLOGOSTYLE_ONE)
				.setPopWinPosition(OperateCenterConfig.PopWinPosition.POS_LEFT)
				.setSMEnable(true)
				.build();
		mOpeCenter.setConfig(config);
		// Each of the three callbacks starts a login whose listener ignores every result, so the
		// outcome is seen only through _isLogin and _me.
		mOpeCenter.init(activity, new OperateCenter.OnInitGloabListener() {
			@Override
			public void onInitFinished(boolean b, User user) {
				login(new UserCenterListener() {
					@Override
					public void onReceiveLoginResult(boolean b) {

					}

					@Override
					public void onReceiveFriends(String s) {

					}

					@Override
					public void onReceiveLikeResult(boolean b) {

					}

					@Override
					public void onReceiveInviteResult(boolean b) {

					}

					@Override
					public void onReceiveChallengeResult(int i) {

					}
				});
			}

			@Override
			public void onUserAccountLogout(boolean b) {
				login(new UserCenterListener() {
					@Override
					public void onReceiveLoginResult(boolean b) {

					}

					@Override
					public void onReceiveFriends(String s) {

					}

					@Override
					public void onReceiveLikeResult(boolean b) {

					}

					@Override
					public void onReceiveInviteResult(boolean b) {

					}

					@Override
					public void onReceiveChallengeResult(int i) {

					}
				});
			}

			@Override
			public void onSwitchUserAccountFinished(boolean b, User user) {
				login(new UserCenterListener() {
					@Override
					public void onReceiveLoginResult(boolean b) {

					}

					@Override
					public void onReceiveFriends(String s) {

					}

					@Override
					public void onReceiveLikeResult(boolean b) {

					}

					@Override
					public void onReceiveInviteResult(boolean b) {

					}

					@Override
					public void onReceiveChallengeResult(int i) {

					}
				});
			}
		});
	}

	@Override
	public void sdkInitialized(Context ctx) {
	}

	@Override
	public void onCreate(Activity activity, JSONObject data, AndroidSdk.Builder builder) {
		// initSDK runs first so that the operate center exists before any login or pay call that
		// the ad setup might trigger.
		initSDK(activity);

		this.builder = builder;

		for (SdkConfig.AdEntity entity : SdkConfig.config().fulls.values()) {
			for (SdkConfig.AdEntity.PlacementEntity e : entity.ads) {
				loadAndBuildFull(e.placeId);
			}
		}

		// Builds a Video for each placement of every configured video entity, so showRewardAd can
		// use a prepared object.
		for (SdkConfig.AdEntity entity : SdkConfig.config().videos.values()) {
			for (SdkConfig.AdEntity.PlacementEntity e : entity.ads) {
				loadAndBuildVideo(e.placeId);
			}
		}
	}

	@Override
	public void onPause(Activity activity) {
	}

	@Override
	public void onResume(Activity activity) {
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Requires initSDK to have set mOpeCenter. On failure it toasts the result code and calls
	 * itself with the same listener, with no retry limit. On success it sets _isLogin, stores uid
	 * and name in _me, and only then notifies the listener.
	 */
	@Override
	public void login(final UserCenterListener listener) {
		SdkLog.log("game login: begin");
		mOpeCenter.login(SdkEnv.getActivity(), new OperateCenter.OnLoginFinishedListener() {
			@Override
			public void onLoginFinished(boolean loginSuccess, int resultCode, User user) {
				if (!loginSuccess) {
					toast("登录失败! " + resultCode);
					//重新登录
					login(listener);
				} else {
					_isLogin = true;
					try {
						_me.put("_id", user.getUid());
						_me.put("name", user.getName());
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (listener != null) {
						listener.onReceiveLoginResult(true);
					}
				}
			}
		});
	}

	/**
	 * Clears only the local flag; the operate center session is left as it is.
	 */
	@Override
	public void logout() {
		_isLogin = false;
	}

	@Override
	public boolean isLogin() {
		return _isLogin;
	}

	@Override
	public JSONObject me() {
		return _me;
	}

	@Override
	public void track(String event, Map<String, Object> properties) {
	}

	@Override
	public void track(String category, String action, String label, int value) {
	}

	@Override
	public void track(String event) {
	}

	@Override
	public void track(String event, String properties) {
	}

	public void savePlayerInfo(String roleId, String roleName, String roleLevel, String zoneId) {
	}

	@Override
	public void onStart(Activity activity) {
	}

	@Override
	public void onRestart(Activity activity) {
	}

	@Override
	public void onStop(Activity activity) {
	}

	public void onDestroy() {
	}

	@Override
	public void onDestroy(Activity activity) {
		// pay fetches the instance again through getInstance, so it does not depend on this field
		// after destroy.
		if (mOpeCenter != null) {
			mOpeCenter.destroy();
			mOpeCenter = null;
		}
	}

	@Override
	public JSONObject getConfig() {
		return null;
	}

	@Override
	public void loadFullAd(String adType, AdListener listener) {
	}
	

	/**
	 * billId < 0 queries every unresolved entry; otherwise it queries only the entry with a
	 * matching billId and stops there. Entries that are not Boolean, or are true, are skipped. For
	 * example, with "3:req_5"=false and billId 3, it calls query(3, "req_5") and breaks.
	 */
	@Override
	public void query(int billId) {
		boolean hasPending = false; 
		Map<String, ?> uncheckRequestIds = SdkEnv.context().getSharedPreferences(UNCHECK_PAYREQUESTID_FILE, Context.MODE_PRIVATE).getAll();
		for(Map.Entry<String, ?> e : uncheckRequestIds.entrySet()){
			if(null == e){
				continue;
			}
			Object value = e.getValue();
			if(null == value || !(value instanceof Boolean) || ((Boolean)value) == true){
				continue;
			}
			String key = e.getKey();
			String[] items = key.split(":");
			// Keys come from addRequestIdToCache, and the order id ("req_" plus digits) contains
			// no ':', so the split yields exactly the billId and the order id.
			int billIdTemp = Integer.parseInt(items[0]);
			if(billId < 0){
				query(billIdTemp, items[1]);
			} else if(billId == billIdTemp){
				query(billIdTemp, items[1]);
				hasPending = true;
				break;
			}
			// Any unresolved entry counts as pending even when its billId does not match, so the
			// log below appears only when no false entry exists.
			hasPending = true;
		}
		if(!hasPending){
			SdkLog.log("Process query: no pay to check");
		}
	}

	private void query(int billId, final String orderId){

	}

	/**
	 * false marks the entry as unresolved, which is the only value query acts on; commit writes
	 * synchronously.
	 */
	private void addRequestIdToCache(int billId, String orderId){
		SharedPreferences pref = SdkEnv.context().getSharedPreferences(UNCHECK_PAYREQUESTID_FILE, Context.MODE_PRIVATE);
		pref.edit().putBoolean(billId+":"+orderId,false).commit();
		pref.edit().commit();
	}
	private void removeCacheRequestId(int billId, String orderId){
		SharedPreferences pref = SdkEnv.context().getSharedPreferences(UNCHECK_PAYREQUESTID_FILE, Context.MODE_PRIVATE);
		pref.edit().remove(billId+":"+orderId).commit();
		pref.edit().commit();
	}
	
	/**
	 * The bill and order of the payment in flight; every outcome handler resets them to 0 and
	 * null.
	 */
	private int payingBillId = 0;
	private String payingOrderId = null;
	@Override
	public int pay(final int billId) {
		mOpeCenter = OperateCenter.getInstance();
		// When not logged in, it starts a login that only toasts its result and returns without
		// paying, so the game must call pay again.
		if (!mOpeCenter.isLogin()) {
			toast("未登录! " );
			mOpeCenter.login(SdkEnv.getActivity(), new OperateCenter.OnLoginFinishedListener() {
				@Override
				public void onLoginFinished(boolean loginSuccess, int resultCode, User user) {
					if (loginSuccess) {
						toast("登录成功" );
					} else {
						toast("登录失败, 错误码: " + resultCode);
					}
				}
			});
			return -1;
		}

		// An unknown fee id fails here before isPaying is set, and no listener is called.
		if (!SdkConfig.config().payment.fees.containsKey(String.valueOf(billId))) {
			toast("支付失败, 计费点不存在! " + billId);
			return -1;
		}
		try {

			// Only the new request is reported as canceled; the payment already in flight keeps
			// its state.
			if (isPaying) {
				if (builder.paymentResultListener != null) {
					builder.paymentResultListener.onPaymentCanceled(billId);
				}
				toast( "提交支付取消，请等待上次支付完成！" + billId );
				return -1;
			}
			isPaying = true;
			// isPaying is already true here, so onPayFailure is what clears it again.
			if (SdkConfig.config().payment == null || !SdkConfig.config().payment.fees.containsKey(String.valueOf(billId))) {
				onPayFailure(billId, null, -1);
				toast("该计费点没有配置或者没有数据，请检查！" + billId);
				return -1;
			}
			SdkConfig.PaymentEntity.FeeEntity fee = SdkConfig.config().payment.fees.get(String.valueOf(billId));

			// The order id is "req_" followed by the current millisecond time; two calls within
			// the same millisecond would get the same id.
			final String orderId = "req_" + System.currentTimeMillis();
			Activity context =SdkEnv.getActivity();
			payingBillId = billId;
			payingOrderId = orderId;
			// The cache entry is written before recharge is started, so a callback that fires
			// synchronously removes it.
			addRequestIdToCache(billId, orderId);
			// Charges fee.feeValue under fee.title; the listener routes the result to exactly one
			// outcome handler.
			mOpeCenter.recharge(context, fee.feeValue, orderId, fee.title, new OperateCenter.OnRechargeFinishedListener() {
				@Override
				public void onRechargeFinished(boolean isSuccess, int resultCode, String msg) {
					toast( msg + ", Code: " + resultCode);
					// resultCode 9002 is treated as a failure even when isSuccess is true.
					if (!isSuccess || resultCode == 9002) {
						onPayFailure(billId, orderId, resultCode);
						toast("支付失败: " + msg );
					} else {
						onPaySuccess(billId, orderId);
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			// An exception reports failure with code -2, which the log keeps apart from the -1
			// used for configuration failures.
			onPayFailure(billId, null, -2);
			return -1;
		}
		return -1;
	}

	/**
	 * Performs the same cleanup as onPayFailure but reports a cancel; the log line is written only
	 * when a listener exists.
	 */
	private void onPayCancel(int billId, String orderId){
		if(builder.paymentResultListener != null){
			builder.paymentResultListener.onPaymentCanceled(billId);
			SdkLog.log("[pay] 提交支付取消！" + billId);
		}
		isPaying = false;
		removeCacheRequestId(billId, orderId);
		payingBillId = 0;
		payingOrderId = null;
	}

	/**
	 * The listener is notified first; the cache entry, the paying ids and isPaying are then reset,
	 * so a later pay is accepted.
	 */
	private void onPayFailure(int billId, String orderId, int errorCode){
		if(builder.paymentResultListener != null){
			builder.paymentResultListener.onPaymentFail(billId);
			SdkLog.log("[pay] 提交支付失败！" + billId + ", errorCode = " + errorCode);
			Log.e("pay", "[pay] 提交支付失败！" + billId + ", errorCode = " + errorCode);
		}
		removeCacheRequestId(billId, orderId);
		payingBillId = 0;
		payingOrderId = null;
		isPaying = false;
	}

	private void onPaySuccess(int billId, String orderId){
		if(builder.paymentResultListener != null){
			builder.paymentResultListener.onPaymentSuccess(billId);
			SdkLog.log("[pay] 提交支付成功！" + billId);
		}
		removeCacheRequestId(billId, orderId);
		isPaying = false;
		payingBillId = 0;
		payingOrderId = null;
	}

	@Override
	public void onQuit() {
		// The quit confirmation runs on the UI thread. If the player confirms, AndroidSdk.onKill
		// runs before the process is killed.
		SdkEnv.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mOpeCenter.shouldQuitGame(SdkEnv.getActivity(), new OperateCenter.OnQuitGameListener() {
					@Override
					public void onQuitGame(boolean ok) {
						if (ok) {
							AndroidSdk.onKill(SdkEnv.getActivity());
							Process.killProcess(Process.myPid());
						}

					}
				});
			}
		});
	}

	public void destroy() {
		// Kills the process at once, without the onKill notification or confirmation that onQuit
		// gives.
		Process.killProcess(Process.myPid());
	}

	public boolean hasEnabled() {
		return _enabled;
	}

	/**
	 * Set when the player closes a banner. For 300 s after that, showBanner does nothing: a close
	 * at t makes a call at t+120 s return, while a call at t+301 s clears this value and proceeds.
	 */
	private long lastBannerManualCloseTime = 0;
	@Override
	public void showBanner(String placeId, final int gravity) {

		if (lastBannerManualCloseTime != 0L && System.currentTimeMillis() - lastBannerManualCloseTime < 300 * 1000L) {
			return;
		}

		lastBannerManualCloseTime = 0;

		final Activity context = SdkEnv.getActivity();
		final FrameLayout decorView = (FrameLayout) context.getWindow().getDecorView();

		// Any gravity not listed below keeps bottom-center.
		int aGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		switch (gravity) {
			case AndroidSdk.POS_CENTER:
				aGravity = Gravity.CENTER;
				break;
			case AndroidSdk.POS_LEFT_BOTTOM:
				aGravity = Gravity.BOTTOM | Gravity.LEFT;
				break;
			case AndroidSdk.POS_CENTER_TOP:
				aGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				break;
			case AndroidSdk.POS_LEFT_TOP:
				aGravity = Gravity.TOP | Gravity.LEFT;
				break;
			case AndroidSdk.POS_RIGHT_BOTTOM:
				aGravity = Gravity.BOTTOM | Gravity.RIGHT;
				break;
			case AndroidSdk.POS_RIGHT_TOP:
				aGravity = Gravity.TOP | Gravity.RIGHT;
				break;
		}
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, aGravity);
		// A single container tagged "ad_banner" on the decor view is reused. Reuse makes it
		// visible again and applies the new layout params, so a changed gravity takes effect.
		ViewGroup bannerLayout = decorView.findViewWithTag("ad_banner");
		if (bannerLayout == null) {
			bannerLayout = new FrameLayout(context);
			bannerLayout.setTag("ad_banner");
			decorView.addView(bannerLayout, layoutParams);
		} else {
			bannerLayout.setVisibility(View.VISIBLE);
			bannerLayout.setLayoutParams(layoutParams);
		}
		final ViewGroup bannerContainer = bannerLayout;
		// Each call creates and loads a new AdUnionBanner; a failed load leaves the container as
		// it was.
		new AdUnionBanner(context, placeId, new OnAuBannerAdListener() {
			@Override
			public void onBannerLoaded(View view) {
				// A view can have only one parent, and addView throws if it already has one, so it
				// is detached first.
				if (view.getParent() != null) {
					((ViewGroup)view.getParent()).removeView(view);
				}
				bannerContainer.removeAllViews();
				bannerContainer.addView(view);

			}

			@Override
			public void onBannerFailed(String message) {
				Log.d(TAG, "onBannerFailed() : " + message);
			}

			@Override
			public void onBannerClicked() {
				Log.d(TAG, "onBannerClicked()");
			}

			@Override
			public void onBannerClosed() {
				Log.d(TAG, "onBannerClosed()");
				// The close time is recorded before hiding, so the 300 s suppression in showBanner
				// starts from this close.
				lastBannerManualCloseTime = System.currentTimeMillis();
				closeBanner();
			}
		}).loadAd();
	}

	public void closeNativeBanner(String placeId) {

	}

	public void showNativeBanner(String placeId, int align, int offset) {

	}

	private void loadAndBuildFull(String placeId) {
	}

	private void loadAndBuildVideo(String placeId) {
		videoMap.put(placeId, new Video(SdkEnv.getActivity(), placeId));
	}

	@Override
	public void showFullAd(String placeId, AdListener listener) {
		// A new Full is built and shown on every call; nothing is prepared in advance.
		Full full = new Full(SdkEnv.getActivity(), placeId);
		full.setListener(listener);
		full.show();
	}

	@Override
	public void showRewardAd(String placeId, AdListener listener) {
		// An unknown placeId is only logged; get then returns null, nothing is shown, and the
		// listener is never called.
		if (!videoMap.containsKey(placeId)) {
			Log.d(TAG, "Video PlaceID: " + placeId + " does not exists");
		}
		Video video = videoMap.get(placeId);
		if (video != null) {
			video.setListener(listener);
			video.show();
		}
	}

	@Override
	public void closeBanner() {
		// Empties and hides the container but keeps it attached, so showBanner can find it again
		// by its tag; INVISIBLE still takes up layout space.
		FrameLayout decorView = (FrameLayout) SdkEnv.getActivity().getWindow().getDecorView();
		ViewGroup banner = decorView.findViewWithTag("ad_banner");
		if (banner != null) {
			banner.removeAllViews();
			banner.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void startRecording(TaskFeedback listener) {
	}

	@Override
	public void pauseRecording() {
	}

	@Override
	public void continueRecording() {
	}

	@Override
	public void stopRecording(TaskFeedback listener) {
	}

	@Override
	public boolean isRecordingSupported() {
		return false;
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public void shareRecentRecordVideo(TaskFeedback listener) {
	}

	@Override
	public boolean hasPhotoWritePermission() {
		return false;
	}

	@Override
	public void requestPhotoWritePermission() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	@Override
	public void resetIdCheck() {
	}

	@Override
	public void verifyIdCard() {
	}

	@Override
	public int getIdCardVerifyedAge() {
		return 0;
	}

	@Override
	public void openSettingPage() {
	}

	@Override
	public void pauseGame() {
	}

	public static AdUnion4399Facade Instance(){
		return _instance;
	}
}
