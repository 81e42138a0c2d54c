/*
 * Turns scene names sent by the game into banner and interstitial ad actions through the vivo ad
 * SDK, and also offers exit, toast and dp/px helpers. init stores the Activity that the other
 * methods dereference, so it has to run first. showAd reads per-scene switches from a JSON
 * parameter string. It then calls showBanner or hideBanner, and either the SDK interstitial or the
 * NativeInterstitialAd overlay. The static fields are shared state: the banner container and
 * banner ad are created lazily on the UI thread and reused, and the native overlay is built once
 * and reloaded on later calls.
 */
package com.velsavex.jni;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.g.s.D;
import com.vivo.mobilead.banner.VivoBannerAd;
import com.vivo.mobilead.interstitial.VivoInterstialAd;
import com.vivo.mobilead.listener.IAdListener;
import com.vivo.mobilead.model.VivoAdError;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.json.JSONObject;

public class JNIHelper {

    private static String TAG = JNIHelper.class.getCanonicalName();
    /**
     * Set by init; showAd, the ad helpers, gameExit and showToast all dereference it.
     */
    private static Activity mActivity;

    private static VivoBannerAd mVivoBanner;
    private static RelativeLayout rootContainer;
    private static RelativeLayout bannerContainerView;
    private static VivoInterstialAd mVivoInterstialAd;
    private static NativeInterstitialAd nativeInterstitialAd;
    /**
     * Gates logOut; when false nothing is written to the log.
     */
    private static boolean isLog = true;
    /**
     * Ad position ids handed to the SDK constructors; showAd picks which interstitial id to use
     * per scene, and nativeId is read only when the overlay is first built.
     */
    private static String bannerId="YOUR_BANNER_POS_ID";
    private static String homeInterstitialId="YOUR_INTERSTITIAL_POS_ID";
    private static String characterMapInterstitialId="YOUR_INTERSTITIAL_POS_ID";
    private static String overPauseInterstitialId ="YOUR_INTERSTITIAL_POS_ID";
    private static String safeSceneInterstitialId ="YOUR_INTERSTITIAL_POS_ID";
    private static String nativeId ="YOUR_NATIVE_POS_ID";
    public static void init(final Activity activity) {
        mActivity = activity;
    }



