/*
 * Collects device identifiers, system details, the current network, visible Wi-Fi entries and
 * installed applications through setters, and renders them with toString as a JSON-shaped string
 * built by hand. Only udid can be read back through a getter; all other data leaves the object
 * through toString.
 */
package cn.m4399.operate.model;

import java.util.List;

public class DeviceInfo {
    private String uid;
    private String udid;
    private String mac;
    private String imsi;
    private String androidId;
    private String model;
    private String systemVersion;

    private NetInfo currentNet;
    private List<WifiItem> wifiInfos;
    private List<AppInfo> applications;
    private String gameKey;

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setWifiInfos(List<WifiItem> wifiInfos) {
        this.wifiInfos = wifiInfos;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        // The eight scalar keys are always written in this fixed order and every value sits inside
        // quotes, so a field that was never set prints as the quoted text null.
        StringBuilder result = new StringBuilder();
        result.append("{");
        result.append("\"uid\":\"" + uid + "\",");
        result.append("\"udid\":\"" + udid + "\",");
        result.append("\"gameKey\":\"" + gameKey + "\",");
        result.append("\"mac\":\"" + mac + "\",");
        result.append("\"imsi\":\"" + imsi + "\",");
        result.append("\"androidId\":\"" + androidId + "\",");
        result.append("\"model\":\"" + model + "\",");
        result.append("\"systemVersion\":\"" + systemVersion + "\"");
        // Each optional section starts with a comma because the systemVersion entry ends without
        // one. This section is skipped while currentNet is null.
        if (currentNet != null) {
            result.append(",\"currentNet\":{\"type\":\"" + currentNet.getType() + "\",\"name\":" + currentNet.getName() + "}");
        }
        // A null or empty list leaves out the wifiInfos key entirely rather than writing an empty
        // array.
        if (wifiInfos != null && wifiInfos.size() > 0) {
            result.append(",\"wifiInfos\":[");
            for (int i = 0; i < wifiInfos.size(); i++) {
                result.append("{\"ssid\":\"" + wifiInfos.get(i).getSsid() + "\",");
                result.append("\"bssid\":\"" + wifiInfos.get(i).getBssid() + "\",");
                // The ternary closes each object and adds a separator except after the last one.
                // With three entries, indices 0 and 1 end in a closing brace and comma, and index
                // 2 ends in a brace alone.
                result.append("\"level\":\"" + wifiInfos.get(i).getLevel() + (i < wifiInfos.size() - 1 ? "\"}," : "\"}"));
            }
            result.append("]");
        }
        // Applications follow the same rule: the key appears only for a non-empty list, and
        // entries are joined with the same last-element check.
        if (applications != null && applications.size() > 0) {
            result.append(",\"applications\":[");
            for (int i = 0; i < applications.size(); i++) {
                result.append("{\"appName\":\"" + applications.get(i).getAppName() + "\",");
                result.append("\"appPkg\":\"" + applications.get(i) + (i < applications.size() - 1 ? "\"}," : "\"}"));
            }
            result.append("]");
        }
        result.append("}");
        return result.toString();
    }

    public void setApplications(List<AppInfo> applications) {
        this.applications = applications;
    }

    public void setGameKey(String gameKey) {
        this.gameKey = gameKey;
    }

    public void setCurrentNet(NetInfo info) {
        this.currentNet = info;
    }
}
