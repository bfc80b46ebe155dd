/*
 * Wraps SQLite access to imagelocker.db, version 1, whose three tables are created on first open.
 * Instance methods write: each gets a fresh helper through writer(), does one insert, update or
 * delete keyed by fileid or album name, and closes it. Static methods read or replace the
 * logininfo passcode and list album names the same way, each opening and closing its own helper.
 */
package app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The app's one database. lockedfiles and trashtable hold (fileid, filepath, filename,
 * thumbnailpath) in that order, where filepath is the album name and an empty filename marks an
 * album placeholder. logininfo holds (password, datetxt); its first row is the passcode.
 */
public class DatabaseHelper {

    /**
     * Created in the constructor but not opened until getReadableDatabase or getWritableDatabase
     * is first called.
     */
    public final SQLiteOpenHelper openHelper;
    private final Context context;

    public DatabaseHelper(Context context) {
        this.context = context;
        // With version 1 and an empty onUpgrade, the schema comes only from onCreate, which runs
        // when the database file does not exist yet.
        openHelper = new SQLiteOpenHelper(context, "imagelocker.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table lockedfiles (fileid text, filepath text, filename text, thumbnailpath text)");
                db.execSQL("create table trashtable (fileid text, filepath text, filename text, thumbnailpath text)");
                db.execSQL("create table logininfo (password text, datetxt text)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Each write opens and closes a database of its own: callers read through openHelper's and
     * close it, on other threads too.
     */
    private SQLiteOpenHelper writer() {
        // Builds a whole new DatabaseHelper just to get its unopened helper. For example,
        // insertRow opens, inserts into and closes this separate helper, so closing it leaves
        // openHelper untouched.
        return new DatabaseHelper(context).openHelper;
    }

    public void insertRow(ContentValues values, String table) {
        SQLiteOpenHelper helper = writer();
        helper.getWritableDatabase().insert(table, null, values);
        helper.close();
    }

    public void clearTable(String table) {
        SQLiteOpenHelper helper = writer();
        // A null where clause deletes every row of the table.
        helper.getWritableDatabase().delete(table, null, null);
        helper.close();
    }

    /**
     * Every row of the album oldName moves to newName.
     */
    public void renameFolder(String newName, String oldName, String table) {
        ContentValues values = new ContentValues();
        values.put("filepath", newName);
        SQLiteOpenHelper helper = writer();
        // An album's placeholder row, with an empty filename, is renamed too, since it shares the
        // filepath.
        helper.getWritableDatabase().update(table, values, "filepath=?", new String[] { oldName });
        helper.close();
    }

    /**
     * The row of fileid moves to the album.
     */
    public void moveRecord(String album, String fileid, String table) {
        ContentValues values = new ContentValues();
        values.put("filepath", album);
        SQLiteOpenHelper helper = writer();
        // Matches by fileid only, so every row with that id moves.
        helper.getWritableDatabase().update(table, values, "fileid=?", new String[] { fileid });
        helper.close();
    }

    public void deleteRecord(String table, String fileid) {
        SQLiteOpenHelper helper = writer();
        helper.getWritableDatabase().delete(table, "fileid=?", new String[] { fileid });
        helper.close();
    }

    public void deleteFolder(String table, String album) {
        SQLiteOpenHelper helper = writer();
        // Removes the album's placeholder row together with the rows of its files.
        helper.getWritableDatabase().delete(table, "filepath=?", new String[] { album });
        helper.close();
    }

    /**
     * Returns null when no passcode is stored.
     */
    public static String getPassword(Context context) {
        SQLiteOpenHelper helper = new DatabaseHelper(context).openHelper;
        // Only the first row is read, and savePassword keeps it the only row by clearing the table
        // first.
        Cursor c = helper.getReadableDatabase().rawQuery("select password from logininfo", null);
        // An empty table has no first row, which gives null.
        String password = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        helper.close();
        return password;
    }

    public static void savePassword(Context context, String password) {
        DatabaseHelper db = new DatabaseHelper(context);
        // Clear, then insert: two separate writes that leave at most one row, and none if the
        // insert fails.
        db.clearTable("logininfo");
        ContentValues values = new ContentValues();
        values.put("password", password);
        // datetxt holds the save time as text, in the device's default locale format.
        values.put("datetxt", DateFormat.getDateTimeInstance().format(new Date()));
        db.insertRow(values, "logininfo");
        db.openHelper.close();
    }

    public static void clearPassword(Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        db.clearTable("logininfo");
        db.openHelper.close();
    }

    public static ArrayList<String> getAlbumNames(Context context) {
        ArrayList<String> names = new ArrayList<String>();
        SQLiteOpenHelper helper = new DatabaseHelper(context).openHelper;
        // distinct gives each album once, placeholder albums included, in SQLite's order since no
        // order by is given.
        Cursor c = helper.getReadableDatabase().rawQuery("select distinct filepath from lockedfiles", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        helper.close();
        return names;
    }
}