    /**
     * 按场景展示或隐藏广告,各开关读取自GameParam,读取失败的开关保持默认值
     **/
    public static void showAd(String showFlag,boolean isBack){

        // Defaults apply when no parameter string is available or a key fails to parse. Banner
        // switches show on 0, so Home starts hidden (1) while Main, Game and Over start shown.
        // cnp_cl ends up as the native close-button delay in milliseconds, passed on to
        // Timer.schedule.
        int  home_banner=1,main_banner=0,main_cp=0,safe_scene_cp=1,game_banner=0,gameInterstital_cp=1,gameOver_banner=0,cnp_cl=2000,gameOver_cp=1,pause_cp=1;
        String GameParam=D.getGameParam(mActivity);
        if(GameParam!=null&&!GameParam.equals("")){
            try {
                // Keys are read in order with getInt, which throws on a missing or non-integer
                // key. The catch then leaves that switch and every later one at its default, while
                // earlier ones keep their parsed values. For example, if map_cp is missing,
                // main_cp is parsed but the map, ss, ys and ys_cl switches stay at their defaults.
                JSONObject jsonObject=new JSONObject(GameParam);
                home_banner=jsonObject.getInt("home_banner");
                main_banner=jsonObject.getInt("main_banner");
                game_banner=jsonObject.getInt("game_banner");
                gameOver_banner=jsonObject.getInt("over_banner");
                main_cp=jsonObject.getInt("main_cp");
                gameInterstital_cp=jsonObject.getInt("map_cp");
                safe_scene_cp=jsonObject.getInt("ss_cp");
                // Over and Pause both read ys_cp, so those two scenes always pick the same
                // interstitial kind.
                gameOver_cp=jsonObject.getInt("ys_cp");
                pause_cp=jsonObject.getInt("ys_cp");
                cnp_cl=jsonObject.getInt("ys_cl_cp");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // isBack is only logged; no branch below reads it.
        logOut("showAd location="+showFlag+"#showOrHide="+isBack+"#GameParam="+GameParam);
        // Banner switches: 0 shows and anything else hides. Interstitial switches for Main,
        // SafeScene and the select scenes: 0 loads the SDK interstitial, 2 the native overlay, and
        // any other value shows none. An unknown showFlag does nothing, while a null one makes the
        // string switch throw.
        switch (showFlag) {
            case "Home"://首页
                // Home never hides; a nonzero switch leaves any banner from an earlier scene in
                // place.
                if(home_banner==0) {
                    showBanner("");
                }
                break;
            case "Main"://主场景
                if(main_banner==0) {
                    showBanner("");
                }else{
                    hideBanner();
                }
                if(main_cp==0){
                    showInterstitialAd(homeInterstitialId);//主场景插屏
                }else if(main_cp==2){
                    shownativeInterstitialAd(cnp_cl);
                }
                break;
            case "SafeScene"://安全区
                logOut(safe_scene_cp+"show"+showFlag);
                if(game_banner==0) {
                    showBanner("game");
                }else{
                    hideBanner();
                }
                if(safe_scene_cp==0){
                    showInterstitialAd(safeSceneInterstitialId);
                }else if(safe_scene_cp==2){
                    shownativeInterstitialAd(cnp_cl);
                }
                break;
            case "SelectCharacter"://选人

                if(gameInterstital_cp==0){
                    showInterstitialAd(characterMapInterstitialId);
                }else if(gameInterstital_cp==2){
                    shownativeInterstitialAd(cnp_cl);
                }
                break;
            case "SelectMap": //选择地图

                if(gameInterstital_cp==0){
                    showInterstitialAd(characterMapInterstitialId);
                }else if(gameInterstital_cp==2){
                    shownativeInterstitialAd(cnp_cl);
                }
                break;
            case "GameBack"://游戏内回大厅
                if(main_banner==0) {
                    showBanner("");
                }else{
                    hideBanner();
                }
                break;
            case "Game"://游戏中

                if(game_banner==0) {
                    showBanner("game");
                }else{
                    hideBanner();
                }
                break;
            // Over and Pause use the opposite mapping: 0 picks the native overlay and any other
            // value the SDK interstitial, so one of the two always loads.
            case "Over":
                if(gameOver_banner==0){
                    showBanner("over");
                }else{
                    hideBanner();
                }
                if(gameOver_cp==0){
                    shownativeInterstitialAd(cnp_cl);
                }else{
                    showInterstitialAd(overPauseInterstitialId);//游戏结束插屏
                }
                break;
            case "Pause":
                if(pause_cp==0){
                    shownativeInterstitialAd(cnp_cl);
                }else{
                    showInterstitialAd(overPauseInterstitialId);//  暂停插屏
                }
                break;
            default:
                break;
        }

    }
    /**
     * Runs on the UI thread because the overlay constructor adds views. The overlay is created
     * only on the first call, so its close delay stays at that call's cnp_cl; later calls only
     * reload it.
     */
    private static void shownativeInterstitialAd(final int cnp_cl){
        logOut("showAd location=shownativeInterstitialAd");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(nativeInterstitialAd==null) {
                    nativeInterstitialAd = new NativeInterstitialAd(mActivity, nativeId,cnp_cl);
                }
                    nativeInterstitialAd.loadNativeAd();

            }
        });
    }
	
	/**
     * 展示插屏广告
     *
     */
    public static void showInterstitialAd() {
        // Public entry that the native overlay uses as its fallback when no native ad arrives; it
        // always uses the Over/Pause id.
        showInterstitialAd(overPauseInterstitialId);
    }
    /**
     * Each call builds and loads a fresh interstitial, which shows itself from onAdReady; on
     * failure only the error is logged and nothing is shown.
     */
    private static  void showInterstitialAd(final String interstitialId) {
        logOut("showInterstitialAd");
        // A new ad object replaces the field on every call; the listener below shows the one it
        // was created with.
        final VivoInterstialAd[] ad = new VivoInterstialAd[1];
        mVivoInterstialAd = ad[0] = new VivoInterstialAd(mActivity, interstitialId, new IAdListener() {
            @Override
            public void onAdShow() {
                logOut("showInterstitialAd onAdShow");
            }

            @Override
            public void onAdReady() {
                logOut("showInterstitialAd onAdReady");
                ad[0].showAd();
            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                logOut("showInterstitialAd onAdFailed="+vivoAdError.mErrorMsg+"#"+vivoAdError.getErrorCode());
            }

            @Override
            public void onAdClosed() {
                logOut("showInterstitialAd onAdClosed");
            }

            @Override
            public void onAdClick() {
                logOut("showInterstitialAd onAdClick");
            }
        });
        mVivoInterstialAd.load();
    }
    /**
     * 根据参数设定banner位置
     */
    private static void setBannerLocation(String location) {
        // Base layout is half the screen width, 50dp high, at the bottom centre. Worked example: a
        // screen 1920px wide at density 3 gives widthInDp 640. The game layout then becomes 864px
        // wide with a 384px right margin, pinned top-right, and 45dp = 135px high.
        float widthInPx=getWidthInPx(mActivity);
        float heightInPx=getHeightInPx(mActivity);
        float widthInDp=getWidthInDp(mActivity);
        float heightInDp=getHeightInDp(mActivity);
        logOut("setBannerLocation widthInPx="+widthInPx+"#heightInPx="+heightInPx+"#widthInDp="+widthInDp+"#heightInDp="+heightInDp);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.width = (int) (widthInPx*0.5);
        params.height = JNIHelper.dip2px(mActivity,50f);
        if(location.equals("game")){
            // Screens up to 670dp wide put the game banner at the top right. Wider ones keep it at
            // the bottom centre, narrowed to 45% up to 700dp.
            if(widthInDp<=670) {
                params.width = (int) (widthInPx*0.45);
                params.rightMargin=(int) (widthInPx*0.2);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }else{
                if(widthInDp<=700) {
                    params.width = (int) (widthInPx*0.45);
                }
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            params.height=JNIHelper.dip2px(mActivity,45f);
        }else if(location.equals("over")){
            // The over layout narrows and shifts with a right margin only on screens up to 670dp,
            // but it always stays at the bottom.
            if(widthInDp<=670) {
                params.width = (int) (widthInPx*0.45);
                params.rightMargin=(int) (widthInPx*0.2);
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }else{
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }


        // Needs bannerContainerView to exist; showBanner creates it before calling here.
        bannerContainerView.setLayoutParams(params);
    }
    /**
     * 初始化bannerview容器
     */
    private static void initBannerContainerView() {
        // Adds a full-screen layer above the activity content via addContentView, so the
        // container's alignment rules refer to the whole screen. showBanner calls this only while
        // the container is null, so the layer is added once.
        rootContainer = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mActivity.addContentView(rootContainer, params);
        bannerContainerView = new RelativeLayout(mActivity);
        rootContainer.addView(bannerContainerView);
    }

    /**
     * 初始化vivo banner 广告
     */
    private static void initVivoBanner() {
        // The listener only logs, except onAdClosed, which hides with destroy so that the next
        // showBanner builds a new banner.
        mVivoBanner = new VivoBannerAd(mActivity, bannerId, new IAdListener() {
            @Override
            public void onAdShow() {
                logOut("showBanner onAdShow");
            }

            @Override
            public void onAdReady() {
                logOut("showBanner onAdReady");
            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                logOut("showBanner onAdFailed="+vivoAdError.mErrorCode+"#"+vivoAdError.mErrorMsg);

            }

            @Override
            public void onAdClosed() {
                logOut("showBanner onAdClosed");
                hideBanner(true);
            }

            @Override
            public void onAdClick() {
                logOut("showBanner onAdClick");

            }
        });

        //显示关闭按钮
        mVivoBanner.setShowClose(true);
        //设置广告轮播间隔
        mVivoBanner.setRefresh(20);
    }

    /**
     * Positions the container on every call, then returns early if a banner view is already
     * attached, so scene changes just move the existing banner. Otherwise it builds the banner if
     * needed and attaches its ad view, replacing any leftover children; a null ad view leaves the
     * container empty.
     */
    private static void showBanner(final String location) {
        logOut("showBanner  location="+location);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(bannerContainerView==null){
                    initBannerContainerView();
                }

                setBannerLocation(location);
                if(bannerContainerView.getChildCount()>0&&mVivoBanner!=null){
                    return;
                }
                if(mVivoBanner==null) {
                    initVivoBanner();
                }

                View bannerView=mVivoBanner.getAdView();
                if(bannerView!=null&&bannerContainerView!=null) {
                    bannerContainerView.removeAllViews();
                    bannerContainerView.addView(bannerView);
                }
            }
        });
    }
    private static void hideBanner(){
        hideBanner(false);
    }
    /**
     * With isDestroy false the banner object survives, so the next showBanner finds an empty
     * container and re-attaches the same ad view. With true the banner is destroyed and cleared.
     */
    private static void hideBanner(final boolean isDestroy) {
        logOut("hideBanner");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(bannerContainerView!=null){
                    bannerContainerView.removeAllViews();
                }
                if(mVivoBanner!=null&&isDestroy){
                    mVivoBanner.destroy();
                    mVivoBanner=null;
                }

            }
        });


    }
	/**
     * 退出游戏
     */
    public static void gameExit() {
        // Shows the SDK exit prompt; only confirming finishes the activity, and cancelling leaves
        // the game running.
        VivoUnionSDK.exit(mActivity, new VivoExitCallback() {
            @Override
            public void onExitConfirm() {
                mActivity.finish();
            }

            @Override
            public void onExitCancel() {

            }
        });

    }
    /**
     * Posts to a new main-looper Handler so the toast is made on the UI thread, whichever thread
     * calls this.
     */
    public static void showToast(final String text) {
        logOut("showToast="+text);
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
                super.handleMessage(msg);
            }
        }.sendEmptyMessage(0);
    }
    private static void logOut(String msg){
        if(isLog){
            Log.i(TAG,msg);
        }
    }
    /**
     * Pixel sizes come straight from the display metrics of the given context; the dp variants
     * below round them through px2dip.
     */
    public static final float getHeightInPx(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static final float getWidthInPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static final int getHeightInDp(Context context) {
        return px2dip(context, context.getResources().getDisplayMetrics().heightPixels);
    }

    public static final int getWidthInDp(Context context) {
        return px2dip(context, context.getResources().getDisplayMetrics().widthPixels);
    }

    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel: 50dp at density 2.75 gives
     * 137.5 + 0.5 = 138px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px with the same rounding: 1080px at density 3 gives 360 + 0.5, truncated to
     * 360dp.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Same conversions as above, but with scaledDensity, which also includes the user's font
     * scale.
     */
    public static int px2sp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }
}
