/*
 * Opens the user's mail app on a draft addressed to the stored recovery address, with a fixed
 * subject and a body that includes the "password" extra. If no app can take the draft, a toast
 * says so. The screen finishes straight away in both cases, so the user never sees it.
 */
package kk.lock;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.inno.imagelocker.R;

import helpers.AppHelper;
import kk.imagelocker.BaseActivity;
import security.SecurityPrefs;

/**
 * Hands a message with the passcode (extra "password"), addressed to the stored recovery address,
 * to the device's mail app, and closes.
 */
public class PasswordRecoverySendActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = SecurityPrefs.getRecoveryEmail(this);
        // The address goes both into the mailto URI and into EXTRA_EMAIL as a one-entry array.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        mail.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recovery_mail_subject));
        mail.putExtra(Intent.EXTRA_TEXT, getString(R.string.recovery_mail_text, getIntent().getStringExtra("password")));
        try {
            startActivity(mail);
        } catch (ActivityNotFoundException e) {
            AppHelper.showToast(this, R.string.no_mail_app);
        }
        // Runs whether or not a mail app was found, so this screen never stays on top.
        finish();
    }
}
