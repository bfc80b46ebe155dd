/*
 * Shows the settings list and opens the chosen row in IndividualSettingActivity, passing its title
 * and its SettingType. The row position picks the type by enum order, so the setting_titles array
 * must list its titles in the same order as the SettingType constants. When a child screen
 * returns, the reload flag decides whether this screen recreates itself to show a new theme.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.inno.imagelocker.R;

import app.utils.AppUtils;
import app.utils.ThemeUtils;
import kk.imagelocker.BaseActivity;

/**
 * Lists the settings the app reads; each opens in IndividualSettingActivity.
 */
public class SettingActivity extends BaseActivity {

    /**
     * Constant order is list order: row i opens values()[i], so there are exactly seven settings
     * rows to match.
     */
    public enum SettingType { THEME, BREAK_ALERT, LOCK_TYPE, FINGERPRINT, FACEDOWN, SLIDESHOW, STEALTH }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this, prefs);
        setContentView(R.layout.setting_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        setupActionBar(getSupportActionBar());
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);

        final String[] titles = getResources().getStringArray(R.array.setting_titles);
        ListView list = (ListView) findViewById(R.id.settings_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SettingActivity.this, IndividualSettingActivity.class);
                intent.putExtra("title", titles[position]);
                // Enum constants are Serializable, so the type travels as a serializable extra and
                // is read back with getSerializableExtra.
                intent.putExtra("type", SettingType.values()[position]);
                // Started for a result so that onActivityResult runs on return; request code 0 is
                // never checked.
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new theme shows here at once; the flag stays for the screen that opened settings.
        if (AppUtils.reloadPending) {
            // recreate runs onCreate again, which applies the newly saved theme.
            recreate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
