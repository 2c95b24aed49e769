/*
 * Wraps one video ad for an activity and place id and maps each of its callbacks onto a single
 * AdListener method. The constructor registers this object as the ad's listener, and setListener
 * chooses where events go; with no listener set, they are only logged. A video failure is
 * forwarded as onAdLoadFails, and completion is forwarded as onAdReward(false).
 */
package com.support.module.adunion4399;

import android.app.Activity;
import android.util.Log;

import com.android.client.AdListener;
import com.mob4399.adunion.AdUnionVideo;
import com.mob4399.adunion.listener.OnAuVideoAdListener;

public class Video implements OnAuVideoAdListener {
    private static final String TAG = "4399-VIDEO";
    /**
     * Built in the constructor, and show calls it without a null check.
     */
    private AdUnionVideo videoAd = null;

    private AdListener listener = null;

    public Video(Activity activity, String placeId) {
        this.videoAd = new AdUnionVideo(activity, placeId, this);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * An exception from the ad object is reported to the listener as a show failure.
     */
    public void show() {
        try {
            videoAd.show();
        } catch (Exception e) {
            e.printStackTrace();
            if (this.listener != null) {
                this.listener.onAdShowFails();
            }
        }
    }

    @Override
    public void onVideoAdLoaded() {
        Log.d(TAG, "onVideoAdLoaded");

        if (this.listener != null) {
            this.listener.onAdLoadSuccess();
        }
    }

    @Override
    public void onVideoAdShow() {
        Log.d(TAG, "onVideoAdShow");

        if (this.listener != null) {
            this.listener.onAdShow();
        }
    }

    /**
     * The message is logged but not forwarded, because the listener only gets onAdLoadFails with
     * no text.
     */
    @Override
    public void onVideoAdFailed(String message) {
        Log.d(TAG, "onVideoAdFailed, message: " + message);

        if (this.listener != null) {
            this.listener.onAdLoadFails();
        }
    }

    @Override
    public void onVideoAdClicked() {
        Log.d(TAG, "onVideoAdClicked");

        if (this.listener != null) {
            this.listener.onAdClicked();
        }
    }

    @Override
    public void onVideoAdClosed() {
        Log.d(TAG, "onVideoAdClosed");

        if (this.listener != null) {
            this.listener.onAdClosed();
        }
    }

    /**
     * Completion is the only callback that reaches onAdReward, and the flag it passes is always
     * false.
     */
    @Override
    public void onVideoAdComplete() {
        Log.d(TAG, "onVideoAdComplete");

        if (this.listener != null) {
            this.listener.onAdReward(false);
        }
    }
}
