package com.android.client;

/** A native ad and the game's listeners for it. */
public class ClientNativeAd {

  /**
   * These three are marker interfaces with no methods declared here.
   */
  public interface NativeAdLoadListener {
  }

  public interface NativeAdClickListener {
  }

  public interface NativeAdScrollListener {
  }
}
