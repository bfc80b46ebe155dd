/*
 * Shows the folders returned by StorageScanner as a grid of album tiles and opens a tapped album
 * in ImageChildListActivity. onCreate starts LoadFoldersTask, which runs loadFolders off the main
 * thread to group the scanned image paths into Album objects by parent folder, then builds or
 * refreshes FolderAdapter on the main thread. updateColumnWidth sets columnWidth and spacing from
 * the screen width and density level, and getView sizes every tile from them, so both are
 * recomputed on a configuration change. The shouldFinish flag, set in onStart, onResume, onPause
 * and openFolder, makes the screen finish with result 1234 when it is paused for reasons other
 * than opening an album or showing an interstitial.
 */
package kk.imagelocker;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.ads.AdView;
import com.inno.imagelocker.R;

import java.io.File;
import java.util.ArrayList;

import app.model.Album;
import app.model.MediaItem;
import app.utils.AdManager;
import app.utils.AppUtils;
import app.utils.DeviceUtils;
import app.utils.StorageScanner;
import app.utils.ThemeUtils;
import app.utils.TypefaceHolder;

public class ImageListActivity extends BaseActivity {

    private final String TAG = "ImageListActivity";

    private GridView gridView;
    private AdView adView;
    private TextView titleView;
    private String outputFolder;
    private FolderAdapter adapter;
    private StorageScanner dataSource;
    private ProgressDialog progressDialog;
    private ArrayList<Album> folders = new ArrayList<>();
    private ArrayList<String> imagePaths;
    private ArrayList<String> folderNames;

    private int columnWidth;
    private int displayMode;
    private int spacing;

    private boolean interstitialShown = false;

    private DisplayMetrics displayMetrics;

    /**
     * Landscape splits the screen width into 3 columns at DPI level 1 and 4 at levels 2 and 3,
     * while portrait uses 2 and 3. Spacing is a sixth of that share, and a third of the spacing is
     * taken back off the width. For example, portrait at level 1 on a 1080 px screen gives 540,
     * spacing 90, and columnWidth 510. Any other level leaves columnWidth at its previous value,
     * which is 0 before the first call. gridView must already be assigned.
     */
    private void updateColumnWidth() {

        displayMode = AppUtils.getDpiLevel(this);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);

        // column width
        if (DeviceUtils.isLandscape()) {
            if (displayMode == 1)
                columnWidth = displayMetrics.widthPixels / 3;
            else if (displayMode == 2)
                columnWidth = displayMetrics.widthPixels / 4;
            else if (displayMode == 3)
                columnWidth = displayMetrics.widthPixels / 4;
        } else {
            if (displayMode == 1)
                columnWidth = displayMetrics.widthPixels / 2;
            else if (displayMode == 2)
                columnWidth = displayMetrics.widthPixels / 3;
            else if (displayMode == 3)
                columnWidth = displayMetrics.widthPixels / 3;
        }

        spacing = columnWidth / 6;
        columnWidth -= spacing / 3;

