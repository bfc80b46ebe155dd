/*
 * Robolectric tests that drive the settings screens through real activities. They cover a theme
 * choice restarting the vault and both logins, switching the lock type between pattern and PIN,
 * cancelling pattern creation, the break-in alert opened from the vault, and toggles reaching the
 * screens that read them. Each flow builds an activity from the intent captured from the previous
 * one, so every navigation step is checked as a real start. setUp seeds the shared "kk"
 * preferences and resets the static reload flag first.
 */
package app.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.*;
import android.hardware.*;
import android.widget.*;

import androidx.core.content.*;

import com.inno.imagelocker.R;
import com.kk.android.lockpattern.LockPatternActivity;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

import java.io.*;

import app.utils.AppUtils;
import app.utils.ThemeUtils;
import kk.imagelocker.FirstOpenScreen;
import kk.imagelocker.ImageListHiddenActivity;
import kk.lock.LoginActivity;
import kk.lock.LoginPatternActivity;
import testutil.PatternPad;
import testutil.Settle;

@RunWith(RobolectricTestRunner.class)
public class IndividualSettingActivityTest {

    private Application app;
    private SharedPreferences prefs;

    /**
     * reloadPending is static, so it is reset before every test to keep one test's theme change
     * from leaking into the next.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("kk", 0);
        prefs.edit().putString("recovery_mail", "me@example.com").commit();
        AppUtils.reloadPending = false;
        AppUtils.checkSdcardReadable(prefs);
        // Registers a primary external directory in the shadow environment before any screen is
        // built.
        ShadowEnvironment.addExternalDir("primary");
    }

    private static <T extends Activity> T build(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible, then
        // returns the instance.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String nextClass(Activity activity) {
        // Takes the next started intent off the shadow's queue, so a second call sees the one
        // after it; gives null when nothing was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The vault's settings list, then the setting at position. */
    private IndividualSettingActivity openFromVault(ActivityController<ImageListHiddenActivity> vault, int position) {
        // The vault's home item starts the settings list for a result. That intent is built into a
        // real activity, and clicking a row there starts the chosen setting for a result, which is
        // built the same way.
        shadowOf(vault.get()).clickMenuItem(android.R.id.home);
        ShadowActivity.IntentForResult list = shadowOf(vault.get()).getNextStartedActivityForResult();
        SettingActivity settings = build(SettingActivity.class, list.intent);
        ListView items = settings.findViewById(R.id.settings_list);
        items.performItemClick(null, position, position);
        return build(IndividualSettingActivity.class, shadowOf(settings).getNextStartedActivityForResult().intent);
    }

    private int statusBar(int theme) {
        // The status bar colour the theme's colour resource gives, used to check that a theme was
        // applied.
        return ContextCompat.getColor(app, ThemeUtils.getThemeColorResource(theme));
    }

    /** Picks a theme on a theme screen opened by opener for a result, hands the result back. */
    private void chooseTheme(Activity opener, int theme) {
        ShadowActivity.IntentForResult open = shadowOf(opener).getNextStartedActivityForResult();
        IndividualSettingActivity screen = build(IndividualSettingActivity.class, open.intent);
        ((LinearLayout) screen.findViewById(R.id.setting_container)).getChildAt(theme - 1).performClick();
        assertTrue(screen.isFinishing());
        // The chosen screen's result code is handed back to the opener with no data intent.
        shadowOf(opener).receiveResult(open.intent, shadowOf(screen).getResultCode(), null);
    }

