package androidx.viewbinding;

import android.view.View;

/**
 * Stand-in for androidx.viewbinding:viewbinding (served only from Google's repository), whose one
 * interface the image cropper's generated bindings implement.
 */
public interface ViewBinding {
    View getRoot();
}
