package kk.lock;

import android.content.Context;
import android.content.Intent;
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

import kotlin.jvm.internal.Intrinsics;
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
     * Limits intruder photos to one per instance of this screen.
     */
    private boolean intruderCaptured;
    private FingerprintHelper fingerprintHelper;
    private RelativeLayout loadingDivision;
    private RelativeLayout loginUiDivision;
    /**
     * Set while the loading-to-login fade runs so showLoginUI starts it only once.
     * LoginPatternActivity$e$a clears it when the fade-in ends.
     */
    private boolean transitioning;

    // Accessors used by the callback classes of this activity.
    public static final RelativeLayout getLoginUiDivision(LoginPatternActivity activity) {
        return activity.loginUiDivision;
    }

    public static final void callOpenLoginActivity(LoginPatternActivity activity) {
        activity.openLoginActivity();
    }

    public static final void setTransitioning(LoginPatternActivity activity, boolean transitioning) {
        activity.transitioning = transitioning;
    }

    /**
     * Returns true when the unlock must pause for a permission prompt, and false when it may go
     * on. The all-files branch is checked first, then devices without runtime permissions, then
     * the read and write permissions.
     */
    private final boolean checkStoragePermissions() {
        if (AppHelper.requiresAllFilesAccess(this)) {
            if (Environment.isExternalStorageManager()) {
                return false;
            }
            String message = getString(2131886405);
            Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.pleas…ck_and_unlock_your_files)");
            String buttonText = getString(2131886135) + " " + getString(2131886137);
            String title = getString(2131886135);
            Intrinsics.checkNotNullExpressionValue(title, "getString(R.string.app_name)");
            // Requests all-files access; the unlock continues once it is granted.
            final class AllFilesAccessAction extends Lambda implements Function0 {
                @Override
                public Object invoke() {
                    execute();
                    return Unit.INSTANCE;
                }

                public final void execute() {
                    LoginPatternActivity activity = LoginPatternActivity.this;
                    AppHelper.requestAllFilesAccess(activity, new LoginPatternActivity$a$a(activity));
                }

                AllFilesAccessAction() {
                    super(0);
                }
            }
            // The dialog's action asks for all-files access. LoginPatternActivity$a$a resumes
            // patternSuccess once access is granted.
            new PermissionDialog(this, 2131689472, title, message, buttonText, new AllFilesAccessAction());
            return true;
        } else if (!AppHelper.supportsRuntimePermissions(this)) {
            return false;
        } else {
            // Any result other than 0 counts as missing.
            boolean needsRead = androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != 0;
            boolean needsWrite = androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0;
            Logger.d("needsRead :: " + needsRead + ", " + needsWrite);
            if (!needsRead && !needsWrite) {
                return false;
            }
            // Both permissions are asked for together even when only one is missing. Code 2909
            // must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 2909);
            return true;
        }
    }

    private final void openLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("fromPatternLock", true);
        startActivity(intent);
        overridePendingTransition(2130772011, 2130772012);
        // Finishing keeps the pattern screen off the back stack.
        finish();
    }

    // Takes an intruder photo when the feature is enabled and allowed.
    private final boolean captureIntruderPhoto() {
        if (!SecurityPrefs.isIntruderCaptureEnabled(this) || !CameraHelper.hasCameraPermission(this)) {
            return false;
        }
        CameraHelper.createPreviewTexture();
        CameraHelper.takePicture(this);
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The theme is set before super.onCreate, which sets up the views looked up below; applied
        // later, it would not reach them.
        ThemeUtils.applyTheme(this, SecurityPrefs.getPrefs(this));
        super.onCreate(bundle);
        ActionBar supportActionBar = getSupportActionBar();
        RelativeLayout loadingView = null;
        if (supportActionBar != null) {
            supportActionBar.setTitle("");
        }
        View findViewById = findViewById(2131296586);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.loading_division)");
        this.loadingDivision = (RelativeLayout) findViewById;
        View findViewById2 = findViewById(2131296591);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.login_ui_division)");
        RelativeLayout loginUi = (RelativeLayout) findViewById2;
        this.loginUiDivision = loginUi;
        if (loginUi == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loginUiDivision");
            loginUi = null;
        }
        // The login UI stays hidden and the loading view shown until showLoginUI fades from one to
        // the other.
        loginUi.setVisibility(8);
        RelativeLayout loading = this.loadingDivision;
        if (loading == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loadingDivision");
        } else {
            loadingView = loading;
        }
        loadingView.setVisibility(0);
        this.transitioning = false;
        setStealthMode(SecurityPrefs.isStealthModeEnabled(this));
        ((LinearLayout) findViewById(2131296582)).setBackgroundResource(ThemeUtils.getBackgroundResource(this));
        ((ImageView) findViewById(2131296554)).setImageResource(2131689472);
        ((ImageView) findViewById(2131296400)).setImageResource(2131689472);
        PasswordAttemptTracker tracker = this.attemptTracker.loadState(this);
        this.attemptTracker = tracker;
        // If the tracker shows no attempt is allowed yet, the user goes straight to the wait
        // screen.
        if (!tracker.canAttempt()) {
            startActivity(new Intent(this, PasswordAttemptActivity.class));
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        getMenuInflater().inflate(2131623944, menu);
        MenuItem findItem = menu.findItem(2131296329);
        findItem.setIcon(2131230925);
        findItem.setTitle(2131886382);
        // This fixed text replaces the title from the menu resource.
        menu.findItem(2131296321).setTitle("Forgot pattern?");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(menuItem, "item");
        switch (menuItem.getItemId()) {
            case 2131296309:
                startActivity(new Intent(this, InfoActivity.class));
                break;
            case 2131296321: {
                String title = getString(2131886080);
                Intrinsics.checkNotNullExpressionValue(title, "getString(R.string.Info)");
                String message = getString(2131886239);
                Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.forgot_pattern_msg)");
                final class ForgotPatternAction extends Lambda implements Function0 {
                    @Override
                    public Object invoke() {
                        execute();
                        return Unit.INSTANCE;
                    }

                    public final void execute() {
                        LoginPatternActivity.callOpenLoginActivity(LoginPatternActivity.this);
                    }

                    ForgotPatternAction() {
                        super(0);
                    }
                }
                AppHelper.showConfirmDialog(this, title, message, new ForgotPatternAction());
                break;
            }
            case 2131296329:
                openLoginActivity();
                break;
            case 2131296332: {
                String shareMessage = getString(2131886436);
                Intrinsics.checkNotNullExpressionValue(shareMessage, "getString(R.string.share_app_msg)");
                AppActions.shareApp(this, shareMessage);
                break;
            }
            case 2131296336: {
                // Restarts the pattern screen when the theme was changed.
                final class ThemeResultCallback extends Lambda implements Function1 {
                    public final void handle(ActivityResult result) {
                        Intrinsics.checkNotNullParameter(result, "it");
                        if (AppUtils.reloadPending) {
                            AppUtils.reloadPending = false;
                            Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null,
                                    LoginPatternActivity.this, LoginPatternActivity.class);
                            Context context = LoginPatternActivity.this;
                            intent.putExtra(LockPatternActivity.EXTRA_PATTERN, FileUtils.loadPattern(LoginPatternActivity.this));
                            context.startActivity(intent);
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
        // Persists the failure count so leaving and reopening the screen does not reset it.
        this.attemptTracker.saveState(this.attemptTracker, this);
        if (this.fingerprintHelper != null) {
            this.fingerprintHelper.stopListening();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2909) {
            // Only the first result is read, which is WRITE_EXTERNAL_STORAGE given the request
            // order. An empty array, as when the prompt is cancelled, counts as denied.
            if (!(grantResults.length == 0) && grantResults[0] == 0) {
                Logger.d("Permission Granted");
                // patternSuccess runs checkStoragePermissions again, so a permission still missing
                // is asked for once more.
                patternSuccess();
                return;
            }
            Logger.d("Permission Denied");
            AppHelper.showToast(this, 2131886470);
        }
    }

    @Override
    public void patternFailed(int i) {
        // The failure is counted before the check, so the attempt that uses up the last try
        // already sends the user to the wait screen.
        this.attemptTracker.recordAttempt();
        if (!this.attemptTracker.escalateLevel()) {
            this.attemptTracker.saveState(this.attemptTracker, this);
            startActivity(new Intent(this, PasswordAttemptActivity.class));
            finish();
        }
        this.attemptTracker.logState();
        // Photos are taken only at the NORMAL level, and only after failures exceed the limit plus
        // one. With a limit of 2, the first photo comes on the fourth failure. The count rises
        // only when a capture was started.
        if (this.attemptTracker.getLevel() == PasswordAttemptTracker.Level.NORMAL && this.attemptTracker.getNoOfAttempts() > SecurityPrefs.getIntruderAttemptLimit(this) + 1 && !this.intruderCaptured && captureIntruderPhoto()) {
            this.intruderCaptured = true;
            SecurityPrefs.setIntruderCount(this, SecurityPrefs.getIntruderCount(this) + 1);
        }
    }

    @Override
    public boolean patternSuccess() {
        // The count resets before the permission check, so a pending prompt does not leave old
        // failures in place. False means the unlock waits for the prompt result.
        this.attemptTracker.reset();
        if (checkStoragePermissions()) {
            return false;
        }
        AppUtils.checkSdcardReadable(SecurityPrefs.getPrefs(this));
        AppHelper.launchActivity(this, ImageListHiddenActivity.class);
        finish();
        return true;
    }

    @Override
    public void showBiometricDialog() {
        Logger.d("showBiometricDialog() called");
        // Biometrics run only when enabled and runtime permissions are supported. Success takes
        // the same path as a matching pattern.
        if (SecurityPrefs.isBiometricEnabled(this) && AppHelper.supportsRuntimePermissions(this)) {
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
        // Runs only while no fade is in progress and the loading view is visible (0), so repeated
        // calls do nothing.
        if (!this.transitioning) {
            RelativeLayout loading = this.loadingDivision;
            RelativeLayout loadingView = null;
            if (loading == null) {
                Intrinsics.throwUninitializedPropertyAccessException("loadingDivision");
                loading = null;
            }
            if (loading.getVisibility() == 0) {
                this.transitioning = true;
                Logger.d("showLoginUI() called 11111111");
                RelativeLayout current = this.loadingDivision;
                if (current == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("loadingDivision");
                } else {
                    loadingView = current;
                }
                // Once the loading view is hidden, the login UI is faded in.
                final class ShowLoginUiAction extends Lambda implements Function0 {
                    @Override
                    public Object invoke() {
                        execute();
                        return Unit.INSTANCE;
                    }

                    public final void execute() {
                        RelativeLayout layout = LoginPatternActivity.getLoginUiDivision(LoginPatternActivity.this);
                        if (layout == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("loginUiDivision");
                            layout = null;
                        }
                        AnimUtils.animate(layout, 300L, null, new LoginPatternActivity$e$a(LoginPatternActivity.this));
                    }

                    ShowLoginUiAction() {
                        super(0);
                    }
                }
                // The loading view fades out over 300 ms, then the login UI fades in over 300 ms.
                AnimUtils.hide(loadingView, 300L, new ShowLoginUiAction());
            }
        }
    }
}
