package com.android.client;

/** The game's feedback for a screen recording task. */
public interface TaskFeedback {
}
