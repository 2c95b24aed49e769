/*
 * Controls debug logging: output under the "uniaccount" tag stays off unless checkDebugFile finds
 * a particular file on mounted external storage.
 */
package com.unicom.xiaowo.account.shield;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public final class UniLog {
    /**
     * The flag is only ever set to true, so once logging is on it stays on.
     */
    private static boolean debugEnabled = false;

    public static void checkDebugFile() {
        // Any exception while checking storage is swallowed and leaves the flag unchanged.
        try {
            if ("mounted".equals(Environment.getExternalStorageState())) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + new String(Base64Codec.decode("L21tZC5jYw=="));
                File file = new File(path);
                if (file.exists()) {
                    debugEnabled = true;
                }
            }
        } catch (Exception e) {
        }
    }

    public static void logInfo(String msg) {
        if (debugEnabled) {
            Log.i("uniaccount", "uniaccount:" + msg);
        }
    }

    public static void logError(String msg) {
        if (debugEnabled) {
            Log.e("uniaccount", "uniaccount:" + msg);
        }
    }
}
