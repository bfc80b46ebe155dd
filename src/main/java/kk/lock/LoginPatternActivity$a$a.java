package kk.lock;

import android.os.Environment;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import helpers.AppHelper;

import kotlin.jvm.internal.Lambda;

/**
 * Runs on return from the all-files access request. Access is checked again there, since the user
 * may come back without granting it.
 */
final class LoginPatternActivity$a$a extends Lambda implements Function0 {
    final LoginPatternActivity activity;

    // Continues the unlock when all-files access was granted, otherwise shows a notice.
    public final void execute() {
        if (Environment.isExternalStorageManager()) {
            this.activity.patternSuccess();
            return;
        }
        LoginPatternActivity loginPatternActivity = this.activity;
        AppHelper.showToast(loginPatternActivity, 2131886470);
    }

    LoginPatternActivity$a$a(LoginPatternActivity loginPatternActivity) {
        super(0);
        this.activity = loginPatternActivity;
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }
}
