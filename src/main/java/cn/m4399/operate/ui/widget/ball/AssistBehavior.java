package cn.m4399.operate.ui.widget.ball;

import android.os.Handler;

import cn.m4399.operate.ui.widget.ball.event.EventReceiver;

/** A state that sends events of its own (its timeout) once it is entered. */
public interface AssistBehavior {
    /**
     * Called on entering the state and again when the menu closes; the timeout is posted to
     * handler.
     */
    void setEventReceiver(EventReceiver receiver, Handler handler);
}
