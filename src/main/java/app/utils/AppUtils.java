package app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import app.model.MediaItem;

public class AppUtils {

    /**
     * Set after a theme change; the next screen started restarts itself and clears it.
     */
    public static boolean reloadPending;

    /**
     * The primary root's hidden folder; camera files named by their fileid land here.
     */
    public static String appDir = StorageScanner.getPrimaryRoot() + "/.innogallocker";

    /**
     * Copies handed to share targets; emptied by FileCleaner when the album list stops.
     */
    public static String shareDir = appDir + "/share";

    /**
     * 1 for phones, 2 for 7-inch and 3 for 10-inch tablets (smallest width 600 and 720 dp).
     */
    public static int getDpiLevel(Context context) {
        int width = context.getResources().getConfiguration().smallestScreenWidthDp;
        return width >= 720 ? 3 : width >= 600 ? 2 : 1;
    }

    /**
     * Doubles single quotes for a value put inside '...' in SQL.
     */
    public static String escapeQuotes(String value) {
        return value.replace("'", "''");
    }

    public static String formatFileSize(long size) {
        if (size < 1024) return size + " B";
        int unit = (int) (Math.log(size) / Math.log(1024));
        return new DecimalFormat("#.##").format(size / Math.pow(1024, unit)) + " " + "KMGT".charAt(unit - 1) + "B";
    }

    /**
     * The item list handed from one screen to the next, kept in the files directory.
     */
    public static void saveImageData(ArrayList<MediaItem> items, Context context) {
        writeObject(items, new File(context.getFilesDir(), "imagedata"));
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<MediaItem> loadImageData(Context context) {
        return (ArrayList<MediaItem>) readObject(new File(context.getFilesDir(), "imagedata"));
    }

    /**
     * Album name to [shown "1" / hidden "0", cover fileid].
     */
    public static void saveCoverData(HashMap<String, ArrayList<String>> covers, Context context) {
        writeObject(covers, new File(context.getFilesDir(), "coverdata"));
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, ArrayList<String>> loadCoverData(Context context) {
        return (HashMap<String, ArrayList<String>>) readObject(new File(context.getFilesDir(), "coverdata"));
    }

    /**
     * Runs after unlock, before the vault opens: makes the app folder, saves the SD card root (a
     * readable root other than the primary one) and drops a folder-tree grant that is not for it.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void checkSdcardReadable(SharedPreferences prefs) {
        appDir = StorageScanner.getPrimaryRoot() + "/.innogallocker";
        shareDir = appDir + "/share";
        new File(appDir).mkdirs();
        StoragePermissionHelper.storageRoot = null;
        for (String root : StorageScanner.getRoots()) {
            if (!root.equals(StorageScanner.getPrimaryRoot()) && new File(root).canRead()) {
                StoragePermissionHelper.storageRoot = root;
            }
        }
        String treeUri = prefs.getString("storage_test_external_uri", null);
        if (treeUri == null || !StoragePermissionHelper.hasStorageRootSaved()
                || !StoragePermissionHelper.getStorageRoot().equals(FileOps.getFilePathFromUri(Uri.parse(treeUri)))) {
            prefs.edit().putBoolean("storage_test_external_storage_permission", false).commit();
        }
    }

    private static void writeObject(Object object, File file) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(object);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Object readObject(File file) {
        try {
            if (file.exists()) {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                Object object = in.readObject();
                in.close();
                return object;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
