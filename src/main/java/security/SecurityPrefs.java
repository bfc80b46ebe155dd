package security;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The lock settings in the app's one preferences file ("kk"), under the keys the whole app reads.
 */
public class SecurityPrefs {

    public static final String KEY_STEALTH_MODE = "stealth_mode";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("kk", 0);
    }

    public static String getRecoveryEmail(Context context) {
        return getPrefs(context).getString("recovery_mail", "");
    }

    public static void setRecoveryEmail(Context context, String email) {
        getPrefs(context).edit().putString("recovery_mail", email).commit();
    }

    public static boolean isBiometricEnabled(Context context) {
        return getPrefs(context).getBoolean("finger_lock", false);
    }

    public static boolean isIntruderCaptureEnabled(Context context) {
        return getPrefs(context).getBoolean("intruder_selfie", true);
    }

    public static int getIntruderAttemptLimit(Context context) {
        return getPrefs(context).getInt("intruder_noof_times", 0);
    }

    public static int getIntruderCount(Context context) {
        return getPrefs(context).getInt("new_intruder_count", 0);
    }

    public static void setIntruderCount(Context context, int count) {
        getPrefs(context).edit().putInt("new_intruder_count", count).commit();
    }

    /**
     * The lock type the app's start, the kk.lock wait screen and the settings read: "pattern_lock" or
     * "pin_lock" (none is the PIN lock). The "locktype" entry (R.string.key_patternlock /
     * key_pinlock) is mapped to it once at the start, and the settings write both.
     */
    public static boolean isPatternLockEnabled(Context context) {
        return "pattern_lock".equals(getPrefs(context).getString("lock_type", "pin_lock"));
    }

    public static void setLockType(Context context, String lockType) {
        getPrefs(context).edit().putString("lock_type", lockType).commit();
    }

    public static boolean isLockTypeChecked(Context context) {
        return getPrefs(context).getBoolean("locktype_checked", false);
    }

    public static void setLockTypeChecked(Context context, boolean checked) {
        getPrefs(context).edit().putBoolean("locktype_checked", checked).commit();
    }

    public static boolean isStealthModeEnabled(Context context) {
        return getPrefs(context).getBoolean(KEY_STEALTH_MODE, false);
    }
}
