package cn.m4399.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.shadows.ShadowStatFs;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * The update calls: check against the stand-in, which publishes a newer version; download it with
 * progress; start its install.
 */
class UpdateDemo {

    static void run(Activity activity, StubServer server) throws Exception {
        // The device's part: the installed game's package file, and room on the storage.
        File installed = new File(activity.getFilesDir(), "installed.apk");
        try (FileOutputStream out = new FileOutputStream(installed)) {
            out.write("example game 1.0.0".getBytes(StandardCharsets.UTF_8));
        }
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.sourceDir = installed.getPath();
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);

        OperateCenter center = OperateCenter.getInstance();
        final boolean[] done = {false};
        System.out.println("doCheck...");
        center.doCheck(activity, new OperateCenter.OnCheckFinishedListener() {
            @Override
            public void onCheckResponse(UpgradeInfo info) {
                System.out.println("onCheckResponse(" + info.getResultCode() + ", " + info.getResultMsg()
                        + ", " + info.getGameUpgradeInfo() + ")");
                done[0] = true;
            }
        });
        idleUntil(done);

        done[0] = false;
        System.out.println("doDownload...");
        center.doDownload(activity, new OperateCenter.OnDownloadListener() {
            @Override
            public void onDownloadStart() {
                System.out.println("onDownloadStart()");
            }

            @Override
            public void onDownloadProgress(long total, long current) {
                System.out.println("onDownloadProgress(" + total + ", " + current + ")");
            }

            @Override
            public void onDownloadSuccess() {
                System.out.println("onDownloadSuccess()");
                done[0] = true;
            }

            @Override
            public void onDownloadFail(int code, String msg) {
                System.out.println("onDownloadFail(" + code + ", " + msg + ")");
                done[0] = true;
            }
        });
        idleUntil(done);

        while (shadowOf(activity.getApplication()).getNextStartedActivity() != null) {
            // Earlier demos' intents.
        }
        center.doInstall(activity);
        System.out.println("doInstall started: " + shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    private static void idleUntil(boolean[] done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
