package cn.m4399.common.permission;

/**
 * A PermissionListener whose rejection is reported as onPermanentlyDenied. Callers that don't
 * override it get onDenied.
 */
public abstract class PermissionCallback implements PermissionListener {

    /**
     * Override to tell a permanent rejection apart; by default it counts as a plain denial.
     */
    public void onPermanentlyDenied() {
        onDenied();
    }

    @Override
    public void onRejected() {
        onPermanentlyDenied();
    }
}
