/*
 * Robolectric tests for the PIN login screen in this package. Keys are pressed on keyContainer by
 * their integer tag. The tests observe the entered digits as child views of passcode_display and
 * the prompt in txtDisplay. The static helpers next, classOf, savePattern, cameraRows and
 * forgetFileProviderRoots come from the kk.lock test. One test shows that the lockout reached here
 * also sends the kk.lock login to its wait screen.
 */
package kk.imagelocker;

import static kk.lock.LoginActivityTest.cameraRows;
import static kk.lock.LoginActivityTest.classOf;
import static kk.lock.LoginActivityTest.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;
import androidx.appcompat.widget.Toolbar;
import app.utils.*;
import com.inno.imagelocker.R;
import java.io.File;
import java.util.Arrays;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import testutil.Settle;

/** The main version's PIN login (kk.imagelocker.LoginActivity), started directly. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;
    private ActivityController<LoginActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted up front so that no test stops at a runtime permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppUtils.checkSdcardReadable(app.getSharedPreferences("kk", 0));
        // Clears FileProvider's static root cache so the camera test builds roots for this test's
        // storage dir.
        kk.lock.LoginActivityTest.forgetFileProviderRoots();
    }

    private LoginActivity open(Intent intent) {
        // The controller is kept so the rotation test can call configurationChange() on the same
        // activity.
        controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        Settle.run();
        return controller.get();
    }

    /**
     * findViewWithTag compares with equals, so each key must carry a boxed Integer tag equal to
     * the int given. Settle.run() runs once, after all the keys.
     */
    private static void press(Activity activity, int... keys) {
        ViewGroup keypad = activity.findViewById(R.id.keyContainer);
        for (int key : keys) {
            keypad.findViewWithTag(key).performClick();
        }
        Settle.run();
    }

    /**
     * Each entered digit appears as one child view, so the child count is the length of the
     * current entry.
     */
    private static int dots(Activity activity) {
        return ((LinearLayout) activity.findViewById(R.id.passcode_display)).getChildCount();
    }

    private static CharSequence status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtDisplay)).getText();
    }

    @Test
    public void newPinIsSetTwiceWithBackspaceAndOk() {
        // No password is stored, so the screen opens in create mode.
        LoginActivity activity = open(new Intent(app, LoginActivity.class));
        assertEquals(activity.getString(R.string.create_password_4_8), status(activity));
        ViewGroup keypad = activity.findViewById(R.id.keyContainer);
        // OK with three digits clears them
        press(activity, 1, 2, 3, 12);
        assertEquals(0, dots(activity));
        // OK shakes from four digits; backspace to three stops it
        press(activity, 1, 2, 3, 4);
        assertNotNull(keypad.findViewWithTag(12).getAnimation());
        press(activity, 10);
        assertEquals(3, dots(activity));
        assertNull(keypad.findViewWithTag(12).getAnimation());
        press(activity, 4, 12);
        // A valid first entry switches the prompt to re-enter. The mismatched 4321 then gives an
        // incorrect toast and a restart from the create prompt, and only two matching 5678 entries
        // store the PIN.
        assertEquals(activity.getString(R.string.re_enter_password), status(activity));
        press(activity, 4, 3, 2, 1, 12);
        assertEquals(activity.getString(R.string.incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.create_password_4_8), status(activity));
        press(activity, 5, 6, 7, 8, 12, 5, 6, 7, 8, 12);
        assertEquals("5678", DatabaseHelper.getPassword(app));
        assertEquals(ImageListHiddenActivity.class, next(activity));
    }

    @Test
    public void rightPinWithBackspaceOpensTheVault() {
        DatabaseHelper.savePassword(app, "2580");
        LoginActivity activity = open(new Intent(app, LoginActivity.class));
        // With a PIN stored, tag 12 after 2,5,9 removes the 9, leaving two dots. Then 8 and 11
        // complete 2580, and the four digits are checked without an OK press.
        press(activity, 2, 5, 9, 12);
        assertEquals(2, dots(activity));
        press(activity, 8, 11);
        assertEquals(ImageListHiddenActivity.class, next(activity));
    }

    @Test
    public void wrongPinsLeadToTheWaitScreenSharedWithTheLaterLogin() {
        DatabaseHelper.savePassword(app, "2580");
        LoginActivity activity = open(new Intent(app, LoginActivity.class));
        // Nine wrong four-digit entries start nothing. The tenth starts the wait screen.
        for (int i = 0; i < 9; i++) {
            press(activity, 1, 1, 1, 1);
        }
        assertNull(next(activity));
        press(activity, 1, 1, 1, 1);
        assertEquals(PasswordAttemptActivity.class, next(activity));
        // A fresh kk.lock login goes straight to its own wait screen, so the lockout state is
        // shared between the two login screens.
        kk.lock.LoginActivity later = Robolectric.buildActivity(kk.lock.LoginActivity.class).setup().get();
        Settle.run();
        assertEquals(kk.lock.PasswordAttemptActivity.class, next(later));
    }

    @Test
    public void cameraKeyAddsAPhotoToTheCameraAlbum() {
        DatabaseHelper.savePassword(app, "2580");
        LoginActivity activity = open(new Intent(app, LoginActivity.class));
        // With nothing entered, tag 10 opens the camera instead of deleting a digit.
        press(activity, 10);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output file already exists in appDir before the camera returns, named by the uri's
        // last segment.
        assertTrue(new File(AppUtils.appDir, uri.getLastPathSegment()).exists());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.successfully_saved), ShadowToast.getTextOfLatestToast());
        // Digits are stripped from the names. The empty name is the Camera album row and ".jpg" is
        // the one photo.
        assertEquals(Arrays.asList("", ".jpg"), cameraRows(app));
    }

    @Test
    public void menuAndRotation() throws Exception {
        DatabaseHelper.savePassword(app, "2580");
        kk.lock.LoginActivityTest.savePattern("1235");
        // The pattern menu item is expected to show when a pattern is saved and the intent carries
        // fromPatternLock.
        LoginActivity activity = open(new Intent(app, LoginActivity.class).putExtra("fromPatternLock", true));
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_pattern_lock).isVisible());
        // No recovery address is stored, so the forget item shows the not-registered dialog.
        shadowOf(activity).clickMenuItem(R.id.action_forget_bin);
        assertEquals(activity.getString(R.string.sorry_you_are_not_register_mailid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(InfoActivity.class, next(activity));
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.action_theme);
        Intent theme = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With reloadPending set, an OK theme result restarts LoginActivity.
        AppUtils.reloadPending = true;
        shadowOf(activity).receiveResult(theme, Activity.RESULT_OK, null);
        assertEquals(LoginActivity.class, next(activity));
        shadowOf(activity).clickMenuItem(R.id.action_pattern_lock);
        Intent pattern = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginPatternActivity.class, classOf(pattern));
        // The saved pattern is passed on as a char array, which is read back here as a String.
        assertEquals("1235", new String(pattern.getCharArrayExtra(LoginPatternActivity.EXTRA_PATTERN)));

        // The landscape qualifier plus configurationChange() recreate the activity, so the views
        // are looked up again through controller.get().
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        LinearLayout full = controller.get().findViewById(R.id.full_container);
        assertEquals(LinearLayout.HORIZONTAL, full.getOrientation());
        // In landscape the container is horizontal and the keypad still has twelve keys.
        assertEquals(12, ((ViewGroup) controller.get().findViewById(R.id.keyContainer)).getChildCount());
    }
}