    @Test
    public void themeChoiceRestartsVaultAndBothLogins() {
        // Theme 3 is stored first, so the screen should mark its third button.
        prefs.edit().putInt("current_theme", 3).commit();
        ActivityController<ImageListHiddenActivity> vault = Robolectric.buildActivity(ImageListHiddenActivity.class).setup();
        Settle.run();
        IndividualSettingActivity themes = openFromVault(vault, 0);
        LinearLayout buttons = themes.findViewById(R.id.setting_container);
        assertEquals(10, buttons.getChildCount());
        for (int i = 0; i < 10; i++) {
            // Only child 2, the button for the stored theme 3, carries text; the other nine are
            // empty.
            assertEquals(i == 2, ((TextView) buttons.getChildAt(i)).getText().length() > 0);
        }
        // Child 4 is theme 5, which must be stored and must set reloadPending.
        buttons.getChildAt(4).performClick();
        assertEquals(5, prefs.getInt("current_theme", 0));
        assertTrue(AppUtils.reloadPending);
        assertTrue(themes.isFinishing());

        // Cleared so the check below sees only what the vault starts on its restart.
        shadowOf(app).clearNextStartedActivities();
        vault.pause().stop().restart().resume();
        // On coming back with reloadPending set, the vault starts a fresh copy of itself,
        // finishes, and clears the flag.
        assertEquals(ImageListHiddenActivity.class.getName(), nextClass(vault.get()));
        assertFalse(AppUtils.reloadPending);
        assertTrue(vault.get().isFinishing());
        Activity restarted = build(ImageListHiddenActivity.class, new Intent(app, ImageListHiddenActivity.class));
        assertEquals(statusBar(5), restarted.getWindow().getStatusBarColor());
        assertFalse(restarted.isFinishing());

        Activity pin = build(LoginActivity.class, new Intent(app, LoginActivity.class));
        shadowOf(pin).clickMenuItem(R.id.menu_settings);
        // Picking theme 7 from the PIN login must make it start itself again, without leaving
        // reloadPending set.
        chooseTheme(pin, 7);
        assertEquals(LoginActivity.class.getName(), nextClass(pin));
        assertFalse(AppUtils.reloadPending);
        assertEquals(statusBar(7), build(LoginActivity.class, new Intent(app, LoginActivity.class)).getWindow().getStatusBarColor());

        Activity pattern = build(LoginPatternActivity.class, new Intent(app, LoginPatternActivity.class));
        shadowOf(pattern).clickMenuItem(R.id.action_theme);
        chooseTheme(pattern, 9);
        Intent again = shadowOf(pattern).getNextStartedActivity();
        // The pattern login's restart intent is reused to build the new login, so it must carry
        // what that screen needs.
        assertEquals(LoginPatternActivity.class.getName(), again.getComponent().getClassName());
        assertFalse(AppUtils.reloadPending);
        assertEquals(statusBar(9), build(LoginPatternActivity.class, again).getWindow().getStatusBarColor());
    }

    /**
     * Builds a fresh first-open screen and reports which login it started, or null if none.
     */
    private String nextStart() {
        shadowOf(app).clearNextStartedActivities();
        Activity first = build(FirstOpenScreen.class, new Intent(app, FirstOpenScreen.class));
        Settle.run();
        return nextClass(first);
    }

    @Test
    public void lockTypePatternThenPin() {
        ActivityController<ImageListHiddenActivity> vault = Robolectric.buildActivity(ImageListHiddenActivity.class).setup();
        Settle.run();
        IndividualSettingActivity lockType = openFromVault(vault, 2);
        // Choosing Pattern must start LockPatternActivity for a result with the create action.
        PatternPad.find(lockType.getWindow().getDecorView(), "Pattern").performClick();
        ShadowActivity.IntentForResult create = shadowOf(lockType).getNextStartedActivityForResult();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.intent.getAction());
        LockPatternActivity creator = build(LockPatternActivity.class, create.intent);
        PatternPad.draw(creator, "7415");
        // The same pattern is drawn twice, as entry and confirmation, before the creator's result
        // is handed back to the setting screen.
        PatternPad.draw(creator, "7415");
        shadowOf(lockType).receiveResult(create.intent, shadowOf(creator).getResultCode(), shadowOf(creator).getResultIntent());

