/*
 * Test helper that enters lock patterns by touch. draw turns each digit into a cell centre and
 * sends one gesture to the pattern view. storeThroughSettings opens the lock-type setting, picks
 * the Pattern option by its label through find, draws the same pattern twice in the create mode,
 * and passes the creator's result back to the settings screen. After that the pattern is stored as
 * the app itself would store it.
 */
package testutil;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;

import static org.robolectric.Shadows.*;

import android.widget.*;

import com.inno.imagelocker.R;
import com.kk.android.lockpattern.LockPatternActivity;

import org.robolectric.*;
import org.robolectric.shadows.*;

import app.settings.IndividualSettingActivity;
import app.settings.SettingActivity;

/**
 * Draws a pattern ('1'..'9', cells row by row) on the pattern view of a screen with touch events.
 */
public final class PatternPad {

    public static void draw(Activity activity, String pattern) {
        View view = activity.findViewById(R.id.lock_pattern_view);
        // A view that is not yet laid out has width 0. It is measured and laid out at 300 by 300
        // so that every cell centre falls inside it.
        if (view.getWidth() == 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
            view.measure(spec, spec);
            view.layout(0, 0, 300, 300);
        }
        // At 300 pixels each cell is 100 wide.
        float cell = view.getWidth() / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < pattern.length(); i++) {
            // For example, '5' gives index 4, so column 4 % 3 = 1 and row 4 / 3 = 1, and the touch
            // lands at (150, 150).
            int index = pattern.charAt(i) - '1';
            // The first cell starts the gesture and the rest extend it, all with the same
            // timestamp.
            MotionEvent event = MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    (index % 3 + 0.5f) * cell, (index / 3 + 0.5f) * cell, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // The position of the lifting event does not count. It only ends the gesture.
        MotionEvent up = MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0);
        view.dispatchTouchEvent(up);
        up.recycle();
        // Runs what the view posted, such as a check result or a started activity, before the
        // caller looks.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /**
     * The lock-type setting's way: choose Pattern, draw it twice in the create mode, hand the result
     * back. Returns the settings screen.
     */
    public static IndividualSettingActivity storeThroughSettings(String pattern) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), IndividualSettingActivity.class)
                .putExtra("title", "Lock type").putExtra("type", SettingActivity.SettingType.LOCK_TYPE);
        IndividualSettingActivity settings = Robolectric.buildActivity(IndividualSettingActivity.class, open).setup().get();
        // The option is found by its shown label because the test has no id for it.
        find(settings.getWindow().getDecorView(), settings.getString(R.string.pattern_lock)).performClick();
        ShadowActivity.IntentForResult create = shadowOf(settings).getNextStartedActivityForResult();
        LockPatternActivity creator = Robolectric.buildActivity(LockPatternActivity.class, create.intent).setup().get();
        draw(creator, pattern);
        draw(creator, pattern);
        // Returns the creator's code and intent as if the system delivered them, which lets the
        // settings screen store the pattern.
        shadowOf(settings).receiveResult(create.intent, shadowOf(creator).getResultCode(), shadowOf(creator).getResultIntent());
        return settings;
    }

    /** The shown view whose text is text, or null. */
    public static View find(View view, String text) {
        // Searches depth first and returns the first match in child order.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
