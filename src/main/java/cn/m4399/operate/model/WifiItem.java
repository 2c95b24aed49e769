/*
 * An immutable record of one scan result: network name, hardware address and signal level, all
 * fixed when it is constructed.
 */
package cn.m4399.operate.model;

/**
 * One Wi-Fi network seen by the device.
 */
public class WifiItem {

    private final String ssid;
    private final String bssid;
    private final int level;

    public WifiItem(String ssid, String bssid, int level) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.level = level;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public int getLevel() {
        return level;
    }
}
