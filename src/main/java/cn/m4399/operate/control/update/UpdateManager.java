/*
 * Runs the game's self-update through one shared instance: check asks UpdateChecker and stores the
 * answer in lastResult, download fetches the package that answer names on a worker thread, and
 * install opens the system package installer on it. download and install work only after a check
 * has stored an upgrade, and install needs init to have set the application context first.
 * Download progress and results are posted to the main thread through handler, and destroy drops
 * pending posts and the stored result.
 */
package cn.m4399.operate.control.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.CheckResult;
import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.util.Md5Util;
import cn.m4399.recharge.utils.common.FileWriter;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The update side of the SDK: checks through UpdateChecker, keeps the last result, downloads the
 * package it names into its save directory and starts its install.
 */
public class UpdateManager {
    /**
     * Codes passed to onDownloadFail: no stored upgrade, file not writable, checksum mismatch, and
     * network or HTTP failure.
     */
    private static final int CODE_NO_UPGRADE = 1;
    static final int CODE_STORAGE_ERROR = 3;
    private static final int CODE_DAMAGED_PACKAGE = 5;
    static final int CODE_NETWORK_ERROR = 17;

    private static UpdateManager instance;

    /**
     * Bound to the main looper, so listener calls posted from the download thread run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context appContext;
    private CheckResult lastResult;

    private UpdateManager() {
    }

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public void init(Activity activity) {
        // Keeps the application context so install can start the installer without holding the
        // activity.
        appContext = activity.getApplicationContext();
    }

    /**
     * With automatic update adapted, the SDK checks on its own once the game's config is known and
     * keeps the result for download.
     */
    public void onConfigReady() {
        if (UpdateChecker.isUpdateEnabled()) {
            check(null);
        }
    }

    public void check(final OperateCenter.OnCheckFinishedListener listener) {
        Context context = SdkContext.getInstance().getContext();
        new UpdateChecker(context, new UpdateChecker.UpdateCallback() {
            @Override
            public void onResult(CheckResult checked) {
                Logger.debug("update check: " + checked);
                // Each check overwrites lastResult, which download and install read.
                lastResult = checked;
                if (listener != null) {
                    listener.onCheckResponse(checked);
                }
            }
        }, handler).startCheck();
    }

    public void download(final OperateCenter.OnDownloadListener listener) {
        final GameUpgradeInfo info = lastResult == null ? null : lastResult.getGameUpgradeInfo();
        if (info == null) {
            // Without a stored upgrade the listener fails at once, on the calling thread, with
            // code 1.
            listener.onDownloadFail(CODE_NO_UPGRADE, ResUtil.getString("m4399_ope_update_download_no_upgrade"));
            return;
        }
        // onDownloadStart and a local-package success run on the caller's thread; only the network
        // path posts through handler.
        listener.onDownloadStart();
        // A package already on disk skips the download; no checksum is run on it here.
        if (info.hasLocalApk()) {
            listener.onDownloadSuccess();
            return;
        }
        new Thread("Upgrade-Download") {
            @Override
            public void run() {
                fetch(info, listener);
            }
        }.start();
    }

    public void install() {
        // Nothing happens if no check stored an upgrade or the apk file is missing.
        File apk = lastResult == null || lastResult.getGameUpgradeInfo() == null ? null
                : getApkFile(lastResult.getGameUpgradeInfo());
        if (apk == null || !apk.exists()) {
            Logger.warn("No downloaded package to install");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK is needed because the application context, not an activity, starts the
        // installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        lastResult = null;
    }

    /**
     * No patcher is at hand, so a patch upgrade also downloads the full package, to the apk path
     * beside where the patch would go.
     */
    private static File getApkFile(GameUpgradeInfo info) {
        // Every ".patch" in the path is removed, e.g. dir/game.apk.patch becomes dir/game.apk; a
        // path without it is kept as is.
        return new File(info.getApkPath().replace(".patch", ""));
    }

    private void fetch(GameUpgradeInfo info, OperateCenter.OnDownloadListener listener) {
        File apk = getApkFile(info);
        // Marks what the file in progress should become, so a later check keeps it.
        FileWriter.write(new File(info.getSaveDir(), ".upgrade_meta"), info.getMd5File());
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(info.getDownUrl()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status but 200 fails with the network code; the finally still disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                fail(listener, CODE_NETWORK_ERROR, "m4399_ope_update_download_network_error");
                return;
            }
            // Uses the header's length when positive, else the size from the upgrade info; a
            // length of -1 from the server falls back to getSizeByte.
            long total = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : info.getSizeByte();
            InputStream in = conn.getInputStream();
            OutputStream out;
            try {
                out = new FileOutputStream(apk);
            } catch (FileNotFoundException e) {
                in.close();
                fail(listener, CODE_STORAGE_ERROR, "m4399_ope_check_storage_error");
                return;
            }
            try {
                copy(in, out, total, listener);
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            Logger.debug("download failed: " + e);
            fail(listener, CODE_NETWORK_ERROR, "m4399_ope_update_download_network_error");
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // The checksum runs only after the streams and the connection are closed; a mismatch
        // deletes the file and reports a damaged package.
        if (info.getMd5File().equals(Md5Util.fileMd5(apk))) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadSuccess();
                }
            });
        } else {
            apk.delete();
            fail(listener, CODE_DAMAGED_PACKAGE, "m4399_ope_update_download_damaged");
        }
    }

    private void copy(InputStream in, OutputStream out, final long total,
                      final OperateCenter.OnDownloadListener listener) throws IOException {
        byte[] buffer = new byte[8192];
        long current = 0;
        long reported = -1;
        // The loop ends at end of stream (-1) and also on a read of 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            current += n;
            // At most one report per percent when the size is known.
            long percent = total > 0 ? current * 100 / total : current;
            // With total 10,000,000, reads ending at 8192 and 16384 bytes both give 0, so only the
            // first posts; at 106496 bytes the percent becomes 1 and posts again. With total 0 the
            // percent is the byte count, so every read posts.
            if (percent != reported) {
                reported = percent;
                // current changes on each pass, so its value is frozen into a final local for the
                // posted runnable.
                final long progress = current;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadProgress(total, progress);
                    }
                });
            }
        }
    }

    /**
     * Posts the failure to the main thread and resolves the message resource there.
     */
    private void fail(final OperateCenter.OnDownloadListener listener, final int code, final String msgResName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFail(code, ResUtil.getString(msgResName));
            }
        });
    }
}
