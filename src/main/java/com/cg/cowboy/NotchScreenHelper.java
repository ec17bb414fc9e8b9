/*
 * Controls whether an Activity's window draws into the display cutout and records the cutout's
 * safe insets and the full screen size in public fields for callers to read. init() resets the
 * four inset fields to 0 at once but fills them later, in a task posted to the decor view, so
 * reading them right after init() can still give zeros; the screen size is set synchronously.
 * enableNotch and disableNotch change the window only on API 28 and up and both add the same
 * fullscreen layout flags.
 */
package com.cg.cowboy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.List;

// 刘海屏工具类
public class NotchScreenHelper {
    String TAG = "NotchScreenHelper";

    // 顶部安全区域高度
    public int topSafeHeight = 0;
    // 底部安全区域高度
    public int bottomSafeHeight = 0;
    // 左侧安全区域宽度
    public int leftSafeWidth = 0;
    // 右侧安全区域宽度
    public int rightSafeWidth = 0;

    /**
     * Pixel size of the whole display when getRealSize succeeds, otherwise the getMetrics size.
     */
    public int screenWidth ;
    public int screenHeight ;
    Activity activity;

    // 设置 activity
    public NotchScreenHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * 初始化安全区域和屏幕尺寸
     */
    public void init() {
        // initSafeArea only schedules its work, so screen size is ready when init() returns while
        // insets arrive after the next layout pass.
        initSafeArea();
        initScreenSize();
    }

    /**
     * 设置全屏.加载挖孔屏和刘海屏可显示
     */
    public void enableNotch (){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            // 把 FLAG 给传进 系统 window
            // Modify layoutInDisplayCutoutMode LayoutParams of the main window to allow content to be displayed in the display cutout area
            // enableNotch:
            // 表示 使用刘海屏、挖空屏区域
            Window w = activity.getWindow();
            // Editing the returned attributes alone does not relayout the window; setAttributes
            // below applies them.
            WindowManager.LayoutParams attrs = w.getAttributes();
            ApiHelper.setLayoutInDisplayCutoutMode(attrs, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            w.setAttributes(attrs);

            // 全屏布局
            View decorView = w.getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            // ORed with the current visibility so flags already set on the decor view are kept
            // rather than replaced.
            decorView.setSystemUiVisibility(option|decorView.getSystemUiVisibility());
        }
    }

    /**
     * 不使用刘海屏、挖孔屏区域
     */
    public void disableNotch(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // disableNotch:
            // 不使用刘海屏、挖空屏区域
            Window w = activity.getWindow();
            WindowManager.LayoutParams attrs = w.getAttributes();
            // NEVER keeps content out of the cutout area, yet the same stable fullscreen layout
            // flags as enableNotch are still added below.
            ApiHelper.setLayoutInDisplayCutoutMode(attrs, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
            w.setAttributes(attrs);
            View decorView = w.getDecorView();

            // 全屏布局
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(option|decorView.getSystemUiVisibility());
        }
    }

    // initSafeArea:
    // 初始化 安全区域
    public void initSafeArea(){
        Log.i(TAG, "initTopSafeHeight:");

        // Reset first so that below API 28, or when insets or cutout are null, all four stay 0
        // instead of keeping values from an earlier call.
        topSafeHeight = 0;
        bottomSafeHeight = 0;
        leftSafeWidth = 0;
        rightSafeWidth = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View contentView = activity.getWindow().getDecorView();
            // 等待界面布局完成后再读取 insets
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    // getRootWindowInsets returns null until the view is attached, which is why
                    // this runs in a posted task; if still null, the fields stay 0.
                    WindowInsets windowInsets = contentView.getRootWindowInsets();
                    Log.i(TAG, "1 windowInsets: isnull "+(windowInsets==null));

                    if(windowInsets!=null)
                    {
                        DisplayCutout cutout = windowInsets.getDisplayCutout();
                        Log.i(TAG, "1 cutout: isnull "+(cutout==null));

                        // A null cutout means the display has none; for a cutout with safe top
                        // inset 80 and other insets 0, topSafeHeight becomes 80 and the rest stay
                        // 0.
                        if (cutout != null)
                        {
                            // The bounding rects are used only for the logged count.
                            List<Rect> rects = cutout.getBoundingRects();
                            topSafeHeight = cutout.getSafeInsetTop();
                            bottomSafeHeight = cutout.getSafeInsetBottom();
                            leftSafeWidth = cutout.getSafeInsetLeft();
                            rightSafeWidth = cutout.getSafeInsetRight();
                            Log.i(TAG, "1 topSafeHeight :" + topSafeHeight + " size= "+rects.size());
                            Log.i(TAG, "1 bottomSafeHeight :" + bottomSafeHeight + " size= "+rects.size());
                            Log.i(TAG, "1 leftSafeWidth :" + leftSafeWidth + " size= "+rects.size());
                            Log.i(TAG, "1 rightSafeWidth :" + rightSafeWidth + " size= "+rects.size());
                        }
                    }
                }
            });
        }
    }

    // initScreenSize:
    // 获取屏幕的尺寸
    public void initScreenSize(){
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // The getMetrics values are the fallback; getRealSize is reached by reflection and
        // overwrites them with the full display size, and any failure is swallowed, keeping the
        // fallback.
        try {
            // 通过反射获取屏幕真实尺寸
            Point pt = new Point();
            Display.class.getMethod("getRealSize", Point.class).invoke(display, pt);
            w=pt.x;
            h=pt.y;
        }
        catch (Throwable t) {
        }

        screenWidth = w;
        screenHeight = h;
    }

}
