/*
 * Tests storage root detection on a device with two volumes. A shadow makes getExternalFilesDirs
 * report a second directory on a card folder named 1234-5678, placed beside the primary storage.
 * The tests check which root holds a given entry of the .innogallocker folder, which root a file
 * path belongs to, which images a scan finds, and whether a tree grant saved in the "kk"
 * preferences is kept only for the card it names.
 */
package app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.util.Arrays;

/**
 * Two storage roots: the primary storage and an SD card named 1234-5678.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageScannerTest.TwoVolumes.class)
public class StorageScannerTest {

    /** The device reports a second volume (an SD card) besides the primary storage. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class TwoVolumes extends ShadowContextImpl {
        /**
         * The card sits in the same parent as the primary storage. Its folder name is the volume
         * id that the tree URI in the grant test uses.
         */
        public static File card() {
            return new File(Environment.getExternalStorageDirectory().getParentFile(), "1234-5678");
        }

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The second entry lies under card(), which is what makes the card count as a second
            // root.
            return new File[] { getExternalFilesDir(type), new File(card(), "Android/data/com.inno.imagelocker/files") };
        }
    }

    /**
     * Creates the parent folders, then an empty file.
     */
    private static File file(File dir, String path) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void findsFilesOnTheRootThatHoldsThem() throws Exception {
        File primary = Environment.getExternalStorageDirectory();
        File card = TwoVolumes.card();
        // The entries of the vault folder are named by id: "111" is on the card and "222" is on
        // the primary storage.
        file(card, ".innogallocker/111");
        file(primary, ".innogallocker/222");
        File onCard = file(card, "DCIM/x.jpg");
        file(card, "DCIM/y.png");
        File onPrimary = file(primary, "Pictures/z.jpg");
        file(primary, ".hidden/h.jpg");
        file(primary, "Pictures/readme.txt");

        assertEquals(card.getPath(), StorageScanner.findRootWithFolder("111"));
        assertEquals(primary.getPath(), StorageScanner.findRootWithFolder("222"));
        // No root holds "333", so the primary storage is returned as the default.
        assertEquals(primary.getPath(), StorageScanner.findRootWithFolder("333"));
        assertEquals(card.getPath(), StorageScanner.findRootForPath(onCard.getPath()));
        assertEquals(primary.getPath(), StorageScanner.findRootForPath(onPrimary.getPath()));
        // The path "1234-56780/..." shares the card's text prefix but lies outside the card, so
        // matching must respect folder boundaries and the primary storage is returned.
        assertEquals(primary.getPath(), StorageScanner.findRootForPath(card.getPath() + "0/DCIM/x.jpg"));

        StorageScanner scanner = new StorageScanner();
        // The images found are x.jpg, y.png and z.jpg. The file in the dot folder and readme.txt
        // are not counted.
        assertEquals(3, scanner.scanForImages().size());
        // Each folder holding images is listed once, with the primary storage's folder first.
        assertEquals(Arrays.asList(onPrimary.getParent(), onCard.getParent()), scanner.getParentFolders());
    }

    @Test
    public void savedCardKeepsOnlyItsOwnTreeGrant() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("kk", 0);
        TwoVolumes.card().mkdirs();
        // This is the tree URI for the root of volume 1234-5678, where %3A is the encoded colon.
        String grant = "content://com.android.externalstorage.documents/tree/1234-5678%3A";
        prefs.edit().putString("storage_test_external_uri", grant)
                .putBoolean("storage_test_external_storage_permission", true).commit();
        // Reads the saved URI and the permission flag, then sets the storage root and appDir from
        // them.
        AppUtils.checkSdcardReadable(prefs);
        assertEquals(TwoVolumes.card().getPath(), StoragePermissionHelper.getStorageRoot());
        // The grant's URI maps back to the same path as the storage root.
        assertEquals(StoragePermissionHelper.getStorageRoot(), FileOps.getFilePathFromUri(Uri.parse(grant)));
        assertTrue(StoragePermissionHelper.hasStoragePermission());
        assertTrue(new File(AppUtils.appDir).isDirectory());

        // A grant for a volume that does not match the card no longer counts as storage
        // permission.
        prefs.edit().putString("storage_test_external_uri", grant.replace("1234-5678", "9999-0000")).commit();
        AppUtils.checkSdcardReadable(prefs);
        assertFalse(StoragePermissionHelper.hasStoragePermission());
    }
}
