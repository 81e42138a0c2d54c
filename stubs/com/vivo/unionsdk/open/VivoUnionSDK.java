package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;

/** Stand-in for the vivo union SDK (a sign-in service, not rebuilt): only its exit dialog. */
public class VivoUnionSDK {
    /** Shows a plain exit dialog on the UI thread; its buttons call back. */
    public static void exit(final Activity activity, final VivoExitCallback callback) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗?")
                .setPositiveButton("退出", (dialog, which) -> callback.onExitConfirm())
                .setNegativeButton("取消", (dialog, which) -> callback.onExitCancel())
                .setCancelable(false)
                .show());
    }
}
