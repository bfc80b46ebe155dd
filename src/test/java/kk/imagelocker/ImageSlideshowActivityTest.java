/*
 * Checks the slideshow screen's timing on two hidden items. Its timer runs on a real thread, so
 * the tests wait in wall-clock time while idling the main looper. open seeds the vault, stores the
 * interval setting under slideshow, and starts the screen at position 0 with the items passed as a
 * serialized list.
 */
package kk.imagelocker;

import static org.junit.Assert.*;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.widget.*;

import com.inno.imagelocker.R;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

import app.model.*;
import testutil.Screens;
import testutil.VaultData;

@RunWith(RobolectricTestRunner.class)
public class ImageSlideshowActivityTest {

    /** Runs the screen's timer (a real thread) for ms of wall time. */
    private static void runFor(long ms) throws InterruptedException {
        // ms is turned into nanoseconds for the deadline. Every 20 ms the queued main-looper tasks
        // run, so the timer's posts to the screen are handled while the test waits.
        long end = System.nanoTime() + ms * 1_000_000;
        while (System.nanoTime() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Only the title is set; it holds the id that the hidden file is found by.
     */
    private static MediaItem item(String id) {
        MediaItem item = new MediaItem();
        item.setTitle(id);
        return item;
    }

    /** The slideshow of two hidden items, started at the first, after the interval setting. */
    private static ActivityController<ImageSlideshowActivity> open(int setting) {
        Application app = RuntimeEnvironment.getApplication();
        VaultData.setUp(app);
        VaultData.item(app, "lockedfiles", "11", "Beach", "b1.jpg", Color.RED);
        VaultData.item(app, "lockedfiles", "12", "Beach", "b2.jpg", Color.GREEN);
        app.getSharedPreferences("kk", 0).edit().putInt("slideshow", setting).commit();
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(item("11"));
        items.add(item("12"));
        Intent intent = new Intent(app, ImageSlideshowActivity.class).putExtra("childlist", items).putExtra("position", 0);
        return Robolectric.buildActivity(ImageSlideshowActivity.class, intent).setup();
    }

    @Test
    public void slideshowShowsItemsOneByOneAtTheStoredIntervalThenEnds() throws Exception {
        ImageSlideshowActivity a = open(1).get(); // 1 + 2 = 3 s
        ImageView image = a.findViewById(R.id.imageview1);

        // At 1 s and at 2.5 s the first item is still shown, and at 4 s the second is. Rotating on
        // the last image keeps that image without ending the show. Three seconds later the screen
        // finishes with the slideshow_finished toast.
        runFor(1000);
        assertEquals(VaultData.hidden("11").getPath(), Screens.imageOf(image));
        runFor(1500);
        assertEquals(VaultData.hidden("11").getPath(), Screens.imageOf(image));
        runFor(1500);
        assertEquals(VaultData.hidden("12").getPath(), Screens.imageOf(image));
        a.onConfigurationChanged(a.getResources().getConfiguration()); // rotated on the last image
        assertEquals(VaultData.hidden("12").getPath(), Screens.imageOf(image));
        assertFalse(a.isFinishing());
        runFor(3000);
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.slideshow_finished), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPauseThatKeepsTheScreenGoesOnWithTheSlideshowOnReturn() throws Exception {
        ActivityController<ImageSlideshowActivity> c = open(0);
        runFor(500);
        c.get().shouldFinish = false; // as after a shown interstitial
        // The screen survives this pause-and-return cycle, and on return its timer goes on, so the
        // second item shows within half a second.
        c.pause().stop().restart().start().resume();
        runFor(500);
        assertEquals(VaultData.hidden("12").getPath(), Screens.imageOf(c.get().findViewById(R.id.imageview1)));
    }
}
