/*
 * Adds no members; exposes inherited ErrorCodes under this API package.
 */
package cn.m4399.operate.control.onekey.api;

import cn.m4399.operate.account.login.ErrorCodes;

public final class Code extends ErrorCodes {
}
