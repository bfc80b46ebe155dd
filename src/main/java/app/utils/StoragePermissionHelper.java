package app.utils;

import android.app.Activity;
import android.content.Intent;

import kk.imagelocker.MyApplication;

/**
 * The SD card root saved by AppUtils.checkSdcardReadable, and the folder-tree access to it
 * (writes there go through FileOps). The grant is stored by the request-42 handlers under
 * storage_test_external_uri and storage_test_external_storage_permission in prefs "kk".
 */
public class StoragePermissionHelper {

    static String storageRoot;

    public static boolean hasStorageRootSaved() {
        return storageRoot != null;
    }

    public static String getStorageRoot() {
        return storageRoot;
    }

    public static boolean hasStoragePermission() {
        return MyApplication.getAppContext().getSharedPreferences("kk", 0)
                .getBoolean("storage_test_external_storage_permission", false);
    }

    public static void requestStorageAccess(Activity activity) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 42);
    }
}
