package app.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kk.imagelocker.MyApplication;

/**
 * File operations for paths under the saved SD card root, done through the folder tree granted
 * for it (storage_test_external_uri in prefs "kk"). Each returns false when the tree is missing or
 * the operation fails.
 */
public class FileOps {

    public static boolean mkdirs(File dir) {
        return document(dir, true, true) != null;
    }

    public static boolean delete(File file) {
        DocumentFile document = document(file, false, false);
        return document != null && document.delete();
    }

    public static boolean copy(File source, File dest) {
        DocumentFile document = document(dest, true, false);
        if (document == null) return false;
        try {
            InputStream in = new FileInputStream(source);
            OutputStream out = MyApplication.getAppContext().getContentResolver().openOutputStream(document.getUri());
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            in.close();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps a folder-tree URI to the file path it stands for, e.g. ".../tree/1234-5678%3ADCIM" to
     * "/storage/1234-5678/DCIM", so it can be compared with StoragePermissionHelper.getStorageRoot().
     */
    public static String getFilePathFromUri(Uri treeUri) {
        String[] parts = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        String root = "/storage/" + parts[0];
        if ("primary".equalsIgnoreCase(parts[0])) {
            root = StorageScanner.getPrimaryRoot();
        } else {
            for (String r : StorageScanner.getRoots()) {
                if (r.endsWith("/" + parts[0])) root = r;
            }
        }
        return parts.length < 2 || parts[1].isEmpty() ? root : root + "/" + parts[1];
    }

    /**
     * Walks the granted tree down to file. With create, missing folders are made on the way, and
     * file itself is made as a folder (isDir) or as an empty file.
     */
    private static DocumentFile document(File file, boolean create, boolean isDir) {
        Context context = MyApplication.getAppContext();
        String treeUri = context.getSharedPreferences("kk", 0).getString("storage_test_external_uri", null);
        if (treeUri == null) return null;
        DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        String[] names = file.getAbsolutePath().substring(StoragePermissionHelper.getStorageRoot().length()).split("/");
        for (int i = 0; i < names.length && document != null; i++) {
            if (names[i].isEmpty()) continue;
            DocumentFile next = document.findFile(names[i]);
            if (next == null && create) {
                next = i < names.length - 1 || isDir ? document.createDirectory(names[i])
                        : document.createFile("application/octet-stream", names[i]);
            }
            document = next;
        }
        return document;
    }
}
