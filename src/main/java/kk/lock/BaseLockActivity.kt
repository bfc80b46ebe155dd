package kk.lock

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import app.utils.ThemeUtils
import databinding.LockScreenBinding
import helpers.AppHelper
import kk.imagelocker.BaseActivity

/**
 * The keypad screen behind the PIN login: a toolbar, a loading view, and the login view with the
 * status text, the passcode dots, a keypad of 12 keys and the setup and recovery buttons.
 * Keys are numbered 1 to 12 row by row (10 and 12 are the bottom corners, 11 is zero); a key shows
 * its icon from keyIcons with its word from keyWords, or its digit when the icon is 0.
 */
open class BaseLockActivity : BaseActivity() {
	lateinit var binding: LockScreenBinding
	val keyIcons = IntArray(12)
	val keyWords = IntArray(12)

	private var keyPressListener: ((Int) -> Unit)? = null
	private var keysLocked = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		ThemeUtils.applyTheme(this, prefs)
		binding = LockScreenBinding.inflate(layoutInflater)
		setContentView(binding.root)
		binding.root.setBackgroundResource(ThemeUtils.getBackgroundResource(this))
		setSupportActionBar(binding.toolbar)
		supportActionBar?.setTitle("")
	}

	override fun onResume() {
		super.onResume()
		setLockSuspended(true)
		showBiometricDialog()
	}

	fun setKeyPressListener(listener: (Int) -> Unit) {
		keyPressListener = listener
	}

	/**
	 * Lays out the keypad with the current keyIcons, then shows the login view.
	 */
	fun setupPasscodeScreen() {
		val keyHeight = (64 * resources.displayMetrics.density).toInt()
		binding.keypad.removeAllViews()
		for (row in 0 until 4) {
			val line = LinearLayout(this)
			for (column in 0 until 3) {
				val index = row * 3 + column
				val key = TextView(this).apply {
					gravity = Gravity.CENTER
					setTextColor(Color.WHITE)
					if (keyIcons[index] != 0) {
						setCompoundDrawablesWithIntrinsicBounds(0, keyIcons[index], 0, 0)
						setText(keyWords[index])
					} else {
						text = KEY_LABELS[index]
						textSize = 28f
					}
				}
				key.tag = index + 1
				key.setOnClickListener {
					if (!keysLocked) keyPressListener?.invoke(index + 1)
				}
				line.addView(key, LinearLayout.LayoutParams(0, keyHeight, 1f))
			}
			binding.keypad.addView(line)
		}
		showLoginUI()
	}

	/**
	 * Holds the keys while an entry is being checked; resetLoginUi releases them.
	 */
	fun clearPendingState() {
		keysLocked = true
	}

	/**
	 * Makes the login view ready for the next entry.
	 */
	fun resetLoginUi() {
		keysLocked = false
		binding.passcodeDisplay.alpha = 1f
		binding.passcodeDisplay.visibility = View.VISIBLE
	}

	/**
	 * false before another screen (camera, settings, permission prompt) is opened from the lock
	 * screen, so leaving for it is not leaving the app; onResume sets it back.
	 */
	fun setLockSuspended(relock: Boolean) {
		setRelockEnabled(relock)
	}

	fun startActivityForResult(intent: Intent, callback: (ActivityResult) -> Unit) {
		AppHelper.startActivityForResult(this, intent, callback)
	}

	/**
	 * Called once the keypad is ready; shows the login view.
	 */
	open fun showLoginUI() {
		binding.loadingDivision.visibility = View.GONE
		binding.loginUiDivision.visibility = View.VISIBLE
	}

	/**
	 * Called on each resume; screens that unlock by fingerprint start listening here.
	 */
	open fun showBiometricDialog() {
	}

	companion object {
		private val KEY_LABELS = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "")
	}
}
