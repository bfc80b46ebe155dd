/*
 * Recursively empties a folder, deleting its files and subfolders while the folder itself stays.
 */
package app.utils;

import java.io.File;

public class FileCleaner {

    /**
     * Deletes everything inside dir; dir itself stays.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void clearFolder(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            // A subfolder is emptied first, because File.delete fails on a non-empty folder.
            if (file.isDirectory()) clearFolder(file);
            file.delete();
        }
    }
}
