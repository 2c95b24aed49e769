/*
 * Immutable snapshot of an account. The no-argument constructor gives an empty uid and name, not
 * activated and VIP state 0. The four-argument one stores exactly what it is given, including
 * null.
 */
package cn.m4399.operate;

/**
 * The public snapshot of the current account that the game's listeners receive.
 */
public class User {

    private String uid = "";
    private String name = "";
    private boolean activated;
    private int vipState;

    public User() {
    }

    public User(String uid, String name, boolean activated, int vipState) {
        this.uid = uid;
        this.name = name;
        this.activated = activated;
        this.vipState = vipState;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public boolean isActivated() {
        return activated;
    }

    public int getVipState() {
        return vipState;
    }

    @Override
    public String toString() {
        // Prints all four fields in a fixed order, with uid and name in quotes.
        return "User{uid='" + uid + "', name='" + name + "', activated=" + activated + ", vipState=" + vipState + "}";
    }
}
