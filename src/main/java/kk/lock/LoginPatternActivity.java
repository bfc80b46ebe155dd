/*
 * The base pattern-lock activity's overridden hooks drive the unlock. patternFailed feeds the
 * shared attemptTracker and may take one intruder photo. patternSuccess resets the tracker and
 * runs a storage access check. showLoginUI and showBiometricDialog set up the two ways in. The
 * storage check's two callbacks both call patternSuccess again, so the success path can run more
 * than once: onRequestPermissionsResult (for request code 2909) and AllFilesAccessResult. The
 * fingerprint callback also ends in patternSuccess. Menu items open help, sharing, the password
 * login screen and the theme setting; a theme change restarts this screen.
 */
package kk.lock;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.Unit;

import app.settings.FingerprintHelper;
import app.settings.IndividualSettingActivity;
import app.settings.SettingActivity;
import app.utils.AppUtils;
import app.utils.CameraHelper;
import app.utils.FileUtils;
import app.utils.PasswordAttemptTracker;
import app.utils.ThemeUtils;

import com.inno.imagelocker.R;
import com.kk.android.lockpattern.LockPatternActivity;
import com.orhanobut.logger.Logger;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import helpers.AnimUtils;
import helpers.AppHelper;
import helpers.PermissionDialog;

import kotlin.jvm.internal.Lambda;

import kk.common.AppActions;
import kk.imagelocker.ImageListHiddenActivity;
import kk.imagelocker.InfoActivity;

import security.SecurityPrefs;

/**
 * Pattern entry screen. It shows a loading view, then fades in the login UI. Failed tries go
 * through PasswordAttemptTracker, and running out of attempts sends the user to
 * PasswordAttemptActivity. A match must also pass the storage access check before the hidden
 * images open.
 */
public final class LoginPatternActivity extends LockPatternActivity {
    /**
     * Replaced by the result of loadState() in onCreate. It is saved in onPause and before leaving
     * for the wait screen, so the count survives a restart.
     */
    private PasswordAttemptTracker attemptTracker = new PasswordAttemptTracker();
    /**
     * Set after the first intruder photo is actually taken, so at most one photo is taken per
     * instance of this screen. It is never cleared.
     */
    private boolean intruderCaptured;
    /**
     * Created only in showBiometricDialog, so it may be null. onPause stops it only when it
     * exists.
     */
    private FingerprintHelper fingerprintHelper;
    /**
     * onCreate shows this view and hides loginUiDivision. showLoginUI later swaps them with fades.
     */
    private RelativeLayout loadingDivision;
    private RelativeLayout loginUiDivision;
    /**
     * Set while the loading-to-login fade runs so showLoginUI starts it only once.
     * LoginUiShownAction clears it when the fade-in ends.
     */
    private boolean transitioning;

    /**
     * Returns true when the unlock must wait for storage access and a request has been started.
     * Returns false when access is already in place or no runtime request applies. patternSuccess
     * stops on true and is reached again through AllFilesAccessResult or
     * onRequestPermissionsResult.
     */
    private final boolean checkStoragePermissions() {
        // Devices that need all-files access take this branch only. The read and write permission
        // check below is skipped for them.
        if (AppHelper.requiresAllFilesAccess(this)) {
            if (Environment.isExternalStorageManager()) {
                return false;
            }
            String message = getString(2131886405);
            // The subtitle joins two string resources with a space. The title reuses the first of
            // them.
            String subtitle = getString(2131886135) + " " + getString(2131886137);
            String title = getString(2131886135);
            // Requests all-files access; the unlock continues once it is granted.
            final class AllFilesAccessAction extends Lambda implements Function0 {
                @Override
                public Object invoke() {
                    execute();
                    return Unit.INSTANCE;
                }

                public final void execute() {
                    AppHelper.requestAllFilesAccess(LoginPatternActivity.this, new AllFilesAccessResult(LoginPatternActivity.this));
                }

                AllFilesAccessAction() {
                    super(0);
                }
            }
            // The dialog's action asks for all-files access. AllFilesAccessResult resumes
            // patternSuccess once access is granted.
            new PermissionDialog(this, 2131689472, title, message, subtitle, new AllFilesAccessAction());
            // True makes patternSuccess stop here. The unlock resumes from AllFilesAccessResult
            // once the request returns.
            return true;
        } else if (!AppHelper.supportsRuntimePermissions(this)) {
            // When runtime permissions are not supported, nothing is requested and the unlock goes
            // on.
            return false;
        } else {
            // Any result other than PERMISSION_GRANTED counts as missing.
            boolean needsRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            boolean needsWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            Logger.d("needsRead :: " + needsRead + ", " + needsWrite);
            if (!needsRead && !needsWrite) {
                return false;
            }
            // Both permissions are requested together even if only one is missing. Write comes
            // first, which matters because onRequestPermissionsResult reads only the first result.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2909);
            return true;
        }
    }

