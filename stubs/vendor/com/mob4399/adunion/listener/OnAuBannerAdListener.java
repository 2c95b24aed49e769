/* Stand-in for the ad union SDK (com.mob4399.adunion), which can't be had here: see AdUnionBanner. */
package com.mob4399.adunion.listener;

import android.view.View;

public interface OnAuBannerAdListener {

    void onBannerLoaded(View view);

    void onBannerFailed(String message);

    void onBannerClicked();

    void onBannerClosed();
}
