package cn.m4399.operate.ui.widget.ball.event;

/** Takes the assistant's events, from its touches and from the states' timers. */
public interface EventReceiver {
    /**
     * Runs on the main thread; touches and the main-looper handler's timeouts both arrive there.
     */
    void onEvent(AssistEvent event);
}
