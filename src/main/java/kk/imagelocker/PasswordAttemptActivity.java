/*
 * Shows a countdown that the user must wait out after too many wrong entries, then sends them back
 * to a login screen. It reads the saved PasswordAttemptTracker, turns the time since the last
 * update and the previous level into the remaining wait, and shows the wait and the number of
 * failures. When the timer ends it opens the pattern lock or the number login, chosen by the
 * "locktype" preference, and finishes.
 */
package kk.imagelocker;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.inno.imagelocker.R;

import app.utils.AdManager;
import app.utils.FileUtils;
import app.utils.PasswordAttemptTracker;
import app.utils.ThemeUtils;
import app.utils.TypefaceHolder;

public class PasswordAttemptActivity extends BaseActivity {

	private TextView timerText, messageText;
	private LinearLayout adContainer;
	private PasswordAttemptTracker attemptTracker = new PasswordAttemptTracker();
	private CountDownTimer timer;

	/**
	 * Left empty so the back button cannot be used to leave the wait.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this, prefs);
		setContentView(R.layout.password_attempt_activity);

		timerText = (TextView) findViewById(R.id.text_timer);
		messageText = (TextView) findViewById(R.id.text_msg);
		adContainer = (LinearLayout) findViewById(R.id.adContainer);

		timerText.setTypeface(TypefaceHolder.getCondensedTypeface());
		messageText.setTypeface(TypefaceHolder.getCondensedTypeface());

		// Show native ad
		AdManager.loadNativeAd(adContainer, this);

		// Get the last updated time, and calculate the counter time
		attemptTracker = attemptTracker.loadState(this);
		// Elapsed time since the last update is subtracted from the level's full wait. Example: at
		// MEDIUM, with 15000 ms elapsed, the countdown runs 40000 - 15000 = 25000 ms. At any other
		// level the elapsed time itself is used as the countdown.
		long timerLength = System.currentTimeMillis() - attemptTracker.getLastUpdated();
		if (attemptTracker.getPreviousLevel() == PasswordAttemptTracker.Level.NORMAL) {
			timerLength = 20 * 1000 - timerLength;
		} else if (attemptTracker.getPreviousLevel() == PasswordAttemptTracker.Level.MEDIUM) {
			timerLength = 40 * 1000 - timerLength;
		} else if (attemptTracker.getPreviousLevel() == PasswordAttemptTracker.Level.HIGH) {
			timerLength = 60 * 1000 - timerLength;
		} else if (attemptTracker.getPreviousLevel() == PasswordAttemptTracker.Level.VERY_HIGH) {
			timerLength = 120 * 1000 - timerLength;
		}

		timer = new CountDownTimer(timerLength, 1000) {

			@Override
			public void onTick(long timeRemaining) {
				// Fires about once a second with the milliseconds left, which the tracker formats
				// for display.
				timerText.setText(attemptTracker.formatWaitTime(timeRemaining));
			}

			@Override
			public void onFinish() {
				// The pattern lock is used only when "locktype" equals the "enable" string; a
				// missing value falls back to "disable", which leads to the number login.
				if (prefs.getString("locktype", getString(R.string.disable))
						.equals(getString(R.string.enable))) {
					char[] pattern = FileUtils.loadPattern(PasswordAttemptActivity.this);
					Intent intent = new Intent(LoginPatternActivity.ACTION_COMPARE_PATTERN, null,
							PasswordAttemptActivity.this, LoginPatternActivity.class);
					intent.putExtra(LoginPatternActivity.EXTRA_PATTERN, pattern);
					startActivityForResult(intent, 0);
				} else {
					Intent passwordIntent = new Intent(PasswordAttemptActivity.this, LoginActivity.class);
					startActivity(passwordIntent);
				}
				finish();
			}
		};
		timer.start();

		// A wait text longer than two characters is worded in minutes, otherwise in seconds.
		String text = "That's " + attemptTracker.getTotalAttempts() + " incorrect entries in a row.\n" +
				"Please wait " + attemptTracker.getWaitTimeText() + (attemptTracker.getWaitTimeText().length() > 2 ? " minutes" : " seconds") +
				" before you try again.\n(We do this for security purpose.)";
		messageText.setText(text);
	}

	/**
	 * A screen that is gone (rotated or closed) stops its countdown, so it opens no login later.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

}
