package com.android.client;

/** The game's listener for one ad's events. */
public interface AdListener {

  /**
   * Load and show each report a success callback and a failure callback.
   */
  void onAdLoadSuccess();

  void onAdLoadFails();

  void onAdShow();

  void onAdShowFails();

  void onAdClicked();

  void onAdClosed();

  void onAdReward(boolean skipped);
}
