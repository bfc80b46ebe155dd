/*
 * Follows the app's start the way the system would: it resolves the launch intent for the package
 * and runs FirstOpenScreen. It then builds whichever activity that screen started, prints that
 * screen's visible texts, and expects LoginActivity when no lock has been stored.
 */
package kk.imagelocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testutil.Settle;

/**
 * Starts the app as Android would: the manifest's application (Robolectric creates it), its
 * launcher activity, then the screen that activity opens. Prints that screen's class and visible
 * texts (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheLoginScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup takes the activity through create, start and resume. The launcher's job shows up
        // only as the intent it starts next.
        Activity launcher = Robolectric.buildActivity(FirstOpenScreen.class, launch).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The next screen's class comes from the started intent, so the test follows the
        // launcher's own choice.
        Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
        // Settle.run is called before the texts are read, so what gets printed is the screen as it
        // stands after startup.
        Settle.run();

        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Started screen: " + screen.getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        assertEquals(kk.lock.LoginActivity.class, screen.getClass());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class becomes an AssertionError, so the test fails without having to
            // declare a checked exception.
            throw new AssertionError(e);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any of its ancestors is hidden, so a hidden branch is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews too, so their labels are collected. Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are visited depth-first in child order, which gives the printed order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
