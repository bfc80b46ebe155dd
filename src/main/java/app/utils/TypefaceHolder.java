/*
 * Loads three asset typefaces into static fields and returns two of them through static getters.
 * loadTypefaces must run before the getters are called, or they return null; it needs a Context,
 * and a later call simply replaces the stored typefaces.
 */
package app.utils;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceHolder {
    private static Typeface regularTypeface;
    private static Typeface semiBoldTypeface;
    private static Typeface condensedTypeface;


    public static void loadTypefaces(Context context) {
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "HindGuntur-Regular.ttf");
        semiBoldTypeface = Typeface.createFromAsset(context.getAssets(), "HindGuntur-SemiBold.ttf");
        condensedTypeface = Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf");
    }

    public static Typeface getRegularTypeface() {
        return regularTypeface;
    }

    public static Typeface getCondensedTypeface() {
        return condensedTypeface;
    }
}
