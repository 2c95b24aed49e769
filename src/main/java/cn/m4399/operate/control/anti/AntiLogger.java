/*
 * Sends anti-addiction log lines to the SDK logger and, in debug mode, appends them with a
 * timestamp to AntiLog.txt in the app's external files directory. The path, the debug flag, the
 * executor and the date format are fixed when the class loads, so a missing SDK context or config
 * at that moment leaves file logging off for the whole process.
 */
package cn.m4399.operate.control.anti;

import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.utils.common.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class AntiLogger {

    private static final String logPath = getLogPath();
    /**
     * File logging needs both a resolvable path and debug mode in the SDK config.
     */
    private static final boolean debugEnabled = logPath != null
            && OperateCenter.getInstance().getConfig() != null && OperateCenter.getInstance()
            .getConfig().isDebugEnabled();
    /** One writer thread: the shared date format is never used at once and lines do not mix. */
    private static final ExecutorService executor = debugEnabled ? Executors.newSingleThreadExecutor() : null;
    private static final SimpleDateFormat dateFormat = debugEnabled ? new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.CANADA) : null;

    private static String getLogPath() {
        Context context = SdkContext.getInstance().getContext();
        return context == null ? null : context.getExternalFilesDir("")
                + File.separator + "AntiLog.txt";
    }

    static void log(final String message, final Object... args) {
        try {
            if (debugEnabled) {
                Logger.info(message, args);
            } else {
                Logger.verbose(message, args);
            }

            // Empty messages reach the logger but are never written to file; with debug off the
            // executor is null and is not touched.
            if (debugEnabled && !TextUtils.isEmpty(message)) {
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        writeToFile(message, args);
                    }
                });
            }
        } catch (Throwable th) {
            // ignore exceptions
        }
    }

    private static void writeToFile(String message, Object... args) {
        OutputStreamWriter writer = null;
        try {
            // A call without extra args passes an empty array, not null, so the message still goes
            // through String.format.
            String output = args == null ? message : String.format(message, args);
            // Opens in append mode, so each line adds to the existing file.
            writer = new OutputStreamWriter(new FileOutputStream(logPath, true));
            writer.write(dateFormat.format(new Date()));
            writer.write(" : ");
            writer.write(output);

            writer.write("\n");
            writer.flush();
        } catch (Throwable e) {
            // If opening failed there is nothing to close; a failure after opening falls through
            // to the close below.
            if (writer == null) {
                return;
            }
        }

        try {
            writer.close();
        } catch (Throwable e) {
            // ignore exceptions
        }
    }
}
