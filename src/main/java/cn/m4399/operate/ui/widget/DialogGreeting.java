/*
 * Shows a short greeting banner near the top of the screen that appears after a delay and then
 * dismisses itself. showGreeting sets the text, sizes and positions the window, and then posts a
 * show and a later dismiss on a handler bound to the creating thread's looper.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;

public class DialogGreeting extends Dialog {

    private TextView greetingView;
    /**
     * Bound to the looper of the thread that constructs the dialog, so the delayed show and
     * dismiss run on that thread.
     */
    private Handler handler = new Handler(Looper.myLooper());

    public DialogGreeting(Context context) {
        super(context, ResUtil.getStyle("m4399GreetingDialogStyle"));
        LinearLayout dialogContentLayout = (LinearLayout) LayoutInflater.from(context)
                .inflate(ResUtil.getLayout("m4399_ope_dialog_greeting"), null, false);
        greetingView = dialogContentLayout.findViewById(ResUtil.getId("tv_greeting"));
        setContentView(dialogContentLayout);
    }

    private void applyWindowParams() {
        Window window = getWindow();
        window.setWindowAnimations(android.R.style.Animation_Toast);//设置窗口弹出动画
        WindowManager.LayoutParams wl = window.getAttributes();
        // The width follows screen orientation, and the height wraps the content.
        wl.width = computeWidth();
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        wl.x = 0;        //x 轴偏移0px，居中
        wl.y = 40;         //y 轴偏移 40px
        wl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        wl.type = WindowManager.LayoutParams.FIRST_SUB_WINDOW;
        wl.format = PixelFormat.TRANSLUCENT;                //设置窗口半透明
        getWindow().setAttributes(wl);
    }

    public void showGreeting(String message) {
        // An empty message shows nothing and schedules nothing.
        if (greetingView == null || TextUtils.isEmpty(message)) {
            return;
        }
        greetingView.setText(message);

        applyWindowParams();

        // Both delays count from this call: the banner appears at 1.5 s and is dismissed at 6 s,
        // so it stays up about 4.5 s unless it is touched.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // show() can throw when the host window is no longer valid, for instance after
                    // its activity has finished; the failure is only logged.
                    show();
                } catch (Exception e) {
                    Logger.warn("DialogGreeting cannot show for invalid window");
                }
            }
        }, 1500);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        Logger.warn("DialogGreeting cannot show for invalid window");
                    }
                }
            }
        }, 6000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch on the dialog dismisses it before normal handling.
        dismiss();
        return super.onTouchEvent(event);
    }

    private int computeWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        // 横屏时取屏宽的 2/3，竖屏时取 9/10
        float rate = dm.widthPixels > dm.heightPixels ? 0.667f : 0.9f;
        // A 1920x1080 landscape screen gives 1280 px, and a 1080x1920 portrait screen gives 972
        // px.
        return (int) (dm.widthPixels * rate);
    }
}
