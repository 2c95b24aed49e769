/*
 * Hands a URL to the system DownloadManager, which saves it into the public Downloads directory
 * with a completion notification, and tells the user by toast. If external storage is not mounted
 * or the Downloads directory cannot be made, only an error toast is shown. If enqueueing throws,
 * the URL is opened with a view intent instead.
 */
package cn.m4399.operate.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;

import java.io.File;

public class DownloadHelper {

    /**
     * 通过系统下载管理器下载文件
     *
     * @param context 上下文
     * @param url     下载的文件路径
     */
    public static void download(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            Logger.debug("context is null or url is empty,can't download");
            return;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // getDownloadDir serves here only as a check, but it also creates the Downloads directory
        // when it is missing.
        if (getDownloadDir() != null) {
            int fileNameIndex = url.lastIndexOf('/');
            // The name keeps the leading slash, so ".../files/app.apk" gives "/app.apk".
            String fileName = url.substring(fileNameIndex);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setDescription(ResUtil.getString("m4399_ope_usercenter_download_dest_tip"));
            // Notification visibility is set only above API level 11 (Honeycomb).
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            try {
                downloadManager.enqueue(request);
                // 添加下载任务成功,提示用户
                Toast.makeText(context, ResUtil.getString("m4399_ope_usercenter_download_tips"),
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // 下载失败,跳转到网页下载
                Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(openIntent);
            }
        } else {
            Toast.makeText(context, ResUtil.getString("m4399_ope_usercenter_download_error_no_storage"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 获取下载目录
     *
     * @return 下载目录
     */
    private static File getDownloadDir() {
        // Returns null when storage is not mounted, or when the directory neither exists nor could
        // be created.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (dir.exists() || dir.mkdirs()) {
                return dir;
            }
        }
        return null;
    }
}
