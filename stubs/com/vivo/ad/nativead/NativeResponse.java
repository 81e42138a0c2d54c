package com.vivo.ad.nativead;

import android.view.View;

/** Stand-in for one item of a vivo native ad: its content, and the reports of its click and impression. */
public interface NativeResponse {
    /** 2 is an app-download ad, other types open a website. */
    int getAdType();

    String getTitle();

    String getDesc();

    String getImgUrl();

    void onClicked(View view);

    void onExposured(View view);
}
