/*
 * Tests the lockout for failed passcode attempts. Failures are recorded until escalateLevel
 * reports that the level's allowance is used up, which locks the tracker and raises the level.
 * Lock state is also written into the "kk" preferences and reloaded through loadState, to check
 * how long each level makes the user wait and how that wait is shown as text.
 */
package app.utils;

import static org.junit.Assert.*;
import android.content.Context;
import app.utils.PasswordAttemptTracker.Level;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PasswordAttemptTrackerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Fails until a lockout starts; returns the failures it took. */
    private static int failUntilLockout(PasswordAttemptTracker tracker) {
        int failures = 0;
        do {
            tracker.recordAttempt();
            failures++;
        } while (tracker.escalateLevel());
        return failures;
    }

    @Test
    public void lockoutStartsWhenTheLevelsAttemptsAreUsedUp() {
        PasswordAttemptTracker tracker = new PasswordAttemptTracker();
        // The first lockout takes 10 failures and each later one takes 5, so four lockouts add up
        // to 10 + 5 × 4 = 30.
        assertEquals(10, failUntilLockout(tracker));
        assertEquals(Level.MEDIUM, tracker.getLevel());
        assertEquals(Level.NORMAL, tracker.getPreviousLevel());
        assertFalse(tracker.canAttempt());
        assertEquals(5, failUntilLockout(tracker));
        assertEquals(5, failUntilLockout(tracker));
        assertEquals(5, failUntilLockout(tracker));
        // After three lockouts the top level is reached, and a further lockout stays there, so the
        // previous level also reads VERY_HIGH.
        assertEquals(Level.VERY_HIGH, tracker.getLevel());
        assertEquals(5, failUntilLockout(tracker));
        assertEquals(Level.VERY_HIGH, tracker.getPreviousLevel());
        assertEquals(30, tracker.getTotalAttempts());
        tracker.reset();
        assertEquals(Level.NORMAL, tracker.getLevel());
        assertTrue(tracker.canAttempt());
    }

    @Test
    public void theWaitFollowsTheLevelThatWasUsedUp() {
        // These are the waits in seconds, indexed by the ordinal of the level that was used up.
        // Under a minute the text is plain seconds, while 120 s shows as "2:00".
        int[] waits = { 20, 40, 60, 120 };
        String[] texts = { "20", "40", "60", "2:00" };
        for (Level level : Level.values()) {
            long wait = waits[level.ordinal()] * 1000L;
            // The lock began 2 s short of the wait, so it still holds, while a lock begun exactly
            // one wait ago is already lifted.
            PasswordAttemptTracker tracker = lockedAt(level, System.currentTimeMillis() - wait + 2000);
            assertFalse(level.name(), tracker.canAttempt());
            assertEquals(texts[level.ordinal()], tracker.getWaitTimeText());
            assertTrue(level.name(), lockedAt(level, System.currentTimeMillis() - wait).canAttempt());
        }
        // Here 75000 ms gives "01:15" with zero-padded minutes, unlike the "2:00" shown above.
        assertEquals("01:15", new PasswordAttemptTracker().formatWaitTime(75000));
    }

    private PasswordAttemptTracker lockedAt(Level level, long since) {
        // These are the keys that loadState reads: the ordinal of the level, the start of the lock
        // and the locked flag. commit writes them before the tracker is built.
        context.getSharedPreferences("kk", 0).edit().putInt("attempt_previous_level", level.ordinal())
                .putLong("attempt_time", since).putBoolean("attempt_locked", true).commit();
        return new PasswordAttemptTracker().loadState(context);
    }
}
