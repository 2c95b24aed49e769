/*
 * Builder-style holder for the one-key module's debug flag and application context; each setter
 * returns this so calls chain, and unset values stay false and null.
 */
package cn.m4399.operate.control.onekey.api;

import android.content.Context;

/**
 * Settings of the one-key module.
 */
public class Options {
    private boolean debuggable;
    private Context appContext;

    public Options debuggable(boolean debuggable) {
        this.debuggable = debuggable;
        return this;
    }

    public boolean debuggable() {
        return debuggable;
    }

    public Options appContext(Context appContext) {
        this.appContext = appContext;
        return this;
    }

    public Context appContext() {
        return appContext;
    }
}
