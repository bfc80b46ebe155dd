/*
 * Builds one settings screen in code inside the container layout, choosing its widgets by the
 * SettingType extra that SettingActivity puts in the intent. Most settings are check boxes or
 * number choices written straight to prefs on each click. The lock-type screen saves the pattern
 * type only after LockPatternActivity returns a pattern, through onActivityResult. The theme
 * screen stores the theme, sets AppUtils.reloadPending and returns RESULT_OK so the list screen
 * can restart. The break-alert screen also resets the new-intruder counter and lists the saved
 * intruder photos.
 */
package app.settings;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.inno.imagelocker.R;
import com.kk.android.lockpattern.LockPatternActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import app.utils.AppUtils;
import app.utils.FileUtils;
import app.utils.ThemeUtils;
import kk.imagelocker.BaseActivity;
import kk.imagelocker.ImageListHiddenActivity;
import security.SecurityPrefs;

/**
 * One setting, chosen by the "type" extra (SettingActivity.SettingType), under the "title" extra.
 */
public class IndividualSettingActivity extends BaseActivity {

    /**
     * Request code for the pattern-creation screen; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int REQUEST_CREATE_PATTERN = 1;

    /**
     * All views are added here, in the order the show and add methods are called.
     */
    private LinearLayout container;
    /**
     * Kept so onActivityResult can put the check back on PIN; it is set only on the lock-type
     * screen, the only one that starts pattern creation.
     */
    private RadioButton pinButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this, prefs);
        setContentView(R.layout.individual_setting_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        setupActionBar(getSupportActionBar());
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        container = (LinearLayout) findViewById(R.id.setting_container);

        // Switching on a missing extra throws a NullPointerException, so the activity must be
        // started with "type" set, as SettingActivity does.
        switch ((SettingActivity.SettingType) getIntent().getSerializableExtra("type")) {
            case THEME:
                showThemes();
                break;
            case BREAK_ALERT:
                // Each time this screen opens, the count of new intruder photos goes back to 0.
                prefs.edit().putInt("new_intruder_count", 0).commit();
                // Intruder photos default to on, while the other switches on these screens default
                // to off.
                addSwitch(getString(R.string.take_intruder_photo), "intruder_selfie", true);
                addChoice(getString(R.string.intruder_after), R.array.intruder_tries, "intruder_noof_times");
                showIntruderPhotos();
                break;
            case LOCK_TYPE:
                showLockTypes();
                break;
            case FINGERPRINT:
                addSwitch(getString(R.string.enable_setting), "finger_lock", false);
                break;
            case FACEDOWN:
                addSwitch(getString(R.string.enable_setting), "facedown_lock", false);
                break;
            case SLIDESHOW:
                addChoice(getString(R.string.slideshow_seconds), R.array.slideshow_intervals, "slideshow");
                break;
            case STEALTH:
                addSwitch(getString(R.string.enable_setting), SecurityPrefs.KEY_STEALTH_MODE, false);
                break;
        }
    }

    /**
     * Ten buttons in the themes' colours, the current one marked. A choice is stored and raises
     * the restart flag for the screen that opened the settings.
     */
    private void showThemes() {
        int current = ThemeUtils.getCurrentTheme(this, prefs);
        // Theme numbers run from 1 to 10; only the button whose number equals current gets the
        // mark text.
        for (int theme = 1; theme <= 10; theme++) {
            Button button = new Button(this);
            button.setBackgroundResource(ThemeUtils.getThemeColorResource(theme));
            button.setText(theme == current ? getString(R.string.current_theme_mark) : "");
            // A final copy of the loop variable, since the anonymous listener can only capture an
            // effectively final value.
            final int chosen = theme;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThemeUtils.saveTheme(IndividualSettingActivity.this, prefs, chosen);
                    // Set before finish, so SettingActivity.onActivityResult sees it and recreates
                    // itself with the new theme.
                    AppUtils.reloadPending = true;
                    setResult(RESULT_OK);
                    finish();
                }
            });
            container.addView(button);
        }
    }

    private void showLockTypes() {
        RadioGroup group = new RadioGroup(this);
        pinButton = new RadioButton(this);
        pinButton.setText(R.string.pin_lock);
        RadioButton patternButton = new RadioButton(this);
        patternButton.setText(R.string.pattern_lock);
        group.addView(pinButton);
        group.addView(patternButton);
        container.addView(group);
        (SecurityPrefs.isPatternLockEnabled(this) ? patternButton : pinButton).setChecked(true);
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PIN is saved at once on click.
                saveLockType(false);
            }
        });
        patternButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved on click; the type switches to pattern only after a pattern is
                // created and stored, in onActivityResult.
                startActivityForResult(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null,
                        IndividualSettingActivity.this, LockPatternActivity.class), REQUEST_CREATE_PATTERN);
            }
        });
    }

    /**
     * Both stores of the lock type: "locktype", which kk.imagelocker's wait screen reads, and the one
     * the app's start reads.
     */
    private void saveLockType(boolean pattern) {
        // commit writes synchronously, so the value is on disk before another screen reads it.
        prefs.edit().putString("locktype", getString(pattern ? R.string.key_patternlock : R.string.key_pinlock)).commit();
        SecurityPrefs.setLockType(this, pattern ? "pattern_lock" : "pin_lock");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CREATE_PATTERN) {
            return;
        }
        // Order matters: the pattern file is saved first, and the lock type switches to pattern
        // only if that succeeds, so this path never selects pattern without a saved pattern.
        if (resultCode == RESULT_OK && data != null
                && FileUtils.savePattern(data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN), this)) {
            saveLockType(true);
        } else if (!SecurityPrefs.isPatternLockEnabled(this)) {
            // On a cancelled or unsaved pattern, the radio returns to PIN unless pattern was
            // already the stored type, so the screen matches what is stored.
            pinButton.setChecked(true);
        }
    }

    private void addSwitch(String label, final String key, boolean defaultValue) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(prefs.getBoolean(key, defaultValue));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once under the given key.
                prefs.edit().putBoolean(key, isChecked).commit();
                // The open vault watches the sensor only while the face-down lock is on.
                ImageListHiddenActivity vault = ImageListHiddenActivity.getInstance();
                // Only the face-down key has a live effect on an open vault; for any other key
                // just the pref changes.
                if ("facedown_lock".equals(key) && vault != null) {
                    if (isChecked) {
                        vault.registerFaceDownLock();
                    } else {
                        vault.unregisterFaceDownLock();
                    }
                }
            }
        });
        container.addView(box);
    }

    /**
     * A choice among numbers; the stored value is the number less 2, as its readers add 2.
     */
    private void addChoice(String label, int arrayId, final String key) {
        TextView text = new TextView(this);
        text.setText(label);
        container.addView(text);
        RadioGroup group = new RadioGroup(this);
        // An unset key reads 0, which matches the entry "2".
        int stored = prefs.getInt(key, 0);
        for (String entry : getResources().getStringArray(arrayId)) {
            RadioButton button = new RadioButton(this);
            button.setText(entry);
            // Entries must be integers, or parseInt throws. For example, entry "5" stores 3, and a
            // stored 3 checks "5" on the next visit.
            final int value = Integer.parseInt(entry) - 2;
            group.addView(button);
            // If no entry matches the stored value, no button starts checked.
            button.setChecked(value == stored);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a click stores a value; the initial setChecked above writes nothing.
                    prefs.edit().putInt(key, value).commit();
                }
            });
        }
        container.addView(group);
    }

    /**
     * The intruder photos, newest first.
     */
    private void showIntruderPhotos() {
        // listFiles returns null when the folder does not exist yet, for example before the first
        // intruder photo is saved; then no photo is shown.
        File[] photos = new File(AppUtils.appDir, "intruder").listFiles();
        if (photos == null) {
            return;
        }
        // Sorted by modification time, descending, so a photo modified at 2000 ms comes before one
        // at 1000 ms.
        Arrays.sort(photos, Collections.reverseOrder((a, b) -> Long.compare(a.lastModified(), b.lastModified())));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height, 1/16 of the pixels, because every photo is
        // loaded at once.
        options.inSampleSize = 4;
        for (File photo : photos) {
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            // decodeFile returns null for a file it cannot decode, which leaves that view empty.
            image.setImageBitmap(BitmapFactory.decodeFile(photo.getPath(), options));
            image.setContentDescription(photo.getName());
            container.addView(image);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen and returns to the list.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
