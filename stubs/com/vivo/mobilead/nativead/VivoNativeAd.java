package com.vivo.mobilead.nativead;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.vivo.ad.model.AdError;
import com.vivo.ad.nativead.NativeAdListener;
import com.vivo.ad.nativead.NativeResponse;

import java.util.Collections;

/**
 * Stand-in for the vivo ad SDK's native ad (an ad service, not rebuilt). Online, each load hands
 * over one placeholder item, alternately a website ad (type 1) and an app-download ad (type 2);
 * offline it reports no ad.
 */
public class VivoNativeAd {
    private final Activity activity;
    private final NativeAdListener listener;
    private int loads;

    public VivoNativeAd(Activity activity, String posId, NativeAdListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            NetworkInfo network = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                listener.onNoAD(new AdError(1, "network unavailable"));
                return;
            }
            final int adType = ++loads % 2 == 1 ? 1 : 2;
            final String title = "示例广告 " + loads;
            listener.onADLoaded(Collections.singletonList(new NativeResponse() {
                public int getAdType() {
                    return adType;
                }

                public String getTitle() {
                    return title;
                }

                public String getDesc() {
                    return adType == 2 ? "应用下载广告" : "网站广告";
                }

                public String getImgUrl() {
                    // A framework icon through this app's resources, so it loads with no network.
                    return "android.resource://" + activity.getPackageName() + "/" + android.R.drawable.sym_def_app_icon;
                }

                public void onClicked(View view) {
                    Log.i("VivoNativeAd", "onClicked " + title);
                }

                public void onExposured(View view) {
                    Log.i("VivoNativeAd", "onExposured " + title + " view=" + view);
                }
            }));
        });
    }
}
