/*
 * Holds the SDK's process-wide environment in static fields. onCreate must run first, because it
 * sets the application context, the cache folder and an Env snapshot of locale, package version
 * and screen size; until then context(), env() and cacheDir() answer null. The current Activity is
 * held through a WeakReference that onCreate (when given an Activity) and onResume replace. start
 * uses that Activity when it is still alive, and otherwise uses the application context. post
 * hands work to the main Looper.
 */
package com.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * The game's environment for AndroidSdk: its context and current Activity, the device and package
 * facts, the main thread, and the system pages it opens (browser, share, store).
 */
public class SdkEnv {
  private static final String TAG = "SdkEnv";

  private static Context context;
  /**
   * Starts as an empty reference, so getActivity() answers null rather than failing before any
   * Activity is known.
   */
  private static WeakReference<Activity> activity = new WeakReference<Activity>(null);
  private static File cacheDir;
  private static Env env;

  public static class Env {
    public Context context;
    public String country;
    public String language;
    public String packageName;
    public String versionName;
    public int versionCode;
    public int screenWidth;
    public int screenHeight;
  }

  /** Remembers the context (and the Activity, when it is one); the cache lives in name/cacheName. */
  public static void onCreate(Context ctx, String name, String cacheName) {
    if (ctx instanceof Activity) {
      activity = new WeakReference<Activity>((Activity) ctx);
    }
    // Prefers the application context so the static field does not keep an Activity alive. A
    // context whose getApplicationContext() is null is kept as given.
    context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    // With name "sdk" and cacheName "files" this gives <cache>/sdk/files. The folder is not
    // created here; SdkCache makes it on its first download.
    cacheDir = new File(new File(context.getCacheDir(), name), cacheName);

    // Filled in a local variable and stored last, so env() answers either the previous Env or a
    // complete new one.
    Env e = new Env();
    e.context = context;
    e.country = Locale.getDefault().getCountry();
    e.language = Locale.getDefault().getLanguage();
    e.packageName = context.getPackageName();
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(e.packageName, 0);
      e.versionName = info.versionName;
      e.versionCode = info.versionCode;
    } catch (PackageManager.NameNotFoundException ex) {
      Log.w(TAG, "no package info: " + ex);
    }
    // Read once here, so the sizes reflect the orientation at onCreate and are not updated on
    // rotation.
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    e.screenWidth = metrics.widthPixels;
    e.screenHeight = metrics.heightPixels;
    env = e;
  }

  public static void onResume(Activity current) {
    activity = new WeakReference<Activity>(current);
  }

  public static Activity getActivity() {
    return activity.get();
  }

  public static Context context() {
    return context;
  }

  public static Env env() {
    return env;
  }

  public static File cacheDir() {
    return cacheDir;
  }

  /** Runs the task on the main thread. */
  public static void post(Runnable task) {
    // Creates a new Handler on each call. The task runs later on the main thread, even when post
    // is called from that thread.
    new Handler(Looper.getMainLooper()).post(task);
  }

  public static boolean isNetworkConnected() {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing ConnectivityManager and no active network both count as disconnected.
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  public static void openBrowser(String url) {
    start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  public static void share(String url) {
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("text/plain");
    send.putExtra(Intent.EXTRA_TEXT, url);
    start(Intent.createChooser(send, null));
  }

  public static void rateUs() {
    // Uses the market: scheme. If no app handles it, start logs the failure and nothing opens.
    openBrowser("market://details?id=" + context.getPackageName());
  }

  private static void start(Intent intent) {
    Activity current = getActivity();
    try {
      if (current != null) {
        current.startActivity(intent);
      } else {
        // Starting an Activity from the application context, without a current Activity, requires
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
    } catch (Exception e) {
      Log.w(TAG, "no page for " + intent + ": " + e);
    }
  }

  /** The hash of the app's signing certificates: Base64 of their SHA-1, 28 characters. */
  public static String signatureHash() {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      // With several signing certificates, all of them feed one digest in order; with none, the
      // digest covers empty input.
      for (int i = 0; info.signatures != null && i < info.signatures.length; i++) {
        md.update(info.signatures[i].toByteArray());
      }
      // The 20 SHA-1 bytes encode to 28 Base64 characters, and NO_WRAP keeps out a trailing
      // newline.
      return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
    } catch (Exception e) {
      Log.w(TAG, "no signature: " + e);
      return null;
    }
  }

  /** An id made once for this install and kept. */
  public static String getUUID() {
    SharedPreferences prefs = context.getSharedPreferences("sdk_env", Context.MODE_PRIVATE);
    String uuid = prefs.getString("uuid", null);
    // The first call creates and saves a random UUID. apply writes it asynchronously, and later
    // calls read it back from the same preferences.
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
      prefs.edit().putString("uuid", uuid).apply();
    }
    return uuid;
  }
}
