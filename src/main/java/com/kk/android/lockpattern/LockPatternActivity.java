package com.kk.android.lockpattern;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.inno.imagelocker.R;

import java.util.Arrays;

import helpers.AppHelper;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The pattern screen of the app. ACTION_COMPARE_PATTERN matches what is drawn against the
 * EXTRA_PATTERN it was started with and calls patternSuccess or patternFailed; ACTION_CREATE_PATTERN
 * asks for a new pattern twice and returns it as EXTRA_PATTERN with RESULT_OK.
 */
public class LockPatternActivity extends AppCompatActivity {

    public static final String ACTION_CREATE_PATTERN = "com.kk.android.lockpattern.CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = "com.kk.android.lockpattern.COMPARE_PATTERN";
    public static final String EXTRA_PATTERN = "com.kk.android.lockpattern.PATTERN";

    /** The fewest dots a new pattern may join. */
    public static final int MIN_PATTERN_SIZE = 4;

    private LockPatternView patternView;
    private TextView messageView;
    private boolean createMode;
    private char[] pattern;
    private char[] firstPattern;
    private int failedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_pattern_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.lock_pattern_toolbar));

        createMode = ACTION_CREATE_PATTERN.equals(getIntent().getAction());
        pattern = getIntent().getCharArrayExtra(EXTRA_PATTERN);
        messageView = (TextView) findViewById(R.id.lock_pattern_message);
        messageView.setText(createMode ? R.string.lockpattern_create : R.string.lockpattern_draw);
        patternView = (LockPatternView) findViewById(R.id.lock_pattern_view);
        patternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternDetected(char[] drawn) {
                if (createMode) {
                    onPatternCreated(drawn);
                } else if (pattern != null && Arrays.equals(pattern, drawn)) {
                    patternSuccess();
                } else {
                    failedCount++;
                    messageView.setText(R.string.lockpattern_wrong);
                    patternView.setWrong();
                    patternFailed(failedCount);
                }
            }
        });
    }

    private void onPatternCreated(char[] drawn) {
        if (firstPattern == null) {
            if (drawn.length < MIN_PATTERN_SIZE) {
                messageView.setText(R.string.lockpattern_too_short);
                patternView.setWrong();
                return;
            }
            firstPattern = drawn;
            messageView.setText(R.string.lockpattern_confirm);
            patternView.clearPattern();
        } else if (Arrays.equals(firstPattern, drawn)) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, drawn));
            finish();
        } else {
            // A mismatch starts the creation over.
            firstPattern = null;
            messageView.setText(R.string.lockpattern_mismatch);
            patternView.setWrong();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showLoginUI();
        if (!createMode) {
            showBiometricDialog();
        }
    }

    public void setStealthMode(boolean stealthMode) {
        patternView.setInStealthMode(stealthMode);
    }

    /**
     * Starts the intent and hands its result to the callback.
     */
    public void startActivityForResult(Intent intent, final Function1<ActivityResult, ?> callback) {
        AppHelper.startActivityForResult(this, intent, new Function1<ActivityResult, Unit>() {
            @Override
            public Unit invoke(ActivityResult result) {
                callback.invoke(result);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Called when the drawn pattern matches. Returns true when the screen is done.
     */
    public boolean patternSuccess() {
        setResult(RESULT_OK);
        finish();
        return true;
    }

    /**
     * Called on each wrong pattern with the number of wrong patterns drawn on this screen.
     */
    public void patternFailed(int count) {
    }

    /**
     * Called on each resume, so the pattern can be revealed when the screen is ready.
     */
    public void showLoginUI() {
    }

    /**
     * Called on each resume in compare mode, so a fingerprint can stand for the pattern.
     */
    public void showBiometricDialog() {
    }
}
