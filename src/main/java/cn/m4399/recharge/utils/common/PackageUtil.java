/*
 * Static helpers over PackageManager and system services. Most of them turn a missing package,
 * service or permission into a fallback value ("", null, false or FAILED) instead of throwing.
 * check verifies this app's own signatures, the get methods read this app's package and
 * application info, and the rest query the phone, QQ's presence, the network and the clipboard.
 */
package cn.m4399.recharge.utils.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Package, device and network queries.
 */
public class PackageUtil {
    /**
     * The only two values check returns.
     */
    public static final String PASSED = "passed";
    public static final String FAILED = "failed";

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    /**
     * Verifies the app's own package: it must be installed and carry a signature. Returns
     * {@link #PASSED} or {@link #FAILED}.
     */
    @SuppressWarnings("deprecation")
    public static String check(Context context) {
        try {
            // Asks for signatures together with the package, so info.signatures is filled.
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // No signature array, or an empty one, fails the check.
            if (signatures == null || signatures.length == 0) {
                return FAILED;
            }
            for (Signature signature : signatures) {
                // Any single null or zero-length signature fails the whole check.
                if (signature == null || signature.toByteArray().length == 0) {
                    return FAILED;
                }
            }
            return PASSED;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.warn("Package check failed: " + e);
            return FAILED;
        }
    }

    /**
     * The SIM's subscriber id, or "" when it can't be read.
     */
    @SuppressWarnings("MissingPermission")
    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service or a null subscriber id gives "".
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            // Null only when this package cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static ApplicationInfo getApplicationInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isQqInstalled(Context context) {
        try {
            // The lookup itself is the test: it succeeds only if the package is installed.
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False when there is no connectivity service, no active network, or the network is not
        // connected.
        return info != null && info.isConnected();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // With no clipboard service the text is not copied. The clip has no label.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }
}
