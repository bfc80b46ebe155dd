package app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

/**
 * The app's ad calls. The ads SDK is not part of this build (stubs/ holds an empty AdView), so no ad
 * loads: banners stay hidden and no interstitial is ever ready.
 */
public class AdManager {

    private static boolean interstitialLoaded;

    public static void loadBannerAd(AdView adView, Activity activity) {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    public static void loadNativeAd(ViewGroup adContainer, Activity activity) {
        adContainer.removeAllViews();
    }

    public static void showBanner(Activity activity, ViewGroup adContainer, int adWidth) {
        adContainer.removeAllViews();
    }

    public static void loadInterstitialAd(Context context) {
        interstitialLoaded = false;
    }

    public static boolean isInterstitialLoaded() {
        return interstitialLoaded;
    }

    /**
     * True when an interstitial was shown, so the caller's next pause is not a leave of the app.
     */
    public static boolean showInterstitialAd(SharedPreferences prefs, boolean force) {
        return interstitialLoaded;
    }
}
