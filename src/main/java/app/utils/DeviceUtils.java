/*
 * Static helpers that answer questions about the running device: the platform API level compared
 * against fixed versions, and whether the default display is currently wider than it is tall.
 */
package app.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import kk.imagelocker.MyApplication;

public final class DeviceUtils {

    public static boolean isKitKat(){
        // True only on KitKat itself, not on any later release; use isApiLevelAtLeast when a lower
        // bound is wanted.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    public static boolean isApiLevelAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean isLollipop() {
        return isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static boolean isLandscape() {
        Display display = ((WindowManager) MyApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        int width, height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }
        // A square display, with width equal to height, counts as not landscape.
        return width > height;
    }

}
