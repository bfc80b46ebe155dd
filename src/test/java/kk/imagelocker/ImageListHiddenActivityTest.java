/*
 * Exercises the vault's album list screen under Robolectric. It covers how albums are grouped,
 * counted, given covers and sorted, the per-album popup menu and the floating add menu. It also
 * covers the first-visit prompts, the options menu, the face-down exit, closing on leaving the app
 * and the SD card tree result. setUp stores a recovery address, grants the camera and prepares the
 * vault; tests that need albums call fourAlbums first. The helpers read the grid or the list,
 * whichever is visible, so the same assertions hold in both display modes, and each action is
 * settled before it is checked.
 */
package kk.imagelocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.hardware.*;
import android.net.*;
import android.os.*;
import android.provider.*;
import android.view.*;
import android.widget.*;

import androidx.core.content.FileProvider;

import com.inno.imagelocker.R;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

import java.io.*;
import java.util.*;

import app.settings.*;
import app.utils.*;
import testutil.Screens;
import testutil.Settle;
import testutil.VaultData;

@RunWith(RobolectricTestRunner.class)
public class ImageListHiddenActivityTest {

    private Application app;
    /**
     * The kk preferences the screen reads for the recovery address, view mode, sort order and
     * prompts.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("kk", 0);
        // Committed before any screen starts. Without a recovery address the first start opens
        // RecoveryEmailActivity instead, as the prompt test shows.
        prefs.edit().putString("recovery_mail", "a@b.c").commit();
        // Granted up front; the camera tests expect the capture intent to be started directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        VaultData.setUp(app);
    }

    private ImageListHiddenActivity start() {
        // Each call builds a fresh screen, which reloads albums and preferences. Settle.run lets
        // that loading finish.
        ImageListHiddenActivity activity = Robolectric.buildActivity(ImageListHiddenActivity.class).setup().get();
        Settle.run();
        return activity;
    }

    private AbsListView shownList(ImageListHiddenActivity a) {
        AbsListView grid = a.findViewById(R.id.imageGrid);
        // Only one of the grid and the list is visible, chosen by the stored display view, so this
        // returns whichever is shown.
        return grid.getVisibility() == View.VISIBLE ? grid : (AbsListView) a.findViewById(R.id.imageListNew);
    }

    /** "name (count) = image" of each shown album, in order. */
    private List<String> albums(ImageListHiddenActivity a) {
        AbsListView list = shownList(a);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View tile = list.getChildAt(i);
            // Stripping the hidden-folder prefix leaves the item id, so a Beach tile reads Beach
            // (2) = 11. A drawable cover stays as res: followed by its resource id.
            String image = Screens.imageOf((ImageView) tile.findViewById(R.id.imageview1));
            shown.add(((TextView) tile.findViewById(R.id.folderNameDisplay)).getText() + " = "
                    + image.replace(VaultData.root() + "/.innogallocker/", ""));
        }
        return shown;
    }

    /**
     * Four albums: Beach with 2 items, Zoo with 3, Attic with 1, and Empty, whose single row has
     * an empty file name and counts 0. The cover map gives Beach 11 with flag 1 and Attic 31 with
     * flag 0; Zoo and Empty get no entry.
     */
    private void fourAlbums() {
        VaultData.item(app, "lockedfiles", "11", "Beach", "b1.jpg", Color.RED);
        VaultData.item(app, "lockedfiles", "12", "Beach", "b2.jpg", Color.RED);
        VaultData.item(app, "lockedfiles", "21", "Zoo", "z1.jpg", Color.BLUE);
        VaultData.item(app, "lockedfiles", "22", "Zoo", "z2.jpg", Color.BLUE);
        VaultData.item(app, "lockedfiles", "23", "Zoo", "z3.jpg", Color.BLUE);
        VaultData.row(app, "lockedfiles", "40", "Empty", "");
        VaultData.item(app, "lockedfiles", "31", "Attic", "a1.jpg", Color.GREEN);
        HashMap<String, ArrayList<String>> covers = new HashMap<>();
        covers.put("Beach", new ArrayList<>(Arrays.asList("1", "11")));
        covers.put("Attic", new ArrayList<>(Arrays.asList("0", "31")));
        AppUtils.saveCoverData(covers, app);
    }

    /**
     * What Screens.imageOf reports for the album placeholder drawable.
     */
    private static final String PLACEHOLDER = "res:" + R.drawable.album_placeholder;

    @Test
    public void albumListShowsCountsCoversViewAndSortOrder() {
        fourAlbums();
        ImageListHiddenActivity a = start();
        // by name; chosen cover, else last item, else placeholder; hidden cover = placeholder
        assertEquals(Arrays.asList("Attic (1) = " + PLACEHOLDER, "Beach (2) = 11",
                "Empty (0) = " + PLACEHOLDER, "Zoo (3) = 23"), albums(a));

        // Switching the view stores list under display_view and shows imageListNew. The same
        // albums and covers appear there in the same order.
        shadowOf(a).clickMenuItem(R.id.action_list_grid_view);
        Settle.run();
        assertEquals("list", prefs.getString("display_view", null));
        assertEquals(R.id.imageListNew, shownList(a).getId());
        assertEquals("Zoo (3) = 23", albums(a).get(3));

        // Sort option 1, confirmed with OK, is stored as sort_order 1. It orders albums by item
        // count, largest first: 3, 2, 1, 0.
        shadowOf(a).clickMenuItem(R.id.action_sort_by);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sort).clickOnItem(1);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
        assertEquals(1, prefs.getInt("sort_order", 0));
        assertEquals(Arrays.asList("Zoo (3) = 23", "Beach (2) = 11", "Attic (1) = " + PLACEHOLDER,
                "Empty (0) = " + PLACEHOLDER), albums(a));

        // the view and order are kept for the next visit
        a.finish();
        // A fresh screen after finish starts in list view and in count order, both read back from
        // the preferences.
        ImageListHiddenActivity again = start();
        assertEquals(R.id.imageListNew, shownList(again).getId());
        assertEquals("Zoo (3) = 23", albums(again).get(0));
    }

    @Test
    public void noAlbumsShowsTheNoFilesImage() {
        // With no rows at all, the no-files image replaces the grid.
        ImageListHiddenActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgNoFiles).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.imageGrid).getVisibility());
    }

    @Test
    public void chosenCoverWhoseFileIsGoneFallsBackToTheLastItem() {
        fourAlbums();
        // Removing hidden file 11 leaves Beach's chosen cover without a file, so Beach falls back
        // to its last item, 12. Beach stays at index 1 in name order.
        VaultData.hidden("11").delete();
        assertEquals("Beach (2) = 12", albums(start()).get(1));
    }

    private void albumMenu(ImageListHiddenActivity a, int position, String item) {
        // Each tile has its own more button, and the popup item is picked by its shown text.
        shownList(a).getChildAt(position).findViewById(R.id.albumMoreBut).performClick();
        Screens.clickPopupItem(item);
    }

    private void typeAndOk(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
    }

    @Test
    public void albumMenuRenamesHidesCoverUnlocksAndDeletesToTrash() {
        fourAlbums();
        ImageListHiddenActivity a = start();
        String rename = a.getString(R.string.rename_album);

        // rename: an existing name is refused, an empty one ignored, a new one renames every row
        albumMenu(a, 1, rename);
        // The trailing space is trimmed before the check, so this matches Zoo and is refused with
        // a toast. The empty name after it changes nothing, which is why Beach is still at
        // position 1 for the third rename.
        typeAndOk("Zoo ");
        assertEquals(a.getString(R.string.folder_already_exists), ShadowToast.getTextOfLatestToast());
        albumMenu(a, 1, rename);
        typeAndOk("");
        albumMenu(a, 1, rename);
        typeAndOk("Sea");
        assertTrue(VaultData.rows(app, "lockedfiles").containsAll(Arrays.asList("11/Sea/b1.jpg", "12/Sea/b2.jpg")));
        assertFalse(VaultData.rows(app, "lockedfiles").toString().contains("Beach"));

        // hide and show the cover (the albums are now Attic, Empty, Sea, Zoo)
        albumMenu(a, 2, a.getString(R.string.hide_album_cover));
        assertEquals(a.getString(R.string.cover_image_hided), ShadowToast.getTextOfLatestToast());
        assertEquals("Sea (2) = " + PLACEHOLDER, albums(a).get(2));
        // Showing the cover again brings back the chosen item 11, so the chosen id is kept while
        // the cover is hidden.
        albumMenu(a, 2, a.getString(R.string.show_cover_image));
        assertEquals("Sea (2) = 11", albums(a).get(2));

        // unlock: files to <root>/ImageLocker_UnLocked_Pic/<album>/<name>, rows gone
        albumMenu(a, 2, a.getString(R.string.unlock));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
        assertTrue(new File(VaultData.root() + "/ImageLocker_UnLocked_Pic/Sea/b1.jpg").exists());
        assertTrue(new File(VaultData.root() + "/ImageLocker_UnLocked_Pic/Sea/b2.jpg").exists());
        // The hidden file leaves with the unlock, and Sea drops out of the list.
        assertFalse(VaultData.hidden("11").exists());
        assertFalse(VaultData.rows(app, "lockedfiles").toString().contains("Sea"));

        // delete: rows to trashtable, files stay hidden
        albumMenu(a, 2, a.getString(R.string.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
        assertEquals(Arrays.asList("21/Zoo/z1.jpg", "22/Zoo/z2.jpg", "23/Zoo/z3.jpg"), VaultData.rows(app, "trashtable"));
        assertFalse(VaultData.rows(app, "lockedfiles").toString().contains("Zoo"));
        assertTrue(VaultData.hidden("23").exists());
        // Only Attic and Empty are left, both showing the placeholder.
        assertEquals(Arrays.asList("Attic (1) = " + PLACEHOLDER, "Empty (0) = " + PLACEHOLDER), albums(a));
    }

    /** The add menu's three buttons (camera, new album, add photos) after a tap on the round button. */
    private List<View> openAddMenu(ImageListHiddenActivity a) {
        // The round button adds its buttons as TextViews straight into the content view, in the
        // order camera, new album, add photos. The size check fails unless exactly three are
        // found.
        a.findViewById(R.id.fab_add_new).performClick();
        Settle.run();
        ViewGroup content = a.findViewById(android.R.id.content);
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextView) {
                buttons.add(content.getChildAt(i));
            }
        }
        assertEquals(3, buttons.size());
        return buttons;
    }

    @Test
    public void addMenuCreatesAlbumAddsPhotosAndTakesCameraPhoto() throws IOException {
        // The controller is kept so that the camera loop below can drive this same screen through
        // stop, restart and resume.
        ActivityController<ImageListHiddenActivity> vault = Robolectric.buildActivity(ImageListHiddenActivity.class).setup();
        ImageListHiddenActivity a = vault.get();
        Settle.run();
        // New album: the spaced name is trimmed, a row with an empty file name ending in /Trip/ is
        // stored, and the album screen opens with that name.
        openAddMenu(a).get(1).performClick();
        typeAndOk(" Trip ");
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageChildListHiddenActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Trip", opened.getStringExtra("foldername"));
        assertTrue(VaultData.rows(app, "lockedfiles").get(0).endsWith("/Trip/"));
        // a photo added from the opened album lands in the stored album
        ImageChildListHiddenActivity album = Robolectric.buildActivity(ImageChildListHiddenActivity.class, opened).setup().get();
        album.findViewById(R.id.add_from_camera_but).performClick();
        Intent albumCamera = shadowOf(album).getNextStartedActivityForResult().intent;
        String id = ((Uri) albumCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        shadowOf(album).receiveResult(albumCamera, Activity.RESULT_OK, null);
        // A fresh list shows Trip with one item, whose new id is also its cover because it is the
        // last item.
        assertEquals(Arrays.asList("Trip (1) = " + id), albums(start()));

        // Add photos from the album list opens ImageListActivity with Main album as the target
        // folder.
        openAddMenu(a).get(2).performClick();
        Settle.run();
        opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Main album", opened.getStringExtra("folder"));

        // back from the camera app as Android returns, shot after shot: the vault is stopped while
        // the photo is written, restarted (which reloads the albums), then gets the result and
        // resumes. The reload and the result's rows race: forty shots met that race on every run
        // tried before the database writes had helpers of their own.
        List<String> shots = new ArrayList<>();
        for (int shot = 1; shot <= 40; shot++) {
            // Only the first shot goes through the add menu; the rest call the same method without
            // reopening the menu.
            if (shot == 1) {
                openAddMenu(a).get(0).performClick();
            } else {
                a.onCameraClicked(); // what the add menu's camera button calls
            }
            Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The capture file is in AppUtils.appDir and named by the new id. The test writes one
            // byte there itself in place of a camera app.
            File photo = new File(AppUtils.appDir, output.getLastPathSegment());
            assertEquals(FileProvider.getUriForFile(a, a.getPackageName(), photo), output);
            assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
            vault.pause().stop();
            java.nio.file.Files.write(photo.toPath(), new byte[] { 1 });
            vault.restart();
            shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
            vault.resume();
            Settle.run(2);
            // Photos taken from the album list go to the Camera album, stored as id/Camera/id.jpg.
            shots.add(photo.getName() + "/Camera/" + photo.getName() + ".jpg");
        }
        assertTrue(VaultData.rows(app, "lockedfiles").containsAll(shots));
        // All forty rows are present, and Camera's cover is the last shot's id.
        assertTrue(albums(start()).contains("Camera (40) = " + shots.get(39).split("/")[0]));
    }

    private String startedClass(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Returns the class name for an explicit intent, the action for an implicit one, and null
        // when nothing was started.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    private static boolean dialogShown(String message) {
        // Every shown dialog is scanned, not just the latest. A dialog counts only while it is
        // still showing and its message matches.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstVisitAsksRecoveryAddressElseBreakInAlertElseRatingOnFifthVisit() {
        prefs.edit().remove("recovery_mail").commit();
        assertEquals(kk.lock.RecoveryEmailActivity.class.getName(), startedClass(start()));

        // A pending intruder count sends the screen to the break-in alert settings, with
        // BREAK_ALERT as the type.
        prefs.edit().putString("recovery_mail", "a@b.c").putInt("new_intruder_count", 2).commit();
        ImageListHiddenActivity a = start();
        Intent alert = shadowOf(a).getNextStartedActivity();
        assertEquals(IndividualSettingActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(SettingActivity.SettingType.BREAK_ALERT, alert.getSerializableExtra("type"));

        // With no intruders and an address stored, only the rating prompt is left. The four starts
        // below show no rating dialog, and the one after them shows it.
        prefs.edit().putInt("new_intruder_count", 0).commit();
        String rating = a.getString(R.string.rating_string);
        for (int visit = 1; visit <= 4; visit++) {
            start();
            assertFalse(dialogShown(rating));
        }
        start();
        assertTrue(dialogShown(rating));
    }

    @Test
    public void menuSharesRatesOpensLikeUsSettingsAndTrash() {
        ImageListHiddenActivity a = start();
        // Share opens a chooser whose text begins with share_app_msg. Rate opens a store page and
        // sets status to true, and like opens a web page. Settings and trash open their own
        // screens, and none of these finishes the vault.
        shadowOf(a).clickMenuItem(R.id.action_share_us);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(a.getString(R.string.share_app_msg)));
        shadowOf(a).clickMenuItem(R.id.action_rate_us);
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("market://details"));
        assertTrue(prefs.getBoolean("status", false));
        shadowOf(a).clickMenuItem(R.id.action_like_us);
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains("facebook.com"));
        shadowOf(a).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), startedClass(a));
        shadowOf(a).clickMenuItem(R.id.action_trash);
        assertEquals(TrashImageChildListActivity.class.getName(), startedClass(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void faceDownLeavesForHomeScreen() {
        // Face-down locking is on, and an accelerometer is added so the screen has a sensor to
        // listen to.
        prefs.edit().putBoolean("facedown_lock", true).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ImageListHiddenActivity a = start();
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Gravity on positive z, with the phone face up, starts nothing. On negative z, face down,
        // the screen starts the home screen.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, -9.8f}).build());
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void leavingTheAppClosesTheVaultButAnInAppScreenDoesNot() {
        ActivityController<ImageListHiddenActivity> c = Robolectric.buildActivity(ImageListHiddenActivity.class).setup();
        Settle.run();
        // Opening settings marks the next stop as in-app, so the vault survives it. After coming
        // back, a pause with no such navigation finishes the vault.
        shadowOf(c.get()).clickMenuItem(R.id.action_settings);
        c.pause().stop();
        assertFalse(c.get().isFinishing());
        c.start().resume();
        Settle.run();
        c.pause();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void sdCardTreeRequestStoresAccessOnlyForTheSdRoot() {
        // Robolectric gives getExternalFilesDirs no second volume: the SD root is set as
        // checkSdcardReadable saves it, and the picker's answer comes as Android returns it.
        ReflectionHelpers.setStaticField(StoragePermissionHelper.class, "storageRoot", "/storage/1234-5678");
        ImageListHiddenActivity a = start();
        Intent primary = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A"));
        // A tree for the primary volume is refused with the please_select_only_sdcard alert, and
        // no access flag is stored.
        a.onActivityResult(42, Activity.RESULT_OK, primary);
        assertFalse(prefs.getBoolean("storage_test_external_storage_permission", false));
        assertEquals(a.getString(R.string.please_select_only_sdcard),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Intent sd = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A"));
        // A tree whose id matches the last name of the SD root stores the access flag and the tree
        // URI string.
        a.onActivityResult(42, Activity.RESULT_OK, sd);
        assertTrue(prefs.getBoolean("storage_test_external_storage_permission", false));
        assertEquals(sd.getDataString(), prefs.getString("storage_test_external_uri", null));
        // Cleared so that later tests do not see the static root.
        ReflectionHelpers.setStaticField(StoragePermissionHelper.class, "storageRoot", null);
    }
}
