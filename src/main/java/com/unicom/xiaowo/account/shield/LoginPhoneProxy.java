/*
 * A LoginProxy with no behaviour of its own; it forwards onResult unchanged.
 */
package com.unicom.xiaowo.account.shield;

class LoginPhoneProxy extends LoginProxy {
    LoginPhoneProxy(UniAccountHelper helper, ResultListener callback) {
        super(helper, callback);
    }
}
