/*
 * Checks that the application loads both typefaces when it starts, and that a settings screen
 * opened after theme 3 is stored in the "kk" preferences uses topbar_color3 for its status bar and
 * its primary color.
 */
package app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.inno.imagelocker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.SettingActivity;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    @Test
    public void applicationLoadsFontsAndScreensTakeTheStoredTheme() {
        assertNotNull(TypefaceHolder.getRegularTypeface());
        assertNotNull(TypefaceHolder.getCondensedTypeface());

        Context app = RuntimeEnvironment.getApplication();
        // The theme is committed before the screen is built, because the screen takes its theme
        // when it is created.
        app.getSharedPreferences("kk", 0).edit().putInt("current_theme", 3).commit();
        SettingActivity screen = Robolectric.setupActivity(SettingActivity.class);

        assertEquals(ContextCompat.getColor(app, R.color.topbar_color3), screen.getWindow().getStatusBarColor());
        assertEquals(ContextCompat.getColor(app, R.color.topbar_color3), ThemeUtils.getPrimaryColor(screen));
    }
}
