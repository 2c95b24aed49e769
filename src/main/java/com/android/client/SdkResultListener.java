package com.android.client;

/** The game's listener for what AndroidSdk.onCreate hands back. */
public interface SdkResultListener {

  /**
   * Data arrives as text, and the game does its own parsing.
   */
  void onReceiveNotificationData(String data);

  void onInitialized();

  void onReceiveServerExtra(String data);
}
