package cn.m4399.operate.model;

/**
 * The current network: its type ("wifi", "mobile"...) and its name.
 */
public class NetInfo {

    private final String type;
    private final String name;

    /**
     * Both values are kept exactly as passed; nothing checks them.
     */
    public NetInfo(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
