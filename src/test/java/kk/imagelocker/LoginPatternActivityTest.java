/*
 * Robolectric tests for the pattern login screen in this package, opened through
 * ACTION_COMPARE_PATTERN with the stored pattern 1235. Patterns are drawn with PatternPad, and the
 * next started activity is returned as a class name. The tests cover the storage-permission step
 * before the vault opens, counting of wrong patterns, and each toolbar menu item.
 */
package kk.imagelocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.*;
import android.app.*;
import android.content.*;

import com.inno.imagelocker.R;
import com.kk.android.lockpattern.LockPatternActivity;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import app.settings.IndividualSettingActivity;
import app.utils.AppUtils;
import testutil.PatternPad;

/** The main version's pattern login, started directly. */
@RunWith(RobolectricTestRunner.class)
public class LoginPatternActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("kk", 0);
        // reloadPending is a static flag that the menu test sets to true, so it is reset before
        // each test to keep a theme restart from leaking into the next one.
        AppUtils.reloadPending = false;
        AppUtils.checkSdcardReadable(prefs);
        // The pattern is stored through the settings path, and the activities started on the way
        // are cleared so next() sees only what this screen starts.
        PatternPad.storeThroughSettings("1235");
        shadowOf(app).clearNextStartedActivities();
    }

    private LoginPatternActivity open() {
        Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, app, LoginPatternActivity.class)
                .putExtra(LockPatternActivity.EXTRA_PATTERN, "1235".toCharArray());
        return Robolectric.buildActivity(LoginPatternActivity.class, intent).setup().get();
    }

    /**
     * Returns null when nothing was started. Each call consumes one started intent.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void storedPatternOpensVaultOnceStorageIsAllowed() {
        LoginPatternActivity screen = open();
        PatternPad.draw(screen, "1235");
        // A correct pattern without storage access does not finish the screen. It asks for
        // permission with request code 2909.
        assertFalse(screen.isFinishing());
        assertEquals(2909, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).clearNextStartedActivities();
        // Both results are 0, the value of PackageManager.PERMISSION_GRANTED. Only then does the
        // vault open and the screen finish.
        screen.onRequestPermissionsResult(2909, shadowOf(screen).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});
        assertEquals(ImageListHiddenActivity.class.getName(), next(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongPatternsCountTowardPhotoAndWait() {
        LoginPatternActivity screen = open();
        PatternPad.draw(screen, "1236");
        PatternPad.draw(screen, "1236");
        // The intruder count reaches 1 after two wrong patterns and stays at 1 through the ninth.
        assertEquals(1, prefs.getInt("new_intruder_count", 0));
        for (int i = 2; i < 9; i++) {
            PatternPad.draw(screen, "1236");
        }
        assertEquals(1, prefs.getInt("new_intruder_count", 0));
        assertNull(next(screen));
        // The tenth wrong pattern starts the wait screen.
        PatternPad.draw(screen, "1236");
        assertEquals(PasswordAttemptActivity.class.getName(), next(screen));
    }

    @Test
    public void menuItems() {
        LoginPatternActivity screen = open();
        shadowOf(screen).clickMenuItem(R.id.action_pattern_lock);
        Intent pin = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), pin.getComponent().getClassName());
        // The pin item starts the PIN login with fromPatternLock, which lets that screen offer the
        // pattern again.
        assertTrue(pin.getBooleanExtra("fromPatternLock", false));

        // Each menu case opens a new screen, because an earlier case may have finished the one
        // before.
        screen = open();
        shadowOf(screen).clickMenuItem(R.id.action_forget_bin);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted to the main looper, so it is idled before the
        // started activity is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), next(screen));

        screen = open();
        shadowOf(screen).clickMenuItem(R.id.action_about);
        assertEquals(InfoActivity.class.getName(), next(screen));
        shadowOf(screen).clickMenuItem(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(screen).clickMenuItem(R.id.action_theme);
        ShadowActivity.IntentForResult theme = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(IndividualSettingActivity.class.getName(), theme.intent.getComponent().getClassName());
        AppUtils.reloadPending = true;
        shadowOf(app).clearNextStartedActivities();
        // With reloadPending set, an OK result from the settings screen restarts the pattern
        // login.
        shadowOf(screen).receiveResult(theme.intent, Activity.RESULT_OK, null);
        assertEquals(LoginPatternActivity.class.getName(), next(screen));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // The home item finishes the screen.
        assertTrue(screen.isFinishing());
    }
}
