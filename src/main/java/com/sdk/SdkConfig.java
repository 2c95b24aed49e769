/*
 * Loads one JSON settings file from the app's raw resources into a process-wide instance.
 * makeValid reads and parses the file. apply keeps the whole object for the generic getters and
 * copies appId, the four ad-placement maps and the fee table into public fields. A read that fails
 * before apply runs leaves the fields as they were.
 */
package com.sdk;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's settings for AndroidSdk, read from the settings file that ships as the raw resource
 * sdk_config (res/raw/sdk_config.json): its ids, the remote config under "data", the ad placements
 * and the payment fees. Until makeValid has read it, every getter answers empty.
 */
public class SdkConfig {
  private static final String TAG = "SdkConfig";
  private static final String FILE = "sdk_config";
  private static final SdkConfig instance = new SdkConfig();

  public String appId = "";
  public final Map<String, AdEntity> banners = new HashMap<String, AdEntity>();
  public final Map<String, AdEntity> fulls = new HashMap<String, AdEntity>();
  public final Map<String, AdEntity> videos = new HashMap<String, AdEntity>();
  public final Map<String, AdEntity> natives = new HashMap<String, AdEntity>();
  public final PaymentEntity payment = new PaymentEntity();
  /**
   * Replaced as a whole by apply. It starts empty so the getters answer their defaults before
   * makeValid runs.
   */
  private JSONObject root = new JSONObject();

  public static class AdEntity {
    public final List<PlacementEntity> ads = new ArrayList<PlacementEntity>();

    public static class PlacementEntity {
      public String placeId;
    }
  }

  public static class PaymentEntity {
    public final Map<String, FeeEntity> fees = new HashMap<String, FeeEntity>();

    public static class FeeEntity {
      public int feeValue;
      public String title;
    }
  }

  public static SdkConfig config() {
    return instance;
  }

  /** Reads the settings file; a missing or broken file leaves the settings empty. */
  public void makeValid(Context context) {
    try {
      // getIdentifier finds the resource by name at run time. A missing file gives id 0, so
      // openRawResource throws and the catch below handles it.
      InputStream in = context.getResources().openRawResource(
          context.getResources().getIdentifier(FILE, "raw", context.getPackageName()));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      in.close();
      // The whole file is buffered before decoding, so a UTF-8 character split across two reads
      // still decodes correctly.
      apply(new JSONObject(out.toString("UTF-8")));
    } catch (Exception e) {
      Log.e(TAG, "settings " + FILE + " not read: " + e);
    }
  }

  private void apply(JSONObject json) {
    // root is set first, so if a later step throws, the getters already see the new settings.
    root = json;
    appId = json.optString("appId", "");
    readAds(json.optJSONObject("banners"), banners);
    readAds(json.optJSONObject("fulls"), fulls);
    readAds(json.optJSONObject("videos"), videos);
    readAds(json.optJSONObject("natives"), natives);
    // Cleared before refilling, so bill ids removed from the file do not linger after a repeated
    // call.
    payment.fees.clear();
    // Either "payment" or its "fees" may be missing; in both cases the loop does not run and the
    // fee table stays empty.
    JSONObject fees = json.optJSONObject("payment") == null ? null : json.optJSONObject("payment").optJSONObject("fees");
    for (Iterator<String> keys = fees == null ? null : fees.keys(); keys != null && keys.hasNext(); ) {
      String billId = keys.next();
      // Keys are bill ids as text. For example, {"3":{"feeValue":600,"title":"Gems"}} gives
      // fees["3"] with feeValue 600 and title Gems; missing fields give 0 and "".
      JSONObject item = fees.optJSONObject(billId);
      PaymentEntity.FeeEntity fee = new PaymentEntity.FeeEntity();
      fee.feeValue = item.optInt("feeValue");
      fee.title = item.optString("title");
      payment.fees.put(billId, fee);
    }
  }

  private static void readAds(JSONObject json, Map<String, AdEntity> target) {
    // Clears the target first, so a section missing from the file empties that map.
    target.clear();
    for (Iterator<String> keys = json == null ? null : json.keys(); keys != null && keys.hasNext(); ) {
      String name = keys.next();
      AdEntity entity = new AdEntity();
      // Each entry's "ads" array gives its placements in file order. For example,
      // {"main":{"ads":[{"placeId":"p1"},{"placeId":"p2"}]}} maps "main" to p1 then p2; an entry
      // with no "ads" gets an empty list.
      JSONArray ads = json.optJSONObject(name).optJSONArray("ads");
      for (int i = 0; ads != null && i < ads.length(); i++) {
        AdEntity.PlacementEntity placement = new AdEntity.PlacementEntity();
        placement.placeId = ads.optJSONObject(i).optString("placeId");
        entity.ads.add(placement);
      }
      target.put(name, entity);
    }
  }

  /** The settings' object under this key, empty when there is none. */
  public JSONObject getConf(String key) {
    JSONObject value = root.optJSONObject(key);
    // A missing or non-object value gives a fresh empty object instead of null.
    return value != null ? value : new JSONObject();
  }

  public String getConf(String key, String defaultValue) {
    // optString turns non-string values into text, so a stored number 5 answers "5".
    return root.optString(key, defaultValue);
  }

  public String getString(String key) {
    return root.optString(key, "");
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    // optBoolean also accepts the strings "true" and "false", in any letter case.
    return root.optBoolean(key, defaultValue);
  }

  /** The extra data that the settings hold for the game ("data" -> "extra"), "{}" when none. */
  public String getDataExtra() {
    // extra may be an object, array, string or number, and toString gives its text. For example,
    // {"a":1} comes back as {"a":1}, while a string value comes back without quotes.
    Object extra = getConf("data").opt("extra");
    return extra != null ? extra.toString() : "{}";
  }
}
