/*
 * transition maps Click to this instance, LongPress to UnlockPromptState after a lock toast, Drag
 * to DragState and Timeout to LogoHideState. Once setEventReceiver has run, a Timeout event is
 * posted three seconds later, so an untouched idle ball moves on to the hidden state. A change to
 * the hidden state plays a hide animation first, while a change to the unlock prompt is applied at
 * once after resetting the view.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.os.Handler;
import android.view.animation.Animation;

import cn.m4399.operate.util.ToastUtil;
import cn.m4399.operate.ui.widget.ball.AssistBehavior;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.event.AssistEvent;
import cn.m4399.operate.ui.widget.ball.event.EventReceiver;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;

/** The default idle action. */
public class IdleState extends AssistState implements AssistBehavior {

  public IdleState() {
    setIcon(logoNames[logoIndex]);
  }

  @Override
  public void onAssistChanged(
      final AssistView view, final AssistState state, ChangeCallback callback) {
    // The new icon and rendering wait for the animation's end callback, so the current icon stays
    // visible while it slides away; callback.onChanged runs right after the animation starts, not
    // when it finishes.
    if (state instanceof LogoHideState) {
      Animation animation =
          createHideAnimation(
              view.getPosition().getSide(),
              view.getSize(),
              new ActionCallback() {
                @Override
                public void onFinish() {
                  view.setIcon(state.getIcon());
                  state.render(view);
                }
              });
      Logger.log("enter the thread is:" + Thread.currentThread().getName());

      view.playAnimation(animation);
      callback.onChanged();
    } else if (state instanceof UnlockPromptState) {
      // Unlike the hide path, this switch is immediate and does not call callback.onChanged.
      view.reset();
      view.setIcon(state.getIcon());
      state.render(view);
    } else {
      Logger.log("assist not change");
    }
  }

  @Override
  public AssistState transition(AssistEvent event) {
    switch (event) {
      case Click:
        return this;
      case LongPress:
        ToastUtil.show(
            SdkContext.getInstance().getRuntime().getContext(),
            ResUtil.getString("m4399_ope_pop_lock_touch_prompt"));
        return new UnlockPromptState();
      case Drag:
        return new DragState();
      case Timeout:
        return new LogoHideState();
      default:
        break;
    }
    return this;
  }

  @Override
  public void render(AssistView view) {
    view.showIdle();
  }

  @Override
  public void setEventReceiver(final EventReceiver receiver, final Handler handler) {

    timeoutTask =
        new Runnable() {
          @Override
          public void run() {

            Logger.log("setEventReceiver the thread is:" + Thread.currentThread().getName());
            if (receiver != null) {
              receiver.onEvent(AssistEvent.Timeout);
              handler.removeCallbacks(this);
            }
          }
        };

    // The task sends Timeout only when a receiver was given; with a null receiver the 3000 ms
    // delay passes with no state change.
    handler.postDelayed(timeoutTask, 3000);
  }
}
