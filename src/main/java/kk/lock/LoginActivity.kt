package kk.lock

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.kk.android.lockpattern.LockPatternActivity
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import kk.imagelocker.ImageListHiddenActivity
import kk.imagelocker.InfoActivity
import kk.settings.ThemeSettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import q0.AnimUtils
import q0.AppLog
import q0.ShareUtils
import r0.StorageManager
import r0.StorageUtils
import s0.AppUtils
import s0.PermissionDialog
import v0.BiometricHelper
import v0.HiddenItem
import v0.IntruderCapture
import v0.Prefs
import v0.Repository
import v0.SecurityUtils
import v0.ThemeManager

class LoginActivity : BaseLockActivity() {
	private var passcodeInput: String = ""
	private var storedPasscode: String = ""
	private var lockStateManager: AttemptTracker = AttemptTracker()

	private val handler = Handler(Looper.getMainLooper())
	private var isPasswordSet: Boolean = false
	private var intruderCaptured: Boolean = false
	private var hiddenItems: ArrayList<String> = ArrayList()
	private var pendingPasscode: String = ""
	private var loginUiShown: Boolean = false

	override fun showBiometricDialog() {
		AppLog.log("showBiometricDialog() called")
		lifecycleScope.launch(Dispatchers.Main) {
			if (!Prefs.isBiometricEnabled(this@LoginActivity)
				|| !AppUtils.requiresStoragePermission(this@LoginActivity)) {
				return@launch
			}

			var pwd = withContext(Dispatchers.IO) { Repository.getStoredPasscode() }
			if (pwd.isNotEmpty()) {
				val biometricHelper = BiometricHelper(this@LoginActivity)
				biometricHelper.authenticate {
					openNextScreen()
				}
			}
		}
	}

	override fun showLoginUI() {
		AppLog.log("showLoginUI() called")
		if (!loginUiShown && binding.loadingDivision.visibility == View.VISIBLE) {
			loginUiShown = true
			AppLog.log("showLoginUI() called 11111111")
			AnimUtils.hide(binding.loadingDivision, 300) {
				AnimUtils.animate(binding.loginUiDivision, 300) {
					loginUiShown = false
				}
			}
		}
	}

