/*
 * Models the ball while the user drags it: each Drag event produces a fresh DragState, Drop
 * returns an IdleState, and any other event keeps this instance. Rendering draws nothing, and
 * switching to idle or drag only swaps the view's icon.
 */
package cn.m4399.operate.ui.widget.ball.state;

import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.event.AssistEvent;

/**
 * User dragging the assist panel action.
 */
public class DragState extends AssistState {

  public DragState() {
    setIcon(logoNames[logoIndex]);
  }

  @Override
  public AssistState transition(AssistEvent event) {
    switch (event) {
      case Drag:
        return new DragState();
      case Drop:
        return new IdleState();
    }

    return this;
  }

  @Override
  public void render(AssistView view) {}

  @Override
  public void onAssistChanged(AssistView view, AssistState state, ChangeCallback callback) {
    if (state instanceof IdleState) {
      view.setIcon(getDefaultIcon());
    } else if (state instanceof DragState) {
      view.setIcon(getIcon());
    }
  }
}
