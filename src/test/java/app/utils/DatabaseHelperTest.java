/*
 * Exercises DatabaseHelper on the Robolectric SQLite database by inserting rows into lockedfiles
 * and trashtable. It then checks the album list, renaming, moving and deleting, the copy of a row
 * into the trash, and the single-row passcode store. Every check reads the tables back with raw
 * SQL through openHelper, so the assertions see the stored columns rather than any helper's return
 * value.
 */
package app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = new DatabaseHelper(context);

    /**
     * Writes the four columns in table order: fileid, filepath (the album), filename and
     * thumbnailpath. An empty filename stands for an album with no image, as rows 0 and 4 below
     * use it.
     */
    private void row(String table, String fileid, String album, String name, String thumb) {
        ContentValues values = new ContentValues();
        values.put("fileid", fileid);
        values.put("filepath", album);
        values.put("filename", name);
        values.put("thumbnailpath", thumb);
        db.insertRow(values, table);
    }

    /** Rows as fileid:album:name, read by position the way the screens read them. */
    private String rows(String sql) {
        StringBuilder out = new StringBuilder();
        // Only columns 0 to 2 of select * are joined, so thumbnailpath never appears in the result
        // text.
        Cursor c = db.openHelper.getReadableDatabase().rawQuery(sql, null);
        while (c.moveToNext()) {
            out.append(c.getString(0)).append(':').append(c.getString(1)).append(':').append(c.getString(2)).append(' ');
        }
        c.close();
        // trim drops the trailing space after the last row, and a table with no rows gives "".
        return out.toString().trim();
    }

    @Test
    public void albumsRenameMoveAndDeleteTouchOnlyTheirRows() {
        // The apostrophe in "Bob's" puts the helpers' quoting to the test in every statement
        // below.
        row("lockedfiles", "0", "Bob's", "", "");
        row("lockedfiles", "1", "Bob's", "a.jpg", "");
        row("lockedfiles", "2", "Bob's", "b.jpg", "");
        row("lockedfiles", "3", "Other", "c.jpg", "");
        row("lockedfiles", "4", "Empty", "", "");
        row("trashtable", "5", "Bob's", "d.jpg", "");
        // "Bob's" is held by three lockedfiles rows and one trash row yet is listed once, and
        // "Empty", which has only its placeholder row, still counts.
        assertEquals("each album once, the placeholder-only one too",
                Arrays.asList("Bob's", "Other", "Empty"), DatabaseHelper.getAlbumNames(context));

        // Arguments are new name, old name, table. moveRecord takes the target album, the fileid
        // and the table.
        db.renameFolder("Bob's trip", "Bob's", "lockedfiles");
        db.moveRecord("It's", "2", "lockedfiles");
        // Rows 0 and 1 took the new name, row 2 alone went to "It's", and rows 3 and 4 kept their
        // albums.
        assertEquals("0:Bob's trip: 1:Bob's trip:a.jpg 2:It's:b.jpg 3:Other:c.jpg 4:Empty:",
                rows("select * from lockedfiles"));
        assertEquals("5:Bob's:d.jpg", rows("select * from trashtable"));
        assertEquals("the callers' own SQL finds the quoted name", "0:Bob's trip: 1:Bob's trip:a.jpg",
                rows("select * from lockedfiles where filepath='" + AppUtils.escapeQuotes("Bob's trip") + "'"));

        // deleteFolder removes rows 0 and 1 by album, and deleteRecord removes row 3 by fileid.
        db.deleteFolder("lockedfiles", "Bob's trip");
        db.deleteRecord("lockedfiles", "3");
        assertEquals("2:It's:b.jpg 4:Empty:", rows("select * from lockedfiles"));
    }

    @Test
    public void deleteToTrashKeepsAllFourColumns() {
        row("lockedfiles", "7", "Trip", "a.jpg", "/thumbs/7");
        // The row is read back by column position, as the screens read it, before it is deleted.
        Cursor c = db.openHelper.getReadableDatabase().rawQuery("select * from lockedfiles", null);
        c.moveToFirst();
        ContentValues values = new ContentValues();
        values.put("fileid", c.getString(0));
        values.put("filepath", c.getString(1));
        values.put("filename", c.getString(2));
        values.put("thumbnailpath", c.getString(3));
        c.close();
        // The copy is taken and the cursor closed before the delete, so the values survive the
        // row's removal.
        db.deleteRecord("lockedfiles", "7");
        db.insertRow(values, "trashtable");

        assertEquals("", rows("select * from lockedfiles"));
        c = db.openHelper.getReadableDatabase().rawQuery("select * from trashtable", null);
        c.moveToFirst();
        assertEquals(Arrays.asList("7", "Trip", "a.jpg", "/thumbs/7"),
                Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
        c.close();
    }

    @Test
    public void passcodeIsReplacedAndCleared() {
        // A new database holds no passcode, so null is returned.
        assertNull(DatabaseHelper.getPassword(context));
        DatabaseHelper.savePassword(context, "12'34");
        // The second save replaces the first, and the count below proves logininfo keeps one row.
        DatabaseHelper.savePassword(context, "5'678");
        assertEquals("5'678", DatabaseHelper.getPassword(context));
        assertEquals(1, db.openHelper.getReadableDatabase().rawQuery("select * from logininfo", null).getCount());
        DatabaseHelper.clearPassword(context);
        assertNull(DatabaseHelper.getPassword(context));
    }
}
