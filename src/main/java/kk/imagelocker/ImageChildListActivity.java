/*
 * Shows the images of one folder as a grid or a list and lets the user pick several of them. It
 * then moves the picked files into a hidden folder under their storage root and records each one
 * in the lockedfiles table. A tap flips the item's selected flag and its membership in
 * selectedItems together, and both adapters redraw from that flag. The display mode lives in the
 * child_display_view preference, which is read again on every refresh and click. Locking runs in
 * LockTask after a confirmation dialog and ends the screen with result 1111. The finishOnPause
 * flag decides whether leaving the screen closes it with result 1234.
 */
package kk.imagelocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.appcompat.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.ads.AdView;
import com.inno.imagelocker.R;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;

import kk.dialogs.DialogUtils;
import app.model.MediaItem;
import app.utils.AdManager;
import app.utils.AppUtils;
import app.utils.DatabaseHelper;
import app.utils.DeviceUtils;
import app.utils.FileOps;
import app.utils.FileUtils;
import app.utils.StoragePermissionHelper;
import app.utils.StorageScanner;
import app.utils.ThemeUtils;
import app.utils.TypefaceHolder;

public class ImageChildListActivity extends BaseActivity {

    /**
     * Runs the lock off the UI thread. It shows a progress dialog, moves each confirmed item in
     * turn while publishing a counter, then dismisses the dialog, shows a toast and finishes the
     * activity with result 1111.
     */
    class LockTask extends AsyncTask <Void,String,Void>{

        // The items confirmed in the lock dialog. The selection may still change on the UI thread
        // while the task runs (after a pause dismissed the progress dialog).
        private final ArrayList<MediaItem> lockItems = new ArrayList<MediaItem>(selectedItems);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the activity field so that onPause can dismiss it; that is why the later
            // callbacks check it for null.
            progressDialog = ProgressDialog.show(ImageChildListActivity.this, null, getString(R.string.loading));
        }

