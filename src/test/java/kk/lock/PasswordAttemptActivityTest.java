/*
 * Tests the wait screen shown after repeated failed logins. setUp saves a PIN and writes a fresh
 * lockout into the "kk" preferences, so every screen opened here starts counting down. The tests
 * check the message and timer, that back does not leave the screen, and that once the wait ends
 * the pattern login opens when the pattern lock is chosen. They also check that recovery needs a
 * stored address, and that a wait ending while the recovery screen is in front opens the login
 * only after the wait screen resumes.
 */
package kk.lock;

import static kk.lock.LoginActivityTest.classOf;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import app.utils.DatabaseHelper;
import com.inno.imagelocker.R;
import com.kk.android.lockpattern.LockPatternActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;
import security.SecurityPrefs;
import testutil.Settle;

/** The later wait screen (kk.lock.PasswordAttemptActivity). */
@RunWith(RobolectricTestRunner.class)
public class PasswordAttemptActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This PIN is the one the recovery button later hands to the send screen.
        DatabaseHelper.savePassword(app, "2580");
        // a lockout of the NORMAL level that starts now, after 10 failures
        app.getSharedPreferences("kk", 0).edit().putInt("attempt_level", 1).putInt("attempt_previous_level", 0)
                .putInt("attempt_total", 10).putLong("attempt_time", System.currentTimeMillis())
                .putBoolean("attempt_locked", true).commit();
    }

    private PasswordAttemptActivity open() {
        return Robolectric.buildActivity(PasswordAttemptActivity.class).setup().get();
    }

    @Test
    public void countsDownThenOpensThePatternLoginWhenThePatternLockIsOn() throws Exception {
        // With a stored pattern and the lock type set to pattern_lock, the end of the wait leads
        // to the pattern login, not the PIN login.
        LoginActivityTest.savePattern("1235");
        SecurityPrefs.setLockType(app, "pattern_lock");
        PasswordAttemptActivity activity = open();
        // The 10 comes from attempt_total. Level 1 gives a 20-second wait.
        assertTrue(((TextView) activity.findViewById(R.id.message_text)).getText().toString().startsWith(
                "That's 10 incorrect entries in a row.\nPlease wait 20 seconds"));
        Settle.run();
        // After 20 simulated seconds the timer is in the "00:0" form, that is, under ten seconds
        // left.
        assertTrue(((TextView) activity.findViewById(R.id.timer_text)).getText().toString().startsWith("00:0"));
        activity.onBackPressed();
        // Back is ignored during the lockout.
        assertFalse(activity.isFinishing());
        // The second run passes the end of the wait, and the pattern login is started with the
        // stored pattern.
        Settle.run();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginPatternActivity.class, classOf(intent));
        assertEquals("1235", new String(intent.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN)));
    }

    @Test
    public void recoveryNeedsAStoredAddress() {
        PasswordAttemptActivity activity = open();
        // No recovery address is stored yet, so a dialog explains instead of opening the send
        // screen.
        activity.findViewById(R.id.recover_button).performClick();
        assertEquals(activity.getString(R.string.sorry_you_are_not_register_mailid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        SecurityPrefs.setRecoveryEmail(app, "me@example.com");
        activity.findViewById(R.id.recover_button).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(PasswordRecoverySendActivity.class, classOf(send));
        assertEquals("2580", send.getStringExtra("password"));
    }

    @Test
    public void waitEndingOnTheRecoveryScreenOpensTheLoginOnlyOnReturn() {
        SecurityPrefs.setRecoveryEmail(app, "me@example.com");
        org.robolectric.android.controller.ActivityController<PasswordAttemptActivity> wait =
                Robolectric.buildActivity(PasswordAttemptActivity.class).setup();
        wait.get().findViewById(R.id.recover_button).performClick();
        assertEquals(PasswordRecoverySendActivity.class, classOf(shadowOf(app).getNextStartedActivity()));
        wait.pause().stop();
        // About 25 simulated seconds pass while the wait screen is stopped, well beyond the
        // 20-second wait, yet nothing may be launched over the recovery screen.
        Settle.run(25);
        assertNull("no login over the recovery screen", shadowOf(app).getNextStartedActivity());
        // Only after the wait screen is brought back to resumed does the overdue login start.
        wait.restart().start().resume();
        Settle.run(25);
        assertEquals(LoginActivity.class, classOf(shadowOf(app).getNextStartedActivity()));
    }
}
