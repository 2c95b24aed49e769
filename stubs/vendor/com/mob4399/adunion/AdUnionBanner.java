/*
 * Stand-in for the ad union SDK (com.mob4399.adunion), which can't be had here. It serves no
 * ads: the banner is a plain placeholder view, handed to the listener as a loaded banner.
 */
package com.mob4399.adunion;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mob4399.adunion.listener.OnAuBannerAdListener;

public class AdUnionBanner {
    private final Activity activity;
    private final String placeId;
    private final OnAuBannerAdListener listener;

    public AdUnionBanner(Activity activity, String placeId, OnAuBannerAdListener listener) {
        this.activity = activity;
        this.placeId = placeId;
        this.listener = listener;
    }

    /** Loads on the main thread: a placement without an id fails, any other gives its view. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (placeId == null || placeId.isEmpty()) {
                    listener.onBannerFailed("no placement id");
                    return;
                }
                listener.onBannerLoaded(AdPlaceholder.create(activity, "广告 " + placeId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onBannerClicked();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onBannerClosed();
                    }
                }));
            }
        });
    }
}
