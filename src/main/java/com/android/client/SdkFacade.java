/*
 * Declares the calls that AndroidSdk forwards to a channel implementation: Activity lifecycle and
 * result callbacks, config, login, payment by bill id, event tracking, banner, full-screen and
 * rewarded ads, screen recording, photo permission and id card checks. The interface holds no
 * behaviour of its own.
 */
package com.android.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.json.JSONObject;

/**
 * What {@link AndroidSdk} hands its work on to: the channel's SDK (its operate center, payment and
 * ads) behind one set of calls.
 */
public interface SdkFacade {

  /**
   * Takes only a Context, unlike the lifecycle calls below, which receive the Activity.
   */
  void sdkInitialized(Context context);

  /**
   * Receives the Builder that AndroidSdk was configured with, along with the JSON data.
   */
  void onCreate(Activity activity, JSONObject data, AndroidSdk.Builder builder);

  void onStart(Activity activity);

  void onRestart(Activity activity);

  void onResume(Activity activity);

  void onPause(Activity activity);

  void onStop(Activity activity);

  void onDestroy(Activity activity);

  void onNewIntent(Intent intent);

  void onActivityResult(int requestCode, int resultCode, Intent data);

  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

  JSONObject getConfig();

  void login(UserCenterListener listener);

  void logout();

  boolean isLogin();

  JSONObject me();

  int pay(int billId);

  void query(int billId);

  void onQuit();

  /**
   * The four track overloads accept a property map, a category/action/label/value set, a bare
   * event name, or properties passed as a string.
   */
  void track(String event, Map<String, Object> properties);

  void track(String category, String action, String label, int value);

  void track(String event);

  void track(String event, String properties);

  void showBanner(String placeId, int gravity);

  void closeBanner();

  void loadFullAd(String placeId, AdListener listener);

  void showFullAd(String placeId, AdListener listener);

  void showRewardAd(String placeId, AdListener listener);

  void startRecording(TaskFeedback feedback);

  void pauseRecording();

  void continueRecording();

  void stopRecording(TaskFeedback feedback);

  boolean isRecordingSupported();

  boolean isRecording();

  void shareRecentRecordVideo(TaskFeedback feedback);

  boolean hasPhotoWritePermission();

  void requestPhotoWritePermission();

  void openSettingPage();

  void resetIdCheck();

  void verifyIdCard();

  int getIdCardVerifyedAge();

  void pauseGame();
}
