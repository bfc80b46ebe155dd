/*
 * Runs the hide-photo path through real activities. The vault's main album opens the folder list,
 * a folder opens its images, and select-all, lock and confirm move the files into .innogallocker
 * under their fileids and record rows in lockedfiles. The result code 1111 travels back up the
 * chain, and assertAlbumLists then checks what the vault shows. Two more tests cover a card file
 * with no tree access, which asks for access with request code 42, and a selection cleared while
 * the background lock is still pending.
 */
package kk.imagelocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.inno.imagelocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.model.Album;
import app.model.MediaItem;
import app.utils.AppUtils;
import app.utils.DatabaseHelper;
import app.utils.StorageScannerTest;
import testutil.Settle;

/**
 * Hide photos from the phone: vault "add photos" -> folder list -> folder's images -> lock.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageChildListActivityTest {

    private File root;

    @Before
    public void setUp() {
        // Sets the app's storage state from the "kk" preferences, which are empty here, before any
        // screen opens.
        AppUtils.checkSdcardReadable(RuntimeEnvironment.getApplication().getSharedPreferences("kk", 0));
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * Three bytes are written so that each image file is not empty.
     */
    static File image(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] { 1, 2, 3 });
        out.close();
        return file;
    }

    @Test
    public void locksSelectedPhotosIntoTheVaultAlbum() throws Exception {
        File camera = new File(root, "DCIM/Camera");
        File a = image(camera, "a.jpg");
        // The apostrophe in the name runs quoting through both the lock and the SQL.
        File b = image(camera, "b'x.png");
        image(new File(root, "Pictures"), "c.jpg");
        // notes.txt is not an image, so the Camera folder counts 2 and only two folders are
        // listed.
        image(new File(root, "Pictures"), "notes.txt");

        ImageListHiddenActivity vault = Robolectric.buildActivity(ImageListHiddenActivity.class).setup().get();
        Settle.run();
        vault.onMainAlbumClicked();
        Intent next = shadowOf(vault).getNextStartedActivityForResult().intent;
        assertEquals("Main album", next.getStringExtra("folder"));

        ImageListActivity folders = Robolectric.buildActivity(ImageListActivity.class, next).setup().get();
        Settle.run();
        GridView grid = folders.findViewById(R.id.imageGrid);
        ListAdapter adapter = grid.getAdapter();
        List<String> labels = new ArrayList<>();
        // The Camera folder is found by its path, so the test does not rely on the order of the
        // folders.
        int cameraPosition = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((Album) adapter.getItem(i)).getPath());
            if ("Camera".equals(((Album) adapter.getItem(i)).getPath())) cameraPosition = i;
        }
        assertEquals(2, adapter.getCount());
        assertTrue(labels.toString(), labels.contains("Pictures"));
        View cell = adapter.getView(cameraPosition, null, grid);
        // The label is the folder name followed by its image count.
        assertEquals("Camera (2)", ((android.widget.TextView) cell.findViewById(R.id.folderNameDisplay)).getText().toString());
        // Tapping the thumbnail opens the folder's images for a result and passes on the target
        // album as outputFolder.
        cell.findViewById(R.id.imageview1).performClick();
        next = shadowOf(folders).getNextStartedActivityForResult().intent;
        assertEquals("Main album", next.getStringExtra("outputFolder"));

        ImageChildListActivity child = Robolectric.buildActivity(ImageChildListActivity.class, next).setup().get();
        Settle.run();
        View lock = child.findViewById(R.id.lockBut);
        // Keeping the latest dialog lets the check below prove that no new dialog opened while
        // nothing was selected.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        lock.performClick();
        assertSame("nothing selected: no dialog", before, ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(child).clickMenuItem(R.id.clh_selectall);
        lock.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the lock's background work to finish before the results are checked.
        Settle.run();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.successfully_locked), ShadowToast.getTextOfLatestToast());
        // The result code 1111 reports the lock to the calling screen.
        assertEquals(1111, shadowOf(child).getResultCode());
        assertTrue(child.isFinishing());
        // The originals are gone, and each copy is stored as .innogallocker/<fileid>.
        assertFalse(a.exists());
        assertFalse(b.exists());
        List<String> names = new ArrayList<>();
        Cursor c = new DatabaseHelper(child).openHelper.getReadableDatabase()
                .rawQuery("select * from lockedfiles where filename<>''", null);
        while (c.moveToNext()) {
            assertEquals("Main album", c.getString(1));
            assertTrue(new File(root, ".innogallocker/" + c.getString(0)).exists());
            names.add(c.getString(2));
        }
        c.close();
        assertEquals("[" + a.getName() + ", " + b.getName() + "]", names.toString());

        // Passing the child's result back makes the folder list finish as well.
        shadowOf(folders).receiveResult(next, 1111, new Intent());
        assertTrue(folders.isFinishing());
        assertAlbumLists("Main album", a.getName(), b.getName());
    }

    @Test
    @Config(shadows = StorageScannerTest.TwoVolumes.class)
    public void fileOnTheCardWithoutTreeAccessAsksForItFirst() throws Exception {
        // The card folder is created first so that the check below sees the card. No tree grant is
        // saved.
        File onCard = image(new File(StorageScannerTest.TwoVolumes.card(), "DCIM"), "a.jpg");
        AppUtils.checkSdcardReadable(RuntimeEnvironment.getApplication().getSharedPreferences("kk", 0));
        MediaItem item = new MediaItem();
        item.setFilePath(onCard.getPath());
        item.setFileName(onCard.getName());
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(item);
        // The child screen is opened with intent extras only, so its list of images comes from the
        // data saved here.
        AppUtils.saveImageData(items, RuntimeEnvironment.getApplication());
        Intent open = new Intent().putExtra("foldername", "DCIM").putExtra("outputFolder", "Main album");
        ImageChildListActivity child = Robolectric.buildActivity(ImageChildListActivity.class, open).setup().get();
        Settle.run();

        shadowOf(child).clickMenuItem(R.id.clh_selectall);
        child.findViewById(R.id.lockBut).performClick();
        ShadowActivity.IntentForResult request = shadowOf(child).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        // The lock waits for tree access under request code 42, and the file stays where it was.
        assertEquals(42, request.requestCode);
        assertTrue(onCard.exists());
    }

    @Test
    public void selectionChangedWhileLockingRunsLocksWhatWasConfirmed() throws Exception {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (String name : new String[] { "a.jpg", "b.jpg" }) {
            MediaItem item = new MediaItem();
            item.setFilePath(image(new File(root, "DCIM"), name).getPath());
            item.setFileName(name);
            items.add(item);
        }
        AppUtils.saveImageData(items, RuntimeEnvironment.getApplication());
        Intent open = new Intent().putExtra("foldername", "DCIM").putExtra("outputFolder", "Main album");
        ActivityController<ImageChildListActivity> c = Robolectric.buildActivity(ImageChildListActivity.class, open).setup();
        Settle.run();
        List<Runnable> background = new ArrayList<>();
        // Background tasks are queued here instead of run, so the lock stops after it is
        // confirmed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        shadowOf(c.get()).clickMenuItem(R.id.clh_selectall);
        c.get().findViewById(R.id.lockBut).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run(1);

        // The back press clears the selection while the lock task is still queued.
        c.pause().stop().restart().start().resume(); // the progress dialog is gone: back clears the selection
        c.get().onBackPressed();
        // Running the queued lock now still moves both files, because the list confirmed in the
        // dialog is what gets locked.
        background.get(0).run();
        Settle.run();
        assertFalse(new File(root, "DCIM/a.jpg").exists());
        assertFalse(new File(root, "DCIM/b.jpg").exists());
        assertEquals(1111, shadowOf(c.get()).getResultCode());
    }

    /**
     * The vault lists the album once with the items, and the album's screen lists them.
     */
    static void assertAlbumLists(String album, String... names) {
        // A new vault screen is built, so the albums are reloaded from the database.
        Activity vault = Robolectric.buildActivity(ImageListHiddenActivity.class).setup().get();
        Settle.run();
        GridView grid = vault.findViewById(R.id.imageGrid);
        ListAdapter albums = grid.getAdapter();
        int position = -1;
        for (int i = 0; i < albums.getCount(); i++) {
            Album each = (Album) albums.getItem(i);
            if (album.equals(each.getPath())) {
                // A second album with the same name would fail here, which proves the album is
                // listed once.
                assertEquals(-1, position);
                position = i;
                // The album's image count must equal the number of names.
                assertEquals(names.length, each.getImages().size());
            }
        }
        albums.getView(position, null, grid).findViewById(R.id.imageview1).performClick();
        Intent open = shadowOf(vault).getNextStartedActivityForResult().intent;
        Activity child = Robolectric.buildActivity(ImageChildListHiddenActivity.class, open).setup().get();
        Settle.run();
        ListAdapter items = ((GridView) child.findViewById(R.id.imageGrid)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            shown.add(((MediaItem) items.getItem(i)).getFileName());
        }
        // The album's screen must show the file names in the given order.
        assertEquals(java.util.Arrays.asList(names), shown);
    }
}
