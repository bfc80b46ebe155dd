/*
 * Grid screen with tap-to-select. onStart reloads the rows and redraws the grid. A tap flips an
 * item's selected flag and keeps selectedItems in step. The restore and delete buttons act on
 * selectedItems after a confirmation dialog, then reload. Thumbnails load from a path built from
 * each row's first column. Like the viewer, the screen closes with result 1234 on any pause not
 * announced by clearing finishOnPause, except the pause after an interstitial.
 */
package kk.imagelocker;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.inno.imagelocker.R;

import java.io.File;
import java.util.ArrayList;

import app.model.MediaItem;
import app.utils.AdManager;
import app.utils.DatabaseHelper;
import app.utils.FileUtils;
import app.utils.StorageScanner;
import app.utils.ThemeUtils;
import app.utils.TypefaceHolder;

/**
 * The trash: rows of trashtable, which keep all four columns of the deleted lockedfiles rows.
 * Restore puts the selected rows back into lockedfiles (their album returns with them); delete
 * removes file and row for good.
 */
public class TrashImageChildListActivity extends BaseActivity {

	/**
	 * Every trashtable row as last read; loadItems rebuilds it with new objects.
	 */
	private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
	/**
	 * The selected subset of items, holding the same objects; it is emptied whenever items is
	 * rebuilt.
	 */
	private ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();
	private DatabaseHelper dbHelper;
	private GridView gridView;
	private ImageView noFilesImage;
	private TextView titleText;
	private GridAdapter gridAdapter;
	/**
	 * A third of the screen width in pixels, e.g. 1080 gives 360; getView uses it as each cell's
	 * height.
	 */
	private int columnWidth;
	private boolean interstitialShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this, prefs);
		setContentView(R.layout.trash_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		titleText = (TextView) findViewById(R.id.topbar_title);
		titleText.setTypeface(TypefaceHolder.getRegularTypeface());
		setupActionBar(getSupportActionBar());

		gridView = (GridView) findViewById(R.id.imageGrid);
		noFilesImage = (ImageView) findViewById(R.id.imgNoFiles);
		columnWidth = getResources().getDisplayMetrics().widthPixels / 3;
		gridAdapter = new GridAdapter();
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MediaItem item = items.get(position);
				item.setSelected(!item.getSelected());
				if (item.getSelected()) {
					selectedItems.add(item);
				} else {
					selectedItems.remove(item);
				}
				// Redraws so the cell overlays and the selected count in the title follow the
				// change.
				refreshList();
			}
		});
		dbHelper = new DatabaseHelper(this);

		interstitialShown = AdManager.showInterstitialAd(prefs, false);
	}

	private void loadItems() {
		items.clear();
		// Also cleared because the rebuilt items are new objects, so old selections would no
		// longer match anything in the grid.
		selectedItems.clear();
		SQLiteDatabase mydb = dbHelper.openHelper.getReadableDatabase();
		try {
			// Read by position like lockedfiles: fileid, album, display name, thumbnail path.
			Cursor c = mydb.rawQuery("select * from trashtable", null);
			// An empty table skips the loop entirely, leaving both lists empty.
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					MediaItem item = new MediaItem();
					item.setTitle(c.getString(0));
					item.setFilePath(c.getString(1));
					item.setFileName(c.getString(2));
					item.setThumbnailPath(c.getString(3));
					items.add(item);
				} while (c.moveToNext());
			}
			c.close();
			mydb.close();
		} catch (Exception ex) {
			// On any failure the lists keep whatever rows were read before it, possibly none, and
			// the grid shows just those.
			ex.printStackTrace();
			Log.i("DB Error", ex.toString());
		}
	}

	private void refreshList() {
		gridAdapter.notifyDataSetChanged();
		noFilesImage.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
		if (selectedItems.size() > 0) {
			// The count fills the format string, e.g. 3 selected items put 3 into the title.
			titleText.setText(String.format(getString(R.string.no_of_items_selected), selectedItems.size()));
		} else {
			titleText.setText(getString(R.string.trash));
		}
	}

	private String filePathOf(MediaItem item) {
		return StorageScanner.findRootWithFolder(item.getTitle()) + "/.innogallocker/" + item.getTitle();
	}

	public void restoreClicked(View v) {
		if (selectedItems.size() > 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.restore));
			dialog.setMessage(String.format(getString(R.string.you_are_selected_file_do_you_want_to_restore), selectedItems.size()));
			dialog.setNegativeButton(getString(R.string.cancel), null);
			dialog.setPositiveButton(getString(R.string.restore), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					// Each item's trash row is deleted, then a lockedfiles row is inserted with
					// the same four values in the same columns.
					for (MediaItem item : selectedItems) {
						dbHelper.deleteRecord("trashtable", item.getTitle());
						ContentValues cv = new ContentValues();
						cv.put("fileid", item.getTitle());
						cv.put("filepath", item.getFilePath());
						cv.put("filename", item.getFileName());
						cv.put("thumbnailpath", item.getThumbnailPath());
						dbHelper.insertRow(cv, "lockedfiles");
					}
					Toast.makeText(TrashImageChildListActivity.this, R.string.restored, Toast.LENGTH_SHORT).show();
					// Reloading also empties the selection, so the dialog's actions cannot run
					// twice on the same items.
					loadItems();
					refreshList();
				}
			});
			dialog.create().show();
		}
	}

	public void deleteClicked(View v) {
		if (selectedItems.size() > 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.delete));
			dialog.setMessage(String.format(getString(R.string.delete_for_good), selectedItems.size()));
			dialog.setNegativeButton(getString(R.string.cancel), null);
			dialog.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					for (MediaItem item : selectedItems) {
						// The file is deleted first, then its trash row, for each selected item in
						// turn.
						FileUtils.deleteFile(filePathOf(item));
						dbHelper.deleteRecord("trashtable", item.getTitle());
					}
					Toast.makeText(TrashImageChildListActivity.this, R.string.successfully_deleted, Toast.LENGTH_SHORT).show();
					loadItems();
					refreshList();
				}
			});
			dialog.create().show();
		}
	}

	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.imagechildlist_grid_items, parent, false);
			}
			// Set on every bind because recycled views may arrive with another height.
			view.getLayoutParams().height = columnWidth;
			MediaItem item = items.get(position);
			String path = filePathOf(item);
			Glide.with(TrashImageChildListActivity.this).load(path).centerCrop().placeholder(R.drawable.album_placeholder).signature(new StringSignature(String.valueOf(new File(path).lastModified()))).into((ImageView) view.findViewById(R.id.imageview1));
			// The check indicator and the dim overlay are both shown only for selected items.
			int indicatorVisibility = item.getSelected() ? View.VISIBLE : View.GONE;
			view.findViewById(R.id.multiselect_indicatorImg).setVisibility(indicatorVisibility);
			view.findViewById(R.id.dullOverlay).setVisibility(indicatorVisibility);
			return view;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		// Returns true for every item, home or not.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the app (any pause not announced by clearing finishOnPause) closes the trash and
		// the vault behind it.
		if (finishOnPause) {
			setResult(1234, new Intent());
			finish();
		}
		finishOnPause = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// As in the viewer: after an interstitial from onCreate, the next pause does not close the
		// screen.
		finishOnPause = !interstitialShown;
		interstitialShown = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible, so rows and selection are rebuilt from the
		// table and any earlier selection is dropped.
		loadItems();
		refreshList();
	}
}
