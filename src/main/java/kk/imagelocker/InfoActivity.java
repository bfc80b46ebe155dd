/*
 * Shows the app's about screen with the installed version filled into the version label. The
 * action bar's home item closes the screen.
 */
package kk.imagelocker;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.inno.imagelocker.R;

import app.utils.ThemeUtils;
import kk.common.AppActions;

/**
 * About screen: the app's icon, name, version and what it does.
 */
public class InfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this, prefs);
        setContentView(R.layout.info_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupActionBar(getSupportActionBar());

        // Stays empty when the package lookup fails, so the label is still set, just without a
        // version number.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.info_version)).setText(getString(R.string.version_label, version));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // navigateUp only finishes this activity, which returns to whatever screen opened it.
            AppActions.navigateUp(this);
            return true;
        }
        // Items other than home fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
