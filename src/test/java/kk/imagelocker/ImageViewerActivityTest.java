/*
 * Tests the image viewer and the crop screen it starts, over two seeded Beach items. The viewer is
 * always opened as the album screen opens it, through ImageChildListHiddenActivityTest's open and
 * tap helpers, so the extras it gets are the album's own. The crop tests then build the crop
 * screen from the intent the viewer started for a result.
 */
package kk.imagelocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.widget.*;

import com.canhub.cropper.*;
import com.inno.imagelocker.R;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.*;

import java.util.*;

import databinding.CropBinding;
import testutil.Screens;
import testutil.Settle;
import testutil.VaultData;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VaultData.setUp(app);
        VaultData.item(app, "lockedfiles", "11", "Beach", "b1.jpg", Color.RED);
        VaultData.item(app, "lockedfiles", "12", "Beach", "b2.jpg", Color.GREEN);
    }

    /** The viewer as the album screen opens it for a tap on the item at position. */
    private ImageViewerActivity tapItem(int position) {
        ImageChildListHiddenActivity album = ImageChildListHiddenActivityTest.open("Beach");
        ImageChildListHiddenActivityTest.tap(album, position);
        Intent intent = shadowOf(album).getNextStartedActivity();
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        Settle.run();
        return viewer;
    }

    /**
     * Title plus the id of the shown hidden file, for example b2.jpg 12.
     */
    private static String shown(Activity a) {
        return ((TextView) a.findViewById(R.id.topbar_title)).getText() + " "
                + Screens.imageOf((ImageView) a.findViewById(R.id.imageview1)).replace(VaultData.root() + "/.innogallocker/", "");
    }

    @Test
    public void viewerGoesNextAndPreviousThroughTheAlbum() {
        // Next on the last item and previous on the first each leave the image unchanged, so the
        // viewer does not wrap around.
        ImageViewerActivity v = tapItem(1);
        assertEquals("b2.jpg 12", shown(v));
        v.findViewById(R.id.next_but).performClick();
        assertEquals("b2.jpg 12", shown(v));
        v.findViewById(R.id.prev_but).performClick();
        assertEquals("b1.jpg 11", shown(v));
        v.findViewById(R.id.prev_but).performClick();
        assertEquals("b1.jpg 11", shown(v));
    }

    @Test
    public void cropSavesANewItemInAlbumCropAndKeepsTheOriginal() throws Exception {
        // Robolectric has no EGL to tell the cropper the GPU's texture limit: give it a device's.
        ReflectionHelpers.setStaticField(BitmapUtils.class, "mMaxTextureSize", 2048);
        ImageViewerActivity v = tapItem(0);
        v.findViewById(R.id.crop_but).performClick();
        // The crop screen is started for a result and gets the hidden file's path as filePath.
        Intent intent = shadowOf(v).getNextStartedActivityForResult().intent;
        assertEquals(VaultData.hidden("11").getPath(), intent.getStringExtra("filePath"));
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();
        Settle.run();

        // the user sets a frame, then taps Crop: the cropper crops and the screen saves its result
        CropImageView view = ((CropBinding) ReflectionHelpers.getField(crop, "binding")).cropImageView;
        view.setCropRect(new Rect(0, 0, 4, 4));
        shadowOf(crop).clickMenuItem(R.id.item_crop);
        // Cropping and saving finish off the main thread, so the test settles up to 200 times
        // until the toast appears.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) Settle.run(1);

        // the screen says so and closes only once the item is saved
        assertEquals("Output image saved in \"Crop\" folder.", ShadowToast.getTextOfLatestToast());
        List<String> rows = VaultData.rows(app, "lockedfiles");
        assertTrue(crop.isFinishing());
        // Four rows: the two originals, then a new Crop album row with an empty file name, then
        // the new item stored as id/Crop/id.jpg. The saved bitmap has the frame's size, and the
        // original hidden file is kept.
        assertEquals(4, rows.size());
        assertTrue(rows.get(0).startsWith("11/Beach/b1.jpg") && rows.get(1).startsWith("12/Beach/"));
        assertTrue(rows.get(2).matches("\\d+/Crop/"));
        String id = rows.get(3).split("/")[0];
        assertEquals(id + "/Crop/" + id + ".jpg", rows.get(3));
        Bitmap saved = BitmapFactory.decodeFile(VaultData.hidden(id).getPath());
        Rect frame = view.getCropRect();
        assertTrue(frame.width() < 8);
        assertEquals(frame.width(), saved.getWidth());
        assertEquals(frame.height(), saved.getHeight());
        assertTrue(VaultData.hidden("11").exists());
    }

    @Test
    public void leavingTheAppFromTheCropperClosesItAndTheViewer() {
        ImageViewerActivity v = tapItem(0);
        v.findViewById(R.id.crop_but).performClick();
        Intent intent = shadowOf(v).getNextStartedActivityForResult().intent;
        ActivityController<ImageCropActivity> crop = Robolectric.buildActivity(ImageCropActivity.class, intent).setup();
        // Pausing the crop screen, as when leaving the app, finishes it with result code 1234.
        // Delivering that code to the viewer finishes the viewer too.
        crop.pause();
        assertTrue(crop.get().isFinishing());
        assertEquals(1234, shadowOf(crop.get()).getResultCode());
        shadowOf(v).receiveResult(intent, 1234, null);
        assertTrue(v.isFinishing());
    }
}
