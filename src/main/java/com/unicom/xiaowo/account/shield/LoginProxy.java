package com.unicom.xiaowo.account.shield;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Stands for the loaded SDK's own ResultListener and hands each onResult(String) on to the
 * caller's {@link ResultListener}. The other proxies have the same shape.
 */
class LoginProxy implements InvocationHandler {
    private final UniAccountHelper helper;
    private final ResultListener callback;

    LoginProxy(UniAccountHelper helper, ResultListener callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Only a one-argument onResult is passed on, and its argument must be a String.
        if ("onResult".equals(method.getName()) && args != null && args.length == 1) {
            callback.onResult((String) args[0]);
            return null;
        }
        // equals and hashCode go by identity, so the proxy works as a map key and in listener
        // removal.
        if ("equals".equals(method.getName())) {
            return proxy == args[0];
        }
        if ("hashCode".equals(method.getName())) {
            return System.identityHashCode(proxy);
        }
        // Every other method gets this text. It serves as toString, and a void method simply
        // ignores it.
        return "ResultProxy for " + helper;
    }
}