        protected Void doInBackground(Void... params){

            // Items are handled in list order, and each one gets its own database row and move.
            for (int i = 0; i < lockItems.size(); i++) {
                // The message gets a 1-based index and the total; for example, the third of five
                // items formats with (3, 5).
                publishProgress(String.format(getString(R.string.locking_items), (i+1), lockItems.size()));
                MediaItem mediaItem = lockItems.get(i);
                String rootFolder = StorageScanner.findRootForPath(mediaItem.getFilePath()); // Storage root containing the file
                // The hidden folder sits directly under the storage root found for this file, so
                // each storage volume holds its own locked files.
                File file = new File(rootFolder + "/.innogallocker");
                if(!file.exists()){
                    FileUtils.ensureDirectory(file);
                }
                // The folder is checked again after the creation attempt; if it still does not
                // exist, this item gets no row and no move and stays where it was.
                if(file.exists()) {
                    ContentValues values = new ContentValues();
                    // The current millisecond count with the loop index appended as text; for
                    // example, millis 1234 and index 5 give "12345". It also becomes the file's
                    // new name.
                    String fileid = "" + System.currentTimeMillis() + i;
                    values.put("fileid", fileid);
                    // Every row stores the outputFolder extra from the launching intent, not the
                    // folder the file came from.
                    values.put("filepath", outputFolder);
                    values.put("filename", mediaItem.getFileName());
                    values.put("thumbnailpath", mediaItem.getThumbnailPath());

                    // The row is inserted before the move and keys the file by fileid, the name it
                    // takes inside the hidden folder.
                    dbHelper.insertRow(values, "lockedfiles");

                    // The destination name is the bare fileid, with no original name or extension;
                    // the filename column in the row is what keeps the original name.
                    FileUtils.moveFile(mediaItem.getFilePath(), rootFolder + "/.innogallocker" + "/" + fileid);

                    // API 19 and up: removes the media-store entry for the old path so galleries
                    // stop listing the moved file. Without all-files access, Android 10 and up
                    // refuse to delete another app's entry; the file is locked all the same.
                    if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
                        try {
                            // Matches the entry by its DATA column. The path is embedded inside
                            // single quotes in the selection, so it goes through
                            // AppUtils.escapeQuotes first.
                            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.MediaColumns.DATA + "='" + AppUtils.escapeQuotes(mediaItem.getFilePath()) + "'", null);
                        } catch (SecurityException e) {
                            // Only SecurityException is caught; it is logged and the loop goes on
                            // to the next item.
                            Logger.i("media store entry kept: " + e);
                        }
                    }
                }
            }


            // On API 18 and below, no entries are deleted. Instead, one MEDIA_MOUNTED broadcast
            // after the loop asks for the external storage root to be rescanned.
            if (Build.VERSION_CODES.JELLY_BEAN_MR2 >= Build.VERSION.SDK_INT) {
                Logger.i("below kitkat");
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
            }

            return null;
        }

        /**
         * Reached through onProgressUpdate on the UI thread. The null check covers a pause that
         * has already dismissed and cleared the dialog.
         */
        protected void updateProgress(String... value){
            if(progressDialog != null){
                progressDialog.setMessage(value[0]);
            }
        }

        /**
         * Reached through onPostExecute on the UI thread. It closes the dialog if it is still
         * there, reports success and hands result 1111 back to the caller before finishing.
         */
        protected void onLockFinished(Void result){
            super.onPostExecute(result);

            if(progressDialog != null){
                progressDialog.dismiss();
            }
            Toast.makeText(ImageChildListActivity.this, getString(R.string.successfully_locked), Toast.LENGTH_LONG).show();
            Intent returnIntent = new Intent();
            setResult(1111, returnIntent);
            finish();
        }

        @Override
        protected void onPostExecute(Void result) {
            onLockFinished(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgress(values);
        }
    }

    private final String logTag = ImageChildListActivity.class.getSimpleName();
    /**
     * All images of the folder, loaded in onCreate; both adapters index into this list directly by
     * position.
     */
    private ArrayList<MediaItem> imageList = new ArrayList<MediaItem>();
    /**
     * The items the user picked, kept in step with each item's selected flag; LockTask copies this
     * list at the moment it is constructed.
     */
    private ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();
    private String folderName;
    /**
     * Taken from the outputFolder intent extra and written as the filepath column of every locked
     * row.
     */
    private String outputFolder;
    private TextView titleText;
    private GridView gridView;
    private ListView listView;
    private DisplayMetrics displayMetrics;
    /**
     * Cell edge in pixels; set by updateGridColumns and applied to every grid cell on bind.
     */
    private int itemSize;
    private GridAdapter gridAdapter;
    private ListAdapter listAdapter;
    /**
     * When true, the next select-all tap selects every item; when false, it clears them. Set to
     * true in onCreate.
     */
    private boolean allSelected;
    private ProgressDialog progressDialog;
    private DatabaseHelper dbHelper;
    private Button lockButton;
    private MenuItem viewToggleItem;
    /**
     * Density level from AppUtils.getDpiLevel; levels 1, 2 and 3 choose the column count.
     */
    private int displayMode;
    /**
     * Set when onCreate shows an interstitial, so the following onResume leaves finishOnPause off
     * for one pause.
     */
    private boolean interstitialShown = false;
    private AdView adView;

    /**
     * Sets the column count and cell size from orientation and density level. Portrait uses 3
     * columns at level 1 and 4 at levels 2 and 3; landscape uses 5 and 6. For example, portrait at
     * level 2 with a width of 1080 px gives itemSize 270 and 4 columns. Any other level leaves
     * itemSize and the column count as they were.
     */
    private void updateGridColumns() {
        // density level 1, 2 or 3 decides the column count
        displayMode = AppUtils.getDpiLevel(this);
        displayMetrics = new DisplayMetrics();
        // Metrics are read again on each call, so after a rotation onConfigurationChanged gets the
        // new screen width.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (DeviceUtils.isLandscape()) {
            if (displayMode == 1) {
                itemSize = displayMetrics.widthPixels / 5;
                gridView.setNumColumns(5);
            } else if (displayMode == 2) {
                itemSize = displayMetrics.widthPixels / 6;
                gridView.setNumColumns(6);
            } else if (displayMode == 3) {
                itemSize = displayMetrics.widthPixels / 6;
                gridView.setNumColumns(6);
            }
        } else {
            if (displayMode == 1) {
                itemSize = displayMetrics.widthPixels / 3;
                gridView.setNumColumns(3);
            } else if (displayMode == 2) {
                itemSize = displayMetrics.widthPixels / 4;
                gridView.setNumColumns(4);
            } else if (displayMode == 3) {
                itemSize = displayMetrics.widthPixels / 4;
                gridView.setNumColumns(4);
            }
        }
        gridView.setColumnWidth(itemSize);
    }

    /**
     * Select-all menu action that alternates on allSelected. True selects every item, clearing the
     * list first so no item is added twice; false deselects them all. The icon, adapter and title
     * are refreshed afterwards.
     */
    private void toggleSelectAll(MenuItem menuItem) {
        if (allSelected) {
            selectedItems.clear();
            for (MediaItem item : imageList) {
                item.setSelected(true);
                selectedItems.add(item);
            }
            allSelected = false;
            menuItem.setIcon(R.drawable.ic_action_select_all);
        } else {
            for (MediaItem item : imageList) {
                item.setSelected(false);
                selectedItems.remove(item);
            }
            allSelected = true;
            menuItem.setIcon(R.drawable.ic_action_select_all);
        }
        refreshAdapter(false);
        updateSelectionUi();
    }

    /**
     * Shows the view for the current child_display_view mode, which defaults to grid. Each adapter
     * is created and attached on its first use and only notified after that, so the other adapter
     * stays attached for the next switch. The view that is not in use is hidden.
     */
    private void refreshAdapter(boolean force) {
        String selectedChildView = prefs.getString("child_display_view", "grid");
        if (selectedChildView.equals("grid")) {
            if (gridAdapter == null) {
                gridAdapter = new GridAdapter(this);
                gridView.setAdapter(gridAdapter);
            }
            else {
                gridAdapter.notifyDataSetChanged();
            }
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            if (listAdapter == null) {
                listAdapter = new ListAdapter(this);
                listView.setAdapter(listAdapter);
            }
            else {
                listAdapter.notifyDataSetChanged();
            }
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the tapped item's selection by editing the tapped row's views in place rather than
     * refreshing the adapter. The flag on the item keeps recycled views correct when they are next
     * bound.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {

            // The mode is read again here to know which adapter owns the clicked position.
            String selectedChildView = prefs.getString("child_display_view", "grid");
            if (selectedChildView.equals("grid")) {
                MediaItem mediaItem = (MediaItem) gridAdapter.getItem(position);
                ImageView multiselect_indicator = (ImageView) view
                        .findViewById(R.id.multiselect_indicatorImg);
                ImageView dullOverlay = (ImageView) view
                        .findViewById(R.id.dullOverlay);
                if (mediaItem.getSelected()) {
                    mediaItem.setSelected(false);
                    multiselect_indicator.setVisibility(View.GONE);
                    dullOverlay.setVisibility(View.GONE);
                    // remove matches by equals, which MediaItem does not override, so only this
                    // same instance is removed.
                    selectedItems.remove(mediaItem);
                    updateSelectionUi();
                } else {
                    mediaItem.setSelected(true);
                    multiselect_indicator.setVisibility(View.VISIBLE);
                    dullOverlay.setVisibility(View.VISIBLE);
                    multiselect_indicator.setAnimation(AnimationUtils.loadAnimation(ImageChildListActivity.this, R.anim.zoom_in));
                    selectedItems.add(mediaItem);
                    updateSelectionUi();
                }
            } else {
                // List rows also tint the row background, matching what ListAdapter.getView draws
                // for a selected item.
                MediaItem mediaItem = (MediaItem) listAdapter.getItem(position);
                ImageView indicatorImg = (ImageView) view
                        .findViewById(R.id.indicatorImg);
                RelativeLayout parent_layout = (RelativeLayout) view
                        .findViewById(R.id.parent_layout);
                ImageView dullOverlay = (ImageView) view
                        .findViewById(R.id.dullOverlay);
                if (mediaItem.getSelected()) {
                    mediaItem.setSelected(false);
                    parent_layout
                            .setBackgroundResource(android.R.color.transparent);
                    indicatorImg.setVisibility(View.GONE);
                    dullOverlay.setVisibility(View.GONE);
                    selectedItems.remove(mediaItem);
                    updateSelectionUi();
                } else {
                    mediaItem.setSelected(true);
                    parent_layout
                            .setBackgroundResource(R.color.list_selection_bg_color);
                    indicatorImg.setVisibility(View.VISIBLE);
                    dullOverlay.setVisibility(View.VISIBLE);
                    indicatorImg.setAnimation(AnimationUtils.loadAnimation(ImageChildListActivity.this, R.anim.zoom_in));
                    selectedItems.add(mediaItem);
                    updateSelectionUi();
                }
            }
        }
    }

    /**
     * Binds imageList to square grid cells and reuses cells through a ViewHolder stored in the
     * view tag.
     */
    public class GridAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public GridAdapter(Activity activity) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public Object getItem(int position) {
            return imageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, final ViewGroup parent) {

            ViewHolder viewHolder = null;

            // A new cell is inflated with the parent so it gets layout params, but it is not
            // attached to the parent here.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.imagechildlist_grid_items,
                        parent, false);

                viewHolder.layout = ((RelativeLayout) view
                        .findViewById(R.id.parent_layout));
                viewHolder.imageView = (ImageView) view
                        .findViewById(R.id.imageview1);

                viewHolder.multiselect_indicatorImageView = (ImageView) view
                        .findViewById(R.id.multiselect_indicatorImg);

                viewHolder.indicatorImageView = (ImageView) view
                        .findViewById(R.id.indicatorImg);

                viewHolder.dullOverlay = (ImageView) view
                        .findViewById(R.id.dullOverlay);
                // Grid cells show selection with multiselect_indicatorImg, so this other indicator
                // is hidden once, when the cell is created.
                viewHolder.indicatorImageView.setVisibility(View.GONE);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            MediaItem item = imageList.get(position);

            // The cell size is applied again on every bind, so cells recycled after a rotation
            // take the new itemSize.
            viewHolder.layout.getLayoutParams().width = itemSize;
            viewHolder.layout.getLayoutParams().height = itemSize;
            viewHolder.imageView.setMaxHeight(itemSize);
            viewHolder.imageView.setMaxWidth(itemSize);
            // The file's last-modified time serves as the cache signature, so Glide reloads the
            // thumbnail when the file at the same path changes.
            Glide.with(ImageChildListActivity.this).load(item.getFilePath())
                    .centerCrop().placeholder(R.drawable.album_placeholder)

                    .signature(
                            new StringSignature(String.valueOf(new File(item
                                    .getFilePath()).lastModified())))

                    .into(viewHolder.imageView);

            // Both branches set visibility, because a recycled cell may still carry the previous
            // item's state.
            if (item.getSelected()) {
                viewHolder.multiselect_indicatorImageView
                        .setVisibility(View.VISIBLE);
                viewHolder.dullOverlay.setVisibility(View.VISIBLE);
            } else {
                viewHolder.multiselect_indicatorImageView
                        .setVisibility(View.GONE);
                viewHolder.dullOverlay.setVisibility(View.GONE);
            }
            return view;
        }

        private class ViewHolder {
            RelativeLayout layout;
            ImageView imageView;
            ImageView multiselect_indicatorImageView;
            ImageView indicatorImageView;
            ImageView dullOverlay;
        }
    }

    /**
     * Clears every item's flag and removes it from selectedItems; Back uses this while anything is
     * selected.
     */
    private void deselectAll() {
        for (MediaItem item : imageList) {
            item.setSelected(false);
            selectedItems.remove(item);
        }
        refreshAdapter(false);
        updateSelectionUi();
    }

    /**
     * Asks for confirmation, showing the selected count. Lock starts LockTask and clears
     * finishOnPause, so the next pause does not close the screen with result 1234.
     */
    private void showLockDialog() {
        String message = String.format(getString(R.string.you_are_selected_file_do_you_want_to_lock), selectedItems.size());
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.lock));
        alertDialog.setMessage(message);
        alertDialog.setNegativeButton(getString(R.string.cancel), null);
        alertDialog.setPositiveButton(getString(R.string.lock),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // LockTask copies selectedItems when it is constructed here, so the lock
                        // covers exactly the items the dialog counted.
                        new LockTask().execute();
                        finishOnPause=false;
                    }
                });

        alertDialog.create().show();
    }


    /**
     * The title shows the selected count while anything is selected and the folder name otherwise.
     */
    private void updateSelectionUi() {
        if (selectedItems.size() > 0) {
            String message = String.format(getString(R.string.no_of_items_selected), selectedItems.size());
            titleText.setText(message);
            lockButton.setBackgroundResource(R.drawable.ic_lock);
        } else {
            titleText.setText(folderName);
            lockButton.setBackgroundResource(R.drawable.ic_lock);
        }
    }


    /**
     * Does nothing when nothing is selected. Suppose a storage root has been saved, the first
     * selected item's root starts with it, and storage permission is missing. Then KitKat shows an
     * info dialog and later versions request access. In every other case the confirmation dialog
     * opens. Only the first selected item is checked.
     */
    public void lockClicked(View v) {
        if(selectedItems.size()>0){
            if (StoragePermissionHelper.hasStorageRootSaved()
                    && StorageScanner.findRootForPath(selectedItems.get(0).getFilePath()).startsWith(StoragePermissionHelper.getStorageRoot())
                    && !StoragePermissionHelper.hasStoragePermission()) {
                if (DeviceUtils.isKitKat()) {
                    DialogUtils.showMessageDialog(this, getString(R.string.Info), getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
                } else {
                    // Cleared so that the next pause does not finish this activity.
                    finishOnPause = false;
                    StoragePermissionHelper.requestStorageAccess(this);
                }
            }
            else {
                showLockDialog();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Only request code 42 is handled, the code the document-tree pickers below are started
        // with; any other code is only logged.
        if (requestCode == 42) {
            if (resultCode == Activity.RESULT_OK) {
                // After confirmation, store the granted folder URI.
                Uri treeUri = data.getData();
                // Access is accepted only if the picked tree resolves to exactly the saved storage
                // root; otherwise the user is asked to pick again.
                String path = FileOps.getFilePathFromUri(treeUri);
                if (StoragePermissionHelper.getStorageRoot().equals(path)) {
                    grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // A persistable read and write grant keeps access across restarts; the tree
                    // URI and a permission flag are then committed to preferences.
                    getContentResolver().takePersistableUriPermission(treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    prefs.edit().putString("storage_test_external_uri", treeUri.toString()).commit();
                    prefs.edit().putBoolean("storage_test_external_storage_permission", true).commit();
                } else {
                    DialogUtils.showConfirmDialog(this, getString(R.string.Info), getString(R.string.please_select_only_sdcard),
                            getString(R.string.continue_txt), getString(R.string.cancel), new DialogUtils.DialogActionListener() {
                        @Override
                        public void onAction() {
                            // Reopens the picker under code 42 and keeps the screen open through
                            // the next pause.
                            finishOnPause = false;

                            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(i, 42);
                        }
                    });
                }
            } else {
                // The picker was cancelled, so the dialog offers to open it again with the same
                // request code.
                DialogUtils.showConfirmDialog(this, getString(R.string.Info), getString(R.string.must_select_only_sdcard),
                        getString(R.string.continue_txt), getString(R.string.cancel), new DialogUtils.DialogActionListener() {
                    @Override
                    public void onAction() {
                        finishOnPause = false;
                        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(i, 42);
                    }
                });
            }
        }
        else {
            Logger.i("failed");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first clears a selection and leaves the screen only when nothing is selected.
        if (selectedItems.size() == 0) {
            super.onBackPressed();
        } else {
            deselectAll();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Recomputes the columns for the new orientation; the refresh makes visible cells rebind
        // with the new itemSize.
        updateGridColumns();
        refreshAdapter(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated views use it.
        ThemeUtils.applyTheme(this, prefs);
        setContentView(R.layout.imagechildlist_activity);

        Toolbar toolbar=(Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);



        titleText = (TextView) findViewById(R.id.topbar_title);
        titleText.setTypeface(TypefaceHolder.getRegularTypeface());

        setupActionBar(getSupportActionBar());

        listView = (ListView) findViewById(R.id.imageList);
        // Both views share the same listener class, which reads the mode on each click to find the
        // right adapter.
        listView.setOnItemClickListener(new ItemClickListener());

        gridView = (GridView) findViewById(R.id.imageGrid);
        gridView.setOnItemClickListener(new ItemClickListener());

        lockButton = (Button) findViewById(R.id.lockBut);

        adView = (AdView) findViewById(R.id.adView);
        AdManager.loadBannerAd(adView, this);

        dbHelper = new DatabaseHelper(this);

        // The first select-all tap therefore selects everything.
        allSelected = true;

        imageList = AppUtils.loadImageData(this);


        folderName = getIntent().getStringExtra("foldername");

        outputFolder = getIntent().getStringExtra("outputFolder");

        titleText.setText(folderName);

        // The columns are computed before the first adapter is attached, so the first cells bind
        // with a real itemSize rather than 0.
        updateGridColumns();

        refreshAdapter(false);

        // Records whether an interstitial was shown, so onResume leaves finishOnPause off for the
        // next pause.
        interstitialShown = AdManager.showInterstitialAd(prefs, false);
    }

    /**
     * The toggle item is labelled with the mode it switches to: the list title and icon while the
     * grid shows, and the grid ones while the list shows.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_childlist_activity_menu, menu);
        viewToggleItem = menu.findItem(R.id.action_list_grid_view);
        String selectedChildView = prefs.getString("child_display_view", "grid");
        if (selectedChildView.equals("grid")) {
            viewToggleItem.setTitle(getString(R.string.listview));
            viewToggleItem.setIcon(R.drawable.ic_action_list);
        } else {
            viewToggleItem.setTitle(getString(R.string.gridview));
            viewToggleItem.setIcon(R.drawable.ic_action_thumbnail);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.clh_selectall:
                toggleSelectAll(item);
                break;
            case R.id.action_list_grid_view:
                // Flips and saves the mode, relabels the toggle and swaps the visible view; each
                // adapter is created on its first use.
                String selectedChildView = prefs.getString("child_display_view", "grid");
                if (selectedChildView.equals("grid")) {
                    prefs.edit().putString("child_display_view", "list").commit();
                    viewToggleItem.setTitle(getString(R.string.gridview));
                    viewToggleItem.setIcon(R.drawable.ic_action_thumbnail);
                    refreshAdapter(true);
                } else {
                    prefs.edit().putString("child_display_view", "grid").commit();
                    viewToggleItem.setTitle(getString(R.string.listview));
                    viewToggleItem.setIcon(R.drawable.ic_action_list);
                    refreshAdapter(true);
                }
                break;
        }
        return true;
    }



    /**
     * Dismisses and drops the progress dialog; a running LockTask goes on without it. If
     * finishOnPause is set, the screen ends with result 1234. The flag is then set again, so
     * clearing it excuses only one pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
        progressDialog=null;
        if (finishOnPause) {
            Intent intent = new Intent();
            setResult(1234, intent);
            finish();
        }
        finishOnPause = true;
    }


    /**
     * Arms finishing on pause unless an interstitial was just shown, and resets that marker so it
     * excuses only one pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        finishOnPause = !interstitialShown;
        interstitialShown = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Armed on every start, before onResume may turn it off.
        finishOnPause=true;
    }

    /**
     * Binds imageList to rows showing name, file size and thumbnail, and reuses rows through a
     * ViewHolder in the view tag.
     */
    private class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ListAdapter(Activity activity) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public Object getItem(int position) {
            return imageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, final ViewGroup parent) {

            ViewHolder viewHolder = null;

            if (view == null) {

                viewHolder = new ViewHolder();
                // Inflated without a parent, so the layout params of the row layout's root are not
                // applied.
                view = inflater.inflate(R.layout.imagechildlist_items, null);

                viewHolder.layout = ((RelativeLayout) view
                        .findViewById(R.id.parent_layout));
                viewHolder.imageView = (ImageView) view
                        .findViewById(R.id.imageview1);

                viewHolder.dullOverlay = (ImageView) view
                        .findViewById(R.id.dullOverlay);

                viewHolder.indicatorImageView = (ImageView) view
                        .findViewById(R.id.indicatorImg);

                viewHolder.titleTextView = (TextView) view
                        .findViewById(R.id.titleTxt);

                viewHolder.fileSize = (TextView) view
                        .findViewById(R.id.filesizeTxt);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            MediaItem item = imageList.get(position);
            viewHolder.titleTextView.setText(item.getFileName());
            // Marks the title as selected, which a TextView needs before it will scroll as a
            // marquee.
            viewHolder.titleTextView.setSelected(true);
            File file = new File(item.getFilePath());
            // java.io.File.length() returns 0 for a missing file, so such a row shows the
            // formatted zero size.
            long length = file.length();
            String fileSize = AppUtils.formatFileSize(length);

            viewHolder.fileSize.setText(fileSize);
            Glide.with(ImageChildListActivity.this).load(item.getFilePath())
                    .centerCrop().placeholder(R.drawable.album_placeholder)

                    .signature(
                            new StringSignature(String.valueOf(new File(item
                                    .getFilePath()).lastModified())))

                    .into(viewHolder.imageView);


            // Both branches set the indicator, background and overlay, because rows are recycled
            // between items.
            if (item.getSelected()) {
                viewHolder.indicatorImageView.setVisibility(View.VISIBLE);
                viewHolder.layout.setBackgroundResource(R.color.list_selection_bg_color);
                viewHolder.dullOverlay.setVisibility(View.VISIBLE);
            } else {
                viewHolder.indicatorImageView.setVisibility(View.GONE);
                viewHolder.layout.setBackgroundResource(android.R.color.transparent);
                viewHolder.dullOverlay.setVisibility(View.GONE);
            }
            return view;
        }

        private class ViewHolder {
            RelativeLayout layout;
            TextView titleTextView;
            TextView fileSize;
            ImageView imageView;
            ImageView indicatorImageView;
            ImageView dullOverlay;
        }
    }
}
