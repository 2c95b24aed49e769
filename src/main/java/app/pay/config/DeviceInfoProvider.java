package app.pay.config;

import android.content.Context;

import cn.m4399.operate.net.SdkContext;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

/**
 * What the pay code needs of its environment: the context, the device JSON the game's recharge
 * carries, the user and the image loader for channel icons.
 */
public class DeviceInfoProvider {
    private static DeviceInfoProvider instance;
    private static Context context;
    private String deviceInfo = "";

    /**
     * Created on the first call.
     */
    public static DeviceInfoProvider getInstance() {
        if (instance == null) {
            instance = new DeviceInfoProvider();
        }
        return instance;
    }

    public void init(Context ctx) {
        // The application context is kept rather than the caller's. Until init runs, getContext is
        // null and getImageLoader has no context.
        context = ctx.getApplicationContext();
    }

    public void setDeviceInfo(String json) {
        // Null is stored as "", so getDeviceInfo never returns null.
        deviceInfo = json == null ? "" : json;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    /** The device's "udid" in the device JSON. */
    public String getDeviceId() {
        try {
            // A missing "udid" gives "", and text that does not parse, including the "" default,
            // also gives "" through the catch.
            return new JSONObject(deviceInfo).optString("udid");
        } catch (Exception e) {
            return "";
        }
    }

    public static Context getContext() {
        return context;
    }

    public static String getUserName() {
        return SdkContext.getInstance().getAccount().getName();
    }

    /** The phone number last kept in the pay history. */
    public static String getPhone() {
        return PayHistory.getPhone();
    }

    public static ImageLoader getImageLoader() {
        ImageLoader loader = ImageLoader.getInstance();
        // The loader is initialized once, on first use, with the context from init.
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context));
        }
        return loader;
    }

    public static DisplayImageOptions getDisplayOptions() {
        // Each call builds new options, caching in memory and on disk.
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }
}
