/*
 * Shows one album's locked images one at a time. onCreate reads the item list saved by the
 * previous screen and takes the folder names and start position from the intent; showImage then
 * loads the current item with Glide. Previous and next move position within the list. Crop hands
 * the current file and folder names to ImageCropActivity. Result code 1234, whether it comes from
 * the crop screen or from an unannounced pause, is returned to the opener. finishOnPause is armed
 * again on every pause and resume, except on the resume right after an interstitial.
 */
package kk.imagelocker;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.inno.imagelocker.R;

import java.io.File;
import java.util.ArrayList;

import app.model.MediaItem;
import app.utils.AdManager;
import app.utils.AppUtils;
import app.utils.StorageScanner;
import app.utils.ThemeUtils;
import app.utils.TypefaceHolder;

public class ImageViewerActivity extends BaseActivity {

	private ArrayList<MediaItem> items;
	private ArrayList<String> folderNames;
	private int position;
	private ImageView imageView;
	private TextView titleText;
	private boolean interstitialShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this, prefs);
		setContentView(R.layout.image_viewer_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		titleText = (TextView) findViewById(R.id.topbar_title);
		titleText.setTypeface(TypefaceHolder.getRegularTypeface());
		setupActionBar(getSupportActionBar());

		imageView = (ImageView) findViewById(R.id.imageview1);

		// The album's items were saved by the list screen just before it opened this one.
		items = AppUtils.loadImageData(this);
		folderNames = getIntent().getStringArrayListExtra("allfolders");
		position = getIntent().getIntExtra("position", 0);

		interstitialShown = AdManager.showInterstitialAd(prefs, false);
		showImage();
	}

	private String filePathOf(MediaItem item) {
		// The item's title is used both to find the storage root and as the file name inside the
		// hidden folder.
		return StorageScanner.findRootWithFolder(item.getTitle()) + "/.innogallocker/" + item.getTitle();
	}

	private void showImage() {
		MediaItem item = items.get(position);
		titleText.setText(item.getFileName());
		String path = filePathOf(item);
		// The cache key uses the file's last-modified time, so Glide reloads after the file
		// changes instead of reusing a cached bitmap.
		Glide.with(this).load(path).placeholder(R.drawable.album_placeholder).signature(new StringSignature(String.valueOf(new File(path).lastModified()))).into(imageView);
	}

	public void previousClicked(View v) {
		if (position > 0) {
			position--;
			showImage();
		}
	}

	public void nextClicked(View v) {
		// With 5 items position stops at 4; with one item neither button moves.
		if (position < items.size() - 1) {
			position++;
			showImage();
		}
	}

	public void cropClicked(View v) {
		// Cleared so the pause caused by opening the crop screen does not close this screen.
		finishOnPause = false;
		Intent intent = new Intent(this, ImageCropActivity.class);
		intent.putExtra("filePath", filePathOf(items.get(position)));
		intent.putStringArrayListExtra("allfolders", folderNames);
		startActivityForResult(intent, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The crop screen's 1234 is passed on with the same code, so this screen's opener gets it
		// too.
		if (resultCode == 1234) {
			setResult(1234, new Intent());
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the app (any pause not announced by clearing finishOnPause) closes the viewer and
		// the album behind it.
		if (finishOnPause) {
			setResult(1234, new Intent());
			finish();
		}
		finishOnPause = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When onCreate showed an interstitial, the first resume leaves finishOnPause false, so
		// the next pause does not close the viewer; later resumes arm it again.
		finishOnPause = !interstitialShown;
		interstitialShown = false;
	}
}
