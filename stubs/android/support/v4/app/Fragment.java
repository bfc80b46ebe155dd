package android.support.v4.app;

/**
 * Stand-in for the old support library's Fragment (not served here), named only by Glide 3.7.0's
 * with(...) overloads. The app never passes one.
 */
public class Fragment {
}
