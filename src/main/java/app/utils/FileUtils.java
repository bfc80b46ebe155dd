/*
 * These helpers create, delete, move and copy files, and save or load the pattern char array.
 * Paths that start with the saved storage root from StoragePermissionHelper go through FileOps,
 * and all other paths use plain java.io calls. Most methods catch every exception and report
 * failure through their return value (false, -1 or null) instead of throwing it.
 */
package app.utils;

import android.app.Activity;

import com.orhanobut.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtils {
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void ensureDirectory(File dir) {
        // Only directories under a saved storage root go through FileOps. Every other case uses
        // File.mkdirs, and its result is discarded, so a failure here stays silent.
        if (StoragePermissionHelper.hasStorageRootSaved()) {
            if (dir.toString().startsWith(StoragePermissionHelper.getStorageRoot())) {
                FileOps.mkdirs(dir);
            } else dir.mkdirs();
        } else dir.mkdirs();
    }

    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (
                StoragePermissionHelper.hasStorageRootSaved() &&
                        filePath.startsWith(StoragePermissionHelper.getStorageRoot())
                ) {
            // A path under the saved root is passed to FileOps first. The plain delete below still
            // runs afterwards if a writable regular file remains at that path.
            FileOps.delete(file);
        }
        if (file.exists() && file.isFile() && file.canWrite())
            file.delete();
    }

    /**
     * Writes the char array as a serialized object to "pattern" in the app's files directory.
     * Returns false when the save failed.
     */
    public static boolean savePattern(char[] pattern, Activity activity) {
        // The path is the files directory plus "/pattern", the same path that loadPattern reads.
        // FileOutputStream truncates any earlier pattern, and any write error is swallowed and
        // ends in the false return below.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(activity.getFilesDir() + "/pattern"))) {
            out.writeObject(pattern);
            return true;
        } catch (Exception e) {


        }
        return false;
    }

    public static boolean moveFile(String sourcePath, String targetPath) {
        try {
            File sourceFile = new File(sourcePath);
            File targetFile = new File(targetPath);
            if (!sourceFile.renameTo(targetFile)) {
                // rename failed (e.g. across storages): copy, then remove the source
                int copyResult = copyFileWithStorageCheck(sourceFile.getAbsolutePath(),
                        targetFile.getAbsolutePath());
                // The source is deleted only after a successful copy, so a failed copy leaves the
                // original in place and returns false.
                if (copyResult == 0) {
                    deleteFile(sourcePath);
                }
                return copyResult == 0;
            } else {
                return true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static char[] loadPattern(Activity activity) {
        try {
            // A missing file, a read error, or a stored object that is not a char[] (a
            // ClassCastException, which is caught) all lead to the null return.
            if (new File(activity.getFilesDir() + "/pattern").exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(activity.getFilesDir() + "/pattern"))) {
                    return (char[]) in.readObject();
                }
            }
        } catch (Exception e) {


        }
        return null;
    }

    public static void copyFile(String sourceFile, String destFile) {
        try {
            // Success is only printed. copyStreams prints its own failures, and nothing is
            // reported back to the caller.
            if (copyStreams(new File(sourceFile), new File(destFile)) == 0)
                System.out.println("File is copied successful!");
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Returns 0 on success and -1 when nothing or not all was copied, the source not being a
     * regular file included.
     */
    public static int copyFileWithStorageCheck(String sourceFile, String destFile) {
        try {
            File source = new File(sourceFile);
            File dest = new File(destFile);
            if (source.isFile()) {
                Logger.i("copy place reached");
                if (StoragePermissionHelper.hasStorageRootSaved()) {
                    // The route is chosen by the destination path, not the source; the boolean
                    // from FileOps.copy is mapped to 0 or -1 to match copyStreams.
                    if (destFile.startsWith(StoragePermissionHelper.getStorageRoot())) {
                        return FileOps.copy(source, dest) ? 0 : -1;
                    } else {
                        return copyStreams(source, dest);
                    }
                } else {
                    return copyStreams(source, dest);
                }
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    private static int copyStreams(File source, File dest) {
        int bufferSize = 2048;
        byte[] buffer = new byte[bufferSize];
        // dest is opened before source, so it is created or emptied even when the source cannot be
        // opened.
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
             BufferedInputStream in = new BufferedInputStream(new FileInputStream(source))) {

            int readBytes = 0;
            // Data is copied in chunks of up to 2048 bytes; a 5000-byte file, for example, could
            // go through reads of 2048, 2048 and 904 before read returns -1.
            while ((readBytes = in.read(buffer, 0, bufferSize)) != -1)
                out.write(buffer, 0, readBytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

}
