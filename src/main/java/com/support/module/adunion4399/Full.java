/*
 * Wraps one interstitial ad for an activity and place id, and passes the ad object's callbacks on
 * to an optional AdListener. The constructor creates the ad with this object as its listener, so
 * load, click and close events arrive here. setListener may be called at any time, and events that
 * arrive while no listener is set are only logged. show asks the ad object to display itself and
 * turns any exception it throws into onAdShowFails.
 */
package com.support.module.adunion4399;

import android.app.Activity;
import android.util.Log;

import com.android.client.AdListener;
import com.mob4399.adunion.AdUnionInterstitial;
import com.mob4399.adunion.listener.OnAuInterstitialAdListener;

public class Full implements OnAuInterstitialAdListener {
    private static final String TAG = "4399-FULL";

    /**
     * Created once in the constructor and never replaced, so each Full instance serves a single
     * place id.
     */
    private AdUnionInterstitial adUnionInterstitial = null;
    private Activity activity = null;
    private String placeId = null;

    /**
     * Stays null until setListener is called, and every callback checks it before forwarding.
     */
    private AdListener listener = null;

    public Full(Activity activity, String placeId) {
        this.activity = activity;
        this.placeId = placeId;
        this.adUnionInterstitial = new AdUnionInterstitial(this.activity, this.placeId, this);
    }

    /**
     * Any exception from the ad object is printed and reported to the listener as a show failure;
     * it never reaches the caller.
     */
    public void show() {
        try {
            this.adUnionInterstitial.show();
        } catch (Exception e) {
            e.printStackTrace();
            if (this.listener != null) {
                this.listener.onAdShowFails();
            }
        }
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onInterstitialLoaded() {
        Log.d(TAG, "onInterstitialLoaded");

        if (this.listener != null) {
            this.listener.onAdLoadSuccess();
        }
    }

    @Override
    public void onInterstitialLoadFailed(String message) {
        Log.d(TAG, "onInterstitialLoadFailed: " + message);

        if (this.listener != null) {
            this.listener.onAdLoadFails();
        }
    }

    @Override
    public void onInterstitialClicked() {
        Log.d(TAG, "onInterstitialClicked: ");

        if (this.listener != null) {
            this.listener.onAdClicked();
        }
    }

    @Override
    public void onInterstitialClosed() {
        Log.d(TAG, "onInterstitialClicked: ");

        if (this.listener != null) {
            this.listener.onAdClosed();
        }
    }
}
