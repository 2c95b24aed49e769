/* Stand-in for the ad union SDK (com.mob4399.adunion), which can't be had here: see AdUnionVideo. */
package com.mob4399.adunion.listener;

public interface OnAuVideoAdListener {

    void onVideoAdLoaded();

    void onVideoAdShow();

    void onVideoAdFailed(String message);

    void onVideoAdClicked();

    void onVideoAdClosed();

    void onVideoAdComplete();
}
