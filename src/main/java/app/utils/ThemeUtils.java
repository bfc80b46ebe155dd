/*
 * Maps a theme number, stored in SharedPreferences under "current_theme", to styles and colours
 * for up to ten themes. saveTheme writes the number, and getThemeColor, applyTheme,
 * getCurrentTheme and getBackgroundResource read it back, each treating a missing key as theme 1.
 * A stored number outside 1..10 falls through every branch, so each reader keeps its own default:
 * colour value 1, no theme change, option 1, or the first top bar colour. getPrimaryColor stands
 * apart and reads colorPrimary from a context's styled attributes instead of from the preference.
 */
package app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.appcompat.R;

public class ThemeUtils {

    /**
     * Resolves the appcompat colorPrimary attribute for the given context into a TypedArray and
     * returns the colour, or 0 when the attribute cannot be read as one. It then recycles the
     * array, which hands it back to the framework, so the array must not be used after that call.
     */
    public static int getPrimaryColor(Context context) {
        int[] attrs = new int[] { R.attr.colorPrimary };
        TypedArray ta = context.obtainStyledAttributes(new TypedValue().data, attrs);
        int color = ta.getColor(0,0);
        ta.recycle();
        return color;
    }
    public static int getThemeColor(SharedPreferences pref) {
        // Starts at the plain int 1, which is what callers get for a stored number outside 1..10;
        // that value does not come from any parsed colour string.
        int color = 1;

        // Each branch re-reads the preference with default 1, so a missing key selects the first
        // colour. Color.parseColor reads each eight-digit string as #AARRGGBB and returns the
        // packed int.
        if(pref.getInt("current_theme", 1) == 1) {
            color = Color.parseColor("#dcec5438");
        } else if(pref.getInt("current_theme", 1) == 2) {
            color = Color.parseColor("#dc41a3e2");
        } else if(pref.getInt("current_theme", 1) == 3) {
            color = Color.parseColor("#dcf5a1cb");
        } else if(pref.getInt("current_theme", 1) == 4) {
            color = Color.parseColor("#dc8379f4");
        } else if(pref.getInt("current_theme", 1) == 5) {
            color = Color.parseColor("#dc30ac56");
        } else if(pref.getInt("current_theme", 1) == 6) {
            color = Color.parseColor("#dcb4754f");
        } else if(pref.getInt("current_theme", 1) == 7) {
            color = Color.parseColor("#dc25b3b4");
        } else if(pref.getInt("current_theme", 1) == 8) {
            color = Color.parseColor("#dc3a3e4a");
        } else if(pref.getInt("current_theme", 1) == 9) {
            color = Color.parseColor("#dc9fcc5e");
        } else if(pref.getInt("current_theme", 1) == 10) {
            color = Color.parseColor("#dcef9757");
        }

        return color;
    }

