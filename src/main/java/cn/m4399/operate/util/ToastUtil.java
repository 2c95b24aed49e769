package cn.m4399.operate.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short text toasts, shown on the main thread whichever thread asks.
 */
public class ToastUtil {

    public static void show(Context context, String message) {
        show(context, message, 2000);
    }

    /**
     * Up to 2000 ms shows a short toast, longer a long one.
     */
    public static void show(final Context context, final String message, int ms) {
        // 2000 ms or less is short, 2001 and up long; the exact ms is not kept.
        final int duration = ms <= 2000 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        // Toasts are made on the main looper; any other thread posts there instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, duration).show();
                }
            });
        }
    }
}
