/*
 * Touch restores an IdleState, Drag starts a DragState, LongPress opens UnlockPromptState and
 * Timeout locks the ball; any other event keeps this instance. After setEventReceiver the Timeout
 * arrives sixty seconds later (60000 ms). Moving to the locked state is immediate, while moving to
 * idle plays a show animation first.
 */
package cn.m4399.operate.ui.widget.ball.state;

import android.os.Handler;

import cn.m4399.operate.ui.widget.ball.AssistBehavior;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.event.AssistEvent;
import cn.m4399.operate.ui.widget.ball.event.EventReceiver;

/**
 * The logo is hidden and wait for touch event.
 */
public class LogoHideState extends AssistState implements AssistBehavior {

  public LogoHideState() {
    setIcon("m4399_ope_pop_logo_hide");
  }

  @Override
  public AssistState transition(AssistEvent event) {
    switch (event) {
      case Touch:
        return new IdleState();
      case Drag:
        return new DragState();
      case LongPress:
        return new UnlockPromptState();
      case Timeout:
        return new LockedState();
      default:
        break;
    }
    return this;
  }

  @Override
  public void render(AssistView view) {
    view.showHidden();
  }

  @Override
  public void onAssistChanged(
      final AssistView view, final AssistState state, ChangeCallback callback) {
    // The locked switch happens without animation and without calling callback.onChanged.
    if (state instanceof LockedState) {
      view.setIcon(state.getIcon());
      state.render(view);
    } else if (state instanceof IdleState) {
      view.setIcon(state.getIcon());
      view.playAnimation(
          createShowAnimation(
              view.getPosition().getSide(),
              view.getSize(),
              new ActionCallback() {
                @Override
                public void onFinish() {
                  // At the end of the show animation the icon becomes this hidden state's default
                  // icon and the idle state renders itself; onChanged has already fired when the
                  // animation started.
                  view.setIcon(LogoHideState.this.getDefaultIcon());
                  state.render(view);
                }
              }));

      callback.onChanged();
    }
  }

  @Override
  public void setEventReceiver(final EventReceiver receiver, Handler handler) {

    timeoutTask =
        new Runnable() {
          @Override
          public void run() {
            if (receiver != null) {
              receiver.onEvent(AssistEvent.Timeout);
            }
          }
        };

    handler.postDelayed(timeoutTask, 60000);
  }
}
