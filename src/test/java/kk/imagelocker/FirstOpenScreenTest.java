/*
 * Checks that FirstOpenScreen turns a pattern lock type stored under "locktype" in the "kk"
 * preferences into the pattern login, passing along the saved pattern. It also checks that this
 * mapping happens only once, after which the lock type held by SecurityPrefs decides the next
 * screen.
 */
package kk.imagelocker;

import static kk.lock.LoginActivityTest.classOf;
import static kk.lock.LoginActivityTest.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.*;
import com.inno.imagelocker.R;
import com.kk.android.lockpattern.LockPatternActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import security.SecurityPrefs;

@RunWith(RobolectricTestRunner.class)
public class FirstOpenScreenTest {

    @Test
    public void mapsTheMainVersionsLockTypeOnceThenOpensThePatternLogin() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("kk", 0);
        prefs.edit().putString("locktype", RuntimeEnvironment.getApplication().getString(R.string.key_patternlock)).commit();
        kk.lock.LoginActivityTest.savePattern("1235");
        Activity start = Robolectric.buildActivity(FirstOpenScreen.class).setup().get();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(kk.lock.LoginPatternActivity.class, classOf(intent));
        // The saved pattern reaches the login screen as a char array extra.
        assertEquals("1235", new String(intent.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN)));
        assertTrue(start.isFinishing());

        // once: a later lock type of the settings is not mapped again
        SecurityPrefs.setLockType(RuntimeEnvironment.getApplication(), "pin_lock");
        start = Robolectric.buildActivity(FirstOpenScreen.class).setup().get();
        assertEquals(kk.lock.LoginActivity.class, next(start));
    }
}
