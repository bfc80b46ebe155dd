/*
 * A wait screen shown after too many failed entries. It loads the saved attempt state, works out
 * the time left from the last update time and the previous level, and counts down once per second.
 * When the countdown ends, it opens the pattern screen if pattern lock is enabled, otherwise the
 * password screen, and finishes. A recovery button passes the stored password to the recovery
 * screen when a recovery email is set. The timer is cancelled on stop and rebuilt on restart.
 */
package kk.lock;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import app.utils.AdManager;
import app.utils.DatabaseHelper;
import app.utils.FileUtils;
import app.utils.PasswordAttemptTracker;
import app.utils.ThemeUtils;
import app.utils.TypefaceHolder;

import com.kk.android.lockpattern.LockPatternActivity;

import databinding.PasswordAttemptBinding;

import helpers.AppHelper;

import kk.imagelocker.BaseActivity;

import security.SecurityPrefs;

public final class PasswordAttemptActivity extends BaseActivity {
    private PasswordAttemptTracker attemptTracker;
    private PasswordAttemptBinding binding;
    private CountDownTimer countDownTimer;

    public PasswordAttemptActivity() {
        this.attemptTracker = new PasswordAttemptTracker();
    }

    /**
     * With an empty recovery email, an info dialog is shown and nothing else happens. Otherwise
     * relock is turned off before the recovery screen opens.
     */
    private static final void onRecoveryClick(PasswordAttemptActivity passwordAttemptActivity, View clickedView) {
        if (SecurityPrefs.getRecoveryEmail(passwordAttemptActivity).length() == 0) {
            String title = passwordAttemptActivity.getString(2131886080);
            String message = passwordAttemptActivity.getString(2131886444);
            AppHelper.showInfoDialog(passwordAttemptActivity, title, message);
            return;
        }
        passwordAttemptActivity.setRelockEnabled(false);
        Intent intent = new Intent(passwordAttemptActivity, PasswordRecoverySendActivity.class);
        intent.putExtra("password", DatabaseHelper.getPassword(passwordAttemptActivity));
        passwordAttemptActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ThemeUtils.applyTheme(this, prefs);
        this.binding = PasswordAttemptBinding.inflate(getLayoutInflater());
        setContentView(this.binding.getRoot());
        this.binding.timerText.setTypeface(TypefaceHolder.getRegularTypeface());
        this.binding.messageText.setTypeface(TypefaceHolder.getRegularTypeface());
        // The banner width is the screen width divided by 1.1 and truncated. For example, 1080 px
        // gives 981.
        int adWidth = (int) (getResources().getDisplayMetrics().widthPixels / 1.1f);
        AdManager.showBanner(this, this.binding.adContainer, adWidth);
        // Loads the state that LoginPatternActivity saved before redirecting here, including the
        // level and the last update time.
        this.attemptTracker = this.attemptTracker.loadState(this);
        // Time since the lock started, turned into the time left for the lock level.
        long timeLeft = System.currentTimeMillis() - this.attemptTracker.getLastUpdated();
        // The wait depends on the previous level, not the current one. A null level skips the
        // switch and leaves the elapsed time as the value.
        PasswordAttemptTracker.Level lockLevel = this.attemptTracker.getPreviousLevel();
        if (lockLevel != null) {
            switch (lockLevel) {
                case NORMAL:
                    // Example: a 20000 ms wait with 2000 ms already passed leaves 18000 ms. An
                    // unmatched level leaves the elapsed time as the value.
                    timeLeft = 20 * 1000L - timeLeft;
                    break;
                case MEDIUM:
                    timeLeft = 40 * 1000L - timeLeft;
                    break;
                case HIGH:
                    timeLeft = 60 * 1000L - timeLeft;
                    break;
                case VERY_HIGH:
                    timeLeft = 120 * 1000L - timeLeft;
                    break;
                default:
                    break;
            }
        }
        this.binding.recoverButton.setOnClickListener(view -> onRecoveryClick(this, view));
        // The timer runs one second past the computed time and ticks every 1000 ms. For example,
        // 18000 ms left gives a 19000 ms timer.
        this.countDownTimer = new CountDownTimer(timeLeft + 1000, 1000L) {
            @Override
            public void onFinish() {
                // The pattern screen opens in compare mode with the stored pattern, the same way
                // the theme restart does.
                if (SecurityPrefs.isPatternLockEnabled(PasswordAttemptActivity.this)) {
                    Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null,
                            PasswordAttemptActivity.this, LoginPatternActivity.class);
                    intent.putExtra(LockPatternActivity.EXTRA_PATTERN, FileUtils.loadPattern(PasswordAttemptActivity.this));
                    PasswordAttemptActivity.this.startActivity(intent);
                } else {
                    PasswordAttemptActivity.this.startActivity(new Intent(PasswordAttemptActivity.this,
                            LoginActivity.class));
                }
                PasswordAttemptActivity.this.finish();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick shows the milliseconds left, formatted by the tracker.
                binding.timerText.setText(attemptTracker.formatWaitTime(millisUntilFinished));
            }
        }.start();
        // Wait text longer than two characters is labelled minutes, otherwise seconds. For
        // example, a two-character text such as 45 reads as seconds.
        String message = "That's " + this.attemptTracker.getTotalAttempts() + " incorrect entries in a row.\nPlease wait " + this.attemptTracker.getWaitTimeText() + (this.attemptTracker.getWaitTimeText().length() > 2 ? " minutes" : " seconds") + " before you try again.\n(We do this for security purpose.)";
        this.binding.messageText.setText(message);
    }

    /**
     * The countdown runs only while the screen is shown, so it opens no login over the recovery
     * screen or after this screen is gone. Coming back builds the screen again with the time left.
     */
    @Override
    protected void onStop() {
        super.onStop();
        this.countDownTimer.cancel();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // recreate runs onCreate again, which reloads the saved state and starts a new timer
        // instead of resuming the cancelled one.
        recreate();
    }

    /**
     * Overrides the base class's backPressed with an empty body, so that handling does nothing on
     * this screen.
     */
    @Override
    public void backPressed() {
    }
}
