/*
 * Stand-in for the ad union SDK (com.mob4399.adunion), which can't be had here. It serves no
 * ads: the video is a plain placeholder dialog that "plays" for PLAY_MS and then completes.
 */
package com.mob4399.adunion;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mob4399.adunion.listener.OnAuVideoAdListener;

/** Loads when it is made and again after each showing; show() needs a loaded video. */
public class AdUnionVideo {
    public static final long PLAY_MS = 3000;

    private final Activity activity;
    private final String placeId;
    private final OnAuVideoAdListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public AdUnionVideo(Activity activity, String placeId, OnAuVideoAdListener listener) {
        this.activity = activity;
        this.placeId = placeId;
        this.listener = listener;
        load();
    }

    private void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (placeId == null || placeId.isEmpty()) {
                    listener.onVideoAdFailed("no placement id");
                    return;
                }
                loaded = true;
                listener.onVideoAdLoaded();
            }
        });
    }

    public void show() {
        if (!loaded) {
            listener.onVideoAdFailed("video not loaded");
            return;
        }
        loaded = false;
        final Dialog dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setContentView(AdPlaceholder.create(activity, "视频广告 " + placeId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onVideoAdClicked();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }));
        final Runnable complete = new Runnable() {
            @Override
            public void run() {
                listener.onVideoAdComplete();
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                handler.removeCallbacks(complete);
                listener.onVideoAdClosed();
                load();
            }
        });
        dialog.show();
        listener.onVideoAdShow();
        handler.postDelayed(complete, PLAY_MS);
    }
}
