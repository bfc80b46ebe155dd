/*
 * Runs the pattern-lock login screen on top of the library's LockPatternActivity, plus an optional
 * fingerprint unlock. onCreate applies the theme, binds the layout, sends the user to the wait
 * screen when the attempt tracker forbids a try, and builds a keystore key and cipher for
 * fingerprint listening, which runs only between onResume and onPause. Each wrong pattern goes
 * through patternFailed, which feeds the shared PasswordAttemptTracker, may escalate to the wait
 * screen and may take one intruder selfie. A correct pattern or fingerprint reaches
 * patternSuccess, which resets the tracker and opens the hidden image list, first asking for
 * storage permission if needed; onRequestPermissionsResult then finishes that path.
 */
package kk.imagelocker;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.inno.imagelocker.R;
import com.kk.android.lockpattern.LockPatternActivity;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import kk.common.AppActions;
import app.settings.FingerprintHelper;
import app.settings.IndividualSettingActivity;
import app.settings.SettingActivity;
import app.utils.AppUtils;
import app.utils.CameraHelper;
import app.utils.DeviceUtils;
import app.utils.FileUtils;
import app.utils.PasswordAttemptTracker;
import app.utils.ThemeUtils;

public class LoginPatternActivity extends LockPatternActivity {
	private ImageView logoView;
	private LinearLayout fullContainer, topContainer, bottomContainer;
	/**
	 * Refreshed from the DPI level on every layout pass in adjustLayoutForOrientation.
	 */
	private int screenSize;

	private SharedPreferences prefs;

	/**
	 * Loaded by generateFingerprintKey and read by createCipher, so the key must be generated
	 * before the cipher is made.
	 */
	private KeyStore keyStore;

	private KeyGenerator keyGenerator;
	private FingerprintHelper fingerprintHelper;
	/**
	 * Built in onCreate and handed to startListening in onResume; it stays null when fingerprint
	 * lock is off or the sensor is unavailable.
	 */
	private FingerprintManager.CryptoObject cryptoObject;

	private DisplayMetrics displayMetrics;

	/**
	 * In landscape the top and bottom containers sit side by side, each full height and only as
	 * wide as its content; in portrait they stack, each full width and only as tall as its
	 * content. Runs from onCreate and again on every configuration change.
	 */
	private void adjustLayoutForOrientation() {
		screenSize = AppUtils.getDpiLevel(this);

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		if (DeviceUtils.isLandscape()) {
			fullContainer.setOrientation(LinearLayout.HORIZONTAL);
			topContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			topContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			bottomContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			bottomContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			fullContainer.setOrientation(LinearLayout.VERTICAL);
			topContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			topContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			bottomContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			bottomContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		}

	}