	// CAMERA PERMISSION
	private fun requestCameraPermissions(): Boolean {
		if (AppUtils.requiresAllFilesAccess(this)) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED
			) {
				setLockSuspended(false)
				ActivityCompat.requestPermissions(
					this, arrayOf(Manifest.permission.CAMERA),
					2908
				)
				return true
			}
		} else if (AppUtils.requiresStoragePermission(this)) {
			var needsRead = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.READ_EXTERNAL_STORAGE,
			) != PackageManager.PERMISSION_GRANTED
			var needsWrite = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
			) != PackageManager.PERMISSION_GRANTED
			var needsCamera = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.CAMERA,
			) != PackageManager.PERMISSION_GRANTED
			if ((needsRead || needsWrite) && needsCamera) {
				setLockSuspended(false)
				ActivityCompat.requestPermissions(
					this, arrayOf(
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.CAMERA
					), 2908
				)
				return true
			} else if (needsCamera) {
				setLockSuspended(false)
				ActivityCompat.requestPermissions(
					this, arrayOf(Manifest.permission.CAMERA),
					2908
				)
				return true
			}
		}
		return false
	}

	// STORAGE PERMISSION
	private fun requestStoragePermissions(): Boolean {
		if (AppUtils.requiresAllFilesAccess(this)) {
			if (!Environment.isExternalStorageManager()) {
				var message = getString(R.string.storage_permission_message)
				var subtitle = getString(R.string.app_name) + " " + getString(R.string.feature_title)
				var appName = getString(R.string.app_name)
				PermissionDialog(this, R.mipmap.ic_launcher, appName, message, subtitle) {
					setLockSuspended(false)
					SecurityUtils.requestManageStorage(this) {
						if (Environment.isExternalStorageManager()) {
							openNextScreen()
						} else {
							resetAndExit()
						}
					}
				}
				return true
			}
		} else if (AppUtils.requiresStoragePermission(this)) {
			val needsRead = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.READ_EXTERNAL_STORAGE,
			) != PackageManager.PERMISSION_GRANTED
			val needsWrite = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
			) != PackageManager.PERMISSION_GRANTED
			AppLog.log("needsRead :: $needsRead, $needsWrite")
			if (needsRead || needsWrite) {
				setLockSuspended(false)
				ActivityCompat.requestPermissions(
					this, arrayOf(
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE
					), 2909
				)
				return true
			}
		}
		return false
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String?>,
		grantResults: IntArray,
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)

		when (requestCode) {
			// CAMERA REQUEST
			2908 -> if (grantResults.isNotEmpty()
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED
			) {
				AppLog.log("Permission Granted")
				if (AppUtils.requiresAllFilesAccess(this)) {
					if (Environment.isExternalStorageManager()) {
						Handler(Looper.getMainLooper()).postDelayed({ capturePhoto() }, 500
						)
					} else {
						AppUtils.showDialog(
							this, "",
							"File permission needed, please Open the App to grant permission"
						)
					}
				} else {
					Handler(Looper.getMainLooper()).postDelayed({ capturePhoto() }, 500)
				}
			} else {
				AppLog.log("Permission Denied")
				AppUtils.showToast(this, "Permission required to use camera")
			}

			// STORAGE REQUEST
			2909 -> if (grantResults.isNotEmpty()
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED
			) {
				AppLog.log("Permission Granted")
				openNextScreen()
			} else {
				AppLog.log("Permission Denied")
				resetAndExit()
			}
		}
	}

	private fun capturePhoto() {
		try {
			setLockSuspended(false)
			val timeStamp = System.currentTimeMillis().toString()
			val storageDir = File(
				StorageUtils.getStorageRoot(this)
						+ "/.innogallocker"
			)
			storageDir.mkdirs()
			var photoFile = File(storageDir, timeStamp)
			photoFile.createNewFile()
			val authority = packageName
			val photoURI = FileProvider.getUriForFile(this, authority, photoFile)
			val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

			startActivityForResult(takePictureIntent) { result ->
				if (result.resultCode == Activity.RESULT_OK) {
					if (!hiddenItems.contains("Camera"))
						Repository.addItem(
							HiddenItem(
								System.currentTimeMillis().toString(), null,
								"Camera"
							)
						)

					var newFile: String = timeStamp + ".jpg"
					Repository.addItem(
						HiddenItem(
							timeStamp, newFile, "Camera"
						)
					)
					AppUtils.showToastRes(this, R.string.camera_photo_saved)
				}
			}
		} catch (e: IOException) {
			e.printStackTrace()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding.loginUiDivision.visibility = View.GONE
		binding.loadingDivision.visibility = View.VISIBLE
		loginUiShown = false

		lifecycleScope.launch(Dispatchers.Main) {
			withContext(Dispatchers.IO) {
				storedPasscode = Repository.getStoredPasscode()
				hiddenItems = Repository.getHiddenItems()
				lockStateManager = lockStateManager.withActivity(this@LoginActivity)
			}
			if (lockStateManager.canAttempt() == false) {
				AppUtils.launchActivity(
					this@LoginActivity,
					PasswordAttemptActivity::class.java
				)
				finish()
			}

			// SET PASSWORD OR CHECK PASSWORD
			if (storedPasscode.isNotEmpty()) {
				// STORED PASSWORD IS SET
				binding.setupButton.visibility = View.GONE
				binding.recoveryButton.visibility = View.VISIBLE

				// ENTER PASSCODE TEXT
				binding.statusText.text = getString(R.string.enter_passcode)

				// TRIGGER KEY FLAG
				isPasswordSet = true

				// SWITCH LEFT BUTTON TO CAMERA
				keyIcons[9] = R.drawable.ic_camera_black_24dp
				keyIcons[11] = R.drawable.ic_face_black_24dp
			} else {
				// STORED PASSWORD IS NOT YET SET
				binding.recoveryButton.visibility = View.INVISIBLE

				// ENTER NEW PASSCODE TEXT
				binding.statusText.text = getString(R.string.enter_new_passcode)

				// TRIGGER KEY FLAG
				isPasswordSet = false

				// SWITCH LEFT BUTTON TO ROCKET
				keyIcons[9] = R.drawable.ic_rocket_launch_black_24dp
				keyIcons[11] = R.drawable.ic_face_black_24dp

				// SHOW SETUP BUTTON
				binding.setupButton.visibility = View.VISIBLE
				binding.setupButton.setOnClickListener(
					View.OnClickListener { checkPasscodeLength() })
			}

			setupPasscodeScreen()
		}

		// PASSCODE BUTTON PRESS
		setKeyPressListener { buttonIndex ->
			when (buttonIndex) {
				1, 2, 3, 4, 5, 6, 7, 8, 9, 11 -> {
					if (passcodeInput.length > 8) {
						AnimUtils.animate(
							binding.passcodeDisplay, 500,
							DecelerateInterpolator()
						)
						return@setKeyPressListener
					} else {
						val digit = if (buttonIndex == 11) 0 else buttonIndex
						passcodeInput += digit.toString()
					}
				}

				10 -> {
					if (isPasswordSet) {
						if (requestCameraPermissions() == false) {
							capturePhoto()
						}
					}
				}

				12 -> {
					if (passcodeInput.length > 0) {
						passcodeInput = passcodeInput
							.substring(0, passcodeInput.length - 1)
					}
				}
			}

			updatePasscodeDots(false, false)

			// CHECK PASSCODE INPUT
			if (isPasswordSet && storedPasscode.length == passcodeInput.length) {
				submitPasscode()
			}
		}
	}


	// PASSCODE PROGRESS CHECKER
	private fun checkPasscodeLength() {
		if (passcodeInput.length <= 3) {
			passcodeInput = ""
			updatePasscodeDots(false, false)
			if (!isPasswordSet) {
				binding.statusText.text = getString(R.string.enter_new_passcode)
			}
		} else if (passcodeInput.length > 8) {
			AnimUtils.animate(binding.passcodeDisplay, 500, DecelerateInterpolator())
		} else {
			submitPasscode()
		}
	}

	// PERMISSION DENIED
	private fun resetAndExit() {
		AppUtils.showToastRes(this, R.string.storage_permission_denied)
		passcodeInput = ""
		updatePasscodeDots(false, false)
		if (!isPasswordSet) {
			finish()
		}
	}

	// SUBMIT PASSCODE HANDLER
	private fun submitPasscode() {
		clearPendingState()
		if (isPasswordSet) {
			if (storedPasscode == passcodeInput) {
				openNextScreen()
			} else {
				passcodeInput = ""
				lockStateManager.clearAttemptBuffer()
				if (!lockStateManager.isTimeoutActive()) {
					lockStateManager.startTimeout(this)
					updatePasscodeDots(true, true)
				} else {
					updatePasscodeDots(true, false)
				}
				lockStateManager.saveState()

				// CAPTURE INTRUDER PHOTO
				if (lockStateManager.getLevel() == AttemptTracker.LockLevel.NORMAL
					&& lockStateManager.getFailCount() > (Prefs.getAllowedAttempts(this) + 1)
					&& !intruderCaptured
					&& captureIntruderPhoto()) {
					intruderCaptured = true
					Prefs.setAttemptCount(this, Prefs.getAttemptCount(this) + 1)
				}
			}
		} else {
			if (pendingPasscode.isEmpty()) {
				pendingPasscode = passcodeInput
				passcodeInput = ""
				updatePasscodeDots(false, false)
				binding.statusText.text = getString(R.string.re_enter_new_passcode)
			} else {
				if (pendingPasscode == passcodeInput) {
					val date: String = DateFormat.getDateTimeInstance().format(Date())
					Repository.reset()
					Repository.savePasscode(passcodeInput, date)
					val toastText = getString(R.string.password_saved)
					AppUtils.showToast(this@LoginActivity, toastText)
					openNextScreen()
				} else {
					val toastText = getString(R.string.incorrect)
					AppUtils.showToast(this@LoginActivity, toastText)
					pendingPasscode = ""
					passcodeInput = ""
					updatePasscodeDots(false, false)
					binding.statusText.text = getString(R.string.enter_new_passcode)
				}
			}
		}

		handler.postDelayed({ resetLoginUi() }, 1000 /* 1 second */)
	}

	// OPEN NEXT SCREEN
	private fun openNextScreen() {
		lockStateManager.resetAttempts()
		if (requestStoragePermissions()) {
			// WAIT FOR PERMISSION REQUEST RESULT
		} else {
			StorageManager.cleanup(this)
			if (Prefs.getRecoveryEmail(this).isEmpty()) {
				AppUtils.launchActivity(
					this@LoginActivity, RecoveryEmailActivity::class.java
				)
			} else {
				AppUtils.launchActivity(
					this@LoginActivity, ImageListHiddenActivity::class.java
				)
			}

			finish()
		}
	}

	// RESET PASSWORD DOTS
	private fun updatePasscodeDots(fadeOut: Boolean, markAttempt: Boolean) {
		if (passcodeInput.isEmpty()) {
			if (fadeOut) {
				handler.postDelayed({
					AnimUtils.fadeOut(binding.passcodeDisplay, 500) {
						binding.passcodeDisplay.removeAllViews()
						handler.postDelayed({
							binding.statusText.text = getString(
								R.string.wrong_passcode
							)
							if (markAttempt) {
								setLockSuspended(false)
								AppUtils.launchActivity(
									this@LoginActivity,
									PasswordAttemptActivity::class.java
								)
								finish()
							}
						}, 200 /* 0.2 seconds */)
					}
				}, 200 /* 0.2 seconds */)
			} else {
				binding.passcodeDisplay.removeAllViews()
			}
		} else if (passcodeInput.length > binding.passcodeDisplay.childCount) {
			val dot = ImageView(this@LoginActivity)
			dot.setImageResource(R.drawable.bullet_dot)
			dot.layoutParams = LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			)
			binding.passcodeDisplay.addView(dot)
		} else if (passcodeInput.length < binding.passcodeDisplay.childCount) {
			binding.passcodeDisplay.removeViewAt(
				binding.passcodeDisplay.childCount - 1
			)
		}
	}

	// OPTION MENU
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.lock_screen, menu)
		val item = menu.findItem(R.id.menu_pattern)
		item.setIcon(R.drawable.ic_pattern_black_24dp)
		item.isVisible = intent.hasExtra("fromPatternLock")
		return true
	}

	// OPTION MENU ITEM SELECTED
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		setLockSuspended(false)
		when (item.itemId) {
			R.id.menu_info -> {
				val infoIntent = Intent(this, InfoActivity::class.java)
				startActivity(infoIntent)
			}

			R.id.menu_pattern -> {
				val pattern = SecurityUtils.getPatternChars(this)
				val patternIntent = Intent(
					LockPatternActivity.ACTION_COMPARE_PATTERN,
					null, this, LoginPatternActivity::class.java
				)
				patternIntent.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern)
				startActivity(patternIntent)
				overridePendingTransition(
					R.anim.fade_in,
					R.anim.fade_out
				)
				finish()
			}

			R.id.menu_recovery -> openPasswordRecovery()
			R.id.menu_share -> {
				val shareText = getString(R.string.share_app_msg)
				ShareUtils.shareText(this@LoginActivity, shareText)
			}

			R.id.menu_settings -> {
				val settingsIntent = Intent(this, ThemeSettingsActivity::class.java)
				startActivityForResult(settingsIntent) { result ->
					if (ThemeManager.isRestartRequired()) {
						ThemeManager.setRestartRequired(false)
						val restartIntent = Intent(this, LoginActivity::class.java)
						startActivity(restartIntent)
						finish()
					}
				}
			}
		}
		return true
	}

	// ON PAUSE
	override fun onPause() {
		setLockSuspended(false)
		super.onPause()
		lockStateManager.startTimeout(this@LoginActivity)
	}

	// PASSWORD RECOVERY
	private fun openPasswordRecovery() {
		if (Prefs.getRecoveryEmail(this).isEmpty()) {
			val title = getString(R.string.Info)
			val message = getString(R.string.password_recovery_no_email_message)
			AppUtils.showDialog(this, title, message)
		} else {
			setLockSuspended(false)
			val intent = Intent(this@LoginActivity, PasswordRecoverySendActivity::class.java)
			intent.putExtra("password", storedPasscode)
			startActivity(intent)
		}
	}

	// CAPTURE PHOTO FOR PASSCODE ATTEMPT
	private fun captureIntruderPhoto(): Boolean {
		return if (Prefs.isIntruderEnabled(this)
			&& SecurityUtils.canCapture(this)) {
			val path = StorageUtils.getStorageRoot(this) +
				"/.innogallocker/intruder/intruder" + System.currentTimeMillis() +
				".jpg"
			IntruderCapture(this, path).capture()
			true
		} else {
			false
		}
	}
}
