package cn.m4399.operate.ui.widget.ball.state;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import cn.m4399.operate.OperateCenterConfig.PopWinPosition;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.event.AssistEvent;

/**
 * One state of the assistant ball: the icon it shows, the state an event leads to, how it draws
 * itself and how it hands the view over to the next state.
 */
public abstract class AssistState {

    /** The ball's logos, one per OperateCenterConfig.PopLogoStyle, picked by logoIndex. */
    public static final String[] logoNames = {
            "m4399_ope_pop_logo_one", "m4399_ope_pop_logo_two",
            "m4399_ope_pop_logo_three", "m4399_ope_pop_logo_four"};
    /**
     * Static, so every state shares it; it must stay within 0..3 or getDefaultIcon throws.
     */
    public static int logoIndex;

    /** The timeout a state posts when it is entered (see AssistBehavior). */
    protected Runnable timeoutTask;
    private String icon;

    public interface ChangeCallback {
        void onChanged();
    }

    public interface ActionCallback {
        void onFinish();
    }

    public abstract AssistState transition(AssistEvent event);

    public abstract void render(AssistView view);

    /**
     * Called on the outgoing state with the incoming one; callback is for when the handover is
     * done.
     */
    public abstract void onAssistChanged(AssistView view, AssistState state, ChangeCallback callback);

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    public String getDefaultIcon() {
        return logoNames[logoIndex];
    }

    /** Slides the ball half its size out over the side it is docked to. */
    protected Animation createHideAnimation(PopWinPosition side, int size, ActionCallback callback) {
        return createAnimation(side, size, true, callback);
    }

    /** Slides a half hidden ball back in from its side. */
    protected Animation createShowAnimation(PopWinPosition side, int size, ActionCallback callback) {
        return createAnimation(side, size, false, callback);
    }

    private static Animation createAnimation(PopWinPosition side, int size, boolean hide,
                                             final ActionCallback callback) {
        // Half the size: for 144 px the ball moves 72 px, negative towards left or top.
        int half = size >> 1;
        int dx = side == PopWinPosition.POS_LEFT ? -half : side == PopWinPosition.POS_RIGHT ? half : 0;
        int dy = side == PopWinPosition.POS_TOP ? -half : side == PopWinPosition.POS_BOTTOM ? half : 0;
        // Hide goes from the place to the offset; show starts at the offset and ends back in
        // place.
        Animation animation = hide ? new TranslateAnimation(0, dx, 0, dy) : new TranslateAnimation(dx, 0, dy, 0);
        animation.setDuration(300);
        // Only the hide keeps its end, leaving the ball half out; reset() drops it again.
        animation.setFillAfter(hide);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The callback is optional.
                if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }
}
