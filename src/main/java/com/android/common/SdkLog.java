/*
 * Sends every message to logcat at debug level under the tag SdkLog.
 */
package com.android.common;

import android.util.Log;

/** AndroidSdk's debug log. */
public class SdkLog {
  private static final String TAG = "SdkLog";

  public static void log(String msg) {
    Log.d(TAG, msg);
  }
}
