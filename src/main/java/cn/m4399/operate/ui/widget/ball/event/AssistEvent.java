package cn.m4399.operate.ui.widget.ball.event;

/** What the user or a timer did to the assistant ball. */
public enum AssistEvent {
    /**
     * Touch comes on every press, before the Click, LongPress or Drag it leads to.
     */
    Click, LongPress, Drag, Drop, Timeout, Touch
}