    /**
     * Sets the activity's style for the stored theme. setTheme only affects views inflated
     * afterwards, so this call belongs before the activity sets its content view.
     */
    public static void applyTheme(Activity activity, SharedPreferences pref) {

        // A missing key means theme 1; a stored value outside 1..10 leaves the activity's current
        // theme and status bar untouched.
        if(pref.getInt("current_theme", 1) == 1) {
            activity.setTheme(com.inno.imagelocker.R.style.theme1);
            // Window.setStatusBarColor exists only from Lollipop, and the colour is drawn only
            // while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so the flag goes on first; older
            // devices get the style alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, com.inno.imagelocker.R.color.topbar_color1));
            }
        } else if(pref.getInt("current_theme", 1) == 2) {
            activity.setTheme(com.inno.imagelocker.R.style.theme2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, com.inno.imagelocker.R.color.topbar_color2));
            }
        } else if(pref.getInt("current_theme", 1) == 3) {
            activity.setTheme(com.inno.imagelocker.R.style.theme3);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, com.inno.imagelocker.R.color.topbar_color3));
            }
        } else if(pref.getInt("current_theme", 1) == 4) {
            activity.setTheme(com.inno.imagelocker.R.style.theme4);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, com.inno.imagelocker.R.color.topbar_color4));
            }
        } else if(pref.getInt("current_theme", 1) == 5) {
            activity.setTheme(com.inno.imagelocker.R.style.theme5);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, com.inno.imagelocker.R.color.topbar_color5));
            }
        } else if(pref.getInt("current_theme", 1) == 6) {
            activity.setTheme(com.inno.imagelocker.R.style.theme6);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, com.inno.imagelocker.R.color.topbar_color6));
            }
        } else if(pref.getInt("current_theme", 1) == 7) {
            activity.setTheme(com.inno.imagelocker.R.style.theme7);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, com.inno.imagelocker.R.color.topbar_color7));
            }
        } else if(pref.getInt("current_theme", 1) == 8) {
            activity.setTheme(com.inno.imagelocker.R.style.theme8);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, com.inno.imagelocker.R.color.topbar_color8));
            }
        } else if(pref.getInt("current_theme", 1) == 9) {
            activity.setTheme(com.inno.imagelocker.R.style.theme9);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, com.inno.imagelocker.R.color.topbar_color9));
            }
        } else if(pref.getInt("current_theme", 1) == 10) {
            activity.setTheme(com.inno.imagelocker.R.style.theme10);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, com.inno.imagelocker.R.color.topbar_color10));
            }
        }
    }

    public static void saveTheme(Activity activity, SharedPreferences pref, int theme) {
        // commit writes synchronously before returning, so a following getCurrentTheme or
        // applyTheme sees the new number; the value is stored without checking that it lies in
        // 1..10.
        pref.edit().putInt("current_theme", theme).commit();
    }

    public static int getCurrentTheme(Activity activity, SharedPreferences pref) {

        // The result is the stored number when it is 1..10 and 1 otherwise, including when the key
        // is missing; for example, a stored 4 yields 4 and a stored 12 yields 1.
        int option = 1;

        if(pref.getInt("current_theme", 1) == 1) {
            option = 1;
        } else if(pref.getInt("current_theme", 1) == 2) {
            option = 2;
        } else if(pref.getInt("current_theme", 1) == 3) {
            option = 3;
        } else if(pref.getInt("current_theme", 1) == 4) {
            option = 4;
        } else if(pref.getInt("current_theme", 1) == 5) {
            option = 5;
        } else if(pref.getInt("current_theme", 1) == 6) {
            option = 6;
        } else if(pref.getInt("current_theme", 1) == 7) {
            option = 7;
        } else if(pref.getInt("current_theme", 1) == 8) {
            option = 8;
        } else if(pref.getInt("current_theme", 1) == 9) {
            option = 9;
        } else if(pref.getInt("current_theme", 1) == 10) {
            option = 10;
        }

        return option;

    }

    /**
     * The stored theme's colour, as a resource for a screen's background.
     */
    public static int getBackgroundResource(Context context) {
        // Reads the preferences file named kk in private mode (0). When no valid theme is stored
        // there, getCurrentTheme returns 1, so the result falls back to topbar_color1.
        return getThemeColorResource(getCurrentTheme(null, context.getSharedPreferences("kk", 0)));
    }

    /**
     * The top bar colour resource of a theme in 1..10.
     */
    public static int getThemeColorResource(int theme) {
        // Order matters: position i holds the colour resource for theme i+1.
        int[] colors = { com.inno.imagelocker.R.color.topbar_color1, com.inno.imagelocker.R.color.topbar_color2,
                com.inno.imagelocker.R.color.topbar_color3, com.inno.imagelocker.R.color.topbar_color4,
                com.inno.imagelocker.R.color.topbar_color5, com.inno.imagelocker.R.color.topbar_color6,
                com.inno.imagelocker.R.color.topbar_color7, com.inno.imagelocker.R.color.topbar_color8,
                com.inno.imagelocker.R.color.topbar_color9, com.inno.imagelocker.R.color.topbar_color10 };
        // Theme 1 maps to index 0 and theme 10 to index 9. Any argument outside 1..10, such as 0
        // or 11, throws ArrayIndexOutOfBoundsException, so callers must pass a number already
        // limited to that range, as getBackgroundResource does through getCurrentTheme.
        return colors[theme - 1];
    }
}
