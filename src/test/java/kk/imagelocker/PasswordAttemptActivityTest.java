/*
 * Robolectric tests for the wait screen in this package. setUp stores a lockout already under way
 * in the "kk" preferences. waitOut() checks the message and countdown, shows that back does not
 * close the screen early, and returns the screen once it finishes. The tests check which login the
 * ended countdown starts, and that a screen destroyed early starts none.
 */
package kk.imagelocker;

import static kk.lock.LoginActivityTest.classOf;
import static kk.lock.LoginActivityTest.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import com.inno.imagelocker.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import testutil.Settle;

/** The main version's wait screen (kk.imagelocker.PasswordAttemptActivity), started directly. */
@RunWith(RobolectricTestRunner.class)
public class PasswordAttemptActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // a lockout of the MEDIUM level (40 s) that started 15 s ago
        app.getSharedPreferences("kk", 0).edit().putInt("attempt_level", 2).putInt("attempt_previous_level", 1)
                .putInt("attempt_total", 15).putLong("attempt_time", System.currentTimeMillis() - 15000)
                .putBoolean("attempt_locked", true).commit();
    }

    /**
     * The message is built from the stored total (15) and the MEDIUM wait of 40 seconds. After
     * settling, the timer text starts with "00:0". Back is ignored while the wait runs, and the
     * screen finishes after the next settle.
     */
    private PasswordAttemptActivity waitOut() {
        PasswordAttemptActivity activity = Robolectric.buildActivity(PasswordAttemptActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.text_msg)).getText().toString()
                .startsWith("That's 15 incorrect entries in a row.\nPlease wait 40 seconds"));
        Settle.run();
        assertTrue(((TextView) activity.findViewById(R.id.text_timer)).getText().toString().startsWith("00:0"));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Settle.run();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void countsDownThenOpensThePinOrThePatternLoginAsLocktypeSays() throws Exception {
        // With no locktype stored, the ended wait starts the PIN login.
        assertEquals(LoginActivity.class, next(waitOut()));
        kk.lock.LoginActivityTest.savePattern("1235");
        // Once locktype equals the enable string and a pattern is saved, the screen starts the
        // pattern login for a result and passes the saved pattern.
        app.getSharedPreferences("kk", 0).edit().putString("locktype", app.getString(R.string.enable)).commit();
        Intent intent = shadowOf(waitOut()).getNextStartedActivityForResult().intent;
        assertEquals(LoginPatternActivity.class, classOf(intent));
        assertEquals("1235", new String(intent.getCharArrayExtra(LoginPatternActivity.EXTRA_PATTERN)));
    }

    @Test
    public void aScreenGoneBeforeTheEndOpensNoLogin() {
        // The activity is destroyed straight after setup, so even after more settling no login may
        // be started.
        PasswordAttemptActivity activity = Robolectric.buildActivity(PasswordAttemptActivity.class).setup().destroy().get();
        Settle.run(30);
        assertNull(next(activity));
    }
}
