/*
 * Builds a DeviceInfo from a stored random id, the Android ID, the IMSI, the model, the OS release
 * and the active network, through a lazily made process wide instance. Only once start has been
 * called does the next collect register a single connectivity receiver on the application context.
 * On each change, that receiver rewrites the current net of whichever DeviceInfo was collected
 * last, because it reads the device field.
 */
package cn.m4399.operate.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import cn.m4399.operate.model.DeviceInfo;
import cn.m4399.operate.model.NetInfo;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.utils.common.PackageUtil;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Reads the device's attributes once and, once started, keeps its current network up to date.
 */
public class DeviceWatcher {

    private static final String KEY_UDID = "device_udid";
    private static DeviceWatcher instance;

    /**
     * Read only in collect, so start alone registers nothing.
     */
    private boolean started;
    private DeviceInfo device;
    private BroadcastReceiver netReceiver;

    private DeviceWatcher() {
    }

    public static synchronized DeviceWatcher getInstance() {
        if (instance == null) {
            instance = new DeviceWatcher();
        }
        return instance;
    }

    /** From now on the device collected next follows network changes. */
    public void start() {
        started = true;
    }

    /**
     * Each call replaces device with a new object; netReceiver stays set once made, so at most one
     * receiver is ever registered.
     */
    public synchronized DeviceInfo collect(Context context) {
        // The receiver is registered on, and keeps, the application context rather than the
        // caller's.
        final Context app = context.getApplicationContext();
        device = new DeviceInfo();
        device.setUdid(udid());
        device.setAndroidId(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
        device.setImsi(PackageUtil.getImsi(app));
        device.setModel(Build.MODEL);
        device.setSystemVersion(Build.VERSION.RELEASE);
        device.setCurrentNet(readNet(app));
        if (started && netReceiver == null) {
            netReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    device.setCurrentNet(readNet(app));
                }
            };
            app.registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return device;
    }

    /** A random id made once and kept in the SDK's preferences. */
    private static String udid() {
        SdkContext sdk = SdkContext.getInstance();
        // The first call makes a UUID with its dashes removed (32 hex characters), stores it and
        // returns the same value from then on.
        String udid = sdk.getString(KEY_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString().replace("-", "");
            sdk.putString(KEY_UDID, udid);
        }
        return udid;
    }

    private static NetInfo readNet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // With no connectivity service or no active network, the net is null.
        if (info == null) {
            return null;
        }
        // DeviceInfo writes the name as it is: a JSON string, like the quoted SSID Wi-Fi reports.
        String name = info.getExtraInfo() == null ? "" : info.getExtraInfo().replace("\"", "");
        // The type is lowercased, and String.valueOf turns a null type into "null". An extra info
        // of "home" with quotes becomes home, then JSON quoted again.
        return new NetInfo(String.valueOf(info.getTypeName()).toLowerCase(), JSONObject.quote(name));
    }
}
