/* Stand-in for the ad union SDK (com.mob4399.adunion), which can't be had here: see AdUnionInterstitial. */
package com.mob4399.adunion.listener;

public interface OnAuInterstitialAdListener {

    void onInterstitialLoaded();

    void onInterstitialLoadFailed(String message);

    void onInterstitialClicked();

    void onInterstitialClosed();
}
