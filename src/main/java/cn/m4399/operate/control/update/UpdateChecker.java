/*
 * Checks in the background for an update of the running app package and reports a CheckResult
 * through a callback run on the given Handler's thread. startCheck picks a save directory:
 * external storage when write permission is held, otherwise the app cache, asking for the
 * permission if the cache is unusable. The directory must exist and have more than 200 MB free
 * before a worker thread starts. The worker resolves the installed APK path, hashes the file with
 * MD5 and posts the device, version code and hash to the update URL. Network failures and
 * unexpected codes are also reported to EventLogger.
 */
package cn.m4399.operate.control.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import cn.m4399.operate.model.CheckResult;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.net.EventLogger;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.util.Md5Util;
import cn.m4399.common.permission.PermissionCallback;
import cn.m4399.common.permission.PermissionChecker;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FileWriter;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.PackageUtil;
import cn.m4399.recharge.utils.common.ResUtil;
import cn.m4399.recharge.utils.common.SpanFormatter;
import cn.m4399.recharge.utils.helper.net.ApiClient;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    /**
     * Wraps handler.post, so every callback result is delivered on the handler's thread, never on
     * the worker.
     */
    private final Executor uiExecutor;
    protected Context context;
    private String saveDir;
    private UpdateCallback callback;
    /**
     * Set by resolveApkPath, then read by loadApkMd5 and getApkPath.
     */
    private String apkPath;
    private String apkMd5;
    private final ApiClient requestClient;

    public UpdateChecker(Context context, UpdateCallback callback, final Handler handler) {
        this.context = context;
        this.callback = callback;
        requestClient = ApiClient.getInstance();

        uiExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    /**
     * Runs on the worker thread, where the blocking request returns the parsed reply directly, or
     * null.
     */
    private void requestUpdateInfo() {
        SdkContext ctx = SdkContext.getInstance();
        HashMap<String, String> params = new HashMap<>();
        params.put("device", ctx.getDevice());
        params.put("versioncode", String.valueOf(ctx.getConfig().getVersionCode()));
        params.put("md5File", apkMd5);
        JSONObject result = requestClient.request(ApiUrls.UPDATE_URL, params);
        // 打印接口请求结果
        Logger.debug("check locate context, params: " + params + ", result: " + result);
        // A null reply is treated as a network error, and the request parameters are logged as an
        // event.
        if (result == null) {
            JSONObject attachData = new JSONObject();
            try {
                attachData.put("params", params.toString());
                EventLogger.report("init.update", attachData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyResult(new CheckResult(UpdateManager.CODE_NETWORK_ERROR, "m4399_ope_update_result_network_error"));
        } else {
            String stateStr = "";
            // A missing or JSON-null "code" leaves the empty string. That counts as unexpected, so
            // it is reported.
            if (!result.isNull("code")) {
                stateStr = result.optString("code");
            }
            if (!"10501".equals(stateStr) && !"200".equals(stateStr)) {
                JSONObject attachData = new JSONObject();
                try {
                    attachData.put("params", params.toString());
                    RequestParams record = new RequestParams();
                    record.put("statusCode", stateStr);
                    record.put("errorResponse", result.toString());
                    attachData.put("response", record.toString());
                    EventLogger.report("init.update", attachData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Every non-null reply reaches the callback together with saveDir, including replies
            // just reported as unexpected.
            notifyResult(new CheckResult(saveDir, result));
        }
    }

    private void verifyAndCheck() {
        // The order matters: loadApkMd5 reads the apkPath that resolveApkPath sets, and
        // short-circuiting skips the hash when no path was found.
        if (resolveApkPath(context) && loadApkMd5()) {
            requestUpdateInfo();
        } else {
            notifyResult(new CheckResult(UpdateManager.CODE_STORAGE_ERROR, "m4399_ope_check_storage_error"));
        }
    }

    public static boolean isUpdateEnabled() {
        return SdkContext.getInstance().getConfig().isAutoupdateEnabled();
    }

    private void checkExternalStorage() {
        // External path used when write permission is held or has just been granted.
        saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "m4399_sdk" + File.separator + "locate";

        if (ensureDirectory(saveDir)) {
            //启动新的线程检查升级
            new UpdateThread("Upgrade-Thread").start();
        } else {
            notifyResult(new CheckResult(UpdateManager.CODE_STORAGE_ERROR, "m4399_ope_check_storage_error"));
        }
    }

    /**
     * 加载当前程序包的md5
     */
    private boolean loadApkMd5() {
        // Fails when no source path was resolved.
        if (SpanFormatter.isEmpty(apkPath)) {
            return false;
        }
        File apk = new File(apkPath);
        if (apk.exists() && apk.canRead()) {
            // Hashes the whole installed APK; the digest is sent as "md5File".
            this.apkMd5 = Md5Util.fileMd5(apk);
            return true;
        }
        return false;
    }

    public void startCheck() {
        PermissionChecker permissionChecker = SdkContext.getInstance().getPermissionChecker();
        // 检测是否有权限：存储权限
        boolean hasWriteStoragePerm = permissionChecker
                .hasPermissions(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        // With the permission held, only external storage is tried. If it fails, a storage error
        // is reported without falling back to the cache.
        if (hasWriteStoragePerm) {
            checkExternalStorage();
            return;
        }

        // 检测内存是否够
        saveDir = context.getCacheDir().getAbsolutePath() + File.separator + "m4399_sdk" + File.separator + "locate";

        if (ensureDirectory(saveDir)) {
            //启动新的线程检查升级
            new UpdateThread("Upgrade-Thread").start();
        } else {
            // The permission is requested only when the cache directory is unusable. On grant,
            // external storage is retried; on denial, SdkContext.onStorageDenied is called and the
            // callback receives no result.
            permissionChecker.requestPermission(context, new PermissionCallback() {
                @Override
                public void onGranted() {
                    checkExternalStorage();
                }

                @Override
                public void onDenied() {
                    SdkContext.getInstance().onStorageDenied();
                }
            }, ResUtil.getString("m4399_rationale_storage_permission"), "android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }

    public String getApkPath() {
        return apkPath;
    }

    /**
     * Takes sourceDir, the installed package's APK path; it stays unchanged when no
     * ApplicationInfo is available.
     */
    private boolean resolveApkPath(Context context) {
        boolean resolved = false;
        ApplicationInfo ai = PackageUtil.getApplicationInfo(context);
        if (ai != null) {
            this.apkPath = ai.sourceDir;
            resolved = true;
        }
        return resolved;
    }

    private boolean ensureDirectory(String filepath) {
        boolean result = true;

        Logger.printf("user storage: %s", filepath);

        //创建存储的文件
        File dir = new File(filepath);
        // Passes when the directory already exists or mkdirs succeeds; otherwise it fails before
        // the space check.
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        FileWriter.write(dir, "");

        StatFs fs = new StatFs(dir.getPath());
        // The cast to long before multiplying avoids int overflow; the result is whole MiB.
        // Example: 1,000,000 blocks × 4096 bytes = 4,096,000,000 bytes, divided by 1048576 gives
        // 3906.
        long availableSpace = (long) fs.getAvailableBlocks() * fs.getBlockSize() / 1048576L;
        Logger.verbose("availableSpace:" + availableSpace);
        // 200 MiB or less is rejected, so exactly 200 fails.
        if (availableSpace <= 200L) {
            result = false;
        }
        return result;
    }

    /**
     * callback must be non-null; it is dereferenced only when the posted runnable runs.
     */
    private void notifyResult(final CheckResult result) {
        uiExecutor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    public interface UpdateCallback {
        void onResult(CheckResult checked);
    }

    /**
     * Worker that runs verifyAndCheck once, off the caller's thread.
     */
    private class UpdateThread extends Thread implements Runnable {
        public UpdateThread(String threadname) {
            super(threadname);
        }

        @Override
        public void run() {
            super.run();
            verifyAndCheck();
        }
    }
}
