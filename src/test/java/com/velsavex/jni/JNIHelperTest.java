/*
 * Robolectric tests that call JNIHelper's static entry points as the engine would and check what
 * appears. That means banners in the container held in JNIHelper's static bannerContainerView, the
 * SDK interstitial as a showing dialog, the native interstitial as a layout inside the Activity,
 * the exit dialog, and toasts. Each case goes through start(), which clears JNIHelper's static
 * object fields, dismisses the latest dialog and passes a new Activity to JNIHelper.init. The
 * GameParam system property feeds the parameter stub, and offline() makes the network-checking
 * stubs fail. idle and waitFor pump the main looper while real time passes, because image loading
 * and close timers run on other threads.
 */
package com.velsavex.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsavex.hyqszc.vivo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

/** The jobs JNIHelper does for the game's engine, with a plain Activity as the game's. */
@RunWith(RobolectricTestRunner.class)
public class JNIHelperTest {
    /**
     * param() fills these keys by position, so the order matters: param(1, 0) sets only
     * home_banner=1 and main_banner=0.
     */
    private static final String[] KEYS = {"home_banner", "main_banner", "game_banner", "over_banner",
            "main_cp", "map_cp", "ss_cp", "ys_cp", "ys_cl_cp"};
    private static final int BOTTOM = RelativeLayout.ALIGN_PARENT_BOTTOM;
    private static final int CENTER = RelativeLayout.CENTER_HORIZONTAL;
    private Activity activity;

    @Before
    public void startWithoutGameParam() throws Exception {
        // System properties last for the whole JVM, so a GameParam left by an earlier test would
        // otherwise leak into this one.
        System.clearProperty("GameParam");
        start();
    }

