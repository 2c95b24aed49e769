/*
 * Works out where the floating assistant ball sits and where its pop-up bubble goes, and keeps the
 * ball's position between runs. The constructor restores a saved ball point and side from
 * SharedPreferences, or falls back to a default point on the configured side. Callers then move
 * the ball with the setters and pick a side with resolvePosition. updatePopLayout takes the ball
 * size from the view, derives the bubble origin and returns its background, and adjustPop later
 * moves that origin for the ball's state. savePosition writes the same keys the constructor reads,
 * so the next launch can restore them.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig.PopWinPosition;
import cn.m4399.operate.ui.widget.ball.state.AssistState;
import cn.m4399.operate.ui.widget.ball.state.IdleState;
import cn.m4399.operate.ui.widget.ball.state.LockedState;
import cn.m4399.operate.ui.widget.ball.state.LogoHideState;
import cn.m4399.operate.ui.widget.ball.state.UnlockPromptState;
import cn.m4399.recharge.utils.common.ResUtil;

/**
 * Every pixel size is fixed in dp and converted once in the constructor, so the sizes follow the
 * device density.
 */
public class AssistPosition {
    // 起始位置
    private int posX;
    private int posY;

    // 弹窗起始位置
    private int popX;
    private int popY;

    // 容错区域尺寸
    private int rectWidth;
    private int rectHeight;

    // 底部间距
    private int bottomMargin;

    // 弹窗尺寸
    private int popWidth;
    private int popHeight;

    // 悬浮球尺寸
    private int ballSize;
    // 气泡图标边距
    private int ballPadding;

    private Activity activity;
    private SharedPreferences prefs;
    private PopWinPosition popPosition;

    /**
     * The saved point is used only when all four keys exist and the saved orientation equals the
     * current configured orientation; otherwise the ball starts at the default spot for the
     * configured side.
     */
    public AssistPosition(Activity activity) {
        this.activity = activity;
        prefs = activity.getApplicationContext().getSharedPreferences("setting", Activity.MODE_PRIVATE);
        popPosition = OperateCenter.getInstance().getConfig().getPopWinPosition();

        rectWidth = ResUtil.dpToPx(300.0F);
        rectHeight = ResUtil.dpToPx(50.0F);
        bottomMargin = ResUtil.dpToPx(8.0F);
        popWidth = ResUtil.dpToPx(200.0F);
        popHeight = ResUtil.dpToPx(50.0F);

        ballPadding = ResUtil.dpToPx(5.0F);

        if (prefs.contains("x_position")
                && prefs.contains("y_position")
                && prefs.contains("direction")
                && prefs.contains("screen_orentation")
                && prefs.getInt("screen_orentation", -1)
                == OperateCenter.getInstance().getConfig().getOrientation()) {
            loadPrefs();

            return;
        }

        applyDefaultPosition();
    }

    /**
     * Coordinates are stored as floats and cut to int here; valueOf throws
     * IllegalArgumentException if the saved direction string is not a PopWinPosition constant
     * name.
     */
    private void loadPrefs() {
        posX = (int) prefs.getFloat("x_position", -1);
        posY = (int) prefs.getFloat("y_position", -1);

        popPosition = PopWinPosition.valueOf(prefs.getString("direction", ""));
    }

    /**
     * 按配置的弹出方向设置悬浮球默认位置
     */
    private void applyDefaultPosition() {
        // The ball is centred on the chosen edge: on a 1080 x 1920 screen, POS_TOP gives (540, 0)
        // and POS_LEFT gives (0, 960).
        switch (popPosition) {
            case POS_TOP:
                posX = getScreenWidth() >> 1;
                posY = 0;
                break;
            case POS_BOTTOM:
                posX = getScreenWidth() >> 1;
                posY = getScreenHeight();
                break;
            case POS_LEFT:
                posX = 0;
                posY = getScreenHeight() >> 1;
                break;
            case POS_RIGHT:
                posX = getScreenWidth();
                posY = getScreenHeight() >> 1;
                break;
        }
    }

