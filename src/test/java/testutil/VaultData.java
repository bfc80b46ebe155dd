/*
 * Builds vault fixtures for the tests. item writes a small one-colour PNG to the hidden folder
 * under external storage and adds its row through the app's DatabaseHelper. row adds only the row,
 * with an empty thumbnail path. rows reads a table back in a form easy to compare. setUp prepares
 * the storage check and provider state before a test uses these helpers.
 */
package testutil;

import android.content.*;
import android.database.*;
import android.database.sqlite.*;
import android.graphics.*;
import android.os.*;

import java.io.*;
import java.util.*;

import app.utils.*;

/** Vault data made by the tests: rows of lockedfiles/trashtable and their hidden files. */
public final class VaultData {

    public static String root() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static File hidden(String fileid) {
        // Every hidden file lies directly in the .innogallocker folder, named by its fileid.
        return new File(root() + "/.innogallocker/" + fileid);
    }

    /** A hidden item: a one-colour PNG at <root>/.innogallocker/<fileid> and its row. */
    public static void item(Context ctx, String table, String fileid, String album, String name, int color) {
        File file = hidden(fileid);
        // Creates the hidden folder the first time an item is written.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        row(ctx, table, fileid, album, name);
    }

    public static void row(Context ctx, String table, String fileid, String album, String name) {
        ContentValues values = new ContentValues();
        values.put("fileid", fileid);
        values.put("filepath", album);
        values.put("filename", name);
        // An empty thumbnail path is stored instead of a thumbnail file.
        values.put("thumbnailpath", "");
        new DatabaseHelper(ctx).insertRow(values, table);
    }

    /** "fileid/album/name" of every row of the table, in table order. */
    public static List<String> rows(Context ctx, String table) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper(ctx).openHelper.getReadableDatabase();
        // Reads the first three columns by position, so the output depends on the table's column
        // order being fileid, filepath, filename.
        Cursor c = db.rawQuery("select * from " + table, null);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "/" + c.getString(1) + "/" + c.getString(2));
        }
        c.close();
        // The database is closed after each read, so the app's later access opens it again.
        db.close();
        return rows;
    }

    public static void setUp(Context ctx) {
        AppUtils.checkSdcardReadable(ctx.getSharedPreferences("kk", 0));
        kk.lock.LoginActivityTest.forgetFileProviderRoots();
    }
}
