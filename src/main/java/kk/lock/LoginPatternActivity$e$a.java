package kk.lock;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class LoginPatternActivity$e$a extends Lambda implements Function0 {
    final LoginPatternActivity activity;

    /**
     * Called when the login UI fade-in ends; clears the flag that blocked further showLoginUI
     * runs.
     */
    public final void execute() {
        LoginPatternActivity.setTransitioning(this.activity, false);
    }

    LoginPatternActivity$e$a(LoginPatternActivity loginPatternActivity) {
        super(0);
        this.activity = loginPatternActivity;
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }
}
