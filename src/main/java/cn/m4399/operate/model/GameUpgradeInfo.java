/*
 * Describes one available upgrade read from a server JSON object and, during construction,
 * reconciles it with the files already in saveDir. A non-empty patch field selects patch mode,
 * which decides whether the download path ends in .apk.patch or .apk. The constructor then checks
 * whether a complete APK with the expected version code and MD5 already exists. If not, it
 * compares the text of the .upgrade_meta file with the expected MD5 to decide whether an earlier
 * download is kept or deleted. Every deletion also removes .upgrade_meta. PackageManager access
 * goes through the app context held by OperateCenter's config.
 */
package cn.m4399.operate.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.util.Md5Util;
import cn.m4399.recharge.utils.common.FileWriter;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.SpanFormatter;
import cn.m4399.recharge.utils.common.TimeHelper;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

public class GameUpgradeInfo implements Serializable {

    private String gameId;
    private String packageName;
    private String versionName;
    private int versionCode;
    private String dateline;
    private int compel;
    private String updateInfo;

    private String size;
    private long sizeByte;

    private String md5File;
    private String downUrl;
    private String patchMd5;
    private String patchSize;
    private String patch;

    private String saveDir;
    private String apkPath;

    private boolean localApkExists;
    private int upgradeMode;

    public GameUpgradeInfo(String saveDir, JSONObject json) {
        // Parse JSON
        this.gameId = json.optString("id");
        this.packageName = json.optString("packag");
        this.versionName = json.optString("version");
        this.versionCode = json.optInt("versioncode");
        // dateline arrives as a number and is stored already formatted by TimeHelper, so the raw
        // value is not kept.
        this.dateline = TimeHelper.formatDate(json.optInt("dateline"));
        this.compel = json.optInt("is_compel");
        this.updateInfo = json.optString("update_info");

        this.md5File = json.optString("md5_file");
        this.size = json.optString("size");
        this.sizeByte = json.optInt("size_byte");
        this.downUrl = json.optString("downurl");

        this.patch = json.optString("patch");
        this.patchSize = json.optString("patchSize");
        this.patchMd5 = json.optString("patchMd5");

        this.saveDir = saveDir;
        // initPatchFlag must run before buildApkPath, since the file suffix depends on
        // upgradeMode, and both must run before the checks that read apkPath.
        initPatchFlag();
        buildApkPath(this.saveDir);

        if (isPatchUpgrade()) {
            checkPatchApk(apkPath);
        } else {
            localApkExists = checkLocalApk(apkPath);

            // If current download.apk NOT match, remove it.
            if (!localApkExists && !isMetaMatched(this.md5File)) {
                // Reached only when the APK is invalid and the .upgrade_meta text differs from
                // md5File. When the meta text does match, the file at apkPath is kept even though
                // it is not a valid APK yet.
                deleteDownload(this.apkPath);
            }
        }
    }

    private void buildApkPath(String saveDir) {
        String suffix = isPatchUpgrade() ? ".apk.patch" : ".apk";
        // For saveDir "/data/up", package "com.game" and patch mode, this gives
        // "/data/up/com.game.apk.patch".
        this.apkPath = saveDir + "/" + packageName + suffix;
    }

    private void initPatchFlag() {
        // Mode 1 means a patch upgrade and 0 a full upgrade; isPatchUpgrade tests for 1.
        upgradeMode = SpanFormatter.isEmpty(patch) ? 0 : 1;
    }

    /**
     * Strips the patch suffix to get the full APK path, so "/data/up/com.game.apk.patch" becomes
     * "/data/up/com.game.apk". The full APK is checked first.
     */
    private void checkPatchApk(String patchPath) {
        // game_package_name.apk，Paths of target apk and patch;
        String gameApk = patchPath.replace(".patch", "");

        localApkExists = checkLocalApk(gameApk);

        // If current download.apk file NOT match, remove it.
        if (!localApkExists) {
            // If current patch file NOT match, remove patch too.
            if (!isMetaMatched(this.patchMd5)) {
                // Files are removed only when the full APK is invalid and the meta text differs
                // from patchMd5; then both the patch and the APK are deleted.
                deleteDownload(patchPath);
                deleteDownload(gameApk);
            }
        }
    }

