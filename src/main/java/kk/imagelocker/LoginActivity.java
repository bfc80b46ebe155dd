/*
 * Shows a numeric PIN pad that either creates a 4 to 8 digit password, typed twice and stored in
 * the logininfo table, or checks the stored one and opens ImageListHiddenActivity on a match once
 * storage permissions are granted. onCreate loads the attempt tracker, the locked-file list and
 * the stored password, and that password sets hasPassword, which decides what the two corner keys
 * do. updateLayoutForOrientation then sizes and builds the twelve keys. Key presses go through
 * KeypadClickListener into the shared passcode string, updateDots mirrors its length as dots, and
 * handleSubmit checks or saves it. Wrong entries feed PasswordAttemptTracker and can trigger a
 * lockout screen or an intruder photo, and fingerprint login, when enabled, opens the same list.
 */
package kk.imagelocker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.inno.imagelocker.R;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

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
import app.utils.DatabaseHelper;
import app.utils.DeviceUtils;
import app.utils.FileUtils;
import app.utils.PasswordAttemptTracker;
import app.utils.ThemeUtils;
import kk.lock.PasswordRecoverySendActivity;

@SuppressWarnings("deprecation")
public class LoginActivity extends BaseActivity {

    /**
     * Each key gets its own instance, and the key's tag, set by addKeyButton to its 1-based grid
     * position, selects the action. Tags 1 to 9 and 11 append a digit, while 10 and 12 swap roles
     * with hasPassword, so one pad serves both login and password creation.
     */
    class KeypadClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Every key built by addKeyButton carries an Integer tag from 1 to 12, so parsing its
            // string form recovers the grid position.
            int keyVal = Integer.parseInt(v.getTag().toString());
            switch (keyVal) {
                case 1: //one
                case 2: //two
                case 3: //three
                case 4: //four
                case 5: //five
                case 6: //six
                case 7: //seven
                case 8: //eight
                case 9: //nine
                case 11: //zero
                    // Caps the entry at 8 digits: a ninth digit is dropped and the dots fade in as
                    // feedback, returning before updateDots and the auto-submit check run.
                    if (passcode.length() >= 8) {
                        Animation fadeAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                                android.R.anim.fade_in);
                        passcodeDisplay.startAnimation(fadeAnim);
                        return;
                    }
                    // Tag 11 is the zero key in the bottom-middle cell, so it appends 0, and other
                    // tags append their own value; for example, tag 7 turns "12" into "127".
                    passcode += keyVal == 11 ? 0 : keyVal;
                    // okButton is set only while creating a password, so this shake hint runs only
                    // then, once the entry reaches the 4-digit minimum; the flag keeps it from
                    // restarting on every later digit.
                    if (okButton != null && passcode.length() >= 4 && !shakeAnimationStarted) {
                        Animation shakeAnim = AnimationUtils.loadAnimation(
                                getApplicationContext(), R.anim.shaking_slow);
                        okButton.startAnimation(shakeAnim);
                        shakeAnimationStarted = true;
                    }
                    break;
                case 10: //camera when logging in, backspace when creating a password
                    if (hasPassword) {
                        // On the login screen the bottom-left key captures a photo. The current
                        // time in milliseconds names an empty file under AppUtils.appDir, which is
                        // shared through FileProvider with the package name as authority so the
                        // camera app can write into it. capturedFileName is static, so a new
                        // instance of this activity in the same process still sees the name in
                        // onActivityResult.
                        capturedFileName = System.currentTimeMillis() + "";
                        File photo = new File(AppUtils.appDir + "/" + capturedFileName);
                        try {
                            photo.getParentFile().mkdirs();
                            photo.createNewFile();
                            Uri photoUri = FileProvider.getUriForFile(LoginActivity.this, getPackageName(), photo);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                            // Request code 1 equals constantOne, which onActivityResult checks
                            // before recording the photo in the lockedfiles table.
                            startActivityForResult(intent, 1);
                        } catch (IOException e) {
                            // If the file cannot be created, the camera is not started and the pad
                            // carries on unchanged.
                            e.printStackTrace();
                        }
                        break;
                    }
                    // Backspace while creating a password drops the last digit; an empty entry
                    // stays empty.
                    if (passcode.length() > 0) {
                        passcode = passcode.substring(0, passcode.length() - 1);
                    }
                    // Dropping below the 4-digit minimum stops the OK shake and clears the flag,
                    // so the shake can start again once a fourth digit is back.
                    if (okButton != null && passcode.length() <= 3) {
                        okButton.clearAnimation();
                        shakeAnimationStarted = false;
                    }
                    break;
                case 12: //backspace when logging in, ok when creating a password
                    // While logging in this key is backspace; there is no OK key because login
                    // submits by itself once the typed length matches the stored one.
                    if (hasPassword) {
                        if (passcode.length() > 0) {
                            passcode = passcode.substring(0, passcode.length() - 1);
                        }
                        break;
                    }
                    // While creating a password this key is OK, and the shake hint stops whatever
                    // the outcome of the submit.
                    if (okButton != null) {
                        shakeAnimationStarted = false;
                        okButton.clearAnimation();
                    }
                    // Fewer than 4 digits are rejected: the entry is cleared, the dots are removed
                    // and the creation prompt is shown again.
                    if (passcode.length() <= 3) {
                        passcode = "";
                        updateDots(false, false);
                        if (!hasPassword) displayText.setText(getString(R.string.create_password_4_8));
                        break;
                    } else if (passcode.length() > 8) {
                        Animation fadeAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                                android.R.anim.fade_in);
                        passcodeDisplay.startAnimation(fadeAnim);
                        return;
                    }
                    // With 4 to 8 digits, handleSubmit either keeps this as the first entry or
                    // compares it with the first one.
                    handleSubmit();
                    break;
                default: //ignore
                    break;
            }
            // Every path that reaches here syncs the dots with the length of passcode, adding or
            // removing one dot per call.
            updateDots(false, false);
            // Login submits on its own as soon as the typed length equals the stored password's
            // length, for example after the 4th digit for a 4-digit password. A wrong entry of
            // that length counts as a failed attempt without any OK press.
            if (hasPassword && savedPassword.length() == passcode.length()) {
                handleSubmit();
            }
        }
    }

    /**
     * Android keystore handle set by generateKey and read by initCipher, so initCipher needs
     * generateKey to have run first.
     */
    private KeyStore keyStore;

    private KeyGenerator keyGenerator;

    //  "Initialize" the cipher used with fingerprint auth
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Created in onCreate only when finger_lock is on and the API level is at least M; onResume
     * and onPause use it under the same two conditions.
     */
    private FingerprintHelper fingerprintHelper;
    private RelativeLayout keyContainer;
    private LinearLayout passcodeDisplay;
    private TextView displayText;
    private TextView afterCreatePinText;
    private MenuItem patternLockItem;
    private LinearLayout fullContainer;
    private LinearLayout topContainer;

    @SuppressWarnings("FieldCanBeLocal")
    private LinearLayout bottomContainer;

    /**
     * Distinct filepath values from lockedfiles. onActivityResult checks this list so the Camera
     * folder row is inserted only once.
     */
    private ArrayList<String> lockedFilePaths;
    private DatabaseHelper fileDatabase;
    /**
     * DPI level from AppUtils.getDpiLevel; only the values 1, 2 and 3 set a key size in
     * updateLayoutForOrientation.
     */
    private int deviceType;
    private int buttonWidth;
    private int buttonHeight;
    private int buttonSpacing;
    /**
     * Next 1-based key position handed out by addKeyButton. It is reset to 1 before each rebuild,
     * so tags run 1 to 12 in row-major order.
     */
    private int buttonIndex;
    /**
     * Digits typed so far, from 0 to 8 characters, cleared after each failed or first-entry
     * submit.
     */
    private String passcode;
    /**
     * First column of the first logininfo row, filled by hasStoredPassword; its length decides
     * when login auto-submits.
     */
    private String savedPassword;
    /**
     * First of the two entries while creating a password; an empty value means the next OK press
     * is the first entry.
     */
    private String firstEntry;
    private boolean hasPassword;
    private DatabaseHelper passwordDatabase;
    private DisplayMetrics displayMetrics;
    private static String capturedFileName;
    /**
     * Offset from 1-based key tags to buttonImages indices; it is also the camera request code and
     * the starting buttonIndex.
     */
    private final int constantOne = 1;
    /**
     * The bottom-right key, set only while creating a password and null on the login screen.
     */
    private Button okButton;
    private boolean shakeAnimationStarted = false;

    /**
     * Key backgrounds indexed by tag minus one in row-major order. Entries 9 and 11, for tags 10
     * and 12, are overwritten in onCreate to match the login or creation role.
     */
    private int[] buttonImages = new int[]{R.drawable.one_button,
            R.drawable.two_button, R.drawable.three_button,
            R.drawable.four_button, R.drawable.five_button,
            R.drawable.six_button, R.drawable.seven_button,
            R.drawable.eight_button, R.drawable.nine_button,
            R.drawable.backspace_button, R.drawable.zero_button,
            R.drawable.ok_button};

    /**
     * Limits the intruder photo to one per instance of this screen.
     */
    private boolean intruderAlerted = false;

    /**
     * Replaced in onCreate by the state returned from loadState, which may be null.
     */
    private PasswordAttemptTracker attemptTracker = new PasswordAttemptTracker();
    /**
     * Main-thread handler, created with the activity, that runs the delayed steps of the error
     * animation in updateDots.
     */
    private Handler handler = new Handler();

    /**
     * Creates one key for the current buttonIndex at the given pixel offsets inside keyContainer,
     * then advances the index. The label comes from the tag: 10 and 12 get role names, and the
     * rest use tag % 11, so tags 1 to 9 show their digit and tag 11 shows 0.
     */
    private void addKeyButton(int marginLeft, int marginTop, String gridPosition) {
        Button key = new Button(this);
        key.setTag(buttonIndex);
        key.setBackgroundResource(buttonImages[buttonIndex - constantOne]);
        key.setText(buttonIndex == 10 ? getString(hasPassword ? R.string.key_camera : R.string.key_backspace)
                : buttonIndex == 12 ? getString(hasPassword ? R.string.key_backspace : R.string.key_ok)
                : String.valueOf(buttonIndex % 11));
        key.setOnClickListener(new KeypadClickListener());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        params.leftMargin = marginLeft;
        params.topMargin = marginTop;
        key.setLayoutParams(params);

        keyContainer.addView(key);

        // buttonIndex - 1 == 11 means tag 12, the bottom-right key, which acts as OK only while
        // creating a password.
        if (!hasPassword && buttonIndex - constantOne == 11) okButton = key;
        buttonIndex++;
    }

    /**
     * Lays out a 4-by-3 grid row by row, so the top row holds tags 1 to 3 and the bottom row holds
     * 10 to 12. Each offset counts one spacing before every column or row; with buttonWidth 300
     * and spacing 4, the third column starts at 2*300 + 3*4 = 612 pixels.
     */
    private void addKeyButtons() {
        int marginLeft;
        int marginTop;
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 3; x++) {
                marginLeft = (x * buttonWidth) + ((x + 1) * buttonSpacing);
                marginTop = (y * buttonHeight) + ((y + 1) * buttonSpacing);
                addKeyButton(marginLeft, marginTop, y + "," + x);
            }
        }
    }

    /**
     * Scales the key height to keep the aspect ratio of the one drawable. inJustDecodeBounds reads
     * only the image's size, without allocating a bitmap. For a 200x150 image and a width of 300,
     * the result is (150/200)*300 = 225.
     */
    private int computeButtonHeight(int buttonWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.one, options);
        int intrinsicWidth = options.outWidth;
        int intrinsicHeight = options.outHeight;
        return (int) (((float) intrinsicHeight / intrinsicWidth) * buttonWidth);
    }

    /**
     * Brings the dot row in line with passcode, assuming its length changed by at most one since
     * the last call, so it adds or removes a single dot. An empty passcode clears all dots, either
     * at once or, when showError is set, after a delayed shake animation.
     */
    private void updateDots(final boolean showError, final boolean showWarning) {
        afterCreatePinText.setVisibility(View.GONE);
        if (passcode.length() == 0) {
            if (showError) {
                // On a wrong entry the shake starts 200 ms later, and the dots are removed only
                // when it ends so the full entry is seen shaking. The wrong-password text appears
                // another 200 ms after that.
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        Animation shakeAnim = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shaking);
                        shakeAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {

                            }

                            @Override public void onAnimationEnd(Animation animation) {
                                passcodeDisplay.removeAllViews();
                                handler.postDelayed(new Runnable() {
                                    @Override public void run() {
                                        afterCreatePinText.setText(getString(R.string.wrong_password));
                                        afterCreatePinText.setVisibility(View.VISIBLE);
                                        // handleSubmit sets showWarning when escalateLevel returns
                                        // false; PasswordAttemptActivity then replaces this screen
                                        // right after the message appears.
                                        if (showWarning) {
                                            Intent i = new Intent(LoginActivity.this, PasswordAttemptActivity.class);
                                            startActivity(i);
                                            finish();
                                        }
                                    }
                                }, 200);
                            }

                            @Override public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        passcodeDisplay.startAnimation(shakeAnim);
                    }
                }, 200);
            } else {
                passcodeDisplay.removeAllViews();
            }
        } else if (passcode.length() > passcodeDisplay.getChildCount()) {
            // Adds one dot per call even if passcode is more than one digit ahead of the dot
            // count.
            ImageView iv = new ImageView(LoginActivity.this);
            iv.setImageResource(R.drawable.dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes raw pixels here, not density-scaled values.
            params.setMargins(20, 0, 20, 0);
            iv.setLayoutParams(params);
            passcodeDisplay.addView(iv);
        } else if (passcode.length() < passcodeDisplay.getChildCount()) {
            passcodeDisplay.removeViewAt(passcodeDisplay.getChildCount() - 1);
        }
    }

    /**
     * Recomputes the key size from the screen width and orientation, then rebuilds the whole pad.
     * In landscape the two containers sit side by side and the keys share half the width; in
     * portrait they stack and the keys use the full width.
     */
    private void updateLayoutForOrientation() {
        deviceType = AppUtils.getDpiLevel(this);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (DeviceUtils.isLandscape()) {
            fullContainer.setOrientation(LinearLayout.HORIZONTAL);
            topContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            topContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            bottomContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            bottomContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Density levels 1 and 2 fit about 3.8 keys into half the width and level 3 fits 4; at
            // 1920 px wide, levels 1 and 2 give 960 / 3.8 = 252 px keys. Any other level keeps
            // whatever sizes were set before.
            if (deviceType == 1) {
                buttonSpacing = 4;
                buttonWidth = (int) ((displayMetrics.widthPixels / 2) / 3.8f);
                buttonHeight = computeButtonHeight(buttonWidth);
            } else if (deviceType == 2) {
                buttonSpacing = 4;
                buttonWidth = (int) ((displayMetrics.widthPixels / 2) / 3.8f);
                buttonHeight = computeButtonHeight(buttonWidth);
            } else if (deviceType == 3) {
                buttonSpacing = 4;
                buttonWidth = (int) ((displayMetrics.widthPixels / 2) / 4f);
                buttonHeight = computeButtonHeight(buttonWidth);
            }
        } else {
            fullContainer.setOrientation(LinearLayout.VERTICAL);
            topContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            topContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            bottomContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            bottomContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            // In portrait, levels 1 and 2 divide the full width by 3.5 and level 3 divides it by
            // 5; at 1080 px wide, level 1 gives 1080 / 3.5 = 308 px keys.
            if (deviceType == 1) {
                buttonSpacing = 4;
                buttonWidth = (int) (displayMetrics.widthPixels / 3.5f);
                buttonHeight = computeButtonHeight(buttonWidth);
            } else if (deviceType == 2) {
                buttonSpacing = 4;
                buttonWidth = (int) (displayMetrics.widthPixels / 3.5f);
                buttonHeight = computeButtonHeight(buttonWidth);
            } else if (deviceType == 3) {
                buttonSpacing = 4;
                buttonWidth = (int) (displayMetrics.widthPixels / 5f);
                buttonHeight = computeButtonHeight(buttonWidth);
            }
        }

        // The index must restart at 1 so that tags again map to 1 to 12 and to the right images.
        // Removing the old keys first keeps a rotation from stacking a second pad on top of the
        // first.
        buttonIndex = constantOne;
        keyContainer.removeAllViews();
        addKeyButtons();
        fullContainer.requestLayout();
    }

    /**
     * Replaces lockedFilePaths with each distinct filepath in lockedfiles. The count check keeps
     * the do-while from reading an empty cursor, and a failing query is only logged, leaving the
     * list empty or partly filled.
     */
    private void loadLockedFiles() {
        lockedFilePaths.clear();
        SQLiteDatabase imageDB = fileDatabase.openHelper.getReadableDatabase();
        try {
            Cursor c = imageDB.rawQuery("select distinct filepath from lockedfiles", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    lockedFilePaths.add(c.getString(0));
                } while (c.moveToNext());
            }
            c.close();
            imageDB.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DB Error", e.toString());
        }
    }

    /**
     * Clears the failed-attempt count, then opens the image list if both storage permissions are
     * already granted. If checkStoragePermissions had to request them, this screen stays and
     * onRequestPermissionsResult opens the list once they are granted.
     */
    private void openHiddenImageList() {

        attemptTracker.reset();

        if (!checkStoragePermissions()) {
            AppUtils.checkSdcardReadable(prefs);
            startActivity(new Intent(LoginActivity.this, ImageListHiddenActivity.class));
            finish();
        }
    }

    /**
     * Reads the first row of logininfo and caches its first column in savedPassword. Returns false
     * on an empty table or any database error, which puts the screen into password-creation mode.
     */
    private boolean hasStoredPassword() {
        SQLiteDatabase loginInfoDb = passwordDatabase.openHelper.getReadableDatabase();
        boolean result = false;
        try {
            Cursor c = loginInfoDb.rawQuery("select * from logininfo", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                savedPassword = c.getString(0);
                result = true;
            }
            c.close();
            loginInfoDb.close();
        } catch (Exception e) {
            Log.i("Error", e.toString());
        }
        return result;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void handleSubmit() {
        if (hasPassword) {
            if (savedPassword.equals(passcode)) {
                openHiddenImageList();
            } else {
                passcode = "";
                attemptTracker.recordAttempt();

                // The tracker picks the error path. When escalateLevel returns true, only the
                // shake and message are shown; otherwise the state is saved before updateDots
                // opens the lockout screen.
                if (attemptTracker == null || attemptTracker.escalateLevel()) {
                    updateDots(true, false);
                } else {
                    attemptTracker.saveState(attemptTracker, this);
                    updateDots(true, true);
                }
                attemptTracker.logState();
                if (attemptTracker.getLevel() == PasswordAttemptTracker.Level.NORMAL) {
                    // At the NORMAL level an intruder photo is taken once the attempt count
                    // exceeds the intruder_noof_times setting plus one, so a setting of 2 fires on
                    // the fourth failed attempt. new_intruder_count rises only when a photo was
                    // actually requested.
                    if (attemptTracker.getNoOfAttempts() > prefs.getInt("intruder_noof_times", 0) + 1 && !intruderAlerted) {
                        if (takeIntruderSelfie()) {
                            intruderAlerted = true;
                            prefs.edit().putInt("new_intruder_count", prefs.getInt("new_intruder_count", 0) + 1).commit();
                        }
                    }
                }
            }
        } else {
            // An empty firstEntry means this submit is the first of the two entries.
            if (TextUtils.isEmpty(firstEntry)) {
                firstEntry = passcode;
                passcode = "";
                updateDots(false, false);
                displayText.setText(getString(R.string.re_enter_password));
            } else {
                if (firstEntry.equals(passcode)) {
                    String currentDateTime = DateFormat.getDateTimeInstance().format(new Date());
                    // Clearing the table before the insert keeps logininfo at one row, the row
                    // hasStoredPassword reads. The save time is stored alongside it in the
                    // device's default date-time format.
                    passwordDatabase.clearTable("logininfo");
                    ContentValues cv = new ContentValues();
                    cv.put("password", passcode);
                    cv.put("datetxt", currentDateTime);
                    passwordDatabase.insertRow(cv, "logininfo");
                    Toast.makeText(this, getString(R.string.password_saved), Toast.LENGTH_LONG).show();

                    // As with login, a pending permission request leaves this screen up until
                    // onRequestPermissionsResult decides whether to open the list or close.
                    if (!checkStoragePermissions()) {
                        AppUtils.checkSdcardReadable(prefs);
                        startActivity(new Intent(LoginActivity.this, ImageListHiddenActivity.class));
                        finish();
                    }
                } else {
                    // A mismatch restarts creation from the first entry.
                    Toast.makeText(this, getString(R.string.incorrect), Toast.LENGTH_LONG).show();
                    firstEntry = "";
                    passcode = "";
                    updateDots(false, false);
                    displayText.setText(getString(R.string.create_password_4_8));
                }
            }
        }
    }

    /**
     * Without a recovery_mail setting it only shows an info dialog; otherwise it starts
     * PasswordRecoverySendActivity with savedPassword as the password extra.
     */
    private void recoverPassword() {
        if (TextUtils.isEmpty(prefs.getString("recovery_mail", ""))) {
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
            alt_bld.setTitle(getString(R.string.Info));
            alt_bld.setMessage(getString(R.string.sorry_you_are_not_register_mailid));
            alt_bld.setPositiveButton(getString(R.string.Ok), null);
            alt_bld.create();
            alt_bld.show();
        } else {
            Intent i = new Intent(this, PasswordRecoverySendActivity.class);
            i.putExtra("password", savedPassword);
            startActivity(i);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");

            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");

            // The AndroidKeyStore must be loaded before use; it takes no input stream, so null is
            // passed.
            keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec
                    .Builder("default_key",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (KeyStoreException
                | NoSuchAlgorithmException
                | NoSuchProviderException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an AES/CBC/PKCS7 cipher in encrypt mode with default_key, which onCreate wraps in the
     * CryptoObject used for fingerprint auth. It returns null on any of the listed exceptions, and
     * it needs keyStore from generateKey.
     */
    private Cipher initCipher() {
        try {
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            SecretKey key = (SecretKey) keyStore.getKey("default_key", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;
        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | UnrecoverableKeyException
                | KeyStoreException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requests a camera photo through CameraHelper when the intruder_selfie preference is on,
     * which is the default. It returns whether a photo was requested, not whether one was saved.
     */
    private boolean takeIntruderSelfie() {
        boolean result = false;
        if (prefs.getBoolean("intruder_selfie", true)) {
            CameraHelper.createPreviewTexture();
            CameraHelper.takePicture(this);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns true only when it has just asked for storage permissions, so the caller must wait
     * for onRequestPermissionsResult. False means both permissions are granted or the API level is
     * below M, where permissions are granted at install.
     */
    private boolean checkStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadStoragePermission = PermissionChecker.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean needsReadStoragePermission = hasReadStoragePermission != PermissionChecker.PERMISSION_GRANTED;

            int hasWriteStoragePermission = PermissionChecker.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean needsWriteStoragePermission = hasWriteStoragePermission != PermissionChecker.PERMISSION_GRANTED;

            Logger.i("needsRead :: " + needsReadStoragePermission + ", " + needsWriteStoragePermission);

            if (needsReadStoragePermission || needsWriteStoragePermission) {
                String[] PERMISSIONS_STORAGE = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
                // This request code is the one matched in onRequestPermissionsResult.
                int REQUEST_EXTERNAL_STORAGE = 2909;

                ActivityCompat.requestPermissions(
                        this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the camera capture started from the login pad. On success the photo is
        // recorded in lockedfiles under a Camera folder entry: the first time, a folder row with
        // an empty filename is inserted, then a row for the photo whose id is the capture's
        // time-based name. Any other result relaunches this screen only when
        // AppUtils.reloadPending is set.
        if (requestCode == constantOne && resultCode == RESULT_OK) {
            String directoryName = "Camera";
            if (!lockedFilePaths.contains(directoryName)) {
                ContentValues cv = new ContentValues();
                cv.put("fileid", System.currentTimeMillis() + "");
                cv.put("filepath", directoryName);
                cv.put("filename", "");
                cv.put("thumbnailpath", "");
                fileDatabase.insertRow(cv, "lockedfiles");
                lockedFilePaths.add(directoryName);
            }

            ContentValues cv = new ContentValues();
            cv.put("fileid", capturedFileName);
            cv.put("filepath", directoryName);
            // The row's filename gets a .jpg suffix, while the file the camera wrote in
            // AppUtils.appDir is named capturedFileName with no extension.
            cv.put("filename", capturedFileName + ".jpg");
            cv.put("thumbnailpath", "");
            fileDatabase.insertRow(cv, "lockedfiles");

            Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_SHORT).show();
        } else if (AppUtils.reloadPending) {
            // The flag is cleared before relaunching, so a later result does not reload the screen
            // again.
            AppUtils.reloadPending = false;
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the home screen rather than to the previous activity, and this screen
        // finishes.
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds only the keys for the new orientation; passcode, firstEntry and the dots stay
        // as they were because this instance carries on.
        updateLayoutForOrientation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tracker is loaded first so a locked-out user goes straight to
        // PasswordAttemptActivity. The stored password is read before the pad is built, because
        // hasPassword picks the corner key images and labels.
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(this, prefs);
        setContentView(R.layout.login_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());
        setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.innorriors);

        keyContainer = (RelativeLayout) findViewById(R.id.keyContainer);
        passcodeDisplay = (LinearLayout) findViewById(R.id.passcode_display);
        displayText = (TextView) findViewById(R.id.txtDisplay);
        afterCreatePinText = (TextView) findViewById(R.id.txtDisplayAfterCreatePin);
        afterCreatePinText.setVisibility(View.GONE);

        fullContainer = (LinearLayout) findViewById(R.id.full_container);
        topContainer = (LinearLayout) findViewById(R.id.top_container);
        bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);

        displayText.setText("Loading...");
        // loadState may return null, and the null check keeps that case from opening the lockout
        // screen.
        attemptTracker = attemptTracker.loadState(this);
        if (attemptTracker != null && !attemptTracker.canAttempt()) {
            startActivity(new Intent(this, PasswordAttemptActivity.class));
            finish();
        }
        displayText.setText("");

        lockedFilePaths = new ArrayList<>();
        fileDatabase = new DatabaseHelper(this);
        loadLockedFiles();

        // A second DatabaseHelper on the same context, used for the logininfo table.
        passwordDatabase = new DatabaseHelper(this);

        hasPassword = false;
        if (hasStoredPassword()) {
            displayText.setVisibility(View.GONE);
            hasPassword = true;
            // Tags 10 and 12 sit at indices 9 and 11. On login they become camera and backspace;
            // while creating a password they become backspace and OK.
            buttonImages[9] = R.drawable.login_camera_button;
            buttonImages[11] = R.drawable.backspace_button;
        } else {
            displayText.setVisibility(View.VISIBLE);
            displayText.setText(getString(R.string.create_password_4_8));
            hasPassword = false;
            buttonImages[9] = R.drawable.backspace_button;
            buttonImages[11] = R.drawable.ok_button;
        }

        passcode = "";
        updateLayoutForOrientation();

        // Fingerprint login is set up only when finger_lock is on and the platform is M or later,
        // and a successful scan skips the PIN and opens the list directly.
        if (prefs.getBoolean("finger_lock", false)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintHelper = new FingerprintHelper(getSystemService(FingerprintManager.class),
                    new FingerprintHelper.FingerprintCallback() {
                        @Override
                        public void onAuthenticated() {
                            openHiddenImageList();
                        }

                        @Override
                        public void onError(String cause) {
                            Logger.i("error :: " + cause);
                        }
                    });
            // The key is generated before the cipher because initCipher reads default_key from
            // keyStore.
            if (fingerprintHelper.isAvailable()) {
                try {
                    //  "Generate" the key
                    generateKey();
                    Cipher cipher = initCipher();
                    cryptoObject = new FingerprintManager.CryptoObject(cipher);
                } catch (Exception e) {
                    // fingerprint unlock is left without a crypto object
                }
            }
        }

        // Dots grow from zero scale when added and shrink to zero when removed, each over 200 ms;
        // LayoutTransition sets the null target to each child it animates.
        android.animation.PropertyValuesHolder shrinkX =
                android.animation.PropertyValuesHolder.ofFloat("scaleX", 1f, 0f);
        android.animation.PropertyValuesHolder shrinkY =
                android.animation.PropertyValuesHolder.ofFloat("scaleY", 1f, 0f);
        android.animation.Animator disappearAnimator =
                android.animation.ObjectAnimator.ofPropertyValuesHolder((Object) null, shrinkX, shrinkY);
        disappearAnimator.setDuration(200);

        android.animation.PropertyValuesHolder growX =
                android.animation.PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
        android.animation.PropertyValuesHolder growY =
                android.animation.PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);
        android.animation.Animator appearAnimator =
                android.animation.ObjectAnimator.ofPropertyValuesHolder((Object) null, growX, growY);
        appearAnimator.setDuration(200);

        android.animation.LayoutTransition transition = new android.animation.LayoutTransition();
        transition.setAnimator(android.animation.LayoutTransition.APPEARING, appearAnimator);
        transition.setAnimator(android.animation.LayoutTransition.DISAPPEARING, disappearAnimator);
        transition.setDuration(200);
        // Zero start delays let an appearing dot and the shifting of its neighbours start
        // together, instead of one waiting for the other.
        transition.setStartDelay(android.animation.LayoutTransition.APPEARING, 0);
        transition.setStartDelay(android.animation.LayoutTransition.CHANGE_APPEARING, 0);
        transition.setStartDelay(android.animation.LayoutTransition.CHANGE_DISAPPEARING, 0);

        passcodeDisplay.setLayoutTransition(transition);

        Logger.i("opening PIN lock successful");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_activity_menu, menu);
        // The switch-to-pattern item is shown only when this screen was opened with the
        // fromPatternLock extra.
        patternLockItem = menu.findItem(R.id.action_pattern_lock);
        patternLockItem.setIcon(R.drawable.ic_action_switch_pattern);
        if (getIntent().hasExtra("fromPatternLock")) {
            patternLockItem.setVisible(true);
        } else {
            patternLockItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                AppActions.navigateUp(this);
                break;
            }
            case R.id.action_pattern_lock: {
                // Opens the pattern screen in compare mode with the stored pattern, then finishes
                // this screen, replacing it with the pattern lock.
                char[] pattern = FileUtils.loadPattern(this);
                final Intent intent = new Intent(LoginPatternActivity.ACTION_COMPARE_PATTERN, null,
                        this, LoginPatternActivity.class);
                intent.putExtra(LoginPatternActivity.EXTRA_PATTERN, pattern);
                startActivityForResult(intent, 2);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                finish();
                break;
            }
            case R.id.action_forget_bin: {
                recoverPassword();
                break;
            }
            case R.id.action_theme: {
                // Request code 0 reaches onActivityResult, where only AppUtils.reloadPending
                // decides whether this screen relaunches.
                Intent intent = new Intent(this, IndividualSettingActivity.class);
                intent.putExtra("title", getString(R.string.theme));
                intent.putExtra("type", SettingActivity.SettingType.THEME);
                startActivityForResult(intent, 0);
                break;
            }
            case R.id.action_about: {
                startActivity(new Intent(this, InfoActivity.class));
                break;
            }
            case R.id.action_share: {
                AppActions.shareApp(this, getString(R.string.share_app_msg));
                break;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the attempt tracker whenever the screen leaves the foreground so onCreate can
        // reload the counts. It also stops fingerprint listening under the same conditions
        // onResume used to start it.
        super.onPause();
        if (attemptTracker != null)
            attemptTracker.saveState(attemptTracker, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && prefs.getBoolean("finger_lock", false)) {
            fingerprintHelper.stopListening();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case 2909: {
                // Only the first result is checked; with the order used in the request, that is
                // WRITE_EXTERNAL_STORAGE. On denial the entry and dots are cleared, and while
                // creating a password the screen closes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.i("Permission Granted");
                    AppUtils.checkSdcardReadable(prefs);
                    startActivity(new Intent(LoginActivity.this, ImageListHiddenActivity.class));
                    finish();
                } else {
                    Logger.i("Permission Denied");
                    Toast.makeText(this, R.string.without_this_permission_app_will_never_work,
                            Toast.LENGTH_SHORT).show();
                    passcode = "";
                    updateDots(false, false);
                    if (!hasPassword) {
                        finish();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        // Starts fingerprint listening each time the screen returns, using the cryptoObject built
        // in onCreate, which may be null.
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && prefs.getBoolean("finger_lock", false)) {
            fingerprintHelper.startListening(cryptoObject);
        }
    }
}
