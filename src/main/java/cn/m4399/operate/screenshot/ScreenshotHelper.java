/*
 * Captures one screen frame through the media projection API and saves it as a PNG. Capture.start
 * launches the system consent prompt. The hosting activity must pass the result for that request
 * code to onResult. onResult then feeds a screen-sized virtual display into an ImageReader and
 * copies the first available frame into a bitmap on the main thread. It releases the display,
 * reader and projection, and saves the cropped bitmap under the app's external pictures directory.
 * The activity is finished whether consent is denied, setup fails, or the frame is saved.
 */
package cn.m4399.operate.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The screenshot that AuthActivity takes for the assistant: asks the system for a screen capture
 * (request code 10086), takes one frame of it and saves it as a PNG in the app's pictures folder.
 */
public class ScreenshotHelper {

    private final Activity activity;
    private final Capture capture = new Capture();

    public ScreenshotHelper(Activity activity) {
        this.activity = activity;
    }

    public Capture getCapture() {
        return capture;
    }

    /** The system's capture prompt; its answer comes to the activity's onActivityResult. */
    public static class Capture {
        public void start(Activity activity) {
            MediaProjectionManager manager =
                    (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // onActivityResult must match request code 10086 before forwarding the answer to
            // onResult.
            activity.startActivityForResult(manager.createScreenCaptureIntent(), 10086);
        }
    }

    /** Takes and saves one frame when the user allowed the capture; the activity then closes. */
    public void onResult(int resultCode, Intent data) {
        // A denied or cancelled prompt closes the activity without any message.
        if (resultCode != Activity.RESULT_OK) {
            activity.finish();
            return;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        try {
            MediaProjectionManager manager =
                    (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            final MediaProjection projection = manager.getMediaProjection(resultCode, data);
            // The reader holds at most one image. That is enough, because the listener tears
            // everything down after the first frame.
            final ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
            final VirtualDisplay display = projection.createVirtualDisplay("screenshot", width, height,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
            reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader r) {
                    Image image = r.acquireLatestImage();
                    // acquireLatestImage returns null when no new frame is ready, and a later
                    // callback tries again.
                    if (image == null) {
                        return;
                    }
                    Image.Plane plane = image.getPlanes()[0];
                    Bitmap frame = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height,
                            Bitmap.Config.ARGB_8888);
                    frame.copyPixelsFromBuffer(plane.getBuffer());
                    image.close();
                    // The display, reader and projection are released after the first frame so no
                    // further frames arrive.
                    display.release();
                    reader.close();
                    projection.stop();
                    save(Bitmap.createBitmap(frame, 0, 0, width, height));
                    activity.finish();
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (RuntimeException e) {
            // A runtime failure while setting up the projection shows a failure toast and closes
            // the activity.
            ToastUtil.show(activity, ResUtil.getString("m4399_ope_screenshot_failed"));
            activity.finish();
        }
    }

    private void save(Bitmap bitmap) {
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "screenshot_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            ToastUtil.show(activity, String.format(ResUtil.getString("m4399_ope_screenshot_saved"), file.getPath()));
        } catch (Exception e) {
            ToastUtil.show(activity, ResUtil.getString("m4399_ope_screenshot_failed"));
        }
    }
}
