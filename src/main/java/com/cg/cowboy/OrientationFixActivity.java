/*
 * Transparent activity that locks itself to landscape and closes itself 200 milliseconds after
 * creation.
 */
package com.cg.cowboy;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;

// 透明的 Activity，用于修正初次打开游戏时可能出现的屏幕旋转
public class OrientationFixActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // 设置透明背景，短暂延时后关闭
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The Handler binds to the looper of the thread running onCreate, the main thread, so
        // finish runs there.
        new Handler().postDelayed(this::finish,200);
    }
}
