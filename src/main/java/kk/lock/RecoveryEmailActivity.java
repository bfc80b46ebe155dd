package kk.lock;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.inno.imagelocker.R;

import app.utils.ThemeUtils;
import helpers.AppHelper;
import kk.imagelocker.BaseActivity;
import kk.imagelocker.ImageListHiddenActivity;
import security.SecurityPrefs;

/**
 * Asks for the address that a forgotten PIN is sent to, stores it as "recovery_mail" and goes on to
 * the vault (back to it, when the vault opened this screen). An empty address is refused.
 */
public class RecoveryEmailActivity extends BaseActivity {

    private EditText emailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this, prefs);
        setContentView(R.layout.recovery_email_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.recovery_email_title);

        emailText = (EditText) findViewById(R.id.recovery_email);
        emailText.setText(SecurityPrefs.getRecoveryEmail(this));
        findViewById(R.id.save_button).setOnClickListener(v -> saveEmail());
    }

    private void saveEmail() {
        String email = emailText.getText().toString().trim();
        if (email.isEmpty()) {
            AppHelper.showToast(this, R.string.recovery_email_empty);
            return;
        }
        SecurityPrefs.setRecoveryEmail(this, email);
        Intent intent = new Intent(this, ImageListHiddenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
