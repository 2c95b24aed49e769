package cn.m4399.operate.ui.widget.ball;

import android.content.Context;
import android.view.animation.Animation;
import android.widget.ImageView;

import cn.m4399.recharge.utils.common.ResUtil;

/**
 * The assistant ball: its logo, drawn fully in the idle and prompt states and dimmed while it is
 * half hidden over its side (hidden, locked).
 */
public class AssistView extends ImageView {

    private final AssistPosition position;
    private String icon;

    public AssistView(Context context, AssistPosition position) {
        super(context);
        this.position = position;
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Fixed at 48 dp; place() clamps and the slide animations move by this size.
     */
    public int getSize() {
        return ResUtil.dpToPx(48.0F);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are ignored, so the ball is always a getSize() square.
        setMeasuredDimension(getSize(), getSize());
    }

    public AssistPosition getPosition() {
        return position;
    }

    /**
     * The name is kept so getIcon can report it; ResUtil turns it into the drawable id.
     */
    public void setIcon(String name) {
        icon = name;
        setImageResource(ResUtil.getDrawableId(name));
    }

    /** The name of the drawable shown. */
    public String getIcon() {
        return icon;
    }

    public void playAnimation(Animation animation) {
        startAnimation(animation);
    }

    public void reset() {
        // Drops a hide slide, whose end position is kept by fill-after, before full alpha returns.
        clearAnimation();
        setAlpha(1.0F);
    }

    public void showIdle() {
        setAlpha(1.0F);
    }

    public void showUnlockPrompt() {
        setAlpha(1.0F);
    }

    public void showHidden() {
        setAlpha(0.5F);
    }

    public void showLocked() {
        setAlpha(0.5F);
    }
}
