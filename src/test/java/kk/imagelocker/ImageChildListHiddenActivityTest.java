/*
 * Exercises the album screen for hidden images under Robolectric, against a vault seeded with
 * three Beach items and one Zoo item in the lockedfiles table. Every test opens the screen with
 * the static open helper, which passes the album name and both folder names as extras. The tap and
 * menu helpers, like open, drain pending work with Settle.run, so each assertion sees the finished
 * result. The viewer test reuses these helpers. Steps are chained on one screen, so each assertion
 * depends on the rows and files that the earlier steps left behind.
 */
package kk.imagelocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.*;
import android.os.Bundle;
import android.provider.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.inno.imagelocker.R;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.util.*;

import app.model.*;
import app.utils.*;
import testutil.Settle;
import testutil.VaultData;

@RunWith(RobolectricTestRunner.class)
public class ImageChildListHiddenActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The vault is prepared before any item is added. Each item call then stores a row with an
        // id, an album and a file name, plus a hidden image in its own colour.
        VaultData.setUp(app);
        VaultData.item(app, "lockedfiles", "11", "Beach", "b1.jpg", Color.RED);
        VaultData.item(app, "lockedfiles", "12", "Beach", "b2.jpg", Color.GREEN);
        VaultData.item(app, "lockedfiles", "13", "Beach", "b3.jpg", Color.BLUE);
        VaultData.item(app, "lockedfiles", "21", "Zoo", "z1.jpg", Color.BLACK);
    }

    /**
     * Static so the viewer test can open the screen the same way. Both albums are in the folder
     * list, and the tap below shows that the screen passes it on to the viewer without the open
     * album.
     */
    static ImageChildListHiddenActivity open(String album) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageChildListHiddenActivity.class)
                .putExtra("foldername", album)
                .putStringArrayListExtra("allfolders", new ArrayList<>(Arrays.asList("Beach", "Zoo")));
        ImageChildListHiddenActivity a = Robolectric.buildActivity(ImageChildListHiddenActivity.class, intent).setup().get();
        Settle.run();
        return a;
    }

    /**
     * Menu actions are reached through the toolbar's own menu rather than the activity's options
     * menu.
     */
    static void menu(Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.my_awesome_toolbar)).getMenu().performIdentifierAction(id, 0);
        Settle.run();
    }

    /**
     * performItemClick needs the laid-out child view, so position must be one of the grid's
     * current children.
     */
    static void tap(Activity a, int position) {
        GridView grid = a.findViewById(R.id.imageGrid);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        Settle.run();
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.topbar_title)).getText().toString();
    }

    @Test
    public void albumContentsSelectShareMoveUnlockDeleteAndOpenViewer() {
        ImageChildListHiddenActivity a = open("Beach");
        GridView grid = a.findViewById(R.id.imageGrid);
        assertEquals(3, grid.getChildCount());

        // Outside selection mode a tap opens the viewer at that position and stores the album's
        // items for it, so stored index 1 is item 12.
        tap(a, 1);
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("position", -1));
        assertEquals(Arrays.asList("Zoo"), viewer.getStringArrayListExtra("allfolders"));
        assertEquals("12", AppUtils.loadImageData(app).get(1).getTitle());

        // A long click starts selection with item 0. The tap that follows adds item 1 instead of
        // opening the viewer, which makes the title count 2.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        tap(a, 1);
        assertEquals(String.format(a.getString(R.string.no_of_items_selected), 2), title(a));

        // Sharing copies the selected files into the share folder and sends their FileProvider
        // URIs in selection order with a read grant. The hidden originals stay in place.
        a.findViewById(R.id.shareBut).performClick();
        Settle.run();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(FileProvider.getUriForFile(a, a.getPackageName(), new File(AppUtils.shareDir + "/b1.jpg")),
                FileProvider.getUriForFile(a, a.getPackageName(), new File(AppUtils.shareDir + "/b2.jpg"))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(AppUtils.shareDir + "/b2.jpg").exists());
        assertTrue(VaultData.hidden("12").exists());

        // Item 0 of the move dialog is Zoo. Both selected rows move there and keep their ids and
        // file names, so only item 13 stays in this grid.
        a.findViewById(R.id.move_images_but).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Settle.run();
        assertEquals(Arrays.asList("11/Zoo/b1.jpg", "12/Zoo/b2.jpg", "13/Beach/b3.jpg", "21/Zoo/z1.jpg"), VaultData.rows(app, "lockedfiles"));
        assertEquals(1, grid.getAdapter().getCount());

        // Moved items leave the selection, so a long click on the one remaining item gives a count
        // of 1, not 3.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertEquals("moved items are no longer selected",
                String.format(a.getString(R.string.no_of_items_selected), 1), title(a));
        // Unlocking moves the file to ImageLocker_UnLocked_Pic/<album>/<name> under the vault root
        // and drops its hidden file and its row. With the album's last item gone, the screen is
        // finishing.
        a.findViewById(R.id.unlockimages_but).performClick();
        yes();
        assertTrue(new File(VaultData.root() + "/ImageLocker_UnLocked_Pic/Beach/b3.jpg").exists());
        assertFalse(VaultData.hidden("13").exists());
        assertFalse(VaultData.rows(app, "lockedfiles").toString().contains("13/"));
        assertTrue(a.isFinishing());

        // Zoo now holds items 11, 12 and 21. Select-all followed by delete moves every row to
        // trashtable, while the hidden files stay.
        ImageChildListHiddenActivity zoo = open("Zoo");
        menu(zoo, R.id.clh_edit);
        menu(zoo, R.id.clh_selectall);
        zoo.findViewById(R.id.delete_but).performClick();
        yes();
        assertEquals(Arrays.asList("11/Zoo/b1.jpg", "12/Zoo/b2.jpg", "21/Zoo/z1.jpg"), VaultData.rows(app, "trashtable"));
        assertEquals(new ArrayList<String>(), VaultData.rows(app, "lockedfiles"));
        assertTrue(VaultData.hidden("21").exists());
    }

    @Test
    public void unlockWhoseMoveFailsKeepsTheItem() {
        // A directory already at b1.jpg's target path makes only that move fail. Its row and
        // hidden file stay, while 12 and 13 are unlocked and their rows removed.
        new File(VaultData.root() + "/ImageLocker_UnLocked_Pic/Beach/b1.jpg").mkdirs(); // a folder of that name
        ImageChildListHiddenActivity a = open("Beach");
        menu(a, R.id.clh_edit);
        menu(a, R.id.clh_selectall);
        a.findViewById(R.id.unlockimages_but).performClick();
        yes();
        assertEquals(Arrays.asList("11/Beach/b1.jpg", "21/Zoo/z1.jpg"), VaultData.rows(app, "lockedfiles"));
        assertTrue(VaultData.hidden("11").exists());
        assertTrue(new File(VaultData.root() + "/ImageLocker_UnLocked_Pic/Beach/b3.jpg").exists());
    }

    @Test
    public void cameraPhotoTakenWhileTheProcessWasGoneIsAdded() {
        // The first screen only supplies the intent that open built. The controller below is the
        // one taken through the lifecycle.
        Intent intent = open("Beach").getIntent();
        ActivityController<ImageChildListHiddenActivity> c = Robolectric.buildActivity(ImageChildListHiddenActivity.class, intent).setup();
        c.get().findViewById(R.id.add_from_camera_but).performClick();
        Intent camera = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        String id = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        Bundle state = new Bundle();
        // Saving state and stopping, then clearing the static file name, leaves the saved Bundle
        // as the only source of the pending photo's name when setup(state) rebuilds the screen.
        c.pause().saveInstanceState(state).stop();
        ReflectionHelpers.setStaticField(ImageChildListHiddenActivity.class, "imageFileName", null); // a new process
        Activity again = Robolectric.buildActivity(ImageChildListHiddenActivity.class, intent).setup(state).get();
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(VaultData.rows(app, "lockedfiles").contains(id + "/Beach/" + id + ".jpg"));
    }

    @Test
    public void albumRenameCoverAddAndSlideshow() {
        ImageChildListHiddenActivity a = open("Beach");
        // A name equal to an existing album is refused with a toast. The next name is trimmed
        // before use, so the spaced Sea renames both the title and every Beach row.
        menu(a, R.id.clh_rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Zoo");
        yes();
        assertEquals(a.getString(R.string.folder_already_exists), ShadowToast.getTextOfLatestToast());
        menu(a, R.id.clh_rename);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(" Sea ");
        yes();
        assertEquals("Sea", title(a));
        assertEquals(Arrays.asList("11/Sea/b1.jpg", "12/Sea/b2.jpg", "13/Sea/b3.jpg", "21/Zoo/z1.jpg"), VaultData.rows(app, "lockedfiles"));

        // In cover mode a tap picks item 13 instead of opening it, and done stores [1, 13] for
        // Sea. Hiding the cover then changes only the first element, to 0.
        menu(a, R.id.clh_change_album_cover);
        tap(a, 2);
        menu(a, R.id.clh_done);
        assertEquals(Arrays.asList("1", "13"), AppUtils.loadCoverData(app).get("Sea"));
        menu(a, R.id.clh_hide_album_cover);
        assertEquals(Arrays.asList("0", "13"), AppUtils.loadCoverData(app).get("Sea"));

        a.findViewById(R.id.add_from_phone_but).performClick();
        Intent phone = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageListActivity.class.getName(), phone.getComponent().getClassName());
        assertEquals("Sea", phone.getStringExtra("folder"));

        // The camera writes to a FileProvider URI for a file named by the new id in
        // AppUtils.appDir, with a write grant. An OK result adds that id as a fourth Sea item.
        a.findViewById(R.id.add_from_camera_but).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String id = output.getLastPathSegment();
        assertEquals(FileProvider.getUriForFile(a, a.getPackageName(), new File(AppUtils.appDir, id)), output);
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        Settle.run();
        assertTrue(VaultData.rows(app, "lockedfiles").contains(id + "/Sea/" + id + ".jpg"));
        assertEquals(4, ((GridView) a.findViewById(R.id.imageGrid)).getAdapter().getCount());

        // The slideshow receives every item of the album, including the one just added, and the
        // album screen stays open.
        menu(a, R.id.clh_slideshow);
        Intent slideshow = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageSlideshowActivity.class.getName(), slideshow.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<MediaItem> items = (ArrayList<MediaItem>) slideshow.getSerializableExtra("childlist");
        assertEquals(4, items.size());
        assertFalse(a.isFinishing());
    }
}
