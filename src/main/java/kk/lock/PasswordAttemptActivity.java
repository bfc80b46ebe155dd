package kk.lock;

import activities.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.RelativeLayout;

import com.kk.android.lockpattern.LockPatternActivity;

import databinding.PasswordAttemptBinding;

import helpers.AppHelper;

import kotlin.jvm.internal.Intrinsics;

import security.LockHelper;
import security.PasswordStore;
import security.SecurityPrefs;

import support.AdManager;
import support.FontManager;

/**
 * Wait screen shown after too many failed attempts. It counts down the lock time, then returns to
 * the pattern screen or the password login.
 */
public final class PasswordAttemptActivity extends BaseActivity {
    private AttemptTracker attemptTracker;
    private PasswordAttemptBinding binding;

    public PasswordAttemptActivity() {
        this.attemptTracker = new AttemptTracker();
    }

    // Accessors used by the countdown timer below.
    public static final PasswordAttemptBinding getBinding(PasswordAttemptActivity activity) {
        return activity.binding;
    }

    public static final AttemptTracker getAttemptTracker(PasswordAttemptActivity activity) {
        return activity.attemptTracker;
    }

    private static final void onRecoveryClick(PasswordAttemptActivity passwordAttemptActivity, View clickedView) {
        Intrinsics.checkNotNullParameter(passwordAttemptActivity, "this$0");
        // With no recovery email stored, an info dialog is shown instead of the recovery screen.
        if (SecurityPrefs.getRecoveryEmail(passwordAttemptActivity).length() == 0) {
            String title = passwordAttemptActivity.getString(2131886080);
            Intrinsics.checkNotNullExpressionValue(title, "getString(R.string.Info)");
            String message = passwordAttemptActivity.getString(2131886444);
            Intrinsics.checkNotNullExpressionValue(message, "getString(R.string.sorry…_are_not_register_mailid)");
            AppHelper.showInfoDialog(passwordAttemptActivity, title, message);
            return;
        }
        passwordAttemptActivity.setRelockEnabled(false);
        Intent intent = new Intent(passwordAttemptActivity, PasswordRecoverySendActivity.class);
        intent.putExtra("password", PasswordStore.INSTANCE.getPassword());
        passwordAttemptActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        PasswordAttemptBinding inflated = PasswordAttemptBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflated, "inflate(layoutInflater)");
        this.binding = inflated;
        if (inflated == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            inflated = null;
        }
        setContentView(inflated.getRoot());
        PasswordAttemptBinding timerBinding = this.binding;
        PasswordAttemptBinding checkedBinding = null;
        if (timerBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            timerBinding = null;
        }
        FontManager fontManager = FontManager.INSTANCE;
        timerBinding.timerText.setTypeface(fontManager.getTypeface());
        PasswordAttemptBinding messageBinding = this.binding;
        if (messageBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            messageBinding = null;
        }
        messageBinding.messageText.setTypeface(fontManager.getTypeface());
        // Example: a 1080 px wide screen gives a banner width of 1080 / 1.1 = 981 px after
        // truncation.
        int adWidth = (int) (((float) getResources().getDisplayMetrics().widthPixels) / 1.1f);
        AdManager adManager = AdManager.INSTANCE;
        PasswordAttemptBinding adBinding = this.binding;
        if (adBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            adBinding = null;
        }
        RelativeLayout adContainer = adBinding.adContainer;
        Intrinsics.checkNotNullExpressionValue(adContainer, "binding.adContainer");
        adManager.showBanner(this, adContainer, adWidth);
        this.attemptTracker = this.attemptTracker.load(this);
        // Time since the lock started, turned into the time left for the lock level.
        long timeLeft = System.currentTimeMillis() - this.attemptTracker.getLockTime();
        AttemptTracker.LockLevel lockLevel = this.attemptTracker.getLockoutLevel();
        if (lockLevel != null) {
            switch (lockLevel) {
                case NORMAL:
                    // Example: a 30000 ms wait with 12000 ms already passed leaves 18000 ms. An
                    // unmatched level leaves the elapsed time as the value.
                    timeLeft = ((long) this.attemptTracker.getNormalWait()) - timeLeft;
                    break;
                case MEDIUM:
                    timeLeft = ((long) this.attemptTracker.getMediumWait()) - timeLeft;
                    break;
                case HIGH:
                    timeLeft = ((long) this.attemptTracker.getHighWait()) - timeLeft;
                    break;
                case VERY_HIGH:
                    timeLeft = ((long) this.attemptTracker.getVeryHighWait()) - timeLeft;
                    break;
                default:
                    break;
            }
        }
        PasswordAttemptBinding listenerBinding = this.binding;
        if (listenerBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            checkedBinding = listenerBinding;
        }
        PasswordAttemptActivity activity = this;
        checkedBinding.recoverButton.setOnClickListener(view -> onRecoveryClick(activity, view));
        // With 18000 ms left, the timer runs 19000 ms and ticks each second. A total of 0 or less
        // makes CountDownTimer call onFinish at once.
        new CountDownTimer(timeLeft + 1000, 1000L) {
            @Override
            public void onFinish() {
                // With pattern lock on, the pattern screen gets the saved pattern to compare
                // against; otherwise the password login opens. This screen finishes either way.
                if (SecurityPrefs.isPatternLockEnabled(PasswordAttemptActivity.this)) {
                    Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null,
                            PasswordAttemptActivity.this, LoginPatternActivity.class);
                    Context context = PasswordAttemptActivity.this;
                    intent.putExtra(LockPatternActivity.EXTRA_PATTERN, LockHelper.getSavedPattern(context));
                    context.startActivity(intent);
                } else {
                    PasswordAttemptActivity.this.startActivity(new Intent(PasswordAttemptActivity.this,
                            LoginActivity.class));
                }
                PasswordAttemptActivity.this.finish();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                PasswordAttemptBinding tickBinding = PasswordAttemptActivity.getBinding(PasswordAttemptActivity.this);
                if (tickBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    tickBinding = null;
                }
                tickBinding.timerText.setText(PasswordAttemptActivity.getAttemptTracker(PasswordAttemptActivity.this).formatRemaining(millisUntilFinished));
            }
        }.start();
        // A wait text of up to 2 characters reads as seconds; a longer one reads as minutes.
        String str = "That's " + this.attemptTracker.getIncorrectEntries() + " incorrect entries in a row.\nPlease wait " + this.attemptTracker.getWaitText() + (this.attemptTracker.getWaitText().length() > 2 ? " minutes" : " seconds") + " before you try again.\n(We do this for security purpose.)";
        PasswordAttemptBinding textBinding = this.binding;
        if (textBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            checkedBinding = textBinding;
        }
        checkedBinding.messageText.setText(str);
    }

    /**
     * Empty body, so this call takes no action here and the wait stays on screen.
     */
    @Override
    public void backPressed() {
    }
}
