/*
 * Tests the game update flow: checking for a newer version, downloading the package with progress,
 * installing it, failing when the server is gone, and ending the check when storage permission is
 * denied. Setup initializes the SDK against a local StubServer and points the package's sourceDir
 * at a small file, so the check can send that file's MD5. The check and download helpers register
 * listeners, then poll the main looper until a callback sets a shared flag. Results are left in
 * checked and events for the assertions.
 */
package cn.m4399.operate.control.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.example.Host;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.net.ApiUrls;
import cn.m4399.operate.util.Md5Util;
import cn.m4399.recharge.utils.common.FileWriter;
import cn.m4399.stub.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String UPDATE_PATH = "/openapiv2/game-upgrade.html";

    private StubServer server;
    private Activity activity;
    /**
     * Ordered log of download callbacks: "start", each "current/total", then "success" or a "fail
     * code msg" line.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Last UpgradeInfo handed to a check listener; it stays null when no listener fired.
     */
    private UpgradeInfo checked;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        ApiUrls.setBaseUrl(server.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host.initAndAwait(activity);
        // The installed game's package, whose MD5 the check sends.
        File apk = new File(activity.getFilesDir(), "installed.apk");
        // Only the MD5 of this content matters; the update request must carry it.
        FileWriter.write(apk, "installed game 1.0.0");
        // The shadow package info is mutable, so this changes where the SDK reads the installed
        // APK from.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.sourceDir = apk.getPath();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void idleUntil(boolean[] done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s. The loop ends early once a callback sets done[0],
        // and on timeout it returns quietly, leaving the assertions to fail.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Checks with room on the storage, and waits for the answer. */
    private UpgradeInfo check() throws InterruptedException {
        // A StatFs with plenty of free blocks on the root path lets the space check pass, so no
        // permission prompt opens.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // A one-element array, so the anonymous listener can set it.
        final boolean[] done = {false};
        OperateCenter.getInstance().doCheck(activity, new OperateCenter.OnCheckFinishedListener() {
            @Override
            public void onCheckResponse(UpgradeInfo info) {
                checked = info;
                done[0] = true;
            }
        });
        idleUntil(done);
        return checked;
    }

    private void download() throws InterruptedException {
        final boolean[] done = {false};
        OperateCenter.getInstance().doDownload(activity, new OperateCenter.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                events.add("success");
                done[0] = true;
            }

            @Override
            public void onDownloadFail(int code, String msg) {
                events.add("fail " + code + " " + msg);
                done[0] = true;
            }

            @Override
            public void onDownloadProgress(long total, long current) {
                // Progress entries are "current/total", so the entry just before success reads
                // "size/size".
                events.add(current + "/" + total);
            }

            @Override
            public void onDownloadStart() {
                events.add("start");
            }
        });
        idleUntil(done);
    }

    @Test
    public void checkFindsNewerVersion() throws Exception {
        GameUpgradeInfo info = check().getGameUpgradeInfo();

        // 200 is the result code that comes with an available update.
        assertEquals(200, checked.getResultCode());
        assertEquals(2, info.getVersionCode());
        assertEquals("1.1.0", info.getVersionName());
        StubServer.Request sent = server.received(UPDATE_PATH).get(0);
        // The request carries the installed version code, 0 here, and the MD5 of the file placed
        // at sourceDir.
        assertEquals("0", sent.param("versioncode"));
        assertEquals(Md5Util.fileMd5(new File(activity.getApplicationInfo().sourceDir)), sent.param("md5File"));
    }

    @Test
    public void checkFindsNoUpdateForTheLatestVersion() throws Exception {
        // Setting the server's latest version code to the installed one, 0, makes the check report
        // no update.
        server.state.put("update.versionCode", 0);

        assertNull(check().getGameUpgradeInfo());
        // An up-to-date game gets 10501 with the server's message and no GameUpgradeInfo.
        assertEquals(10501, checked.getResultCode());
        assertEquals("已是最新版本", checked.getResultMsg());
    }

    @Test
    public void downloadCompletesWithProgressAndInstalls() throws Exception {
        GameUpgradeInfo info = check().getGameUpgradeInfo();
        download();

        // The expected size is the length of the package bytes the server holds.
        long size = ((byte[]) server.state.get("update.package")).length;
        assertEquals("start", events.get(0));
        // The last progress entry before success reports the full size over the full size.
        assertEquals(size + "/" + size, events.get(events.size() - 2));
        assertEquals("success", events.get(events.size() - 1));
        // The saved APK's MD5 must match the one the check announced.
        assertEquals(info.getMd5File(), Md5Util.fileMd5(new File(info.getApkPath())));

        OperateCenter.getInstance().doInstall(activity);
        // Install is checked through the started Intent: a VIEW with the package-archive MIME
        // type, pointing at the saved APK.
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(info.getApkPath(), install.getData().getPath());
    }

    @Test
    public void downloadFailsWhenTheServerIsGone() throws Exception {
        GameUpgradeInfo info = check().getGameUpgradeInfo();
        // Stopping the server after a successful check makes the download fail to connect.
        server.stop();
        download();

        assertEquals("start", events.get(0));
        // The last event is code 17 with the network failure message.
        assertEquals("fail 17 网络异常，下载失败", events.get(events.size() - 1));
        // A failed download leaves no partial file at the APK path.
        assertFalse(new File(info.getApkPath()).exists());
    }

    @Test
    public void deniedStoragePermissionEndsTheCheck() throws Exception {
        // No room in the cache, so the check asks for the storage permission.
        OperateCenter.getInstance().doCheck(activity, new OperateCenter.OnCheckFinishedListener() {
            @Override
            public void onCheckResponse(UpgradeInfo info) {
                checked = info;
            }
        });
        // This test registers no StatFs, so the check starts AuthActivity for the permission
        // instead of calling the server.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), request.getComponent().getClassName());
        // Building AuthActivity from the captured Intent runs its permission request.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, request).setup().get();
        // Robolectric records the permissions the activity asked for.
        String[] asked = shadowOf(auth).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked[0]);

        // Answered after the 500 ms that tell a user's denial from the system's.
        Thread.sleep(600);
        // A denial for request code 0, delivered straight to the activity.
        auth.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        // The denial finishes the activity, never calls the check listener, and sends no update
        // request.
        assertTrue(auth.isFinishing());
        assertNull(checked);
        assertTrue(server.received(UPDATE_PATH).isEmpty());
    }
}
