/*
 * Runs a numeric passcode lock screen. onCreate loads the stored passcode, album names and
 * attempt-tracker state off the main thread, then either checks entries against the stored
 * passcode or has the user type a new one twice. Key presses build passcodeInput, and
 * updatePasscodeDots keeps one dot per digit in passcodeDisplay. A submission either reaches
 * openNextScreen or records a failed attempt, which can lead to PasswordAttemptActivity or an
 * intruder photo. openNextScreen waits on storage permission requests, whose results return
 * through onRequestPermissionsResult under 2908 (camera) or 2909 (storage), while a fingerprint
 * match and the camera key are side paths into the same flow.
 */
package kk.lock

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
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
import app.settings.FingerprintHelper
import app.settings.IndividualSettingActivity
import app.settings.SettingActivity
import app.utils.AppUtils
import app.utils.CameraHelper
import app.utils.DatabaseHelper
import app.utils.FileUtils
import app.utils.PasswordAttemptTracker
import com.kk.android.lockpattern.LockPatternActivity
import com.orhanobut.logger.Logger
import helpers.AppHelper
import helpers.PermissionDialog
import java.io.File
import java.io.IOException
import kk.common.AppActions
import kk.imagelocker.ImageListHiddenActivity
import kk.imagelocker.InfoActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import helpers.AnimUtils
import security.SecurityPrefs

class LoginActivity : BaseLockActivity() {
	/**
	 * Digits typed so far. The key handler stops adding digits once there are 8.
	 */
	private var passcodeInput: String = ""
	/**
	 * Passcode read from the database. An empty value means none is set, which puts the screen
	 * into setup mode.
	 */
	private var storedPasscode: String = ""
	/**
	 * Replaced in onCreate by the loaded state, and saved on pause and after a failed attempt
	 * where escalateLevel() returns false.
	 */
	private var attemptTracker: PasswordAttemptTracker = PasswordAttemptTracker()
	private var fingerprintHelper: FingerprintHelper? = null

	private val handler = Handler(Looper.getMainLooper())
	private var isPasswordSet: Boolean = false
	/**
	 * Allows at most one intruder photo per instance of this activity.
	 */
	private var intruderCaptured: Boolean = false
	/**
	 * Album names from the database. "Camera" is looked up here so the camera album row is
	 * inserted only once.
	 */
	private var hiddenItems: ArrayList<String> = ArrayList()
	/**
	 * First entry during setup, held until the confirming entry. Empty means no first entry has
	 * been made yet.
	 */
	private var pendingPasscode: String = ""
	/**
	 * Stops showLoginUI from starting again while its two-step animation is running. It is set
	 * back to false once the second animation ends.
	 */
	private var loginUiShown: Boolean = false

	override fun showBiometricDialog() {
		Logger.d("showBiometricDialog() called")
		// Fingerprint listening starts only when biometrics are enabled in SecurityPrefs, runtime
		// permissions are supported and a passcode is stored. The password is read on the IO
		// dispatcher, and a match takes the same openNextScreen path as a correct passcode, while
		// errors are only logged.
		lifecycleScope.launch(Dispatchers.Main) {
			if (!SecurityPrefs.isBiometricEnabled(this@LoginActivity)
				|| !AppHelper.supportsRuntimePermissions(this@LoginActivity)) {
				return@launch
			}

			var pwd = withContext(Dispatchers.IO) { DatabaseHelper.getPassword(this@LoginActivity) ?: "" }
			if (pwd.isNotEmpty()) {
				fingerprintHelper = FingerprintHelper(
					getSystemService(FingerprintManager::class.java),
					object : FingerprintHelper.FingerprintCallback {
						override fun onAuthenticated() {
							openNextScreen()
						}

						override fun onError(cause: String) {
							Logger.d("error :: $cause")
						}
					})
				fingerprintHelper?.startListening(null)
			}
		}
	}

	override fun showLoginUI() {
		Logger.d("showLoginUI() called")
		// Acts only while the loading panel is visible and no transition is running. It fades the
		// loading panel out over 300 ms and only then animates the login panel in.
		if (!loginUiShown && binding.loadingDivision.visibility == View.VISIBLE) {
			loginUiShown = true
			Logger.d("showLoginUI() called 11111111")
			AnimUtils.hide(binding.loadingDivision, 300) {
				AnimUtils.animate(binding.loginUiDivision, 300) {
					loginUiShown = false
				}
			}
		}
	}

