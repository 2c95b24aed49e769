/*
 * A LoginProxy with no behaviour of its own; it forwards onResult unchanged.
 */
package com.unicom.xiaowo.account.shield;

class AccessCodeProxy extends LoginProxy {
    AccessCodeProxy(UniAccountHelper helper, ResultListener callback) {
        super(helper, callback);
    }
}
