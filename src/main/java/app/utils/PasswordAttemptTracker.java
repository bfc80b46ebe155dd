package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.orhanobut.logger.Logger;

import java.util.Locale;

/**
 * Counts wrong PINs and patterns. Each level allows a number of failures (NORMAL 10, the others 5);
 * when they are used up a lockout starts and the level rises (up to VERY_HIGH). The lockout lasts
 * the wait of the level that was used up: 20, 40, 60 or 120 seconds. The state lives in the
 * preferences file, so it survives leaving the screen and restarting the app; reset() clears it
 * after an unlock.
 */
public class PasswordAttemptTracker {

    public enum Level { NORMAL, MEDIUM, HIGH, VERY_HIGH }

    private static final int[] ATTEMPTS = { 10, 5, 5, 5 };
    private static final int[] WAIT_SECONDS = { 20, 40, 60, 120 };

    private Level level = Level.NORMAL;
    private Level previousLevel = Level.NORMAL;
    private int noOfAttempts;
    private int totalAttempts;
    private long lastUpdated;
    private boolean locked;

    public PasswordAttemptTracker loadState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk", 0);
        level = Level.values()[prefs.getInt("attempt_level", 0)];
        previousLevel = Level.values()[prefs.getInt("attempt_previous_level", 0)];
        noOfAttempts = prefs.getInt("attempt_count", 0);
        totalAttempts = prefs.getInt("attempt_total", 0);
        lastUpdated = prefs.getLong("attempt_time", 0);
        locked = prefs.getBoolean("attempt_locked", false);
        return this;
    }

    public void saveState(PasswordAttemptTracker tracker, Context context) {
        context.getSharedPreferences("kk", 0).edit()
                .putInt("attempt_level", tracker.level.ordinal())
                .putInt("attempt_previous_level", tracker.previousLevel.ordinal())
                .putInt("attempt_count", tracker.noOfAttempts)
                .putInt("attempt_total", tracker.totalAttempts)
                .putLong("attempt_time", tracker.lastUpdated)
                .putBoolean("attempt_locked", tracker.locked)
                .commit();
    }

    /**
     * Counts one wrong entry.
     */
    public void recordAttempt() {
        noOfAttempts++;
        totalAttempts++;
        lastUpdated = System.currentTimeMillis();
        locked = false;
    }

    /**
     * False when this entry used up the level's attempts: the lockout starts and the level rises.
     */
    public boolean escalateLevel() {
        if (noOfAttempts < ATTEMPTS[level.ordinal()]) {
            return true;
        }
        previousLevel = level;
        if (level != Level.VERY_HIGH) {
            level = Level.values()[level.ordinal() + 1];
        }
        noOfAttempts = 0;
        locked = true;
        return false;
    }

    /**
     * False while a lockout's wait has not passed.
     */
    public boolean canAttempt() {
        return !locked || System.currentTimeMillis() - lastUpdated >= getWaitMillis();
    }

    public void reset() {
        level = Level.NORMAL;
        previousLevel = Level.NORMAL;
        noOfAttempts = 0;
        totalAttempts = 0;
        lastUpdated = 0;
        locked = false;
    }

    public void logState() {
        Logger.d("attempts :: level " + level + ", attempts " + noOfAttempts + ", total " + totalAttempts
                + ", locked " + locked);
    }

    public Level getLevel() {
        return level;
    }

    /**
     * The level whose attempts were used up last; its wait is the lockout's.
     */
    public Level getPreviousLevel() {
        return previousLevel;
    }

    /**
     * Wrong entries at the current level.
     */
    public int getNoOfAttempts() {
        return noOfAttempts;
    }

    /**
     * Wrong entries since the last unlock.
     */
    public int getTotalAttempts() {
        return totalAttempts;
    }

    /**
     * Time of the last wrong entry, which starts the lockout.
     */
    public long getLastUpdated() {
        return lastUpdated;
    }

    private long getWaitMillis() {
        return WAIT_SECONDS[previousLevel.ordinal()] * 1000L;
    }

    /**
     * The lockout's wait: seconds ("20", "60") up to a minute, otherwise minutes ("2:00").
     */
    public String getWaitTimeText() {
        int seconds = WAIT_SECONDS[previousLevel.ordinal()];
        return seconds > 60 ? String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60) : String.valueOf(seconds);
    }

    /**
     * Minutes and seconds, e.g. 75000 ms as "01:15".
     */
    public String formatWaitTime(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
