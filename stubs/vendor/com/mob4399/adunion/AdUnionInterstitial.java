/*
 * Stand-in for the ad union SDK (com.mob4399.adunion), which can't be had here. It serves no
 * ads: the interstitial loads at once and shows a plain placeholder dialog.
 */
package com.mob4399.adunion;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mob4399.adunion.listener.OnAuInterstitialAdListener;

/** Loads when it is made; show() shows it once it has loaded. */
public class AdUnionInterstitial {
    private final Activity activity;
    private final String placeId;
    private final OnAuInterstitialAdListener listener;
    private boolean loaded;
    private boolean showWhenLoaded;

    public AdUnionInterstitial(Activity activity, String placeId, OnAuInterstitialAdListener listener) {
        this.activity = activity;
        this.placeId = placeId;
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    private void load() {
        if (placeId == null || placeId.isEmpty()) {
            listener.onInterstitialLoadFailed("no placement id");
            return;
        }
        loaded = true;
        listener.onInterstitialLoaded();
        if (showWhenLoaded) {
            show();
        }
    }

    public void show() {
        if (!loaded) {
            showWhenLoaded = true;
            return;
        }
        loaded = false;
        showWhenLoaded = false;
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(AdPlaceholder.create(activity, "广告 " + placeId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInterstitialClicked();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onInterstitialClosed();
            }
        });
        dialog.show();
    }
}