        shadowOf(app).clearNextStartedActivities();
        Activity first = build(FirstOpenScreen.class, new Intent(app, FirstOpenScreen.class));
        Intent login = shadowOf(first).getNextStartedActivity();
        assertEquals(LoginPatternActivity.class.getName(), login.getComponent().getClassName());
        // The first-open screen starts the pattern login with the stored pattern 7415 as
        // EXTRA_PATTERN.
        assertArrayEquals("7415".toCharArray(), login.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));

        // Switching back to PIN on the same setting screen must route the next start to the PIN
        // login.
        PatternPad.find(lockType.getWindow().getDecorView(), "PIN").performClick();
        assertEquals(LoginActivity.class.getName(), nextStart());
    }

    @Test
    public void cancelledPatternLeavesThePinLock() {
        // Opened directly with title and type extras instead of through the vault.
        IndividualSettingActivity lockType = build(IndividualSettingActivity.class, new Intent(app, IndividualSettingActivity.class)
                .putExtra("title", "Lock type").putExtra("type", SettingActivity.SettingType.LOCK_TYPE));
        android.widget.RadioButton pin = (android.widget.RadioButton) PatternPad.find(lockType.getWindow().getDecorView(), "PIN");
        assertTrue(pin.isChecked());
        PatternPad.find(lockType.getWindow().getDecorView(), "Pattern").performClick();
        ShadowActivity.IntentForResult create = shadowOf(lockType).getNextStartedActivityForResult();
        // A cancelled creation must leave PIN checked, write no "pattern" file and keep the PIN
        // login at start.
        shadowOf(lockType).receiveResult(create.intent, Activity.RESULT_CANCELED, null);
        assertTrue(pin.isChecked());
        assertFalse(new File(lockType.getFilesDir(), "pattern").exists());
        assertEquals(LoginActivity.class.getName(), nextStart());
    }

    @Test
    public void breakInAlertOpensFromVaultAndClearsTheCount() throws IOException {
        File dir = new File(AppUtils.appDir, "intruder");
        dir.mkdirs();
        // Three empty photos with modified times of 1,000,000, 3,000,000 and 2,000,000
        // milliseconds, created out of order.
        for (int i : new int[]{1, 3, 2}) {
            File photo = new File(dir, "intruder" + i + ".jpg");
            new FileOutputStream(photo).close();
            photo.setLastModified(i * 1000000L);
        }
        // A count of 2 makes the vault open the break alert for a result by itself.
        prefs.edit().putInt("new_intruder_count", 2).commit();
        ActivityController<ImageListHiddenActivity> vault = Robolectric.buildActivity(ImageListHiddenActivity.class).setup();
        Settle.run();
        ShadowActivity.IntentForResult open = shadowOf(vault.get()).getNextStartedActivityForResult();
        assertEquals(SettingActivity.SettingType.BREAK_ALERT, open.intent.getSerializableExtra("type"));
        IndividualSettingActivity alert = build(IndividualSettingActivity.class, open.intent);
        // Opening the alert resets the stored count to 0.
        assertEquals(0, prefs.getInt("new_intruder_count", -1));

        LinearLayout container = alert.findViewById(R.id.setting_container);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ImageView) {
                order.append(container.getChildAt(i).getContentDescription()).append(' ');
            }
        }
        // Images appear newest first by modified time, so intruder3, then intruder2, then
        // intruder1.
        assertEquals("intruder3.jpg intruder2.jpg intruder1.jpg ", order.toString());
        PatternPad.find(container, alert.getString(R.string.take_intruder_photo)).performClick();
        // The photo toggle turns intruder_selfie from its default of true to false.
        assertFalse(prefs.getBoolean("intruder_selfie", true));
        PatternPad.find(container, "4").performClick();
        // The button labelled 4 stores 2 under intruder_noof_times, so the stored value is not the
        // label itself.
        assertEquals(2, prefs.getInt("intruder_noof_times", 0));
    }

    @Test
    public void switchesReachTheirReaders() {
        // A pattern 1235 is stored through the settings path first; it is used again by the
        // pattern login below.
        PatternPad.storeThroughSettings("1235");
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Adds an accelerometer so the face-down setting has a sensor to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Robolectric.buildActivity(ImageListHiddenActivity.class).setup();
        // With face-down still off, the vault registers no sensor listener.
        assertEquals(0, shadowOf(sensors).getListeners().size());
        for (SettingActivity.SettingType type : new SettingActivity.SettingType[]{
                SettingActivity.SettingType.STEALTH, SettingActivity.SettingType.FACEDOWN, SettingActivity.SettingType.FINGERPRINT}) {
            IndividualSettingActivity screen = build(IndividualSettingActivity.class,
                    new Intent(app, IndividualSettingActivity.class).putExtra("title", "t").putExtra("type", type));
            // Each screen's enable switch is clicked once, turning stealth, face-down and
            // fingerprint on.
            PatternPad.find(screen.getWindow().getDecorView(), screen.getString(R.string.enable_setting)).performClick();
        }
        // The open vault now watches the accelerometer for the face-down lock.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        IndividualSettingActivity slideshow = build(IndividualSettingActivity.class, new Intent(app, IndividualSettingActivity.class)
                .putExtra("title", "t").putExtra("type", SettingActivity.SettingType.SLIDESHOW));
        PatternPad.find(slideshow.getWindow().getDecorView(), "5").performClick();
        // ImageSlideshowActivity adds 2 to the stored value.
        assertEquals(3, prefs.getInt("slideshow", 0));
        assertTrue(prefs.getBoolean("finger_lock", false));

        // A compare intent carrying the stored pattern builds the pattern login as the app's start
        // would.
        Intent compare = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, app, LoginPatternActivity.class)
                .putExtra(LockPatternActivity.EXTRA_PATTERN, "1235".toCharArray());
        Activity pattern = build(LoginPatternActivity.class, compare);
        // The stealth switch must reach the pattern view itself.
        assertTrue(((com.kk.android.lockpattern.LockPatternView) pattern.findViewById(R.id.lock_pattern_view)).isInStealthMode());
    }
}
