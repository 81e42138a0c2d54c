/*
 * Shows a native ad as an overlay card on top of the activity, using the vivo native ad SDK. The
 * constructor inflates the card hidden, builds the SDK loader with its listener and starts the
 * first load; loadNativeAd repeats the load on the same object. When an ad arrives, the listener
 * fills the card through AQuery and Picasso, makes it visible, reveals the close button after
 * closeDelay milliseconds and reports the exposure. With no ad it falls back to JNIHelper's SDK
 * interstitial.
 */
package com.velsavex.jni;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.vivo.ad.model.AdError;
import com.vivo.ad.nativead.NativeAdListener;
import com.vivo.ad.nativead.NativeResponse;
import com.vivo.mobilead.nativead.VivoNativeAd;
import com.velsavex.hyqszc.vivo.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NativeInterstitialAd {
    private Activity mActivity;
    private VivoNativeAd mVivoNativeAd;
    private ViewGroup mAppDownloadAdView;
    private ViewGroup mWebSiteAdView;
    private NativeResponse adItem;
    protected AQuery mAQuery;
    private Context mContext;
    private boolean noShow=false;
    private String nativePosId="";
    private RelativeLayout nativeIconAdView;
    private ImageView closeView;
    /**
     * Milliseconds before the close button appears, fixed at construction.
     */
    private int closeDelay;
    public NativeInterstitialAd(Activity mActivity,String posId,int closeDelay){
        this.mActivity=mActivity;
        this.closeDelay=closeDelay;
        mAQuery=new AQuery(mActivity);
        initNativeInterstitialView();
        // Looked up only after initNativeInterstitialView has added the inflated layout, so ids inside
        // it can be found.
        mAppDownloadAdView = mActivity.findViewById(R.id.native_layout);
        // mVivoNativeAd is always null at this point, so each instance gets one loader whose
        // listener handles every later loadAd as well.
        if(mVivoNativeAd==null){
            mVivoNativeAd = new VivoNativeAd(mActivity, posId, new NativeAdListener() {
                @Override
                public void onADLoaded(List<NativeResponse> list) {
                    // A null or empty result falls back to the SDK interstitial, so the scene
                    // still gets an ad.
                    if(list==null||list.size()<=0){
                        Log.i("JNIHelper","adItem==null");
                        JNIHelper.showInterstitialAd();
                        return;
                    }

                    // Only the first response is used. adItem is replaced on each load, so the
                    // click handlers below report to the newest ad.
                    adItem = list.get(0);
                    if(adItem!=null){
                        if(nativeIconAdView!=null&&nativeIconAdView.getVisibility()!=View.VISIBLE){
                            nativeIconAdView.setVisibility(View.VISIBLE);
                        }
                        // Picasso fetches the image asynchronously and rounds its corners with a
                        // 15px radius before setting it on the icon view.
                        Picasso.with(NativeInterstitialAd.this.mActivity).load(adItem.getImgUrl()).transform(new CircleTransform(15)).into((ImageView) nativeIconAdView.findViewById(R.id.native_icon));
                        closeView=nativeIconAdView.findViewById(R.id.native_close);
                        // 延迟显示关闭按钮
                        Timer timer = new Timer();
                        // The Timer fires once after closeDelay ms and posts the visibility change
                        // back to the UI thread; cancel then ends that timer's thread.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                NativeInterstitialAd.this.mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeView.setVisibility(View.VISIBLE);
                                    }
                                });
                                timer.cancel();
                            }
                        }, NativeInterstitialAd.this.closeDelay);


                        mAQuery.id(R.id.appdesc).text(adItem.getDesc() == null ? "" : adItem.getDesc());
                        mAQuery.id(R.id.apptitle).text(adItem.getTitle() == null ? "" : adItem.getTitle());
                        // Ad type 2 labels the button as a download, and any other type as view
                        // details.
                        mAQuery.id(R.id.native_but).text(adItem.getAdType() == 2 ? "立即下载" : "查看详情");
                        // The card, the icon and the button all report the click to the ad and
                        // hide the overlay. Setting them again on each load replaces the earlier
                        // listeners.
                        mAQuery.id(R.id.native_layout).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                adItem.onClicked(view);
                                hideNativeAd();
                            }
                        });
                        mAQuery.id(R.id.native_icon).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                adItem.onClicked(view);
                                hideNativeAd();
                            }
                        });

                        mAQuery.id(R.id.native_but).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                adItem.onClicked(view);
                                hideNativeAd();
                            }
                        });
                        // Close hides the card without reporting anything to the ad.
                        mAQuery.id(R.id.native_close).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(nativeIconAdView!=null){
                                    nativeIconAdView.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                        // Reports the impression against the native_layout view looked up before
                        // this load.
                        adItem.onExposured(mAppDownloadAdView);
                    }
                }

                // A load error also falls back to the SDK interstitial, after logging its code and
                // message.
                @Override
                public void onNoAD(AdError adError) {
                    Log.i("JNIHelper",adError.getErrorCode()+"=="+adError.getErrorMsg());
                    JNIHelper.showInterstitialAd();
                }
            });
        }
        mVivoNativeAd.loadAd();

    }
    /**
     * The overlay starts INVISIBLE, so nothing shows until an ad has loaded.
     */
    private void initNativeInterstitialView() {
        // Full-screen layer added above the activity content; every construction adds another such
        // layer.
        RelativeLayout rootContainer = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootContainer.setGravity(Gravity.CENTER);
        mActivity.addContentView(rootContainer, params);

        // Inflated without a parent, then given the same centred, match-parent params.
        nativeIconAdView=(RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.native_interstitial_layout,null);
        nativeIconAdView.setVisibility(View.INVISIBLE);
        nativeIconAdView.setGravity(Gravity.CENTER);
        nativeIconAdView.setLayoutParams(params);
        rootContainer.addView(nativeIconAdView);
    }
    public void loadNativeAd(){
        // Hides the close button so its delay starts over when the new ad arrives; the card keeps
        // its current visibility until then.
        if(closeView!=null){
            closeView.setVisibility(View.INVISIBLE);
        }
        // Looked up again so that the exposure report uses the current view.
        mAppDownloadAdView = mActivity.findViewById(R.id.native_layout);
        if(mVivoNativeAd!=null){
            mVivoNativeAd.loadAd();
        }

    }
    public void loadNativeAd(RelativeLayout.LayoutParams params){
        if(mVivoNativeAd!=null){
            // Repositions the card before loading; does nothing when there is no loader.
            nativeIconAdView.setLayoutParams(params);
            mVivoNativeAd.loadAd();
        }

    }
    public  void hideNativeAd(){
        if(nativeIconAdView!=null){
            nativeIconAdView.setVisibility(View.INVISIBLE);
        }

    }

    private static void logOut(String msg){

            Log.i("NativeInterstitialAd",msg);

    }
    /**
     * Picasso transformation that clips a bitmap to a rectangle whose corners are rounded by
     * radius pixels, measured in the source bitmap's own scale.
     */
    public class CircleTransform implements Transformation {

        private int radius;

        public CircleTransform(int radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int width = source.getWidth();
            int height = source.getHeight();
            // First draws the rounded rectangle filled from the source through a clamped shader.
            // It then draws the source again with SRC_IN, so the image lands only where the
            // rectangle already has pixels and the corners stay transparent.
            Bitmap bitmap = Bitmap.createBitmap(width, height,source.getConfig());
            Paint paint = new Paint();
            Canvas canvas = new Canvas(bitmap);

            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            RectF rectF = new RectF(new Rect(0, 0, width, height));
            canvas.drawRoundRect(rectF, radius, radius, paint);
            paint.setFilterBitmap(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, 0, 0, paint);
            // Picasso requires the source to be recycled when a different bitmap is returned.
            source.recycle();

            return bitmap;
        }

        @Override
        public String key() {
            // Picasso uses this key for caching, so each radius is cached separately.
            return "round : radius = " + radius;
        }
    }

    /**
     * Same rounding as JNIHelper.dip2px: 50dp at density 2 gives 100 + 0.5, truncated to 100px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