	// CAMERA PERMISSION
	private fun requestCameraPermissions(): Boolean {
		// Returns true when a permission dialog was launched, so the caller must wait for result
		// code 2908 instead of capturing now. Returns false when nothing needed asking. On devices
		// needing all-files access only CAMERA is checked. Otherwise a missing read or write
		// permission asks for all three together, and if only the camera is missing it asks for
		// that alone.
		if (AppHelper.requiresAllFilesAccess(this)) {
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
		} else if (AppHelper.supportsRuntimePermissions(this)) {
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
			if (needsRead || needsWrite) {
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
		// Same true/false rule as the camera check. On all-files-access devices an explanatory
		// dialog comes first, and if the user goes on, the access result either re-enters
		// openNextScreen or ends in resetAndExit. Runtime-permission devices request read and
		// write under code 2909.
		if (AppHelper.requiresAllFilesAccess(this)) {
			if (!Environment.isExternalStorageManager()) {
				var message = getString(R.string.please_allow_access_to_lock_and_unlock_your_files)
				var subtitle = getString(R.string.app_name) + " " + getString(R.string.feature_title)
				var appName = getString(R.string.app_name)
				PermissionDialog(this, R.mipmap.ic_launcher, appName, message, subtitle) {
					setLockSuspended(false)
					AppHelper.requestAllFilesAccess(this) {
						if (Environment.isExternalStorageManager()) {
							openNextScreen()
						} else {
							resetAndExit()
						}
					}
				}
				return true
			}
		} else if (AppHelper.supportsRuntimePermissions(this)) {
			val needsRead = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.READ_EXTERNAL_STORAGE,
			) != PackageManager.PERMISSION_GRANTED
			val needsWrite = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
			) != PackageManager.PERMISSION_GRANTED
			Logger.d("needsRead :: $needsRead, $needsWrite")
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

		// For 2908 every requested permission must be granted, and the capture is posted 500 ms
		// later. On all-files devices the app must also be an external storage manager, or an info
		// dialog is shown instead. For 2909 only grantResults[0] is checked, which is
		// WRITE_EXTERNAL_STORAGE given the array order in requestStoragePermissions, and a denial
		// ends in resetAndExit.
		when (requestCode) {
			// CAMERA REQUEST
			2908 -> if (grantResults.isNotEmpty()
				&& grantResults.all { it == PackageManager.PERMISSION_GRANTED }
			) {
				Logger.d("Permission Granted")
				if (AppHelper.requiresAllFilesAccess(this)) {
					if (Environment.isExternalStorageManager()) {
						Handler(Looper.getMainLooper()).postDelayed({ capturePhoto() }, 500
						)
					} else {
						AppHelper.showInfoDialog(
							this, "",
							"File permission needed, please Open the App to grant permission"
						)
					}
				} else {
					Handler(Looper.getMainLooper()).postDelayed({ capturePhoto() }, 500)
				}
			} else {
				Logger.d("Permission Denied")
				AppHelper.showToast(this, "Permission required to use camera")
			}

			// STORAGE REQUEST
			2909 -> if (grantResults.isNotEmpty()
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED
			) {
				Logger.d("Permission Granted")
				openNextScreen()
			} else {
				Logger.d("Permission Denied")
				resetAndExit()
			}
		}
	}

	/**
	 * Creates an empty file named by the current millisecond count in AppUtils.appDir and exposes
	 * it through FileProvider, with the package name as authority. The camera app then writes into
	 * that file. An IOException from creating the file is printed, and the camera is not launched.
	 */
	private fun capturePhoto() {
		try {
			setLockSuspended(false)
			val timeStamp = System.currentTimeMillis().toString()
			val storageDir = File(AppUtils.appDir)
			storageDir.mkdirs()
			var photoFile = File(storageDir, timeStamp)
			photoFile.createNewFile()
			val authority = packageName
			val photoURI = FileProvider.getUriForFile(this, authority, photoFile)
			val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

			startActivityForResult(takePictureIntent) { result ->
				if (result.resultCode == Activity.RESULT_OK) {
					val database = DatabaseHelper(this)
					if (!hiddenItems.contains("Camera")) {
						database.insertRow(
							cameraRow(System.currentTimeMillis().toString(), ""), "lockedfiles"
						)
						hiddenItems.add("Camera")
					}

					var newFile: String = timeStamp + ".jpg"
					database.insertRow(cameraRow(timeStamp, newFile), "lockedfiles")
					AppHelper.showToast(this, R.string.camera_photo_saved)
				}
			}
		} catch (e: IOException) {
			e.printStackTrace()
		}
	}

	/**
	 * Builds a lockedfiles row filed under the "Camera" path with an empty thumbnail path.
	 */
	private fun cameraRow(fileId: String, fileName: String): ContentValues {
		val values = ContentValues()
		values.put("fileid", fileId)
		values.put("filepath", "Camera")
		values.put("filename", fileName)
		values.put("thumbnailpath", "")
		return values
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding.loginUiDivision.visibility = View.GONE
		binding.loadingDivision.visibility = View.VISIBLE
		loginUiShown = false

		lifecycleScope.launch(Dispatchers.Main) {
			withContext(Dispatchers.IO) {
				storedPasscode = DatabaseHelper.getPassword(this@LoginActivity) ?: ""
				hiddenItems = DatabaseHelper.getAlbumNames(this@LoginActivity)
				attemptTracker = attemptTracker.loadState(this@LoginActivity)
			}
			// Runs on the main thread after the IO block, so the tracker here is the loaded one.
			// When no attempt is allowed it opens PasswordAttemptActivity and finishes.
			if (attemptTracker.canAttempt() == false) {
				AppHelper.launchActivity(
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
				binding.recoveryButton.setOnClickListener { openPasswordRecovery() }

				// ENTER PASSCODE TEXT
				binding.statusText.text = getString(R.string.enter_passcode)

				// TRIGGER KEY FLAG
				isPasswordSet = true

				// SWITCH LEFT BUTTON TO CAMERA
				keyIcons[9] = R.drawable.ic_camera_black_24dp
				keyIcons[11] = R.drawable.ic_face_black_24dp
				keyWords[9] = R.string.key_camera
				keyWords[11] = R.string.key_backspace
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
				keyWords[9] = R.string.key_setup
				keyWords[11] = R.string.key_backspace

				// SHOW SETUP BUTTON
				binding.setupButton.visibility = View.VISIBLE
				binding.setupButton.setOnClickListener(
					View.OnClickListener { checkPasscodeLength() })
			}

			// Called only after loading completes and both branches above have set the key icons
			// and words.
			setupPasscodeScreen()
		}

		// PASSCODE BUTTON PRESS
		setKeyPressListener { buttonIndex ->
			when (buttonIndex) {
				// Keys 1 to 9 enter their own digit and key 11 enters 0, so pressing 11 after
				// "123" gives "1230". With 8 digits already typed, a press only animates the
				// display and returns early, skipping the dot update and the auto-submit.
				1, 2, 3, 4, 5, 6, 7, 8, 9, 11 -> {
					if (passcodeInput.length >= 8) {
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

				// The camera key works only once a passcode exists. It captures at once when no
				// permission dialog had to be shown, and otherwise the 2908 result triggers the
				// capture.
				10 -> {
					if (isPasswordSet) {
						if (requestCameraPermissions() == false) {
							capturePhoto()
						}
					}
				}

				// Deletes the last digit and does nothing when the entry is empty.
				12 -> {
					if (passcodeInput.length > 0) {
						passcodeInput = passcodeInput
							.substring(0, passcodeInput.length - 1)
					}
				}
			}

			// Each key changes the entry by at most one character, so adding or removing one dot
			// keeps the display in step.
			updatePasscodeDots(false, false)

			// CHECK PASSCODE INPUT
			if (isPasswordSet && storedPasscode.length == passcodeInput.length) {
				submitPasscode()
			}
		}
	}


	// PASSCODE PROGRESS CHECKER
	private fun checkPasscodeLength() {
		// Used by the setup button. Up to 3 digits clears the entry, more than 8 animates the
		// display, and 4 to 8 digits are submitted.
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
		// Clears the entry. The activity finishes only in setup mode, so a user who already has a
		// passcode stays on the lock screen.
		AppHelper.showToast(this, R.string.without_this_permission_app_will_never_work)
		passcodeInput = ""
		updatePasscodeDots(false, false)
		if (!isPasswordSet) {
			finish()
		}
	}

	// SUBMIT PASSCODE HANDLER
	private fun submitPasscode() {
		clearPendingState()
		// With a passcode set, a match opens the next screen. A mismatch clears the entry and
		// records the attempt. When escalateLevel() returns false the state is saved and the dots
		// fade with markAttempt set, which then opens PasswordAttemptActivity. Otherwise the dots
		// only fade and show the wrong-passcode text.
		if (isPasswordSet) {
			if (storedPasscode == passcodeInput) {
				openNextScreen()
			} else {
				passcodeInput = ""
				attemptTracker.recordAttempt()
				if (!attemptTracker.escalateLevel()) {
					attemptTracker.saveState(attemptTracker, this)
					updatePasscodeDots(true, true)
				} else {
					updatePasscodeDots(true, false)
				}
				attemptTracker.logState()

				// CAPTURE INTRUDER PHOTO
				if (attemptTracker.getLevel() == PasswordAttemptTracker.Level.NORMAL
					&& attemptTracker.getNoOfAttempts() > (SecurityPrefs.getIntruderAttemptLimit(this) + 1)
					&& !intruderCaptured
					&& captureIntruderPhoto()) {
					intruderCaptured = true
					SecurityPrefs.setIntruderCount(this, SecurityPrefs.getIntruderCount(this) + 1)
				}
			}
		} else {
			// Setup takes two steps. The first entry is parked in pendingPasscode and the second
			// must match it. A match saves the passcode and opens the next screen, and a mismatch
			// clears both and starts over.
			if (pendingPasscode.isEmpty()) {
				pendingPasscode = passcodeInput
				passcodeInput = ""
				updatePasscodeDots(false, false)
				binding.statusText.text = getString(R.string.re_enter_new_passcode)
			} else {
				if (pendingPasscode == passcodeInput) {
					DatabaseHelper.savePassword(this, passcodeInput)
					val toastText = getString(R.string.password_saved)
					AppHelper.showToast(this@LoginActivity, toastText)
					openNextScreen()
				} else {
					val toastText = getString(R.string.incorrect)
					AppHelper.showToast(this@LoginActivity, toastText)
					pendingPasscode = ""
					passcodeInput = ""
					updatePasscodeDots(false, false)
					binding.statusText.text = getString(R.string.enter_new_passcode)
				}
			}
		}

		// Scheduled one second after every submission, whatever the outcome.
		handler.postDelayed({ resetLoginUi() }, 1000 /* 1 second */)
	}

	// OPEN NEXT SCREEN
	private fun openNextScreen() {
		// Failures are reset before the permission check, so a correct entry clears them even when
		// a storage dialog interrupts. The grant path calls this method again.
		attemptTracker.reset()
		if (requestStoragePermissions()) {
			// WAIT FOR PERMISSION REQUEST RESULT
		} else {
			// The recovery email screen comes first when no email is registered, and the hidden
			// image list otherwise. This activity finishes in both cases.
			AppUtils.checkSdcardReadable(prefs)
			if (SecurityPrefs.getRecoveryEmail(this).isEmpty()) {
				AppHelper.launchActivity(
					this@LoginActivity, RecoveryEmailActivity::class.java
				)
			} else {
				AppHelper.launchActivity(
					this@LoginActivity, ImageListHiddenActivity::class.java
				)
			}

			finish()
		}
	}

	// RESET PASSWORD DOTS
	private fun updatePasscodeDots(fadeOut: Boolean, markAttempt: Boolean) {
		// With an empty entry and fadeOut set, the dots wait 200 ms, fade over 500 ms, and after
		// another 200 ms the wrong-passcode text is shown. markAttempt also opens
		// PasswordAttemptActivity and finishes. Without fadeOut the dots are removed at once. With
		// a non-empty entry one dot is added or removed to match the entry's length.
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
								AppHelper.launchActivity(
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
		// The pattern item appears only when this screen was opened with the "fromPatternLock"
		// extra.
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
				// Hands the saved pattern to the pattern screen for comparison, fades across, and
				// finishes this screen.
				val pattern = FileUtils.loadPattern(this)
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
				AppActions.shareApp(this@LoginActivity, shareText)
			}

			R.id.menu_settings -> {
				val settingsIntent = Intent(this, IndividualSettingActivity::class.java)
				settingsIntent.putExtra("title", getString(R.string.theme))
				settingsIntent.putExtra("type", SettingActivity.SettingType.THEME)
				// If the theme setting set reloadPending, the flag is cleared and a fresh
				// LoginActivity replaces this one to apply the theme.
				startActivityForResult(settingsIntent) { result ->
					if (AppUtils.reloadPending) {
						AppUtils.reloadPending = false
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
		// Saves the tracker so failure counts last after leaving the screen, and stops fingerprint
		// listening.
		setLockSuspended(false)
		super.onPause()
		attemptTracker.saveState(attemptTracker, this@LoginActivity)
		fingerprintHelper?.stopListening()
	}

	// PASSWORD RECOVERY
	private fun openPasswordRecovery() {
		// Recovery needs a registered email, and without one only an info dialog is shown.
		// Otherwise the stored passcode is passed to the recovery screen.
		if (SecurityPrefs.getRecoveryEmail(this).isEmpty()) {
			val title = getString(R.string.Info)
			val message = getString(R.string.sorry_you_are_not_register_mailid)
			AppHelper.showInfoDialog(this, title, message)
		} else {
			setLockSuspended(false)
			val intent = Intent(this@LoginActivity, PasswordRecoverySendActivity::class.java)
			intent.putExtra("password", storedPasscode)
			startActivity(intent)
		}
	}

	// CAPTURE PHOTO FOR PASSCODE ATTEMPT
	private fun captureIntruderPhoto(): Boolean {
		// Needs intruder capture enabled and camera permission. Returns whether a capture was
		// started, and submitPasscode uses that to mark the one photo as taken.
		return if (SecurityPrefs.isIntruderCaptureEnabled(this)
			&& CameraHelper.hasCameraPermission(this)) {
			CameraHelper.createPreviewTexture()
			CameraHelper.takePicture(this)
			true
		} else {
			false
		}
	}
}
