package app.utils;

import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import kk.imagelocker.MyApplication;

/**
 * Storage roots are the primary external storage first, then every other volume (SD cards) the
 * app has a files directory on. Hidden files live in <root>/.innogallocker.
 */
public class StorageScanner {

    private ArrayList<String> images = new ArrayList<String>();

    /**
     * Walks every root for image files. Hidden folders, the app's own among them, are skipped.
     */
    public ArrayList<String> scanForImages() {
        images = new ArrayList<String>();
        for (String root : getRoots()) {
            scan(new File(root));
        }
        return images;
    }

    /**
     * Distinct parent folders (full paths) of the images found by the last scan, in scan order.
     */
    public ArrayList<String> getParentFolders() {
        ArrayList<String> folders = new ArrayList<String>();
        for (String image : images) {
            String parent = new File(image).getParent();
            if (!folders.contains(parent)) {
                folders.add(parent);
            }
        }
        return folders;
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().startsWith(".")) continue;
            if (file.isDirectory()) {
                scan(file);
            } else if (file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
                images.add(file.getAbsolutePath());
            }
        }
    }

    public static String getPrimaryRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    static ArrayList<String> getRoots() {
        ArrayList<String> roots = new ArrayList<String>();
        roots.add(getPrimaryRoot());
        File[] dirs = ContextCompat.getExternalFilesDirs(MyApplication.getAppContext(), null);
        // The first is on the primary storage; the others are <root>/Android/data/<package>/files.
        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir != null && dir.getAbsolutePath().contains("/Android/data/")) {
                String root = dir.getAbsolutePath().substring(0, dir.getAbsolutePath().indexOf("/Android/data/"));
                if (!roots.contains(root)) {
                    roots.add(root);
                }
            }
        }
        return roots;
    }

    /**
     * The root whose .innogallocker holds the file; the primary root when none does.
     */
    public static String findRootWithFolder(String fileid) {
        for (String root : getRoots()) {
            if (new File(root + "/.innogallocker/" + fileid).exists()) {
                return root;
            }
        }
        return getPrimaryRoot();
    }

    /**
     * The root that contains the path; the primary root when none does.
     */
    public static String findRootForPath(String path) {
        for (String root : getRoots()) {
            if (path.equals(root) || path.startsWith(root + "/")) {
                return root;
            }
        }
        return getPrimaryRoot();
    }
}
