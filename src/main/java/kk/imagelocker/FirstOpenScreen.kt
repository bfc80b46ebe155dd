package kk.imagelocker

import android.content.Intent
import android.os.Bundle
import app.utils.FileUtils
import com.kk.android.lockpattern.LockPatternActivity
import com.orhanobut.logger.Logger
import helpers.AppHelper
import kk.lock.LoginActivity
import kk.lock.LoginPatternActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import security.SecurityPrefs

/**
 * This class is responsible for the app flow control.
 * It decides what login screen has to be opened.
 */
class FirstOpenScreen : BaseActivity() {

    override fun onCreate(savedInstanceState : Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.firstscreen_activity)
        Logger.d("Start the App")
        // Off the main thread, but finished before the login screen is chosen below.
        runBlocking(Dispatchers.IO) {
                // Correct the stored lock screen type once.
                if (!SecurityPrefs.isLockTypeChecked(this@FirstOpenScreen)) {
                    Logger.d("Lock screen type value corrected")
                    SecurityPrefs.setLockTypeChecked(this@FirstOpenScreen, true)
                    // A missing "locktype" entry falls back to the PIN key, so any value other
                    // than the pattern key becomes "pin_lock".
                    val locktype = SecurityPrefs.getPrefs(this@FirstOpenScreen).
                    getString("locktype",
                        getString(R.string.key_pinlock))
                    SecurityPrefs.setLockType(this@FirstOpenScreen,
                        if (locktype == getString(R.string.key_patternlock))
                            "pattern_lock" else "pin_lock"
                    )
                }
               Logger.d("Lock screen type value corrected finished")
        }
        // With the pattern lock on, the stored pattern is sent along for comparison in the pattern
        // login; without one, the PIN login opens.
        val pattern = FileUtils.loadPattern(this)
        if (pattern != null && SecurityPrefs.isPatternLockEnabled(this)) {
            val patternIntent = Intent(LockPatternActivity.ACTION_COMPARE_PATTERN,
                null, this, LoginPatternActivity::class.java)
            patternIntent.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern)
            startActivity(patternIntent)
        }
        else {
            AppHelper.launchActivity(this, LoginActivity::class.java)
        }
        // Finishing removes this screen from the back stack, so going back from a login screen
        // does not return here.
        finish()
    }
}
