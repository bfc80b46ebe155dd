package kk.imagelocker

import android.content.Intent
import android.os.Bundle
import com.kk.android.lockpattern.LockPatternActivity
import kk.lock.LoginActivity
import kk.lock.LoginPatternActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import q0.AppLog
import s0.AppUtils
import v0.LockSettings
import v0.PatternStore
import w0.BaseActivity

/**
 * This class is responsible for the app flow control.
 * It decides what login screen has to be opened.
 */
class FirstOpenScreen : BaseActivity() {

    override fun onCreate(savedInstanceState : Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.firstscreen_activity)
        AppLog.log("Start the App")
        // Execute async.
        MainScope().launch(Dispatchers.Main) {
           withContext(Dispatchers.IO) {
                // Correct the stored lock screen type once.
                if (!LockSettings.isTypeChecked(this@FirstOpenScreen)) {
                    AppLog.log("Lock screen type value corrected")
                    LockSettings.setTypeChecked(this@FirstOpenScreen, true)
                    // A missing "locktype" entry falls back to the PIN key, so any value other
                    // than the pattern key becomes "pin_lock".
                    val locktype = AppUtils.getPrefs(this@FirstOpenScreen).
                    getString("locktype",
                        getString(R.string.key_pinlock))
                    LockSettings.setLockType(this@FirstOpenScreen,
                        if (locktype == getString(R.string.key_patternlock))
                            "pattern_lock" else "pin_lock"
                    )
                }
               AppLog.log("Lock screen type value corrected finished")
           }
        }
        // A stored pattern is sent along for comparison in the pattern login; without one, the PIN
        // login opens.
        if (LockSettings.hasPattern(this)) {
            val patternIntent = Intent(LockPatternActivity.ACTION_COMPARE_PATTERN,
                null, this, LoginPatternActivity::class.java)
            patternIntent.putExtra(LockPatternActivity.EXTRA_PATTERN, PatternStore.loadPattern(this))
            startActivity(patternIntent)
        }
        else {
            AppUtils.openActivity(this, LoginActivity::class.java)
        }
        // Finishing removes this screen from the back stack, so going back from a login screen
        // does not return here.
        finish()
    }
}
