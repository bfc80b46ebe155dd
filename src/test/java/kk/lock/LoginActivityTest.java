/*
 * Robolectric tests for the PIN login screen in kk.lock. Keys are pressed through the activity's
 * view binding, either alone or followed by the setup button. The tests cover first-time PIN
 * setup, unlocking by PIN or fingerprint, lockout with an intruder photo, the camera key, password
 * recovery by mail and the toolbar menu. The public static helpers are also used by the
 * kk.imagelocker tests: next and classOf turn started intents into classes, savePattern writes a
 * pattern file, cameraRows reads the Camera album, and forgetFileProviderRoots resets FileProvider
 * between tests.
 */
package kk.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.provider.MediaStore;
import app.settings.*;
import app.utils.*;
import com.inno.imagelocker.R;
import com.kk.android.lockpattern.LockPatternActivity;
import androidx.core.content.FileProvider;
import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import kk.imagelocker.ImageListHiddenActivity;
import kk.imagelocker.InfoActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import security.SecurityPrefs;
import testutil.Settle;

/** The later PIN login (kk.lock.LoginActivity), the app's start screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;
    private ActivityController<LoginActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The primary external dir is added first so the storage check and the camera's output
        // file have somewhere to go.
        ShadowEnvironment.addExternalDir("primary");
        // MANAGE_EXTERNAL_STORAGE and CAMERA are granted so the camera key can start a capture
        // without a permission request, except in the test that denies CAMERA.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        AppUtils.checkSdcardReadable(app.getSharedPreferences("kk", 0));
        forgetFileProviderRoots();
    }

    /** FileProvider keeps the roots of the first test's temp storage dir in a static map. */
    public static void forgetFileProviderRoots() {
        try {
            // sCache is a private static field, so it is read by reflection, and clearing its map
            // makes FileProvider rebuild its roots for the current test.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, so the test fails instead of going
            // on with stale roots.
            throw new AssertionError(e);
        }
    }

    private LoginActivity open(Intent intent) {
        // The controller is kept so the lockout test can stop and destroy this instance before
        // opening a new one.
        controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        Settle.run();
        return controller.get();
    }

    /**
     * The password and recovery address are stored before the screen is built, so it opens in
     * unlock mode. An empty address leaves recovery unavailable.
     */
    private LoginActivity open(String pin, String mail) {
        DatabaseHelper.savePassword(app, pin);
        SecurityPrefs.setRecoveryEmail(app, mail);
        return open(new Intent(app, LoginActivity.class));
    }

    /**
     * Keys are found by boxed Integer tag in the bound keypad, and the looper settles once after
     * all of them.
     */
    private static void press(LoginActivity activity, int... keys) {
        for (int key : keys) {
            activity.binding.keypad.findViewWithTag(key).performClick();
        }
        Settle.run();
    }

    /**
     * Used in setup mode, where an entry is submitted with the setup button and not by the keypad.
     */
    private static void setup(LoginActivity activity, int... keys) {
        press(activity, keys);
        activity.binding.setupButton.performClick();
        Settle.run();
    }

    /**
     * Pops the next started intent, so each call consumes one. Returns null when nothing was
     * started.
     */
    public static Class<?> next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : classOf(intent);
    }

    /**
     * Needs an intent with an explicit component. A class name that cannot be loaded becomes an
     * AssertionError.
     */
    public static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes the pattern as a serialized char array to the file "pattern" in the app's files dir,
     * where the login screens look for a saved pattern.
     */
    public static void savePattern(String pattern) throws Exception {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "pattern")));
        out.writeObject(pattern.toCharArray());
        out.close();
    }

    @Test
    public void firstPinIsSetTwiceThenRecoveryEmailAsked() {
        LoginActivity activity = open(new Intent(app, LoginActivity.class));
        // Three digits are too short, so the entry is cleared. A four-digit entry moves on to the
        // re-enter prompt.
        setup(activity, 1, 2, 3);
        assertEquals(0, activity.binding.passcodeDisplay.getChildCount());
        setup(activity, 1, 2, 3, 4);
        assertEquals(activity.getString(R.string.re_enter_new_passcode), activity.binding.statusText.getText());
        // A mismatched second entry shows an incorrect toast, returns to the first prompt and
        // stores nothing.
        setup(activity, 4, 3, 2, 1);
        assertEquals(activity.getString(R.string.incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.enter_new_passcode), activity.binding.statusText.getText());
        assertNull(DatabaseHelper.getPassword(app));
        // Five digits are accepted twice in a row, so PINs longer than four digits can be set. The
        // recovery email screen follows.
        setup(activity, 5, 6, 7, 8, 9);
        setup(activity, 5, 6, 7, 8, 9);
        assertEquals("56789", DatabaseHelper.getPassword(app));
        assertEquals(RecoveryEmailActivity.class, next(activity));
    }

    @Test
    public void rightPinOpensTheVault() {
        LoginActivity activity = open("2580", "me@example.com");
        // 11 supplies the final 0 of 2580, and the full entry is checked without an OK press.
        press(activity, 2, 5, 8, 11);
        assertEquals(ImageListHiddenActivity.class, next(activity));
    }

    @Test
    public void wrongPinsLeadToTheWaitScreenAndIntruderPhoto() {
        // Sets the allowed wrong attempts before a photo to 2.
        app.getSharedPreferences("kk", 0).edit().putInt("intruder_noof_times", 2).commit();
        LoginActivity activity = open("2580", "me@example.com");
        File intruderDir = new File(AppUtils.appDir, "intruder");
        for (int i = 1; i <= 9; i++) {
            if (i == 3) { // a new start keeps the count
                // The screen is torn down and rebuilt at the third attempt, so the failure count
                // must be stored outside the activity.
                controller.pause().stop().destroy();
                activity = open(new Intent(app, LoginActivity.class));
            }
            press(activity, 1, 1, 1, 1);
            assertEquals(activity.getString(R.string.wrong_passcode), activity.binding.statusText.getText());
            assertNull(next(activity));
            // one photo, at the failure after allowed attempts + 1
            assertEquals(i < 4 ? 0 : 1, intruderDir.exists() ? intruderDir.list().length : 0);
        }
        // The intruder counter records one photo event in total.
        assertEquals(1, SecurityPrefs.getIntruderCount(app));
        press(activity, 1, 1, 1, 1);
        // The tenth wrong entry starts the wait screen.
        Intent wait = shadowOf(activity).getNextStartedActivity();
        assertEquals(PasswordAttemptActivity.class, classOf(wait));
        // While the lockout lasts, a freshly opened login goes straight to the wait screen.
        assertEquals(PasswordAttemptActivity.class, next(open(new Intent(app, LoginActivity.class))));
        // The wait screen is built from the same intent, and two settles take its countdown to the
        // end, after which it returns to the login.
        Activity waiting = Robolectric.buildActivity(PasswordAttemptActivity.class, wait).setup().get();
        Settle.run();
        Settle.run();
        assertEquals(LoginActivity.class, next(waiting));
    }

    @Test
    public void cameraKeyAddsPhotosToTheCameraAlbum() {
        LoginActivity activity = open("2580", "me@example.com");
        for (int i = 0; i < 2; i++) {
            // Each press of 10 with an empty entry creates an output file in appDir and starts a
            // capture. A RESULT_OK result then adds a Camera row.
            press(activity, 10);
            Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
            Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The output uri has the app's FileProvider authority, which is why the cached roots
            // are cleared in setUp.
            assertEquals("com.inno.imagelocker", uri.getAuthority());
            assertTrue(new File(AppUtils.appDir, uri.getLastPathSegment()).exists());
            shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        }
        // Two captures give one album row with an empty name and two photo rows.
        assertEquals(Arrays.asList("", ".jpg", ".jpg"), cameraRows(app));
    }

    @Test
    public void cameraKeyBeforeAndroid11NeedsTheCameraGrantedInTheJointRequest() {
        LoginActivity activity = open("2580", "me@example.com");
        // SDK_INT is set after the screen opens, so only the camera key's permission path sees the
        // older API level.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 28); // storage and camera asked at run time
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        press(activity, 10);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Storage and camera are asked for together, with CAMERA third in the request.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[2]);
        // Consumes the intent for the system permission screen, so the later null check sees only
        // a capture.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission screen
        // Storage is granted but the camera is denied, so no capture is started and a toast
        // explains why.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        Settle.run();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Permission required to use camera", ShadowToast.getTextOfLatestToast());
    }

    /** "Camera" rows' filenames without digits */
    public static List<String> cameraRows(Context context) {
        List<String> names = new ArrayList<>();
        Cursor c = new DatabaseHelper(context).openHelper.getReadableDatabase()
                .rawQuery("select filename from lockedfiles where filepath = 'Camera' order by filename", null);
        while (c.moveToNext()) {
            names.add(c.getString(0).replaceAll("[0-9]", ""));
        }
        c.close();
        return names;
    }

    @Test
    public void fingerprintUnlocks() {
        // The finger_lock preference and a shadow sensor with hardware and one enrolled
        // fingerprint let the screen start listening. A successful scan then opens the vault.
        app.getSharedPreferences("kk", 0).edit().putBoolean("finger_lock", true).commit();
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        LoginActivity activity = open("2580", "me@example.com");
        sensor.authenticationSucceeds();
        Settle.run();
        assertEquals(ImageListHiddenActivity.class, next(activity));
    }

    @Test
    public void recoveryNeedsAStoredAddress() {
        // With an empty recovery address, the recovery menu item only shows the not-registered
        // dialog and starts nothing.
        LoginActivity activity = open("2580", "");
        shadowOf(activity).clickMenuItem(R.id.menu_recovery);
        assertEquals(activity.getString(R.string.sorry_you_are_not_register_mailid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(next(activity));
        SecurityPrefs.setRecoveryEmail(app, "me@example.com");
        // Once an address is stored, the recovery button starts the sender with the stored PIN as
        // the "password" extra.
        activity.binding.recoveryButton.performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("2580", send.getStringExtra("password"));
        // The sender builds an ACTION_SENDTO mail to the stored address, with the PIN in the text.
        Activity sender = Robolectric.buildActivity(PasswordRecoverySendActivity.class, send).setup().get();
        Intent mail = shadowOf(sender).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("me@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("2580"));
    }

    @Test
    public void menuOpensInfoShareThemeAndPattern() throws Exception {
        LoginActivity activity = open("2580", "me@example.com");
        // Without fromPatternLock the pattern item stays hidden.
        assertFalse(activity.binding.toolbar.getMenu().findItem(R.id.menu_pattern).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_info);
        assertEquals(InfoActivity.class, next(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent theme = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The settings item opens the settings screen with the THEME type, and with reloadPending
        // set an OK result restarts the login.
        assertEquals(SettingActivity.SettingType.THEME, theme.getSerializableExtra("type"));
        AppUtils.reloadPending = true;
        shadowOf(activity).receiveResult(theme, Activity.RESULT_OK, null);
        assertEquals(LoginActivity.class, next(activity));

        savePattern("1235");
        // With a saved pattern and fromPatternLock, the pattern item shows and starts the pattern
        // login with the saved pattern. Unlike the kk.imagelocker login, this start is not for a
        // result.
        activity = open(new Intent(app, LoginActivity.class).putExtra("fromPatternLock", true));
        assertTrue(activity.binding.toolbar.getMenu().findItem(R.id.menu_pattern).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_pattern);
        Intent pattern = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginPatternActivity.class, classOf(pattern));
        assertEquals("1235", new String(pattern.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN)));
    }
}
