/*
 * Checks whether runtime permissions are already held and, when one is not, starts AuthActivity to
 * ask for it. Both request methods first store the given listener in the callback field, and
 * AuthActivity later fetches it through getCallback, so the most recent caller's listener is the
 * one that hears the result. A permission that is already held gets onGranted synchronously,
 * without starting any activity.
 */
package cn.m4399.common.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {

    private PermissionListener callback;

    /**
     * Below API 23 this returns true without checking anything. An empty perms list also returns
     * true. Otherwise the first permission reported as denied makes it return false.
     */
    public boolean hasPermissions(Context context, String... perms) {
        if (isMarshmallowOrLater()) {
            for (String perm : perms) {
                if (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Starts AuthActivity in optional mode (requisite false), so a refusal there ends in onDenied.
     */
    public void requestPermission(Context context, PermissionListener callback, String rationale, String request) {
        this.callback = callback;
        if (hasPermissions(context, request)) {
            callback.onGranted();
        } else {
            startAuthActivity(context, rationale, request, false);
        }
    }

    /**
     * Same flow in requisite mode, where refusals loop back or end in onRejected. The callback is
     * stored in the PermissionListener field, so PermissionCallback must be a subtype of it.
     */
    public void requestPermissionWithCallback(Context context, PermissionCallback callback, String rationale, String request) {
        this.callback = callback;
        if (hasPermissions(context, request)) {
            callback.onGranted();
        } else {
            startAuthActivity(context, rationale, request, true);
        }
    }

    public PermissionListener getCallback() {
        return callback;
    }

    private void startAuthActivity(Context context, String rationale, String request, boolean requisite) {
        Intent intent = new Intent(context, AuthActivity.class);
        // These extra keys must match the ones AuthActivity reads in onCreate.
        intent.putExtra("permission_rationale", rationale);
        intent.putExtra("permission_request", request);
        intent.putExtra("permission_requisite", requisite);

        context.startActivity(intent);
    }

}
