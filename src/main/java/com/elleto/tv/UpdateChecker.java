/*
 * Fetches update.json from the server setting on a new background thread and, only when its
 * versionCode is above the build's own, posts one dialog to the main thread whose positive button
 * opens the given url. A missing response or any JSON error ends the check quietly; nothing is
 * stored, so each call to check() may offer the update again.
 */
package com.elleto.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/** 后台查 update.json（{"versionCode","versionName","url"}）：比本机新才弹一次升级提示 */
public class UpdateChecker {
    private final Activity activity;
    /**
     * Main-looper handler: the fetch runs off the UI thread, but the dialog has to be built on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void check() {
        new Thread(() -> {
            String text = MainActivity.httpGetText(MainActivity.server(activity) + "/update.json");
            if (text == null) return;
            try {
                org.json.JSONObject o = new org.json.JSONObject(text);
                // An equal or older version code is no update.
                if (o.getInt("versionCode") <= BuildConfig.VERSION_CODE) return;
                // optString leaves name or url empty when a key is absent; a missing versionCode
                // throws into the catch instead.
                final String name = o.optString("versionName"), url = o.optString("url");
                ui.post(() -> {
                    // The fetch can finish after the activity started closing; no dialog then.
                    if (activity.isFinishing()) return;
                    new AlertDialog.Builder(activity)
                            .setTitle("发现新版本  v" + name)
                            .setPositiveButton("更新", (d, w) ->
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                            .setNegativeButton("以后再说", null)
                            .show();
                });
            } catch (Exception ignore) {}                       // 坏的 JSON 当作没有更新
        }).start();
    }
}
