/*
 * Wraps token data as the SDK's user object. fromUserInfo copies the uid, both tokens and the
 * register flag from a TokenResponse into a new User. The overridden getters read those copied
 * fields.
 */
package cn.m4399.operate.control.onekey.api;

import android.text.TextUtils;

import cn.m4399.operate.account.login.TokenResponse;

/**
 * 用户数据
 */
public final class User extends TokenResponse {
    public static User fromUserInfo(TokenResponse tokenResponse) {
        User user = new User();
        user.uid = tokenResponse.uid();
        user.accessToken = tokenResponse.accessToken();
        user.refreshToken = tokenResponse.refreshToken();
        user.register = tokenResponse.register();
        return user;
    }

    /**
     * 获取 AccessToken
     */
    @Override
    public String accessToken() {
        return accessToken;
    }

    /**
     * 当前用户数据有效
     */
    public boolean isValid() {
        // Valid only when all three strings are non-null and non-empty; the register flag is not
        // checked. For example, an empty refresh token makes the user invalid.
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)
                && !TextUtils.isEmpty(uid);
    }

    /**
     * 获取 RefreshToken
     */
    @Override
    public String refreshToken() {
        return refreshToken;
    }

    /**
     * 获取此用户是否为注册操作中产生的
     */
    @Override
    public boolean register() {
        return register;
    }

    /**
     * 获取用户 Uid
     */
    @Override
    public String uid() {
        return uid;
    }
}
