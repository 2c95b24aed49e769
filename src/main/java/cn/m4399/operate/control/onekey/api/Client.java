package cn.m4399.operate.control.onekey.api;

/**
 * The game's client, by its client id.
 */
public class Client {
    private String id;

    /**
     * Returns this, so the call can be chained after the constructor.
     */
    public Client withId(String id) {
        this.id = id;
        return this;
    }

    public String id() {
        return id;
    }
}
