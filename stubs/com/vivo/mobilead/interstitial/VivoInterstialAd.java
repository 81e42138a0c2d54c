/*
 * load posts a connectivity check to the main thread, which sets ready and reports success or
 * failure; showAd then opens a full-screen dialog whose close button dismisses it and reports
 * onAdClosed.
 */
package com.vivo.mobilead.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vivo.mobilead.listener.IAdListener;
import com.vivo.mobilead.model.VivoAdError;

/**
 * Stand-in for the vivo ad SDK's interstitial (an ad service, not rebuilt). Online, load() makes
 * it ready and showAd() shows a plain full-screen placeholder ad; offline, load() fails.
 */
public class VivoInterstialAd {
    private final Activity activity;
    private final IAdListener listener;
    private boolean ready;

    public VivoInterstialAd(Activity activity, String posId, IAdListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            NetworkInfo network = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                listener.onAdFailed(new VivoAdError(1, "network unavailable"));
            } else {
                ready = true;
                listener.onAdReady();
            }
        });
    }

    /** Called on the main thread, from onAdReady; shows nothing before this ad has loaded. */
    public void showAd() {
        if (!ready) {
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView word = new TextView(activity);
        word.setText("插屏广告");
        word.setTextColor(0xFFFFFFFF);
        word.setTextSize(24);
        word.setOnClickListener(view -> listener.onAdClick());
        layout.addView(word);
        Button close = new Button(activity);
        close.setText("关闭");
        close.setOnClickListener(view -> {
            dialog.dismiss();
            listener.onAdClosed();
        });
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.show();
        listener.onAdShow();
    }
}
