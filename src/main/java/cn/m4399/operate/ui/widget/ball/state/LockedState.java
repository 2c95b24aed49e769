/*
 * Transitions from the locked ball. A Touch shows the lock prompt toast only while the assist
 * config exists and its prompt flag is set, then clears the flag so later touches stay silent. A
 * LongPress shows the unlock toast and returns an IdleState, and other events keep this instance.
 * Switching to idle plays a show animation; any other target state is ignored here.
 */
package cn.m4399.operate.ui.widget.ball.state;

import cn.m4399.operate.util.ToastUtil;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.event.AssistEvent;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.recharge.utils.common.ResUtil;

/**
 * The assist panel shows the lock icon. A long press unlocks it.
 */
public class LockedState extends AssistState {

  public LockedState() {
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
          // UnlockPromptState checks and clears the same flag, so the hint appears once across
          // both states.
          SdkContext.getInstance().getRuntime().getAssistConfig().disableLockPrompt();
        }
        break;
      case LongPress:
        ToastUtil.show(
            SdkContext.getInstance().getRuntime().getContext(),
            ResUtil.getString("m4399_ope_pop_unlock_prompt"));
        return new IdleState();
    }
    return this;
  }

  @Override
  public void onAssistChanged(final AssistView view, final AssistState state, ChangeCallback callback) {
    if (state instanceof IdleState) {
      view.setIcon(state.getIcon());
      state.render(view);
      view.playAnimation(
          createShowAnimation(
              view.getPosition().getSide(),
              view.getSize(),
              new ActionCallback() {
                @Override
                public void onFinish() {
                  // When the show animation ends the icon returns to the idle state's default
                  // icon; callback.onChanged below runs without waiting for it.
                  view.setIcon(state.getDefaultIcon());
                }
              }));

      callback.onChanged();
    }
  }

  @Override
  public void render(AssistView view) {
    view.showLocked();
  }
}
