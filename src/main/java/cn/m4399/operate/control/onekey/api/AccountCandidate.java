/*
 * Holds one account offered for login as immutable strings with read-only accessors. When the user
 * picks it, onSelected passes this object to the LoginManager singleton.
 */
package cn.m4399.operate.control.onekey.api;

import cn.m4399.operate.account.login.LoginManager;

public class AccountCandidate {
    private final String uid;
    private final String username;
    private final String nick;
    private final String loginTime;
    private final String avatar;

    public AccountCandidate(String uid, String username, String nick, String loginTime, String avatar) {
        this.uid = uid;
        this.username = username;
        this.nick = nick;
        this.loginTime = loginTime;
        this.avatar = avatar;
    }

    /**
     * @return 候选账号的登录头像
     */
    public String avatar() {
        return avatar;
    }

    /**
     * @return 候选账号的登录时间
     */
    public String loginTime() {
        return loginTime;
    }

    /**
     * @return 候选账号的昵称
     */
    public String nick() {
        return nick;
    }

    /**
     * 当用户选择此候选用户时调用
     */
    public void onSelected() {
        // Passes this instance itself, so LoginManager receives exactly the values given to the
        // constructor.
        LoginManager.getInstance().onAccountSelected(this);
    }

    /**
     * @return 候选账号的 uid
     */
    public String uid() {
        return uid;
    }

    /**
     * @return 候选账号的用户名
     */
    public String username() {
        return username;
    }
}