        gridView.setColumnWidth(columnWidth);
    }

    /**
     * Clearing shouldFinish keeps onPause from finishing this screen when the child covers it. The
     * album's images go through AppUtils.saveImageData instead of the Intent, and only the album
     * name and outputFolder travel as extras. The child is started for a result so that
     * onActivityResult can react to 1111 or 1234. On API 16 and up, the launch scales up from the
     * tapped tile's bounds.
     */
    private void openFolder(Album album, View view) {

        shouldFinish = false;

        Intent i = new Intent(ImageListActivity.this,
                ImageChildListActivity.class);

        AppUtils.saveImageData(album.getImages(), this);
        i.putExtra("foldername", album.getPath());
        i.putExtra("outputFolder", outputFolder);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            startActivityForResult(i, 0,
                    ActivityOptions
                            .makeScaleUpAnimation(view, 0, 0,
                                    view.getWidth(), view.getHeight())
                            .toBundle());
        else
            startActivityForResult(i, 0);
    }

    /**
     * Runs on the AsyncTask worker thread. It builds one Album per parent folder in the same order
     * as folderNames, so a list index is also a folder index. The album path keeps only the last
     * segment, so /sdcard/DCIM/Camera becomes Camera. Each image then goes to the album whose full
     * folder path equals the image's File.getParent(). Every image's parent must therefore appear
     * in folderNames, because indexOf otherwise gives -1 and the lookup throws.
     */
    private void loadFolders() {
        imagePaths = dataSource.scanForImages();
        folderNames = dataSource.getParentFolders();

        // Clearing first stops a repeated load from appending duplicate albums.
        folders.clear();
        for (String folderName : folderNames) {
            Album album = new Album();
            album.setPath(folderName.substring(folderName.lastIndexOf("/") + 1));
            album.setImages(new ArrayList<MediaItem>());
            folders.add(album);
        }

        for (String imagePath : imagePaths) {
            File imageFile = new File(imagePath);
            MediaItem image = new MediaItem();
            image.setFilePath(imagePath);
            // Every item gets the same fixed thumbnail path, whatever folder it is in.
            image.setThumbnailPath("/.thumbnails/");
            image.setFileName(imageFile.getName());
            int index = folderNames.indexOf(imageFile.getParent());
            folders.get(index).getImages().add(image);
        }
    }

    /**
     * The first call creates the adapter and attaches it to the grid. Later calls only make the
     * grid rebind, so tiles pick up a new columnWidth or album list. Must run on the main thread.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new FolderAdapter(this);
            gridView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // getView reads columnWidth on every bind, so recomputing it here and rebinding resizes
        // the tiles already on screen.
        updateColumnWidth();
        refreshAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(this, prefs);

        setContentView(R.layout.imagelist_activity);

        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));

        titleView = (TextView) findViewById(R.id.topbar_title);
        titleView.setTypeface(TypefaceHolder.getRegularTypeface());
        setupActionBar(getSupportActionBar());

        titleView.setText(getString(R.string.phone_sdcard_images));

        gridView = (GridView) findViewById(R.id.imageGrid);

        adView = (AdView) findViewById(R.id.adView);
        AdManager.loadBannerAd(adView, this);

        outputFolder = getIntent().getStringExtra("folder");

        dataSource = new StorageScanner();

        // The task's onPostExecute runs on the main thread only after onCreate returns, so
        // updateColumnWidth below has already set the sizes before any tile is bound.
        new LoadFoldersTask().execute();

        updateColumnWidth();

        // A true result makes the first onResume clear shouldFinish, so the pause that follows the
        // interstitial does not finish this screen.
        interstitialShown = AdManager.showInterstitialAd(prefs, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                finish();

                break;
        }

        // Returns true for every item, so all menu selections count as handled here.
        return true;
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Dismissing keeps the dialog from outliving the window. Nulling it makes finishLoading
        // skip the dismiss if loading ends later.
        if (progressDialog != null)
            progressDialog.dismiss();

        progressDialog = null;

        // Finishes with 1234 unless openFolder or onResume cleared the flag. It is then re-armed
        // so that the next pause finishes unless something clears it again.
        if (shouldFinish) {
            setResult(1234, new Intent());
            finish();
        }

        shouldFinish = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 1111 closes only this screen, while 1234 is also passed on to this screen's caller, so a
        // chain of screens closes together.
        if (resultCode == 1111) {
            finish();
        }
        if (resultCode == 1234) {
            setResult(1234, new Intent());
            finish();
        }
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
    }

    /**
     * doInBackground and onPostExecute only delegate to runInBackground and finishLoading.
     */
    private class LoadFoldersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

            progressDialog = ProgressDialog.show(ImageListActivity.this, null,
                    getString(R.string.loading));
        }

        protected Void runInBackground(Void... params) {
            loadFolders();
            return null;
        }

        protected void finishLoading(Void result) {
            super.onPostExecute(result);

            if (progressDialog != null)
                progressDialog.dismiss();

            refreshAdapter();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishLoading(result);
        }
    }

    /**
     * Reads the activity's folders list directly, so a change to the list only shows after
     * refreshAdapter calls notifyDataSetChanged.
     */
    private class FolderAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FolderAdapter(Activity activity) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // A recycled view already carries its ViewHolder in its tag, so the findViewById
            // lookups and the typeface setup run only once per inflated view.
            final ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.imagelist_items, parent, false);
                holder.overallParent = (RelativeLayout) view
                        .findViewById(R.id.overall_relative_parent);
                holder.imageParent = (RelativeLayout) view
                        .findViewById(R.id.image_relative_parent);
                holder.thumbnail = (ImageView) view
                        .findViewById(R.id.imageview1);
                holder.folderNameView = (TextView) view
                        .findViewById(R.id.folderNameDisplay);
                holder.moreButton = (ImageView) view
                        .findViewById(R.id.albumMoreBut);
                holder.folderNameView.setTypeface(TypefaceHolder
                        .getRegularTypeface());
                // The more button is hidden on every tile.
                holder.moreButton.setVisibility(View.GONE);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final Album album = folders.get(position);
            // The label is the folder name with its image count, e.g. "Camera (12)".
            holder.folderNameView.setText(album.getPath () + " (" + album.getImages().size() + ")");

            // Setting up layout parameters for image view
            holder.overallParent.getLayoutParams().width = columnWidth;
            // The tile is taller than the image by three quarters of spacing, using integer
            // division, to leave room for the label. With columnWidth 510 and spacing 90 this
            // gives 510 + (90 - 22) = 578.
            holder.overallParent.getLayoutParams().height = columnWidth
                    + (spacing - (spacing / 4));
            holder.imageParent.getLayoutParams().width = columnWidth;
            holder.imageParent.getLayoutParams().height = columnWidth;
            holder.thumbnail.getLayoutParams().width = columnWidth;
            holder.thumbnail.getLayoutParams().height = columnWidth;

            // Loading image
            if (album.getImages().size() >= 1) {

                // The first image serves as the cover. Keying the cache on the file's lastModified
                // time means an edited file gets a new key instead of the cached older bitmap.
                Glide.with(ImageListActivity.this)
                        .load(album.getImages().get(0).getFilePath())
                        .centerCrop()
                        .placeholder(R.drawable.album_placeholder)
                        .signature(
                                new StringSignature(String
                                        .valueOf((new File(album.getImages()
                                                .get(0).getFilePath()))
                                                .lastModified())))
                        .into(holder.thumbnail);
            } else {
                // Set explicitly so a recycled tile does not keep the cover of the album it showed
                // before.
                holder.thumbnail.setImageResource(R.drawable.album_placeholder);
            }

            // The listener is reattached on every bind because a recycled view moves between
            // positions. It captures the album bound here.
            holder.thumbnail.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    openFolder(album, arg0);
                }
            });
            return view;
        }

        private class ViewHolder {
            RelativeLayout overallParent;
            RelativeLayout imageParent;
            ImageView thumbnail;
            ImageView moreButton;
            TextView folderNameView;
        }
    }
}
