package cn.m4399.common.permission;

/**
 * Outcome of one permission request made through {@link PermissionChecker}: granted, denied (the
 * user turned an optional permission down), or rejected (the user gave up from AuthActivity's
 * dialogs, so only the system settings can grant it now).
 */
public interface PermissionListener {
    void onGranted();

    void onDenied();

    /**
     * PermissionCallback routes this to onPermanentlyDenied, which by default calls onDenied.
     */
    void onRejected();
}