    /**
     * Check by MD5 for the current download file(.apk or .patch)
     */
    private boolean isMetaMatched(String inputFileMd5) {
        // A null MD5 returns false without touching the meta file. The constructor passes
        // optString results, which are empty rather than null for missing keys.
        if (inputFileMd5 == null) {
            return false;
        }

        File localMetaFile = new File(saveDir + "/" + ".upgrade_meta");
        String localMetaFileMd5 = FileWriter.readText(localMetaFile);

        Logger.debug("md5: localMd5 = " + inputFileMd5 + ": " + localMetaFileMd5);

        // Exact string equality between the expected MD5 and the whole meta file text.
        return inputFileMd5.equals(localMetaFileMd5);
    }

    /**
     * Valid only when the file exists, parses as an archive with the expected versionCode, and has
     * an MD5 equal to md5File. In patch mode the full APK is also compared against md5File.
     */
    private boolean checkLocalApk(String apkPath) {
        boolean match = false;

        File localApkFile = new File(apkPath);
        if (localApkFile.exists()) {
            PackageInfo localApkInfo = OperateCenter.getInstance().getConfig().getAppContext().getPackageManager()
                    .getPackageArchiveInfo(apkPath, 0);
            // getPackageArchiveInfo returns null for a file that cannot be parsed as a package,
            // which counts as no match.
            if (localApkInfo != null && localApkInfo.versionCode == versionCode) {
                // 校验本地apk的MD5
                String localApkMd5 = Md5Util.fileMd5(localApkFile);
                Logger.debug("localApkMd5: " + localApkMd5 + ", onlineApkMd5: " + md5File);

                // 文件有效
                if (md5File.equals(localApkMd5)) {
                    match = true;
                }
            }
        }
        return match;
    }

    public final String getMd5File() {
        return md5File;
    }

    public final String getDateline() {
        return dateline;
    }

    public final String getDownUrl() {
        return downUrl;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public final String getSize() {
        return size;
    }

    public long getSizeByte() {
        return sizeByte;
    }

    public final String getPatchMd5() {
        return patchMd5;
    }

    public final String getPatchSize() {
        return patchSize;
    }

    public final String getPatch() {
        return patch;
    }

    public final String getApkPath() {
        return apkPath;
    }

    public final String getUpdateInfo() {
        return updateInfo;
    }

    public int getUpgradeMode() {
        return upgradeMode;
    }

    public final String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean hasLocalApk() {
        return localApkExists;
    }

    public boolean isCompel() {
        // Only the value 1 means forced; 0, a missing key or any other number gives false.
        return compel == 1;
    }

    public boolean isPatchUpgrade() {
        return upgradeMode == 1;
    }

    /**
     * Unlike checkLocalApk, this checks only the version code, not the MD5. It sets localApkExists
     * on a match, deletes a mismatching file, and never sets the flag back to false.
     */
    public void verifyLocalApk() {
        File localApkFile = new File(apkPath.replace(".patch", ""));
        if (localApkFile.exists()) {
            PackageManager pm = OperateCenter.getInstance().getConfig().getAppContext().getPackageManager();
            PackageInfo apkInfo = pm.getPackageArchiveInfo(localApkFile.getAbsolutePath(), 0);

            if (apkInfo != null && apkInfo.versionCode == versionCode) {
                localApkExists = true;
            } else {
                localApkFile.delete();
            }
        }
    }

    @Override
    public String toString() {
        return "GameUpgradeInfo: ["
                + gameId + ", "
                + packageName + ", "
                + versionName + ", "
                + versionCode + ", "
                + dateline + ", (locate info)"

                + updateInfo + ", (isCompel)"
                + compel + ", "
                + md5File + ","
                + downUrl + ","
                + size + ","
                + sizeByte + ", (haveLocalApk)"
                + localApkExists + ", "

                + patchMd5 + ","
                + patchSize + ", "
                + patch + ", "

                + apkPath + "]";
    }

    private void deleteDownload(String path) {
        deleteFiles(new File(path));
    }

    /**
     * .upgrade_meta is deleted on every call, even when the target file does not exist, so when
     * both the patch and the APK are removed, the first call already clears it.
     */
    private void deleteFiles(File f) {
        if (f != null && f.exists()) {
            f.delete();
        }

        // Delete temp upgrade_meta.
        File tmpMeta = new File(saveDir + "/" + ".upgrade_meta");
        if (tmpMeta.exists()) {
            tmpMeta.delete();
        }
    }
}
