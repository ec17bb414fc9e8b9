/*
 * Starts the game and its two layered ad engines. onCreate works in a fixed order. It asks for the
 * notification permission on Android 13 and later, launches OrientationFixActivity, creates the
 * preferences and the notch helper, then builds one interstitial and one rewarded LayerEngine.
 * Each engine is built from its own JSON asset and a MockLayerAdFactory, and both share one
 * listener. Both engines start loading at the end of onCreate, and onDestroy destroys both before
 * the activity itself.
 */
package com.cg.cowboy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.doodlemobile.helper.DoodleAdsListener;
import com.doodlemobile.helper.DoodleAdsListenerDelegate;
import com.doodlemobile.helper.layer.LayerConfig;
import com.doodlemobile.helper.layer.LayerEngine;
import com.doodlemobile.helper.layer.MockLayerAdFactory;
import com.doodlemobile.helper.mab.AdFormat;
import com.doodlemobile.platformmini.DGlobalPrefences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// 游戏入口：请求通知权限、修正旋转、读取偏好、适配刘海屏，并开始加载插屏和激励视频
public class MainActivity extends Activity {

    /**
     * Package-private: the tests in this package read these three fields directly.
     */
    NotchScreenHelper notchScreenHelper;
    LayerEngine interstitialEngine;
    LayerEngine videoEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        // startActivity returns at once, so the rest of onCreate runs while the orientation
        // activity is being started.
        startActivity(new Intent(this, OrientationFixActivity.class));
        new DGlobalPrefences(this);

        notchScreenHelper = new NotchScreenHelper(this);
        notchScreenHelper.enableNotch();
        notchScreenHelper.init();

        // A delegate built with null answers every other getter with null and ignores every
        // callback, as DoodleAdsListenerDelegateTest checks. That leaves activity and context as
        // the only values this listener supplies.
        DoodleAdsListener listener = new DoodleAdsListenerDelegate(null) {
            @Override
            public Activity getActivity() {
                return MainActivity.this;
            }

            @Override
            public Context getContext() {
                return MainActivity.this;
            }
        };
        // The factory flag is false for the interstitial engine and true for the rewarded one;
        // both engines get the same listener.
        interstitialEngine = new LayerEngine(AdFormat.Interstitial,
                LayerConfig.fromJson(readAsset("layer_interstitial.json")),
                new MockLayerAdFactory(false, this), listener, null);
        videoEngine = new LayerEngine(AdFormat.Rewarded,
                LayerConfig.fromJson(readAsset("layer_video.json")),
                new MockLayerAdFactory(true, this), listener, null);
        // load only starts each engine's slot chain. The tests see both engines ready after two
        // seconds of looper time.
        interstitialEngine.load();
        videoEngine.load();
    }

    @Override
    protected void onDestroy() {
        interstitialEngine.destroy();
        videoEngine.destroy();
        super.onDestroy();
    }

    private String readAsset(String name) {
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop. Each pass appends only the n
            // bytes actually read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // An unreadable asset becomes an unchecked exception, so onCreate fails before either
            // engine exists.
            throw new IllegalStateException("cannot read asset " + name, e);
        }
    }
}
