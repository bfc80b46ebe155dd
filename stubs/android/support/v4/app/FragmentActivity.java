package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the old support library's FragmentActivity (not served here), named only by Glide
 * 3.7.0's with(...) overloads. The app's screens are androidx activities and never this one.
 */
public class FragmentActivity extends Activity {
}