	/**
	 * The only button leads to the number-lock login; closing the dialog any other way leaves the
	 * user on the pattern screen.
	 */
	private void showForgotPatternDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Info));
		builder.setMessage(getString(R.string.forgot_pattern_msg));
		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openLoginScreen();
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * finish() drops this screen from the back stack, so going back from the number login does not
	 * return to the pattern lock.
	 */
	private void openLoginScreen() {
		Intent intent = new Intent(LoginPatternActivity.this, LoginActivity.class);
		intent.putExtra("fromPatternLock", true);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		finish();
	}

	/**
	 * Generates an AES key under the alias "default_key" in the Android keystore, replacing any
	 * key already stored under that alias, so every call yields a fresh key. Because user
	 * authentication is required, the key can be used only once the user has authenticated.
	 * Failures are printed and swallowed, which can leave keyStore unset.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	private void generateFingerprintKey() {
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

			// The Android keystore has to be loaded before use, and it takes no input stream.
			keyStore.load(null);
			keyGenerator.init(new KeyGenParameterSpec.Builder("default_key", KeyProperties.PURPOSE_ENCRYPT
					| KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());
			keyGenerator.generateKey();
		} catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * The transformation, "AES/CBC/PKCS7Padding", must match the block mode and padding the key
	 * was generated with. Returns null when any step fails, including when the key is missing.
	 */
	private Cipher createCipher() {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
					+ KeyProperties.ENCRYPTION_PADDING_PKCS7);

			cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey("default_key", null));
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | UnrecoverableKeyException | KeyStoreException exc) {
			exc.printStackTrace();
			return null;
		}
		return cipher;
	}

	/**
	 * Allows at most one intruder selfie for each instance of this screen, however many more
	 * attempts fail.
	 */
	private boolean intruderSelfieTaken = false;

	/**
	 * The "intruder_selfie" preference defaults to true. The result tells whether a capture was
	 * started, so the caller counts only real captures.
	 */
	private boolean captureIntruderSelfie() {
		if (prefs.getBoolean("intruder_selfie", true)) {
			CameraHelper.createPreviewTexture();
			CameraHelper.takePicture(this);
			return true;
		}
		return false;
	}

	private PasswordAttemptTracker attemptTracker = new PasswordAttemptTracker();

	/**
	 * Returns true only when a permission request was launched; the answer then arrives later in
	 * onRequestPermissionsResult under request code 2909. Returns false below Android M or when
	 * both permissions are already granted, so the caller can go on at once.
	 */
	private boolean requestStoragePermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean needPermissionForRead = PermissionChecker.checkSelfPermission(LoginPatternActivity.this,
					Manifest.permission.READ_EXTERNAL_STORAGE) != PERMISSION_GRANTED;
			boolean needPermissionForWrite = PermissionChecker.checkSelfPermission(LoginPatternActivity.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED;
			Logger.i("needsRead :: " + needPermissionForRead + ", " + needPermissionForWrite);
			if (needPermissionForRead || needPermissionForWrite) {

				ActivityCompat.requestPermissions(LoginPatternActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE }, 2909);
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Clearing the flag first makes the restart happen once for each time the flag is set. The
		// screen restarts in compare mode with the stored pattern, and this instance finishes.
		if (AppUtils.reloadPending) {
			AppUtils.reloadPending = false;

			char[] pattern = FileUtils.loadPattern(this);
			Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LoginPatternActivity.class);
			intent.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
			startActivityForResult(intent, 2);
			finish();

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The containers are rearranged for the new orientation before the superclass handles the
		// change.
		adjustLayoutForOrientation();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate, since the views are created there.
		// That is also why the findViewById calls come after it.
		prefs = getSharedPreferences("kk", 0);
		ThemeUtils.applyTheme(this, prefs);
		super.onCreate(savedInstanceState);

		logoView = (ImageView) findViewById(R.id.imgLogo);
		fullContainer = (LinearLayout) findViewById(R.id.full_container);
		topContainer = (LinearLayout) findViewById(R.id.top_container);
		bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		setTitle("");
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.innorriors);

		// finish() does not stop onCreate, so the rest of this method still runs while the wait
		// screen opens.
		attemptTracker = attemptTracker.loadState(this);
		// The tracker is only checked for null here. A locked-out user goes straight to the wait
		// screen.
		if (attemptTracker != null && !attemptTracker.canAttempt()) {
			Intent passwordAttemptIntent = new Intent(this, PasswordAttemptActivity.class);
			startActivity(passwordAttemptIntent);
			finish();
		}

		fullContainer.setBackgroundColor(ThemeUtils.getPrimaryColor(this));
		logoView.setImageResource(R.drawable.ic_lock_logo);

		adjustLayoutForOrientation();

		// Fingerprint unlock needs both the "finger_lock" preference and Android M or later.
		// onResume and onPause test the same preference, and they reach fingerprintHelper only on
		// M or later.
		if (prefs.getBoolean("finger_lock", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			fingerprintHelper = new FingerprintHelper(getSystemService(FingerprintManager.class), new FingerprintHelper.FingerprintCallback() {
				@Override
				public void onAuthenticated() {
					// A recognised fingerprint takes the same path as a correct pattern.
					LoginPatternActivity.this.patternSuccess();
				}

				@Override
				public void onError(String errorString) {
					Logger.i("error :: " + errorString);
				}
			});

			// A new key and cipher are created on every onCreate while the sensor is available;
			// any exception leaves cryptoObject unset.
			if (fingerprintHelper.isAvailable()) {
				try {
					generateFingerprintKey();
					final Cipher cipher = createCipher();
					cryptoObject = new FingerprintManager.CryptoObject(cipher);

				} catch (Exception ignored) {
				}
			}

		}

		Logger.i("opening pattern lock successful");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.login_activity_menu, menu);

		// The menu is shared with the number login, so the switch item is relabelled to point to
		// the number lock and the forgot item to refer to the pattern.
		MenuItem switchLockItem = menu.findItem(R.id.action_pattern_lock);
		MenuItem forgotItem = menu.findItem(R.id.action_forget_bin);
		switchLockItem.setIcon(R.drawable.ic_action_switch_pin);
		switchLockItem.setTitle(R.string.number_lock);
		forgotItem.setTitle("Forgot pattern?");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem itemSelected) {

		long itemSelectedId = itemSelected.getItemId();
		if (itemSelectedId == R.id.action_theme) {
			Intent settingsIntent = new Intent(this, IndividualSettingActivity.class);
			settingsIntent.putExtra("title", getString(R.string.theme));
			settingsIntent.putExtra("type", SettingActivity.SettingType.THEME);
			// The result comes back to onActivityResult under request code 0.
			startActivityForResult(settingsIntent, 0);
		} else if (itemSelectedId == R.id.action_share) {
			AppActions.shareApp(this, getString(R.string.share_app_msg));
		} else if (itemSelectedId == R.id.action_about) {
			startActivity(new Intent(this, InfoActivity.class));
		} else if (itemSelectedId == R.id.action_pattern_lock) {
			openLoginScreen();

		} else if (itemSelectedId == R.id.action_forget_bin) {
			showForgotPatternDialog();

		} else if (itemSelectedId == android.R.id.home) {
			AppActions.onHomeSelected(this);
		}
		// true is returned for every item, including ids that match no branch.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (attemptTracker != null) {
			// Saving in onPause keeps the attempt count and level when the screen goes to the
			// background or is closed.
			attemptTracker.saveState(attemptTracker, this);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (prefs.getBoolean("finger_lock", false)) {
				// Stops the fingerprint listening that onResume starts, so the sensor is used only
				// while this screen is in front.
				fingerprintHelper.stopListening();
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2909:
				// Only the first result is checked; WRITE_EXTERNAL_STORAGE comes first in the
				// request, so its result alone decides. A grant finishes the path that
				// patternSuccess began.
				if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
					Logger.i("Permission Granted");
					AppUtils.checkSdcardReadable(prefs);
					startActivity(new Intent(this, ImageListHiddenActivity.class));
					finish();
				} else {

					Logger.i("Permission Denied");
					Toast.makeText(this, R.string.without_this_permission_app_will_never_work, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (prefs.getBoolean("finger_lock", false)) {
				fingerprintHelper.startListening(cryptoObject);
			}
		}
	}

	@Override
	public void patternFailed(int noOfAttempts) {
		// Each failure is recorded first. When escalateLevel returns false, the state is saved and
		// the wait screen opens.
		attemptTracker.recordAttempt();

		if (attemptTracker != null) {
			if (!attemptTracker.escalateLevel()) {
				attemptTracker.saveState(attemptTracker, this);
				Intent passwordAttemptIntent = new Intent(this, PasswordAttemptActivity.class);
				startActivity(passwordAttemptIntent);
				finish();
			}
		}
		attemptTracker.logState();

		// The selfie threshold only applies at NORMAL level. With "intruder_noof_times" set to 2
		// the limit is 2 + 1 = 3, so the capture starts once getNoOfAttempts reaches 4.
		if (attemptTracker.getLevel() == PasswordAttemptTracker.Level.NORMAL && attemptTracker.getNoOfAttempts() > (prefs.getInt("intruder_noof_times", 0) + 1)) {

			if (!intruderSelfieTaken) {

				if (captureIntruderSelfie()) {
					intruderSelfieTaken = true;
					// commit() writes the new intruder count synchronously before the method goes
					// on.
					prefs.edit().putInt("new_intruder_count", prefs.getInt("new_intruder_count", 0) + 1).commit();
				}

			}

		}

	}

	@Override
	public boolean patternSuccess() {
		// Returns true when the image list was opened. Returns false when a permission request is
		// still pending, and onRequestPermissionsResult then opens the list.
		attemptTracker.reset();

		if (!requestStoragePermissions()) {
			AppUtils.checkSdcardReadable(prefs);
			startActivity(new Intent(this, ImageListHiddenActivity.class));
			finish();
			return true;
		} else {
			return false;
		}
	}
}
