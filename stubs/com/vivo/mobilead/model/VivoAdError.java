package com.vivo.mobilead.model;

/** Stand-in for the vivo ad SDK's error of a banner or interstitial ad that failed to load. */
public class VivoAdError {
    public int mErrorCode;
    public String mErrorMsg;

    public VivoAdError(int errorCode, String errorMsg) {
        mErrorCode = errorCode;
        mErrorMsg = errorMsg;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
