/*
 * Builds one placeholder banner view the first time it is requested, after a connectivity check,
 * and reports the banner's lifecycle to the listener through main-thread posts; destroy detaches
 * the banner so the next getAdView builds a new one.
 */
package com.vivo.mobilead.banner;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vivo.mobilead.listener.IAdListener;
import com.vivo.mobilead.model.VivoAdError;

/**
 * Stand-in for the vivo ad SDK's banner (an ad service, not rebuilt). Online, its ad view is a
 * plain placeholder banner, with a close control when asked for; offline it fails.
 */
public class VivoBannerAd {
    private final Activity activity;
    private final IAdListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean showClose;
    private View adView;

    /**
     * posId is ignored here, and no ad slot is looked up.
     */
    public VivoBannerAd(Activity activity, String posId, IAdListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    /** The placeholder never changes, so there is nothing to rotate. */
    public void setRefresh(int seconds) {
    }

    /** Builds the banner on the first call; null while offline. */
    public View getAdView() {
        if (adView == null) {
            NetworkInfo network = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                main.post(() -> listener.onAdFailed(new VivoAdError(1, "network unavailable")));
                return null;
            }
            LinearLayout banner = new LinearLayout(activity);
            banner.setBackgroundColor(0xFFFFE082);
            banner.setOnClickListener(view -> listener.onAdClick());
            TextView word = new TextView(activity);
            word.setText("广告");
            word.setTextColor(0xFF212121);
            word.setGravity(Gravity.CENTER);
            banner.addView(word, new LinearLayout.LayoutParams(0, -1, 1));
            if (showClose) {
                TextView close = new TextView(activity);
                close.setText("关闭");
                close.setTextColor(0xFFFFFFFF);
                close.setBackgroundColor(0xFF616161);
                close.setGravity(Gravity.CENTER);
                close.setOnClickListener(view -> listener.onAdClosed());
                banner.addView(close, new LinearLayout.LayoutParams(-2, -1));
            }
            adView = banner;
            main.post(() -> {
                listener.onAdReady();
                listener.onAdShow();
            });
        }
        return adView;
    }

    public void destroy() {
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView = null;
    }
}
