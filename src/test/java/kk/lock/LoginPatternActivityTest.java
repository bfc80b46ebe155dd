/*
 * Drives the pattern login screen under Robolectric. Each test first stores a pattern through the
 * lock-type settings, then lets the app's first screen launch the pattern login and follows that
 * intent. The test then draws patterns with simulated touches and checks which activity is started
 * next. The cases are: the vault opening on the right pattern (after an all-files-access prompt
 * when that access is missing), intruder photos and the wait screen after wrong patterns, the menu
 * routes, stealth drawing, fingerprint unlock, pattern creation, and a failure count that outlives
 * the screen. State is shared through the "kk" preferences and the static AppUtils.reloadPending
 * flag, so setUp resets both paths before each test.
 */
package kk.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.*;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.hardware.fingerprint.*;
import android.provider.*;
import android.view.*;

import androidx.appcompat.view.menu.*;
import android.widget.*;

import com.inno.imagelocker.R;
import com.kk.android.lockpattern.LockPatternActivity;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.shadow.api.*;

import app.settings.IndividualSettingActivity;
import app.utils.AppUtils;
import kk.imagelocker.FirstOpenScreen;
import kk.imagelocker.ImageListHiddenActivity;
import kk.imagelocker.InfoActivity;
import testutil.PatternPad;
import testutil.Settle;

@RunWith(RobolectricTestRunner.class)
public class LoginPatternActivityTest {

