/*
 * Static helpers that send the user to other apps. Sharing posts the caller's text with the app's
 * store page appended, through a chooser. Rating opens the store app on this package and falls
 * back to the same page in a browser. Going up just finishes the given activity.
 */
package kk.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Actions that leave the app for another one: share, rate, web pages.
 */
public class AppActions {

    private static int mode;

    public static void init(int appMode) {
        mode = appMode;
    }

    public static void shareApp(Activity activity, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message + "\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void rateApp(Activity activity) {
        try {
            // If no installed app handles the market scheme, startActivity throws
            // ActivityNotFoundException and the catch opens the web page instead. openUrl has no
            // such catch of its own.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            openUrl(activity, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        }
    }

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void navigateUp(Activity activity) {
        activity.finish();
    }

    /**
     * Same as navigateUp: the activity is finished rather than an up target being started.
     */
    public static void onHomeSelected(Activity activity) {
        navigateUp(activity);
    }
}
