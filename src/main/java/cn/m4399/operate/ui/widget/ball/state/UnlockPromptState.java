/*
 * Prompt shown after a long press, using the lock icon. A Touch only shows the one-time lock
 * prompt toast, guarded by the same config flag as LockedState. A LongPress shows the unlock toast
 * and returns an IdleState, and a Timeout returns a LockedState. setEventReceiver posts that
 * Timeout three seconds later.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.os.Handler;

import cn.m4399.operate.util.ToastUtil;
import cn.m4399.operate.ui.widget.ball.AssistBehavior;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.event.AssistEvent;
import cn.m4399.operate.ui.widget.ball.event.EventReceiver;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtil;

/**
 * The unlock prompt action. After three seconds it goes back to the locked action; a touch keeps
 * the prompt action.
 */
public class UnlockPromptState extends AssistState implements AssistBehavior {

  public UnlockPromptState() {
    setIcon("m4399_ope_pop_logo_lock");
  }

  @Override
  public AssistState transition(AssistEvent event) {
    switch (event) {
      case Touch:
        if (SdkContext.getInstance().getRuntime().getAssistConfig() != null
            && SdkContext.getInstance().getRuntime().getAssistConfig().isLockPromptEnabled()) {
          ToastUtil.show(
              SdkContext.getInstance().getRuntime().getContext(),
              ResUtil.getString("m4399_ope_pop_lock_touch_prompt"));
          SdkContext.getInstance().getRuntime().getAssistConfig().disableLockPrompt();
        }
        break;
      case LongPress:
        ToastUtil.show(
            SdkContext.getInstance().getRuntime().getContext(),
            ResUtil.getString("m4399_ope_pop_unlock_prompt"));
        return new IdleState();
      case Timeout:
        return new LockedState();
    }
    return this;
  }

  @Override
  public void onAssistChanged(
      final AssistView view, final AssistState state, ChangeCallback callback) {
    // Going to the locked state renders it and reports the change immediately, while the locked
    // icon is only applied when the hide animation ends.
    if (state instanceof LockedState) {
      view.playAnimation(
          createHideAnimation(
              view.getPosition().getSide(),
              view.getSize(),
              new ActionCallback() {
                @Override
                public void onFinish() {
                  view.setIcon(state.getIcon());
                }
              }));
      state.render(view);
      callback.onChanged();
    } else if (state instanceof IdleState) {
      view.setIcon(state.getIcon());
      view.setIcon(getDefaultIcon());
      state.render(view);
    } else {
      Logger.log("assist not change");
    }
  }

  @Override
  public void render(AssistView view) {
    view.showUnlockPrompt();
  }

  @Override
  public void setEventReceiver(final EventReceiver receiver, Handler handler) {

    // The delayed task fires Timeout only when a receiver is present; a null receiver leaves the
    // state unchanged after 3000 ms.
    handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            if (receiver != null) {
              receiver.onEvent(AssistEvent.Timeout);
            }
          }
        },
        3000);
  }
}
