/*
 * A static logging helper that tags each message with a class name, method and line number from
 * CallerLocator, with an optional prefix. The message goes to the LogListener if one is set,
 * otherwise to android.util.Log. Both error forms depend on debugEnabled, and warn depends on
 * warnEnabled.
 */
package com.welvaren.xutils.log;

import android.text.TextUtils;
import android.util.Log;

public class Logger {

    public static String tagPrefix = "";
    public static boolean debugEnabled = true;
    public static boolean warnEnabled = true;
    public static LogListener listener = null;

    private static String formatLocation(StackTraceElement location){
        String className = location.getClassName();
        className = className.substring(className.lastIndexOf(".") + 1);
        String tag = String.format("%s.%s(L:%d)", className, location.getMethodName(),
                location.getLineNumber());
        if(!TextUtils.isEmpty(tagPrefix)){
            tag = tagPrefix + ":" + tag;
        }
        return tag;
    }

    public static void error(String msg) {
        if(!debugEnabled){
            return;
        }
        String tag = formatLocation(CallerLocator.getCallerStackTraceElement());
        // The static listener is read once into a local, so a concurrent reassignment cannot
        // change it between the null check and the call.
        LogListener current = listener;
        if(current != null){
            current.onError(tag, msg);
        }else{
            Log.e(tag, msg);
        }
    }

    public static void error(String msg, Throwable throwable){
        if(!debugEnabled){
            return;
        }
        String tag = formatLocation(CallerLocator.getCallerStackTraceElement());
        LogListener current = listener;
        if(current != null){
            current.onError(tag, msg, throwable);
        }else{
            Log.e(tag, msg, throwable);
        }
    }

    public static void warn(Throwable throwable){
        if(!warnEnabled){
            return;
        }
        String tag = formatLocation(CallerLocator.getCallerStackTraceElement());
        LogListener current = listener;
        if(current != null){
            current.onWarn(tag, throwable);
        }else{
            Log.w(tag, throwable);
        }
    }

}