    private void start() throws Exception {
        // JNIHelper's static state outlives a test in the same sandbox: a new game starts without it.
        for (Field field : JNIHelper.class.getDeclaredFields()) {
            // Only object references such as views, ads and the activity are reset, while
            // primitives and Strings keep their values. Setting a static final field this way
            // throws IllegalAccessException, so any such object field in JNIHelper would make
            // every test fail here.
            if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive() && field.getType() != String.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // Only the most recent dialog is dismissed, which is enough for sdkShown() to start out
        // false, since it looks only at the latest dialog.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JNIHelper.init(activity);
    }

    /** The parameters JSON with the first keys in order, one for each value. */
    private static String param(int... values) {
        // For example, param(0, 1) gives {"home_banner":0,"main_banner":1}. More than nine values
        // would index past KEYS and throw.
        StringJoiner json = new StringJoiner(",", "{", "}");
        for (int i = 0; i < values.length; i++) {
            json.add("\"" + KEYS[i] + "\":" + values[i]);
        }
        return json.toString();
    }

    /** In a new game with this GameParam (null: unset), the scene shows the banner or not, and which interstitial. */
    private void expect(String gameParam, String scene, boolean banner, String interstitial) throws Exception {
        if (gameParam == null) {
            System.clearProperty("GameParam");
        } else {
            System.setProperty("GameParam", gameParam);
        }
        start();
        JNIHelper.showAd(scene, false);
        // With 0, the do-while body in idle still runs once, giving one 10 ms looper step. That is
        // enough for tasks posted by showAd and for the stubs' load callbacks.
        idle(0);
        // "native" means the native layout was added at all, even while its overlay is still
        // INVISIBLE. It wins over a showing SDK dialog, and "none" means neither was found.
        String shown = activity.findViewById(R.id.native_layout) != null ? "native" : sdkShown() ? "sdk" : "none";
        // A hidden banner is removed from the container, so the banner counts as shown only when
        // the container exists and has at least one child.
        assertEquals(scene + " " + gameParam, banner, container() != null && container().getChildCount() > 0);
        assertEquals(scene + " " + gameParam, interstitial, shown);
    }

    private static boolean sdkShown() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private static Object state(String name) throws Exception {
        Field field = JNIHelper.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static ViewGroup container() throws Exception {
        return (ViewGroup) state("bannerContainerView");
    }

    private static void idle(long millis) throws InterruptedException {
        // This is a do-while so that idle(0) still advances the looper once.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 500 rounds of idle(20), at least 10 s of real time. After that the
        // assertion fails rather than the test hanging.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static long logged(String text) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith(text)).count();
    }

    private void offline() {
        // With no active network info, the stubs' check sees null and reports a failure instead of
        // an ad.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showAdReadsGameParamInOrderOverDefaults() throws Exception {
        // Unset, empty or not JSON: Home shows no banner; Main, SafeScene and Game do.
        expect(null, "Home", false, "none");
        expect(null, "Game", true, "none");
        expect("", "Main", true, "sdk");
        expect("not json", "SafeScene", true, "none");
        // Banner flags read 0 as show and 1 as hide. Tracing Main: main_banner=1 gives no banner,
        // and main_cp=2 gives the native interstitial. For Over, ys_cp=1 gives the SDK
        // interstitial.
        String all = param(0, 1, 1, 1, 2, 0, 0, 1, 100);
        expect(all, "Home", true, "none");
        expect(all, "Main", false, "native");
        expect(all, "SafeScene", false, "sdk");
        expect(all, "SelectMap", false, "sdk");
        expect(all, "Over", false, "sdk");
        // Reading stops at the first missing or bad key: over_banner is not read, game_banner keeps 0.
        expect("{\"home_banner\":0,\"main_banner\":1,\"over_banner\":1}", "Over", true, "sdk");
        expect("{\"home_banner\":0,\"main_banner\":\"x\",\"game_banner\":1}", "Game", true, "none");
        // main_cp is missing, so it keeps its default, which shows the SDK interstitial, as the ""
        // case above shows for Main.
        expect(param(0, 1), "Main", false, "sdk");
    }

    @Test
    public void sceneSwitchPicksBannerAndInterstitial() throws Exception {
        // cp flags: 0 the SDK interstitial, 2 the native one, other values nothing.
        expect(param(1, 0, 0, 0, 3), "Main", true, "none");
        expect(param(1, 0, 1, 0, 0, 0, 2), "SafeScene", false, "native");
        expect(param(1, 0, 0, 0, 0, 0), "SelectCharacter", false, "sdk");
        expect(param(1, 0, 0, 0, 0, 2), "SelectCharacter", false, "native");
        expect(param(1, 0, 0, 0, 0, 1), "SelectMap", false, "none");
        expect(param(1, 0, 0, 0, 0, 2), "SelectMap", false, "native");
        // Over and Pause are reversed: ys_cp 0 is the native interstitial, else the SDK one.
        expect(param(1, 0, 0, 0, 0, 0, 0, 0, 100), "Over", true, "native");
        expect(param(1, 0, 0, 0, 0, 0, 0, 0, 100), "Pause", false, "native");
        expect(param(1, 0, 0, 0, 0, 0, 0, 3, 100), "Pause", false, "sdk");
        // GameBack follows main_banner: 0 shows the banner and 1 hides it.
        expect(param(1, 0), "GameBack", true, "none");
        expect(param(1, 1), "GameBack", false, "none");
        // A scene name that is not handled, such as Lobby, shows neither a banner nor an
        // interstitial.
        expect(null, "Lobby", false, "none");
    }

    private static void assertPlacement(int width, int height, int rightMargin, int... rules) throws Exception {
        // The final count check also fails when any rule outside the given ones is set, for
        // example an ALIGN_PARENT_TOP left over after the banner moves back to the bottom.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container().getLayoutParams();
        assertEquals(width, params.width);
        assertEquals(height, params.height);
        assertEquals(rightMargin, params.rightMargin);
        for (int rule : rules) {
            assertTrue(params.getRules()[rule] != 0);
        }
        assertEquals(rules.length, Arrays.stream(params.getRules()).filter(rule -> rule != 0).count());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xxhdpi")
    public void bannerPlacementFollowsLocationAndScreenWidth() throws Exception {
        JNIHelper.showAd("Main", false);
        // At xxhdpi the density is 3, so 640 dp is 1920 px. 960 is half of that width, and 150 px
        // is 50 dp.
        assertPlacement(960, 150, 0, BOTTOM, CENTER);
        // An attached banner moves: "game" at 640dp is 45% wide, 20% from the right, at the top.
        JNIHelper.showAd("Game", false);
        assertPlacement(864, 135, 384, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT);
        JNIHelper.showAd("Over", false);
        // Over keeps the 864 width and the 384 right margin set for Game, but takes the 150 px
        // height and goes back to bottom centre.
        assertPlacement(864, 150, 384, BOTTOM, CENTER);
        RuntimeEnvironment.setQualifiers("w680dp-h360dp-xxhdpi");
        start();
        JNIHelper.showAd("Game", false);
        // At 680 dp (2040 px), Game is 45% wide (918) and sits at bottom centre with no margin,
        // not top right.
        assertPlacement(918, 135, 0, BOTTOM, CENTER);
        RuntimeEnvironment.setQualifiers("w701dp-h360dp-xxhdpi");
        start();
        JNIHelper.showAd("Game", false);
        // At 701 dp (2103 px), Game is half the width: 1051.5 is truncated to 1051.
        assertPlacement(1051, 135, 0, BOTTOM, CENTER);
    }

    @Test
    public void bannerHideKeepsItAndUserCloseDestroysIt() throws Exception {
        JNIHelper.showAd("GameBack", false);
        View banner = container().getChildAt(0);
        // Setting main_banner to 1 hides the banner, and the hide only empties the container.
        System.setProperty("GameParam", param(1, 1));
        JNIHelper.showAd("GameBack", false);
        assertEquals(0, container().getChildCount());
        System.clearProperty("GameParam");
        JNIHelper.showAd("GameBack", false);
        // The same view comes back, so the hidden banner object was kept and not rebuilt.
        assertSame(banner, container().getChildAt(0));
        ((ViewGroup) banner).getChildAt(1).performClick(); // the banner's close control
        idle(0);
        assertEquals(0, container().getChildCount());
        JNIHelper.showAd("GameBack", false);
        // Closing destroyed the banner, so the next show builds a new view.
        assertNotSame(banner, container().getChildAt(0));
    }

    @Test
    public void showInterstitialAdShowsWhenReadyAndLogsFailure() throws Exception {
        JNIHelper.showInterstitialAd();
        JNIHelper.showInterstitialAd(); // asked again before the first is ready: each ad shows once
        idle(0);
        // Each call loads its own ad, and each shows when its load reports ready, so two dialogs
        // end up showing.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        // The new game dismisses only the latest of the two dialogs, so the offline check relies
        // on the latest dialog never being shown.
        start();
        offline();
        JNIHelper.showInterstitialAd();
        idle(0);
        assertFalse(sdkShown());
        assertEquals(1, logged("showInterstitialAd onAdFailed"));
    }

    @Test
    public void nativeInterstitialShowsItemUntilClickedOrClosed() throws Exception {
        System.setProperty("GameParam", param(1, 1, 1, 1, 1, 1, 1, 0, 300));
        JNIHelper.showAd("Pause", false);
        View overlay = (View) activity.findViewById(R.id.native_layout).getParent();
        View close = activity.findViewById(R.id.native_close);
        // The overlay is added hidden and becomes visible only when the posted native load has
        // been handled. The close control stays hidden until its timer fires.
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        idle(0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.INVISIBLE, close.getVisibility());
        // The stand-in alternates website and app-download items; the first show loads twice.
        assertEquals("立即下载", text(R.id.native_but));
        assertFalse(text(R.id.apptitle).isEmpty() || text(R.id.appdesc).isEmpty());
        waitFor(() -> ((ImageView) activity.findViewById(R.id.native_icon)).getDrawable() != null);
        waitFor(() -> close.getVisibility() == View.VISIBLE);
        // Clicking the button hides the overlay and reports one click to the item.
        activity.findViewById(R.id.native_but).performClick();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertEquals(1, logged("onClicked"));

        // The three shows load items 3, 4 and 5. Item 5 is odd, so it is a website ad, which gives
        // the label checked after the loop. The layout and icon clicks report clicks and close
        // does not, so the count goes from 1 to 3.
        for (int id : new int[] {R.id.native_close, R.id.native_layout, R.id.native_icon}) {
            JNIHelper.showAd("Pause", false);
            assertEquals(View.INVISIBLE, close.getVisibility());
            idle(0);
            assertEquals(View.VISIBLE, overlay.getVisibility());
            activity.findViewById(id).performClick();
            assertEquals(View.INVISIBLE, overlay.getVisibility());
        }
        assertEquals("查看详情", text(R.id.native_but));
        assertEquals(3, logged("onClicked")); // close reports no click
        // Each show reuses the same overlay rather than adding a new one.
        assertSame(overlay, activity.findViewById(R.id.native_layout).getParent());

        NativeInterstitialAd ad = (NativeInterstitialAd) state("nativeInterstitialAd");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(200, 300);
        ad.loadNativeAd(params);
        // loadNativeAd puts the given LayoutParams object itself on the overlay.
        assertSame(params, overlay.getLayoutParams());
        ad.hideNativeAd();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        // Each load's close timer ends its thread once it has fired.
        idle(1000);
        // java.util.Timer names its threads "Timer-" plus a number, so any timer still alive would
        // match here.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("Timer-")));
    }

    @Test
    public void nativeInterstitialFallsBackToSdkInterstitialOffline() throws Exception {
        offline();
        System.setProperty("GameParam", param(1, 1, 1, 1, 1, 1, 1, 0, 300));
        JNIHelper.showAd("Pause", false);
        idle(0);
        // Offline, the native load gets no ad, so the overlay never becomes visible, and the SDK
        // interstitial it falls back to fails as well.
        assertEquals(View.INVISIBLE, ((View) activity.findViewById(R.id.native_layout).getParent()).getVisibility());
        assertEquals(2, logged("showInterstitialAd onAdFailed"));
    }

    @Test
    public void circleTransformReturnsRoundedCopyAndRecyclesSource() {
        NativeInterstitialAd ad = new NativeInterstitialAd(activity, "pos", 100);
        Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // CircleTransform is an inner class, so it needs an ad instance to create it.
        Bitmap result = ad.new CircleTransform(15).transform(source);
        assertNotSame(source, result);
        assertEquals(40, result.getWidth());
        assertEquals(30, result.getHeight());
        assertTrue(source.isRecycled());
        // Transforms with different radii give different keys.
        assertFalse(ad.new CircleTransform(15).key().equals(ad.new CircleTransform(10).key()));
    }

    @Test
    public void gameExitFinishesOnConfirmOnly() throws Exception {
        JNIHelper.gameExit();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The cancel button leaves the activity running, while only the confirm button further
        // down finishes it.
        idle(0);
        assertFalse(activity.isFinishing());
        JNIHelper.gameExit();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showToastFromAnotherThread() throws Exception {
        Thread thread = new Thread(() -> JNIHelper.showToast("你好"));
        thread.start();
        thread.join();
        // The toast text is present only after the main looper runs, which shows that the call
        // from another thread is handed to the main thread.
        idle(0);
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xxhdpi")
    public void screenHelpersRound() {
        // At xxhdpi the density is 3, so 640x360 dp is 1920x1080 px.
        assertEquals(1920f, JNIHelper.getWidthInPx(activity), 0f);
        assertEquals(1080f, JNIHelper.getHeightInPx(activity), 0f);
        assertEquals(640, JNIHelper.getWidthInDp(activity));
        assertEquals(360, JNIHelper.getHeightInDp(activity));
        assertEquals(360, JNIHelper.px2dip(activity, 1080f));
        // Results round to the nearest whole number: 1000/3 = 333.3 gives 333, and 1.5*3 = 4.5
        // gives 5.
        assertEquals(333, JNIHelper.px2sp(activity, 1000f));
        assertEquals(5, JNIHelper.sp2px(activity, 1.5f));
        RuntimeEnvironment.setFontScale(2f);
        // A font scale of 2 doubles the scaled density to 6: 1000/6 = 166.7 gives 167, and 1.5*6 =
        // 9.
        assertEquals(167, JNIHelper.px2sp(RuntimeEnvironment.getApplication(), 1000f));
        assertEquals(9, JNIHelper.sp2px(RuntimeEnvironment.getApplication(), 1.5f));
        // 0.5*3 = 1.5 rounds up to 2.
        assertEquals(2, NativeInterstitialAd.dip2px(activity, 0.5f));
        RuntimeEnvironment.setQualifiers("440dpi");
        // At 440 dpi the density is 2.75, so 45*2.75 = 123.75 rounds to 124.
        assertEquals(124, JNIHelper.dip2px(RuntimeEnvironment.getApplication(), 45f));
    }
}
