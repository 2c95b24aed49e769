package com.android.common;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Keeps the files at game URLs in the SDK's cache folder (SdkEnv.cacheDir()), one file per URL,
 * and gives their local paths.
 */
public class SdkCache {
  private static final String TAG = "SdkCache";
  private static final SdkCache instance = new SdkCache();

  public interface CacheCallback {
    void onSuccess(int token, String path);

    void onFailure(int token);
  }

  public static SdkCache cache() {
    return instance;
  }

  /**
   * Downloads the URL into the cache and gives the local path, or null when it can't be had. With
   * useCache, a file already cached is given as it is.
   */
  public String cacheUrl(String url, boolean useCache) {
    File file;
    try {
      // The name is the URL's MD5 as hex. %032x keeps leading zeros, so one URL always maps to the
      // same 32-character name.
      byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
      file = new File(SdkEnv.cacheDir(), String.format("%032x", new BigInteger(1, digest)));
    } catch (Exception e) {
      return null;
    }
    // Without useCache, the URL is fetched again and replaces the cached file.
    if (useCache && file.isFile()) {
      return file.getAbsolutePath();
    }
    // The download goes to a .part file that is renamed once it is complete, so the cached name
    // never points at a half-written file.
    File part = new File(file.getPath() + ".part");
    HttpURLConnection connection = null;
    try {
      file.getParentFile().mkdirs();
      connection = (HttpURLConnection) new URL(url).openConnection();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        Log.w(TAG, url + " answered " + connection.getResponseCode());
        return null;
      }
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(part);
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      out.close();
      in.close();
      // If the rename fails, the answer is null and the cache keeps its earlier state.
      return part.renameTo(file) ? file.getAbsolutePath() : null;
    } catch (Exception e) {
      Log.w(TAG, url + " not cached: " + e);
      // Removes the partial download so the next attempt starts clean.
      part.delete();
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /** Caches the URL off the main thread and answers on the main thread. */
  public void cacheUrl(final int token, final String url, final boolean useCache, final CacheCallback callback) {
    // Each call starts its own thread. The callback must not be null, and it runs on the main
    // thread through SdkEnv.post.
    new Thread(new Runnable() {
      @Override
      public void run() {
        final String path = cacheUrl(url, useCache);
        SdkEnv.post(new Runnable() {
          @Override
          public void run() {
            if (path != null) {
              callback.onSuccess(token, path);
            } else {
              callback.onFailure(token);
            }
          }
        });
      }
    }).start();
  }
}
