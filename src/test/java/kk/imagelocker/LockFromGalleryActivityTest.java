/*
 * Robolectric tests start LockFromGalleryActivity with share intents and check what it hides. Each
 * test builds the activity through share() or directly, runs Settle.run() so posted work finishes,
 * and then presses a button on the dialog that dialog() returns. The results are read from the
 * dialog message, the latest toast, whether each shared file still exists on disk, and the
 * lockedfiles rows that rows() returns. The NoRows provider lets a content uri resolve to an empty
 * query result.
 */
package kk.imagelocker;

import static kk.imagelocker.ImageChildListActivityTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.inno.imagelocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import app.utils.AppUtils;
import app.utils.DatabaseHelper;
import testutil.Settle;

/**
 * Hide photos shared from another app (ACTION_SEND / ACTION_SEND_MULTIPLE of file:// streams).
 */
@RunWith(RobolectricTestRunner.class)
public class LockFromGalleryActivityTest {

    /**
     * The Robolectric application; share() builds its intents with it and rows() opens the
     * database through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private File pictures;

    @Before
    public void setUp() {
        // The app's storage check runs with the "kk" preferences before any activity is built in a
        // test.
        AppUtils.checkSdcardReadable(context.getSharedPreferences("kk", 0));
        // Files made here sit in shared external storage, unlike files made under getFilesDir(),
        // which the first test expects the activity to leave in place.
        pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
    }

    /**
     * One file becomes ACTION_SEND with a single EXTRA_STREAM uri. Two or more become
     * ACTION_SEND_MULTIPLE with a uri list. Zero files would also take the second branch, with an
     * empty list.
     */
    private LockFromGalleryActivity share(File... files) {
        Intent intent = new Intent(context, LockFromGalleryActivity.class);
        if (files.length == 1) {
            intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(files[0]));
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (File file : files) uris.add(Uri.fromFile(file));
            intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // setup() takes the activity through create, start and resume, and Settle.run() then lets
        // its background scan post the dialog before the caller reads it.
        LockFromGalleryActivity activity = Robolectric.buildActivity(LockFromGalleryActivity.class, intent).setup().get();
        Settle.run();
        return activity;
    }

    /**
     * Returns the newest dialog in the whole test, so after a second share() it is that share's
     * dialog and not the first one.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Joins each row as filepath/filename;. Ordering by filename puts an album row first because
     * its filename is empty, for example "From gallery/;From gallery/a.jpg;".
     */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        Cursor c = new DatabaseHelper(context).openHelper.getReadableDatabase()
                .rawQuery("select filepath, filename from lockedfiles order by filename", null);
        while (c.moveToNext()) rows.append(c.getString(0)).append('/').append(c.getString(1)).append(';');
        // The cursor is closed here because each call opens a new helper and query.
        c.close();
        return rows.toString();
    }

    @Test
    public void locksSharedImagesIntoFromGallery() throws Exception {
        File a = image(pictures, "a.jpg");
        File text = image(pictures, "notes.txt");
        File own = image(context.getFilesDir(), "own.jpg");

        // Three uris are shared: a jpg in Pictures, a .txt file and a jpg in the app's own files
        // dir. The expected count in the message is 1, so only a.jpg counts as usable.
        LockFromGalleryActivity activity = share(a, text, own);
        assertEquals(context.getString(R.string.use_selected_media, 1), shadowMessage(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();

        assertEquals(context.getString(R.string.successfully_locked), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Only the accepted file leaves Pictures; the text file and the app-private file stay
        // where they were.
        assertFalse(a.exists());
        assertTrue(text.exists());
        assertTrue(own.exists());
        assertEquals("From gallery/;From gallery/a.jpg;", rows());
        // The fileid stored for a.jpg names the hidden copy, which must exist under .innogallocker
        // at the external storage root.
        Cursor c = new DatabaseHelper(context).openHelper.getReadableDatabase()
                .rawQuery("select fileid from lockedfiles where filename='a.jpg'", null);
        c.moveToFirst();
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".innogallocker/" + c.getString(0)).exists());
        c.close();

        File b = image(pictures, "b.png");
        // A second share into the same album must add only the file row, not a second
        // empty-filename album row.
        share(b);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
        assertEquals("the album row is added once", "From gallery/;From gallery/a.jpg;From gallery/b.png;", rows());
        ImageChildListActivityTest.assertAlbumLists("From gallery", "a.jpg", "b.png");
    }

    /**
     * Two cases end with nothing locked. A shared text file gives the invalid_format dialog, whose
     * positive button only finishes the activity. A valid image whose dialog is cancelled stays in
     * place.
     */
    @Test
    public void nothingUsableOrCancelLeavesEverything() throws Exception {
        File text = image(pictures, "notes.txt");
        LockFromGalleryActivity activity = share(text);
        assertEquals(context.getString(R.string.invalid_format), shadowMessage(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.run();
        assertTrue(activity.isFinishing());

        File a = image(pictures, "a.jpg");
        activity = share(a);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Settle.run();
        assertTrue(activity.isFinishing());
        assertTrue(a.exists());
        // An empty string means lockedfiles has no rows at all, not even an album row.
        assertEquals("", rows());
    }

    /** A media provider that knows no item: each query has no rows. */
    public static class NoRows extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // The cursor has only the DATA column and no rows, so a path lookup for any uri served
            // here finds nothing.
            return new android.database.MatrixCursor(new String[] { android.provider.MediaStore.Images.Media.DATA });
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aSharedItemTheMediaStoreDoesNotKnowIsDroppedAlone() throws Exception {
        // Registers NoRows under the media.norows authority, so the content uri added below is
        // answered by it.
        Robolectric.setupContentProvider(NoRows.class, "media.norows");
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(image(pictures, "a.jpg")));
        uris.add(Uri.parse("content://media.norows/external/images/media/5"));
        Intent intent = new Intent(context, LockFromGalleryActivity.class).setAction(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Robolectric.buildActivity(LockFromGalleryActivity.class, intent).setup();
        Settle.run();
        // The file uri still counts and only the unknown content uri is dropped, so the count is 1
        // rather than 0 or 2.
        assertEquals(context.getString(R.string.use_selected_media, 1), shadowMessage(dialog()));
    }

    /**
     * The shadow exposes the message text that the AlertDialog API itself does not return.
     */
    private static String shadowMessage(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }
}