    /**
     * The pattern every login intent must carry. In PatternPad's numbering it is the top row from
     * left to right, then the centre cell.
     */
    private static final String STORED = "1235";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same preferences file the tests later read the intruder count from and write the
        // stealth and fingerprint flags into.
        prefs = app.getSharedPreferences("kk", 0);
        // A static field keeps its value between tests in the same JVM, and menuItems sets it to
        // true, so it is cleared here.
        AppUtils.reloadPending = false;
        AppUtils.checkSdcardReadable(prefs);
        // Environment.isExternalStorageManager() reads the first external dir.
        ShadowEnvironment.addExternalDir("primary");
        // The pattern must be stored before FirstOpenScreen runs, because that screen decides from
        // the stored lock whether to open the pattern login.
        PatternPad.storeThroughSettings(STORED);
        // Clears the intents recorded during the settings flow, so the first read in created()
        // returns the first screen's intent and not a leftover one.
        shadowOf(app).clearNextStartedActivities();
    }

    /** The app's start with the pattern lock on: the pattern login with the stored pattern. */
    private ActivityController<LoginPatternActivity> start() {
        // Unlike created(), this runs the whole lifecycle, so the pattern view is on screen and
        // ready for touches.
        return created().start().resume().visible();
    }

    private ActivityController<LoginPatternActivity> created() {
        // setup() runs the first screen to resumed. It must then have started the pattern login,
        // with the stored pattern passed as characters in EXTRA_PATTERN.
        Activity first = Robolectric.buildActivity(FirstOpenScreen.class).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(LoginPatternActivity.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(STORED.toCharArray(), next.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));
        // Stops after onCreate so a test can see the loading state before start and resume.
        return Robolectric.buildActivity(LoginPatternActivity.class, next).create();
    }

    /**
     * Returns null when nothing was started, so assertNull on the result means the screen stayed
     * where it was.
     */
    private static String startedClass(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid and package, which is how the
     * tests switch all-files access on and off.
     */
    private void allFilesAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /**
     * Presses the positive button of the newest dialog, then runs the main-thread work the click
     * posted, so any activity it starts is recorded before the caller reads it.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rightPatternOpensVaultAfterAllFilesAccess() {
        // MODE_ERRORED leaves the app without all-files access, so the right pattern has to ask
        // for it before opening the vault.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        ActivityController<LoginPatternActivity> controller = created();
        LoginPatternActivity screen = controller.get();
        // Straight after onCreate the loading part shows and the pattern part is hidden. After
        // start and Settle.run the two swap.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading_division).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.login_ui_division).getVisibility());
        controller.start().resume().visible();
        Settle.run();
        assertEquals(View.GONE, screen.findViewById(R.id.loading_division).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_ui_division).getVisibility());

        PatternPad.draw(screen, STORED);
        // A right pattern without access shows a dialog first and starts nothing yet.
        assertNull(startedClass(screen));
        confirm();
        ShadowActivity.IntentForResult access = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, access.intent.getAction());

        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // Access is granted before a result of RESULT_CANCELED comes back. The vault still opens,
        // so the screen rechecks the access itself instead of trusting the result code.
        shadowOf(screen).receiveResult(access.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ImageListHiddenActivity.class.getName(), startedClass(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongPatternsLeadToWaitScreenAndBack() {
        // The intruder photo needs the camera permission, otherwise new_intruder_count could not
        // rise.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LoginPatternActivity screen = start().get();
        Settle.run();
        // With no limit set the photo comes on the second wrong pattern, once per screen.
        PatternPad.draw(screen, "123");
        assertEquals(0, prefs.getInt("new_intruder_count", 0));
        PatternPad.draw(screen, "123");
        assertEquals(1, prefs.getInt("new_intruder_count", 0));
        // Wrong patterns three through nine. The count stays at 1 because only one photo is taken
        // per screen.
        for (int i = 3; i < 10; i++) {
            PatternPad.draw(screen, "123");
        }
        assertEquals(1, prefs.getInt("new_intruder_count", 0));
        assertNull(startedClass(screen));
        // The tenth wrong pattern in a row sends the user to the wait screen.
        PatternPad.draw(screen, "123");
        Intent wait = shadowOf(screen).getNextStartedActivity();
        assertEquals(PasswordAttemptActivity.class.getName(), wait.getComponent().getClassName());

        Activity waitScreen = Robolectric.buildActivity(PasswordAttemptActivity.class, wait).setup().get();
        // Each Settle.run advances the clock by 20 one-second steps, so two runs give 40 seconds,
        // enough to outlast the wait and let the wait screen return to the pattern login.
        Settle.run();
        Settle.run();
        Intent back = shadowOf(waitScreen).getNextStartedActivity();
        assertEquals(LoginPatternActivity.class.getName(), back.getComponent().getClassName());
        assertArrayEquals(STORED.toCharArray(), back.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));
        LoginPatternActivity again = Robolectric.buildActivity(LoginPatternActivity.class, back).setup().get();
        Settle.run();
        PatternPad.draw(again, STORED);
        assertEquals(ImageListHiddenActivity.class.getName(), startedClass(again));
    }

    @Test
    public void menuItems() {
        LoginPatternActivity screen = start().get();
        Settle.run();
        // Forgetting the pattern asks for confirmation first. Only after confirm does the PIN
        // login start, with fromPatternLock set.
        shadowOf(screen).clickMenuItem(R.id.action_forget_bin);
        assertNull(startedClass(screen));
        confirm();
        Intent pin = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), pin.getComponent().getClassName());
        assertTrue(pin.getBooleanExtra("fromPatternLock", false));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, pin).setup().get();
        Settle.run();
        // The menu is built by hand to check that the PIN login, opened from the pattern lock,
        // offers the way back to the pattern.
        Menu menu = new MenuBuilder(login);
        login.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_pattern).isVisible());
        shadowOf(login).clickMenuItem(R.id.menu_pattern);
        Intent way = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginPatternActivity.class.getName(), way.getComponent().getClassName());
        assertArrayEquals(STORED.toCharArray(), way.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));

        // Each menu route starts from a new screen so the previous route's launch cannot be
        // mistaken for this one.
        screen = start().get();
        shadowOf(screen).clickMenuItem(R.id.action_pattern_lock);
        assertEquals(LoginActivity.class.getName(), startedClass(screen));

        screen = start().get();
        shadowOf(screen).clickMenuItem(R.id.action_about);
        assertEquals(InfoActivity.class.getName(), startedClass(screen));
        shadowOf(screen).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        // Theme: a return without a change keeps this screen; a change restarts it.
        for (boolean changed : new boolean[]{false, true}) {
            shadowOf(screen).clickMenuItem(R.id.action_theme);
            ShadowActivity.IntentForResult theme = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(IndividualSettingActivity.class.getName(), theme.intent.getComponent().getClassName());
            // Removes the settings intent just read, so startedClass below sees only what the
            // result handler starts.
            shadowOf(app).clearNextStartedActivities();
            // Stands in for the settings screen flagging a theme change. The screen must clear the
            // flag in both cases.
            AppUtils.reloadPending = changed;
            shadowOf(screen).receiveResult(theme.intent, Activity.RESULT_OK, null);
            assertEquals(changed ? LoginPatternActivity.class.getName() : null, startedClass(screen));
            assertFalse(AppUtils.reloadPending);
            // A restart finishes this screen, which is why isFinishing follows changed.
            assertEquals(changed, screen.isFinishing());
        }
    }

    @Test
    public void stealthModeHidesThePathAndStillMatches() {
        prefs.edit().putBoolean("stealth_mode", true).commit();
        LoginPatternActivity screen = start().get();
        Settle.run();
        View pad = screen.findViewById(R.id.lock_pattern_view);
        // The two-cell pattern is wrong, but the view keeps its path so that drawing can be
        // checked.
        PatternPad.draw(screen, "12");
        // 300 by 300 matches the size PatternPad lays the pad out at.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        pad.draw(canvas);
        // In stealth mode the path is not painted. The canvas history adds up, so after the second
        // draw with stealth off it holds exactly 1 path.
        assertEquals(0, shadowOf(canvas).getPathPaintHistoryCount());
        screen.setStealthMode(false);
        pad.draw(canvas);
        assertEquals(1, shadowOf(canvas).getPathPaintHistoryCount());
        PatternPad.draw(screen, STORED);
        assertEquals(ImageListHiddenActivity.class.getName(), startedClass(screen));
    }

    @Test
    public void fingerprintUnlocks() {
        prefs.edit().putBoolean("finger_lock", true).commit();
        ShadowFingerprintManager manager = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Hardware present and one enrolled fingerprint are needed before the screen with
        // finger_lock on starts listening.
        manager.setIsHardwareDetected(true);
        manager.setDefaultFingerprints(1);
        LoginPatternActivity screen = start().get();
        Settle.run();
        // Fires the success callback. Settle.run then lets the screen's posted work open the
        // vault.
        manager.authenticationSucceeds();
        Settle.run();
        assertEquals(ImageListHiddenActivity.class.getName(), startedClass(screen));
    }

    @Test
    public void createModeAsksTwiceAndReturnsThePattern() {
        LockPatternActivity creator = Robolectric.buildActivity(LockPatternActivity.class,
                new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, app, LockPatternActivity.class)).setup().get();
        TextView message = creator.findViewById(R.id.lock_pattern_message);
        // Too short, then a confirmation that differs: both start over.
        for (String drawn : new String[]{"123", "1478", "1475"}) {
            PatternPad.draw(creator, drawn);
        }
        // "123" is rejected as too short and the "1475" confirmation differs from "1478", so the
        // message ends at mismatch.
        assertEquals(creator.getString(R.string.lockpattern_mismatch), message.getText().toString());
        PatternPad.draw(creator, "9632");
        PatternPad.draw(creator, "9632");
        // The same pattern twice ends the create mode with RESULT_OK and returns the characters in
        // EXTRA_PATTERN.
        assertTrue(creator.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        assertArrayEquals("9632".toCharArray(),
                shadowOf(creator).getResultIntent().getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));
    }

    @Test
    public void onlyTheExactStoredPatternMatches() {
        LoginPatternActivity screen = start().get();
        Settle.run();
        // A prefix, one cell too many, the reverse and a reordering. None of them may open the
        // vault.
        for (String wrong : new String[]{"123", "12356", "5321", "1253"}) {
            PatternPad.draw(screen, wrong);
            // The drawn pattern is the failure message, so a failing case names itself.
            assertNull(wrong, startedClass(screen));
        }
        PatternPad.draw(screen, STORED);
        assertEquals(ImageListHiddenActivity.class.getName(), startedClass(screen));
    }

    @Test
    public void failureCountSurvivesLeavingTheScreen() {
        ActivityController<LoginPatternActivity> first = start();
        Settle.run();
        // Nine wrong patterns stay one short of the limit.
        for (int i = 0; i < 9; i++) {
            PatternPad.draw(first.get(), "123");
        }
        first.pause().stop().destroy();
        LoginPatternActivity second = start().get();
        Settle.run();
        PatternPad.draw(second, "123");
        // One wrong pattern on a new screen makes ten, so the count must have been kept beyond the
        // destroyed activity.
        assertEquals(PasswordAttemptActivity.class.getName(), startedClass(second));
    }
}
