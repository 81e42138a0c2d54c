/*
 * A Robolectric test that stands in for the game engine: it creates a game Activity and passes it
 * to JNIHelper.init before any other JNIHelper call, then runs the listed calls in order. Next it
 * lets the main looper and other threads run for about three seconds. Last, it writes the visible
 * view tree of the Activity window, then of each dialog still showing, then the latest toast text,
 * with each line indented by view depth.
 */
package com.velsavex.jni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Does the game engine's part: builds the game's Activity, calls JNIHelper.init, then the calls
 * named in the system property "calls" (comma separated: showAd:scene, showInterstitialAd,
 * showToast:text, gameExit), and prints what the screen then shows: the visible views, the dialogs and the latest toast.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

    @Test
    public void run() throws Exception {
        // Logcat lines, including the ad stubs' Log.i calls, go to standard out, so they appear in
        // the same output as the dump.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JNIHelper.init(activity);
        for (String call : System.getProperty("calls", "showAd:Main").split(",")) {
            // A limit of 2 keeps any later colons in the argument, so "showToast:a:b" shows "a:b".
            // A call without a colon has no parts[1], so showAd and showToast then throw
            // ArrayIndexOutOfBoundsException.
            String[] parts = call.split(":", 2);
            switch (parts[0]) {
                case "showAd":
                    JNIHelper.showAd(parts[1], false);
                    break;
                case "showInterstitialAd":
                    JNIHelper.showInterstitialAd();
                    break;
                case "showToast":
                    JNIHelper.showToast(parts[1]);
                    break;
                case "gameExit":
                    JNIHelper.gameExit();
                    break;
                default:
                    System.out.println("unknown call: " + call);
            }
        }
        // Picasso decodes on its own threads and the close button waits on a Timer: give both time.
        for (int i = 0; i < 30; i++) {
            // Each of the 30 rounds moves the main looper clock forward 100 ms and sleeps 100 ms
            // of real time. Work posted or delayed up to about 3 s runs, and background threads
            // get real time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("== screen");
        print(activity.getWindow().getDecorView(), "");
        // ShadowDialog keeps every dialog that was ever shown, so isShowing leaves out dismissed
        // ones such as a closed interstitial.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "");
            }
        }
        System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first dump with one line per view and two more spaces per level. An INVISIBLE or GONE
     * view is skipped together with its whole subtree, even if its children are visible.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID && view.getResources() != null) {
            try {
                line += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                line += " #" + view.getId();
            }
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof ImageView) {
            // This prints the Drawable's toString, its class and hash, or null while no image has
            // been set yet.
            line += " image=" + ((ImageView) view).getDrawable();
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