    /**
     * 根据悬浮球尺寸计算气泡布局
     *
     * @param view 悬浮球
     * @return 气泡背景图
     */
    public int updatePopLayout(AssistView view) {
        // ballSize is cached here and adjustPop relies on it, so this must run before adjustPop or
        // its offsets stay zero.
        ballSize = view.getSize();

        final int width = getScreenWidth() >> 1;
        // For side docking, a ball closer to the top than one bubble height gets a top-aligned
        // bubble at the ball's y; otherwise the bubble is lifted, e.g. posY 400 and popHeight 150
        // give popY 280.
        if (popPosition == PopWinPosition.POS_LEFT) {
            popX = 0 + ballSize;
            if (posY < popHeight) {
                popY = posY;

                return ResUtil.getDrawableId("m4399_ope_ball_pop_lt_bg");
            }
            popY = posY - popHeight + 30;

            return ResUtil.getDrawableId("m4399_ope_ball_pop_lc_bg");

        } else if (popPosition == PopWinPosition.POS_RIGHT) {
            // Places the bubble's right edge ballSize plus 20 px in from the right screen edge.
            popX = getScreenWidth() - ballSize - popWidth - 20;
            if (posY < popHeight) {
                popY = posY;

                return ResUtil.getDrawableId("m4399_ope_ball_pop_rt_bg");
            }
            popY = posY - popHeight + 30;

            return ResUtil.getDrawableId("m4399_ope_ball_pop_rc_bg");

        } else if (popPosition == PopWinPosition.POS_TOP) {
            popY = 0 + ballSize;
            // Top and bottom docking open the bubble toward the screen centre: a ball on the left
            // half starts the bubble at its own x, a ball on the right half ends it at its right
            // edge.
            if (posX <= width) {
                popX = posX + ballPadding;

                return ResUtil.getDrawableId("m4399_ope_ball_pop_top_lt_bg");
            }
            popX = posX + ballSize - popWidth - ballPadding;

            return ResUtil.getDrawableId("m4399_ope_ball_pop_top_rt_bg");

        }
        // Any position not handled above is treated as bottom, and the bubble sits above the ball
        // by its height, half the ball and 20 px.
        popY = 0 + posY - popHeight - (ballSize >> 1) - 20;
        if (posX <= width) {
            popX = posX + ballPadding;

            return ResUtil.getDrawableId("m4399_ope_ball_pop_bottom_lb_bg");
        }
        popX = posX + ballSize - popWidth - ballPadding;

        return ResUtil.getDrawableId("m4399_ope_ball_pop_bottom_rb_bg");
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public int getRectWidth() {
        return rectWidth;
    }

    public int getRectHeight() {
        return rectHeight;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    /**
     * Width of the viewable screen. It does not contain the status bar, navigation bar etc..
     * Without navigation bar, this is just like {@link #getRealWidth()}.
     */
    public int getScreenWidth() {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Height of the viewable screen. It does not contain the status bar, navigation bar etc..
     */
    public int getScreenHeight() {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    public PopWinPosition getPosition() {
        return popPosition;
    }

    /** The side the ball is docked to, which its hide and show animations slide over. */
    public PopWinPosition getSide() {
        return popPosition;
    }

    public int getPopHeight() {
        return popHeight;
    }

    public int getPopWidth() {
        return popWidth;
    }

    public int getPopX() {
        return popX;
    }

    public int getPopY() {
        return popY;
    }

    /**
     * Real screen width of screen, contains the size of the status bar, navigation bar etc..
     */
    public int getRealWidth() {
        int screenWidth;
        if (Build.VERSION.SDK_INT >= 17) {
            Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getRealSize(point);
            screenWidth = point.x;
        } else {
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        }

        return screenWidth;
    }

    /**
     * Real screen height of screen, contains the height of the status bar, navigation bar etc..
     */
    private int getRealHeight() {
        int screenHeight;
        if (Build.VERSION.SDK_INT >= 17) {
            Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getRealSize(point);
            screenHeight = point.y;
        } else {
            screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        }

        return screenHeight;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    /**
     * getIdentifier returns 0 when the framework has no such string resource, so only a positive
     * id counts as a cutout display.
     */
    public boolean hasDisplayCutout() {
        // 判断水滴屏和异形屏（刘海屏）
        return activity.getApplicationContext().getResources()
                .getIdentifier("config_mainBuiltInDisplayCutout", "string", "android") > 0;
    }

    /**
     * apply() writes in the background; the orientation is saved so the constructor can reject
     * this point after a rotation.
     */
    public void savePosition() {
        prefs.edit()
                .putFloat("x_position", posX)
                .putFloat("y_position", posY)
                .putString("direction", popPosition.name())
                .putInt("screen_orentation", OperateCenter.getInstance().getConfig().getOrientation())
                .apply();
    }

    @Override
    public String toString() {
        return "AssistPosition{"
                + "realW=" + getRealWidth()
                + ", realH=" + getRealHeight()
                + ", mX=" + posX
                + ", mY=" + posY
                + ", mPopWidth=" + popWidth
                + ", mPopHeigh=" + popHeight
                + ", mPopX=" + popX
                + ", mPopY=" + popY
                + ", mBallSize=" + ballSize
                + ", mBallPadding=" + ballPadding
                + '}';
    }

    public Rect getAreaRect() {
        return computeAreaRect();
    }

    /**
     * Idle and unlock-prompt states use the full offsets from updatePopLayout; hidden-logo and
     * locked states pull the bubble half a ball toward the docked edge, e.g. ballSize 120 moves
     * popX from 120 to 60 on the left. Other states leave the bubble unchanged.
     */
    public void adjustPop(AssistState state) {
        int deviation = ballSize >> 1;

        if (state instanceof IdleState || state instanceof UnlockPromptState) {
            switch (popPosition) {
                case POS_TOP:
                    popY = 0 + ballSize;
                    break;
                case POS_BOTTOM:
                    popY = posY - popHeight - (ballSize >> 1) - 20;
                    break;
                case POS_LEFT:
                    popX = 0 + ballSize;
                    break;
                case POS_RIGHT:
                    popX = getScreenWidth() - ballSize - popWidth - 20;
                    break;
            }
        } else if (state instanceof LogoHideState || state instanceof LockedState) {
            switch (popPosition) {
                case POS_TOP:
                    popY = 0 + ballSize - deviation;
                    break;
                case POS_BOTTOM:
                    popY = posY - popHeight - (ballSize >> 1) - 20 + deviation;
                    break;
                case POS_LEFT:
                    popX = 0 + ballSize - deviation;
                    break;
                case POS_RIGHT:
                    popX = getScreenWidth() - ballSize - popWidth - 20 + deviation;
                    break;
            }
        }
    }

    /**
     * Only the docked side changes here; the ball coordinates are left as they are.
     */
    public PopWinPosition resolvePosition(final int realX, final int realY) {
        int halfWidth = (getScreenWidth() >> 1);
        // For example on a 1920 px high screen sixthHeight is 320, so y ≤ 320 is TOP and y ≥ 1600 is
        // BOTTOM.
        int sixthHeight = (getScreenHeight() / 6);
        if (realY <= sixthHeight) {
            popPosition = PopWinPosition.POS_TOP;
        } else if (realY >= sixthHeight * 5) {
            popPosition = PopWinPosition.POS_BOTTOM;
        } else if (new Rect(0, sixthHeight, halfWidth, (getScreenHeight() - sixthHeight)).contains(realX, realY)) {
            popPosition = PopWinPosition.POS_LEFT;
        } else if (new Rect(halfWidth, sixthHeight, getScreenWidth() << 1, (getScreenHeight() - sixthHeight)).contains(realX, realY)) {
            popPosition = PopWinPosition.POS_RIGHT;
        }

        return popPosition;
    }

    /**
     * A sub-panel window sits on the given window token, so the caller must pass the token of an
     * attached window.
     */
    protected WindowManager.LayoutParams createLayoutParams(IBinder token) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.TOP | Gravity.LEFT;

        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        params.format = PixelFormat.TRANSLUCENT;

        params.flags = sanitizeFlags(params.flags);
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;

        params.token = token;
        // -1 is given in place of an animation style resource.
        params.windowAnimations = -1;

        params.setTitle("GameAssistantWindow:" + Integer.toHexString(hashCode()));

        return params;
    }

    /**
     * Builds a box centred horizontally near the bottom of the screen, rectWidth wide, with its
     * top rectHeight plus bottomMargin above the bottom and its bottom at twice the screen height
     * so it also covers anything lower. On a 1080 px wide screen with rectWidth 900 it runs from x
     * 90 to 990.
     */
    protected Rect computeAreaRect() {
        int screenWidth = hasDisplayCutout() ? getRealWidth() : getScreenWidth();
        int center = screenWidth >> 1;
        int top = getScreenHeight() - rectHeight - bottomMargin;
        int left = center - (rectWidth >> 1);
        int bottom = getScreenHeight() << 1;
        int right = center + (rectWidth >> 1);

        return new Rect(left, top, right, bottom);
    }

    /**
     * Clearing FLAG_NOT_FOCUSABLE together with the others and then OR-ing it back leaves it set
     * whatever the input was.
     */
    protected int sanitizeFlags(int origin) {
        // 清除触摸、焦点、全屏相关标志，只保留不可获取焦点
        return origin & ~(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }
}
