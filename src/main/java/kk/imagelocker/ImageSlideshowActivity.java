/*
 * Plays a full-screen slideshow over the MediaItem list passed in the Intent, starting at the
 * given position. onStart creates a Timer, and startSlideshow schedules a tick every
 * intervalSeconds. Each tick is posted to the main thread, loads the image at currentIndex and
 * advances the index; running past the list shows a toast and closes the screen. onPause cancels
 * the Timer and uses the same shouldFinish and interstitialShown handshake as ImageListActivity to
 * return 1234 and finish.
 */
package kk.imagelocker;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.inno.imagelocker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.model.MediaItem;
import app.utils.AdManager;
import app.utils.StorageScanner;

public class ImageSlideshowActivity extends BaseActivity {

    private ImageView imageView;
    /**
     * Created when the activity is constructed on the main thread, so it is bound to that Looper
     * and its posted runnables run on the UI thread.
     */
    private Handler handler = new Handler();
    private Timer timer;
    private ArrayList<MediaItem> childList = new ArrayList<MediaItem>();
    private int currentIndex;
    private int imageCount;
    private int intervalSeconds;

    private boolean interstitialShown = false;

    private void startSlideshow() {
        // The first tick fires at once with delay 0, then every intervalSeconds * 1000 ms at a
        // fixed rate.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Timer tasks run on the Timer's own thread, so loading into the ImageView and
                // calling finish are handed to the main thread.
                handler.post(new Runnable() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {

                        // The tick that finds currentIndex equal to imageCount ends the show. With
                        // 3 items and a start position of 1, the ticks show items 1 and 2, and the
                        // third tick finishes. Each file is looked up in /.innogallocker/ under
                        // the root that StorageScanner finds for the item's title, with
                        // lastModified as the cache key so that changed files reload.
                        if (currentIndex < imageCount) {

                            String rootPath = StorageScanner
                                    .findRootWithFolder(childList
                                            .get(currentIndex).getTitle());

                            Glide.with(ImageSlideshowActivity.this)
                                    .load(rootPath + "/.innogallocker/"
                                            + childList.get(currentIndex).getTitle())
                                    .signature(
                                            new StringSignature(String
                                                    .valueOf((new File(
                                                            rootPath + "/.innogallocker/"
                                                            + childList.get(currentIndex).getTitle()))
                                                            .lastModified())))
                                    .into(imageView);

                            currentIndex++;
                        } else {

                            Toast.makeText(ImageSlideshowActivity.this,
                                    R.string.slideshow_finished,
                                    Toast.LENGTH_SHORT).show();

                            finish();
                        }
                    }
                });
            }
        }, 0, intervalSeconds * 1000);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // currentIndex already points past the image on screen, so that one is shown again.
        int shownIndex = Math.max(currentIndex - 1, 0);
        String rootPath = StorageScanner
                .findRootWithFolder(childList
                        .get(shownIndex).getTitle());
        Glide.with(ImageSlideshowActivity.this)
                .load(rootPath + "/.innogallocker/"
                        + childList.get(shownIndex).getTitle())
                .into(imageView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.image_slideshow_activity);

        imageView = (ImageView) findViewById(R.id.imageview1);

        // The list is fixed for the life of the screen, and imageCount below is taken from it
        // once.
        childList = (ArrayList<MediaItem>) getIntent().getSerializableExtra(
                "childlist");
        currentIndex = getIntent().getIntExtra("position", 0);

        imageCount = childList.size();
        // Adds 2 to the stored setting, so a stored 0 gives 2 seconds and a stored 3 gives 5
        // seconds.
        intervalSeconds = prefs.getInt("slideshow", 0) + 2;

        interstitialShown = AdManager.showInterstitialAd(prefs, false);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Cancelling stops further ticks, so no images load or finish() calls happen while the
        // screen is in the background. A cancelled Timer takes no tasks: onStart makes a new one.
        timer.cancel();

        if (shouldFinish) {
            setResult(1234, new Intent());
            finish();
        }

        shouldFinish = true;
    }

    @Override
    protected void onResume() {

        super.onResume();

        shouldFinish = !interstitialShown;
        interstitialShown = false;
    }

    @Override
    protected void onStart() {

        super.onStart();
        shouldFinish = true;
        // The Timer must exist before startSlideshow schedules on it.
        timer = new Timer();
        startSlideshow();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

}
