package com.welvaren.xutils.log;

/** Receives Logger's output in place of android.util.Log. */
public interface LogListener {

    /**
     * Only errors and warnings reach the listener; a warning carries the throwable but no message
     * text.
     */
    void onError(String tag, String msg);

    void onError(String tag, String msg, Throwable throwable);

    void onWarn(String tag, Throwable throwable);
}
