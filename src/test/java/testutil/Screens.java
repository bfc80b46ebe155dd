package testutil;

import android.view.*;
import android.widget.*;

import com.bumptech.glide.request.*;

import java.util.*;

import org.robolectric.util.*;

import static org.robolectric.Shadows.shadowOf;

/** Looks at what the screens show: open popup menus, and the image a view shows or loads. */
public final class Screens {

    /** Clicks the item titled title in the open popup menu (androidx PopupMenu). */
    public static void clickPopupItem(String title) {
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int v = views.size() - 1; v >= 0; v--) {
            ListView list = findList(views.get(v));
            if (list == null || list.getAdapter() == null) {
                continue;
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (String.valueOf(list.getAdapter().getItem(i)).equals(title)) {
                    list.performItemClick(null, i, 0);
                    Settle.run();
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The file path Glide was asked to show in the view, or "res:<id>" for a resource image.
     * (Glide's own decoding cannot run on this JVM, so the request's model is what the screen chose.)
     */
    public static String imageOf(ImageView view) {
        if (view.getTag() instanceof GenericRequest) {
            return String.valueOf((Object) ReflectionHelpers.getField(view.getTag(), "model"));
        }
        return "res:" + shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