    /**
     * Switches to the password login screen with the fromPatternLock flag and finishes this one,
     * so it is not left on the back stack.
     */
    private final void openLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("fromPatternLock", true);
        startActivity(intent);
        overridePendingTransition(2130772011, 2130772012);
        finish();
    }

    // Takes an intruder photo when the feature is enabled and allowed.
    private final boolean captureIntruderPhoto() {
        // If the setting is off or camera permission is missing, it returns false.
        // intruderCaptured then stays unset, and a later failure can try again.
        if (!SecurityPrefs.isIntruderCaptureEnabled(this) || !CameraHelper.hasCameraPermission(this)) {
            return false;
        }
        CameraHelper.createPreviewTexture();
        CameraHelper.takePicture(this);
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The theme is applied before super.onCreate so that the views are built with it. The
        // views looked up below exist only after super.onCreate.
        ThemeUtils.applyTheme(this, SecurityPrefs.getPrefs(this));
        super.onCreate(bundle);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle("");
        }
        this.loadingDivision = findViewById(2131296586);
        this.loginUiDivision = findViewById(2131296591);
        this.loginUiDivision.setVisibility(View.GONE);
        this.loadingDivision.setVisibility(View.VISIBLE);
        // Cleared here so the first showLoginUI call can start the fade.
        this.transitioning = false;
        setStealthMode(SecurityPrefs.isStealthModeEnabled(this));
        ((LinearLayout) findViewById(2131296582)).setBackgroundResource(ThemeUtils.getBackgroundResource(this));
        ((ImageView) findViewById(2131296554)).setImageResource(2131689472);
        ((ImageView) findViewById(2131296400)).setImageResource(2131689472);
        // The saved state replaces the new tracker. If no attempt is allowed, the user goes
        // straight to the wait screen and this one finishes.
        this.attemptTracker = this.attemptTracker.loadState(this);
        if (!this.attemptTracker.canAttempt()) {
            startActivity(new Intent(this, PasswordAttemptActivity.class));
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131623944, menu);
        MenuItem switchLockItem = menu.findItem(2131296329);
        // The switch-lock item gets its icon and title here. The forgot item gets a fixed English
        // title.
        switchLockItem.setIcon(2131230925);
        switchLockItem.setTitle(2131886382);
        menu.findItem(2131296321).setTitle("Forgot pattern?");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch, including unknown items, ends in returning true, so each menu event is
        // reported as handled.
        switch (item.getItemId()) {
            case 2131296309:
                startActivity(new Intent(this, InfoActivity.class));
                break;
            case 2131296321: {
                String title = getString(2131886080);
                String message = getString(2131886239);
                final class ForgotPatternAction extends Lambda implements Function0 {
                    @Override
                    public Object invoke() {
                        execute();
                        return Unit.INSTANCE;
                    }

                    public final void execute() {
                        openLoginActivity();
                    }

                    ForgotPatternAction() {
                        super(0);
                    }
                }
                // The confirm dialog runs ForgotPatternAction, which opens the password login
                // screen and finishes this one.
                AppHelper.showConfirmDialog(this, title, message, new ForgotPatternAction());
                break;
            }
            case 2131296329:
                // Switching lock type opens the password login screen at once, without a confirm
                // dialog.
                openLoginActivity();
                break;
            case 2131296332: {
                String shareMessage = getString(2131886436);
                AppActions.shareApp(this, shareMessage);
                break;
            }
            case 2131296336: {
                // Restarts the pattern screen when the theme was changed.
                final class ThemeResultCallback extends Lambda implements Function1 {
                    public final void handle(ActivityResult result) {
                        // reloadPending is a shared static flag. It is cleared before restarting,
                        // so one pending reload causes exactly one restart.
                        if (AppUtils.reloadPending) {
                            AppUtils.reloadPending = false;
                            // The new instance starts in compare mode with the stored pattern, and
                            // onCreate applies the current theme. This instance then finishes so
                            // only the new one remains.
                            Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null,
                                    LoginPatternActivity.this, LoginPatternActivity.class);
                            intent.putExtra(LockPatternActivity.EXTRA_PATTERN, FileUtils.loadPattern(LoginPatternActivity.this));
                            startActivity(intent);
                            LoginPatternActivity.this.finish();
                        }
                    }

                    @Override
                    public Object invoke(Object result) {
                        handle((ActivityResult) result);
                        return Unit.INSTANCE;
                    }

                    ThemeResultCallback() {
                        super(1);
                    }
                }
                Intent settingsIntent = new Intent(this, IndividualSettingActivity.class);
                settingsIntent.putExtra("title", getString(R.string.theme));
                settingsIntent.putExtra("type", SettingActivity.SettingType.THEME);
                // The callback runs when the settings screen returns and acts only if a reload is
                // pending.
                startActivityForResult(settingsIntent, new ThemeResultCallback());
                break;
            }
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.attemptTracker.saveState(this.attemptTracker, this);
        // A helper exists only if showBiometricDialog created one. Stopping it keeps the
        // fingerprint listener from running while the screen is paused.
        if (this.fingerprintHelper != null) {
            this.fingerprintHelper.stopListening();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request from checkStoragePermissions is handled here. Other codes go no
        // further than the base class.
        if (requestCode == 2909) {
            // Only the first result, the write permission, is checked. An empty result array
            // counts as denied.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.d("Permission Granted");
                // Retries the unlock. patternSuccess runs the storage check again before opening
                // the hidden images.
                patternSuccess();
                return;
            }
            Logger.d("Permission Denied");
            AppHelper.showToast(this, 2131886470);
        }
    }

    @Override
    public void patternFailed(int count) {
        // Each failure is counted. When escalateLevel returns false, the state is saved first so
        // the wait screen loads the new count and level.
        this.attemptTracker.recordAttempt();
        if (!this.attemptTracker.escalateLevel()) {
            this.attemptTracker.saveState(this.attemptTracker, this);
            startActivity(new Intent(this, PasswordAttemptActivity.class));
            finish();
        }
        this.attemptTracker.logState();
        // A photo is tried only at the NORMAL level, after more than the set limit plus one
        // attempts, and once per instance. For example, with a limit of 3 the count must be at
        // least 5.
        if (this.attemptTracker.getLevel() == PasswordAttemptTracker.Level.NORMAL && this.attemptTracker.getNoOfAttempts() > SecurityPrefs.getIntruderAttemptLimit(this) + 1 && !this.intruderCaptured && captureIntruderPhoto()) {
            this.intruderCaptured = true;
            // The stored intruder count rises by one for each photo that was taken.
            SecurityPrefs.setIntruderCount(this, SecurityPrefs.getIntruderCount(this) + 1);
        }
    }

    @Override
    public boolean patternSuccess() {
        // The failure count is reset before the storage check, so it stays reset even while the
        // unlock waits for access.
        this.attemptTracker.reset();
        // Returns false while storage access is pending. The unlock is retried from the permission
        // callbacks.
        if (checkStoragePermissions()) {
            return false;
        }
        AppUtils.checkSdcardReadable(SecurityPrefs.getPrefs(this));
        // Opens the hidden image list, finishes this screen and reports the match as handled.
        AppHelper.launchActivity(this, ImageListHiddenActivity.class);
        finish();
        return true;
    }

    @Override
    public void showBiometricDialog() {
        Logger.d("showBiometricDialog() called");
        // The fingerprint listener starts only when biometric unlock is enabled and runtime
        // permissions are supported. Otherwise no helper is created.
        if (SecurityPrefs.isBiometricEnabled(this) && AppHelper.supportsRuntimePermissions(this)) {
            // A recognised fingerprint goes through patternSuccess, the same path as a matching
            // pattern, storage check included. Errors are only logged.
            final class BiometricSuccessAction implements FingerprintHelper.FingerprintCallback {
                @Override
                public void onAuthenticated() {
                    LoginPatternActivity.this.patternSuccess();
                }

                @Override
                public void onError(String cause) {
                    Logger.d("fingerprint :: " + cause);
                }
            }
            this.fingerprintHelper = new FingerprintHelper(getSystemService(FingerprintManager.class), new BiometricSuccessAction());
            this.fingerprintHelper.startListening(null);
        }
    }

    @Override
    public void showLoginUI() {
        Logger.d("showLoginUI() called");
        // Runs only while no fade is in progress and the loading view is visible, so repeated
        // calls do nothing.
        if (!this.transitioning) {
            if (this.loadingDivision.getVisibility() == View.VISIBLE) {
                this.transitioning = true;
                Logger.d("showLoginUI() called 11111111");
                // Once the loading view is hidden, the login UI is faded in.
                final class ShowLoginUiAction extends Lambda implements Function0 {
                    @Override
                    public Object invoke() {
                        execute();
                        return Unit.INSTANCE;
                    }

                    public final void execute() {
                        AnimUtils.animate(loginUiDivision, 300L, null, new LoginUiShownAction(LoginPatternActivity.this));
                    }

                    ShowLoginUiAction() {
                        super(0);
                    }
                }
                // Hides the loading view over 300 ms, then the callback starts a 300 ms fade-in.
                // Together the swap takes about 600 ms.
                AnimUtils.hide(this.loadingDivision, 300L, new ShowLoginUiAction());
            }
        }
    }

    /**
     * Holds the activity it resumes. Access is read again from
     * Environment.isExternalStorageManager, since invoke receives no result value.
     */
    private static final class AllFilesAccessResult extends Lambda implements Function0 {
        final LoginPatternActivity activity;

        // Continues the unlock when all-files access was granted, otherwise shows a notice.
        public final void execute() {
            if (Environment.isExternalStorageManager()) {
                this.activity.patternSuccess();
                return;
            }
            AppHelper.showToast(this.activity, 2131886470);
        }

        AllFilesAccessResult(LoginPatternActivity loginPatternActivity) {
            super(0);
            this.activity = loginPatternActivity;
        }

        @Override
        public Object invoke() {
            execute();
            return Unit.INSTANCE;
        }
    }

    private static final class LoginUiShownAction extends Lambda implements Function0 {
        final LoginPatternActivity activity;

        public final void execute() {
            // With the flag cleared, showLoginUI would act again only if the loading view were
            // visible.
            this.activity.transitioning = false;
        }

        LoginUiShownAction(LoginPatternActivity loginPatternActivity) {
            super(0);
            this.activity = loginPatternActivity;
        }

        @Override
        public Object invoke() {
            execute();
            return Unit.INSTANCE;
        }
    }
}
