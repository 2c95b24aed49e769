/*
 * Checks whether an activity can still be used and whether the SDK configuration and context data
 * are loaded.
 */
package cn.m4399.operate.util;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.utils.common.Logger;

public class PageChecker {

    public static boolean checkPageExpired(Activity activity) {

        // A missing, detached or finishing activity is only logged. When config is null, a toast
        // is shown and the activity is finished. Both cases return true.
        if (activity == null ||
                activity.getApplicationContext() == null ||
                activity.isFinishing()) {
            Logger.warn("页面已过期~");
            return true;
        }

        if (OperateCenter.getInstance().getConfig() == null) {
            ToastUtil.show(activity, "页面已过期");
            activity.finish();
            return true;
        }

        return false;
    }

    public static boolean isConfigMissing() {
        if (OperateCenter.getInstance().getConfig() == null ||
                SdkContext.getInstance().getAppInfo() == null ||
                SdkContext.getInstance().getDeviceIdentity() == null ||
                SdkContext.getInstance().getUserInfo() == null) {
            return true;
        }
        return false;
    }
}
