/*
 * Shows the hidden images recorded under one folder name in the "lockedfiles" table, and lets the
 * user view, select, unlock, trash, move, share and add them, and pick or hide the album cover.
 * onStart loads rows through loadItems into items. refreshList binds them to a GridAdapter or a
 * ListAdapter, as the "child_display_view" preference says, and setSelectionMode,
 * enterCoverSelectMode and updateTitle keep the menu, bottom buttons and title in step with the
 * two mode flags. Picks collect in selectedItems, which the AsyncTask subclasses read on a
 * background thread. finishOnPause, cleared before each launch of another screen from here, makes
 * onPause close this screen with result 1234 when it is left any other way.
 */
package kk.imagelocker;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import androidx.appcompat.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import kk.dialogs.DialogUtils;
import app.model.MediaItem;
import app.utils.AdManager;
import app.utils.AppUtils;
import app.utils.DatabaseHelper;
import app.utils.DeviceUtils;
import app.utils.FileOps;
import app.utils.FileUtils;
import app.utils.StorageScanner;
import app.utils.StoragePermissionHelper;
import app.utils.ThemeUtils;
import app.utils.TypefaceHolder;

public class ImageChildListHiddenActivity extends BaseActivity {
	/**
	 * True while multi-selection is on; the adapters, click listeners and updateTitle all branch
	 * on it, and onBackPressed leaves this mode instead of closing the screen.
	 */
	private boolean inSelectionMode;
	/**
	 * True while the user picks a cover image; one item is picked at a time then, and
	 * setSelectionMode(false, ...) clears this flag together with inSelectionMode.
	 */
	private boolean inCoverSelectMode;
	/**
	 * Mirrors the first entry of this folder's cover data, where "0" means hidden; it decides the
	 * title of hideCoverItem and whether changeCoverItem is enabled.
	 */
	private boolean coverHidden;
	/**
	 * Rows of the current folder, filled by loadItems. Both adapters index straight into it, so a
	 * change only shows after refreshList or a notify.
	 */
	private ArrayList<MediaItem> items;
	private Button shareButton, deleteButton, unlockButton, moveButton;
	private RelativeLayout  bottomLayout;
	private DatabaseHelper dbHelper;
	/**
	 * Items currently picked. They are the same objects as in items, so setSelected on one of them
	 * shows in the adapters. The tasks and moveButtonClick iterate over this list.
	 */
	private ArrayList<MediaItem> selectedItems;
	private GridView gridView;
	private ListView listView;
	private ArrayList<String> folderNames; // the other folders' names
	private String folderName; // this folder name
	/**
	 * Shared by the three tasks. onPause dismisses it and sets it to null, which is why each task
	 * checks it for null before use.
	 */
	private ProgressDialog progressDialog;

	/**
	 * These stay null until onCreateOptionsMenu runs, so setSelectionMode and enterCoverSelectMode
	 * test editItem and do nothing before then.
	 */
	private MenuItem gridListItem, editItem, selectAllItem, slideshowItem, doneItem, cancelItem, hideCoverItem, changeCoverItem, renameItem;

	/**
	 * Maps a folder name to a two-entry list: an active flag ("1" shown, "0" hidden) and the title
	 * of the cover item. It is loaded in onCreate and written back through AppUtils.saveCoverData
	 * after each change.
	 */
	private HashMap<String, ArrayList<String>> albumCovers;
	
	private ImageView noFilesImage;
	private Button addFromPhoneButton, addFromCameraButton;

	private TextView titleText;
	private final String logTag = ImageChildListHiddenActivity.class.getSimpleName();
	/**
	 * Request code for the camera capture; onActivityResult matches it to insert the new photo's
	 * record.
	 */
	private final int cameraRequestCode = 1;
	
	private AdView adView;
	
	/**
	 * The lists start empty so the adapters and the mode code can read them before the first load;
	 * folderNames is replaced in onCreate from the intent.
	 */
	public ImageChildListHiddenActivity() {
		items = new ArrayList<MediaItem>();
		selectedItems = new ArrayList<MediaItem>();

		folderNames = new ArrayList<String>();
	}

	private void enterSelectionMode() {
		setSelectionMode(true,false);
	}

	/**
	 * The direction comes from the menu item's current title. "Select all" picks every listed item
	 * and rebuilds selectedItems from scratch, so no item is added twice. Any other title unpicks
	 * each listed item and removes it from the selection. The title is then flipped, so the next
	 * tap reverses the action.
	 */
	private void toggleSelectAll(MenuItem item) {
		if (item.getTitle().toString().equals("Select all")) {
			selectedItems.clear();
			for (MediaItem mediaItem : items) {
				mediaItem.setSelected(true);
				selectedItems.add(mediaItem);
			}
			item.setTitle("Unselect all");
			item.setIcon(R.drawable.ic_action_select_all);
		} else {
			for (MediaItem mediaItem : items) {
				mediaItem.setSelected(false);
				selectedItems.remove(mediaItem);
			}
			item.setTitle("Select all");
			item.setIcon(R.drawable.ic_action_select_all);
		}
		refreshList(false);
		updateTitle();
	}

	/**
	 * Creates the adapter for the current view style once, and afterwards only notifies it; then
	 * it shows that view and hides the other. With no items, only the no-files image is made
	 * visible, and the list and grid visibility are left as they were.
	 */
	private void refreshList(boolean force) {
		if (this.items != null && this.items.size() > 0) {
			if (prefs.getString("child_display_view", "grid").equals("grid")) {
				if (gridAdapter == null) {
					gridAdapter = new GridAdapter(this);
					gridView.setAdapter(gridAdapter);
				} else {
					gridAdapter.notifyDataSetChanged();
				}
				noFilesImage.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			} else {
				if (listAdapter == null) {
					listAdapter = new ListAdapter(this);
					listView.setAdapter(listAdapter);
				} else {
					listAdapter.notifyDataSetChanged();
				}
				noFilesImage.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
			}
		} else {
			noFilesImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The one place that switches the menu and bottom bar between normal mode and multi-selection.
	 * Entering hides the browsing actions and shows select all, cancel and the unlock, delete,
	 * share and move buttons. Leaving also ends cover selection, restores the bottom layout that
	 * cover mode hid, shows the browsing actions only when the folder has items (rename stays
	 * visible either way) and unpicks everything. Nothing happens until the menu exists.
	 */
	private void setSelectionMode(boolean selectionMode,boolean force) {
		if (editItem != null) {
			if (selectionMode) {
				inSelectionMode = true;
				gridListItem.setVisible(false);
				editItem.setVisible(false);
				slideshowItem.setVisible(false);
				doneItem.setVisible(false);
				hideCoverItem.setVisible(false);
				changeCoverItem.setVisible(false);
				renameItem.setVisible(false);
				selectAllItem.setVisible(true);
				cancelItem.setVisible(true);
				addFromPhoneButton.setVisibility(View.GONE); // to hide buttons in the bottom
				addFromCameraButton.setVisibility(View.GONE); // to hide buttons in the bottom
				unlockButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
				shareButton.setVisibility(View.VISIBLE);
				moveButton.setVisibility(View.VISIBLE);

			} else {
				inSelectionMode = false;
				inCoverSelectMode = false;
				bottomLayout.setVisibility(View.VISIBLE);
				if (items.size() > 0) {
					gridListItem.setVisible(true);
					editItem.setVisible(true);
					slideshowItem.setVisible(true);
					hideCoverItem.setVisible(true);
					changeCoverItem.setVisible(true);
					renameItem.setVisible(true);
				} else {
					gridListItem.setVisible(false);
					editItem.setVisible(false);
					slideshowItem.setVisible(false);
					hideCoverItem.setVisible(false);
					changeCoverItem.setVisible(false);
					renameItem.setVisible(true);
				}
				selectAllItem.setVisible(false);
				cancelItem.setVisible(false);
				doneItem.setVisible(false);
				addFromPhoneButton.setVisibility(View.VISIBLE);
				addFromCameraButton.setVisibility(View.VISIBLE);
				shareButton.setVisibility(View.GONE);
				unlockButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				moveButton.setVisibility(View.GONE);
				titleText.setText(folderName);
				
				for (MediaItem mediaItem : items) {
					mediaItem.setSelected(false);
				}
				// The whole selection goes, items no longer listed (moved away, or reloaded as new
				// objects) included.
				selectedItems.clear();
			}
			// Runs in both branches, so the cover toggle label and the change-cover state follow
			// coverHidden after any mode switch, including right after the hide/show action.
			if(coverHidden) {
				hideCoverItem.setTitle(R.string.show_cover_image);
				changeCoverItem.setEnabled(false);
			} else {
				hideCoverItem.setTitle(R.string.hide_album_cover);
				changeCoverItem.setEnabled(true);
			}
			refreshList(force);
			updateTitle();
		}
	}

	private void exitSelectionMode() {
		setSelectionMode(false,false);
	}

	/**
	 * Like selection mode, but the bottom bar is hidden entirely and only the done item is
	 * offered. The caller has already put the current cover into selectedItems, so it shows as
	 * picked.
	 */
	private void enterCoverSelectMode() {
		if (editItem != null) {
			inCoverSelectMode = true;
			editItem.setVisible(false);
			slideshowItem.setVisible(false);
			doneItem.setVisible(true);
			hideCoverItem.setVisible(false);
			changeCoverItem.setVisible(false);
			renameItem.setVisible(false);
			selectAllItem.setVisible(false);
			cancelItem.setVisible(false);
			bottomLayout.setVisibility(View.GONE);
			refreshList(false);
			updateTitle();
		}
	}

	/**
	 * Rebuilds items from the rows whose filepath equals this folder name, with the name quoted
	 * through AppUtils.escapeQuotes. Columns are read by position: 0 as title, 1 as folder, 2 as
	 * display name and 3 as thumbnail path. An exception is logged, and items keeps whatever was
	 * added before it.
	 */
	private void loadItems() {
		items.clear();
		SQLiteDatabase mydb = dbHelper.openHelper.getReadableDatabase();
		try {
			Cursor c = mydb.rawQuery("select * from lockedfiles where filepath='" + AppUtils.escapeQuotes(folderName) + "'", null);

			// The count check keeps an empty result out of the loop; after moveToFirst, the
			// do/while visits each row once.
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					MediaItem item = new MediaItem();
					item.setTitle(c.getString(0));
					item.setFilePath(c.getString(1));
					item.setFileName(c.getString(2));
					item.setThumbnailPath(c.getString(3));
					if(!TextUtils.isEmpty(c.getString(2))){
						this.items.add(item); // records without a file name are skipped
					}
				} while (c.moveToNext());
			}
			c.close();
			mydb.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i("DB Error", ex.toString());
		}
	}
	
	/**
	 * Asks for confirmation before starting UnlockItemsTask. When a storage root is saved and the
	 * first selected item lives under it, write access to that root is checked first. Without that
	 * access, KitKat devices only get a message, later versions are sent to request access, and
	 * nothing is unlocked on that tap. Items stored elsewhere go straight to the dialog.
	 */
	private void unlockSelected() {
		if(selectedItems.size()>0) {
			if (StoragePermissionHelper.hasStorageRootSaved() && StorageScanner.findRootWithFolder(selectedItems.get(0).getTitle()).startsWith(StoragePermissionHelper.getStorageRoot())) {
				if(!StoragePermissionHelper.hasStoragePermission()) {
					if (DeviceUtils.isKitKat()) {
						DialogUtils.showMessageDialog(ImageChildListHiddenActivity.this, getString(R.string.Info), getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
					} else {
						// Cleared before leaving for the access request, so the pause this causes
						// does not close the screen.
						finishOnPause = false;
						StoragePermissionHelper.requestStorageAccess(ImageChildListHiddenActivity.this);
					}
				} else {
					String msg = String.format(getString(R.string.you_are_selected_file_do_you_want_to_unlock), selectedItems.size());
					AlertDialog.Builder dialog = new AlertDialog.Builder(ImageChildListHiddenActivity.this);
					dialog.setTitle(getString(R.string.unlock));
					dialog.setMessage(msg);
					dialog.setNegativeButton(getString(R.string.cancel), null);
					dialog.setPositiveButton(getString(R.string.unlock), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							new UnlockItemsTask().execute();
							finishOnPause = false;
						}
					});
					dialog.create().show();
				}
			} else {
				String msg = String.format(getString(R.string.you_are_selected_file_do_you_want_to_unlock), selectedItems.size());
				AlertDialog.Builder dialog = new AlertDialog.Builder(ImageChildListHiddenActivity.this);
				dialog.setTitle(getString(R.string.unlock));
				dialog.setMessage(msg);
				dialog.setNegativeButton(getString(R.string.cancel), null);
				dialog.setPositiveButton(getString(R.string.unlock), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						new UnlockItemsTask().execute();
						finishOnPause = false;
					}
				});
				dialog.create().show();
			}
		}
	}
	
	/**
	 * Uses the same storage-access gate as unlockSelected; after confirmation it starts
	 * DeleteItemsTask, which moves the records into the trash table.
	 */
	private void deleteSelected() {
		if(selectedItems.size()!=0) {
			if (StoragePermissionHelper.hasStorageRootSaved() && StorageScanner.findRootWithFolder(selectedItems.get(0).getTitle()).startsWith(StoragePermissionHelper.getStorageRoot())) {
				if(!StoragePermissionHelper.hasStoragePermission()) {
					if (DeviceUtils.isKitKat()) {
						DialogUtils.showMessageDialog(ImageChildListHiddenActivity.this, getString(R.string.Info), getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
					} else {
						finishOnPause = false;
						StoragePermissionHelper.requestStorageAccess(ImageChildListHiddenActivity.this);
					}
				} else {
					String msg = String.format(getString(R.string.you_are_selected_file_do_you_want_to_delete), selectedItems.size());
					AlertDialog.Builder dialog = new AlertDialog.Builder(ImageChildListHiddenActivity.this);
					dialog.setTitle(getString(R.string.delete));
					dialog.setMessage(msg);
					dialog.setNegativeButton(getString(R.string.cancel), null);
					dialog.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							new DeleteItemsTask().execute();
						}
					});
					dialog.create().show();
				}
			} else {
				String msg = String.format(getString(R.string.you_are_selected_file_do_you_want_to_delete), selectedItems.size());
				AlertDialog.Builder dialog = new AlertDialog.Builder(ImageChildListHiddenActivity.this);
				dialog.setTitle(getString(R.string.delete));
				dialog.setMessage(msg);
				dialog.setNegativeButton(getString(R.string.cancel), null);
				dialog.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						new DeleteItemsTask().execute();
					}
				});
				dialog.create().show();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back leaves either mode first; only a press in normal mode runs the default back
		// handling.
		if (inSelectionMode || inCoverSelectMode) {
			exitSelectionMode();
		} else {
			super.onBackPressed();
		}
	}
	/**
	 * Screen size and the derived cell size; updateColumnCount fills them, and GridAdapter reads
	 * columnWidth for every cell.
	 */
	DisplayMetrics metrics;
	private int columnWidth;
	private int displayMode;
	
	/**
	 * Picks the number of grid columns from the orientation and AppUtils.getDpiLevel, and gives
	 * each column an equal share of the screen width. For example, portrait at level 2 on a 1080
	 * px wide screen gives 4 columns of 270 px, and landscape at level 1 on 1920 px gives 5
	 * columns of 384 px. A level outside 1 to 3 leaves the column count and the previous width
	 * unchanged (0 before the first match).
	 */
	private void updateColumnCount() {
		displayMode = AppUtils.getDpiLevel(this);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (DeviceUtils.isLandscape()) {
			if (displayMode == 1) {
				columnWidth = metrics.widthPixels / 5;
				gridView.setNumColumns(5);
			} else if (displayMode == 2) {
				columnWidth = metrics.widthPixels / 6;
				gridView.setNumColumns(6);
			} else if (displayMode == 3) {
				columnWidth = metrics.widthPixels / 6;
				gridView.setNumColumns(6);
			}
		} else { // portrait orientation
			if (displayMode == 1) {
				columnWidth = metrics.widthPixels / 3;
				gridView.setNumColumns(3);
			} else if (displayMode == 2) {
				columnWidth = metrics.widthPixels / 4;
				gridView.setNumColumns(4);
			} else if (displayMode == 3) {
				columnWidth = metrics.widthPixels / 4;
				gridView.setNumColumns(4);
			}
		}
		gridView.setColumnWidth(columnWidth);
	}
	
	/**
	 * Recomputes the columns for the new orientation and rebinds, so existing cells take the new
	 * columnWidth.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateColumnCount();
		refreshList(false);
	}

	/**
	 * Cover mode takes precedence over selection mode. During selection the title shows how many
	 * are picked; for example, 3 picks format the count 3 into no_of_items_selected.
	 */
	private void updateTitle() {
		if (inCoverSelectMode) {
			titleText.setText(getString(R.string.select_cover_image));
		} else if (inSelectionMode) {
			if (selectedItems.size() > 0) {
				titleText.setText(String.format(getString(R.string.no_of_items_selected), selectedItems.size()));
			} else {
				titleText.setText(getString(R.string.select_image));
			}
		} else {
			titleText.setText(folderName);
		}
	}
	
	/**
	 * Restores imageFileName from the saved state first, so a camera result delivered after
	 * recreation can still be recorded. It then reads the folder list and this folder's name from
	 * the intent and removes this folder from the list, so rename and move only see the other
	 * folders. Cover data and grid columns are set up here, while the items are loaded later in
	 * onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			imageFileName = savedInstanceState.getString("imageFileName");
		}
		ThemeUtils.applyTheme(this, prefs);
		setContentView(R.layout.imagechildlist_hidden_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);

		titleText = (TextView) findViewById(R.id.topbar_title);
		titleText.setTypeface(TypefaceHolder.getRegularTypeface());
		
		setupActionBar(getSupportActionBar());
		
		listView = (ListView) findViewById(R.id.imageList);
		listView.setOnItemClickListener(new ItemClickListener());
		listView.setOnItemLongClickListener(new ItemLongClickListener());

		gridView = (GridView) findViewById(R.id.imageGrid);
		gridView.setOnItemClickListener(new ItemClickListener());
		gridView.setOnItemLongClickListener(new ItemLongClickListener());

		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		unlockButton = (Button) findViewById(R.id.unlockimages_but);
		deleteButton = (Button) findViewById(R.id.delete_but);
		moveButton = (Button) findViewById(R.id.move_images_but);
		shareButton = (Button) findViewById(R.id.shareBut);
		addFromPhoneButton = (Button) findViewById(R.id.add_from_phone_but);
		addFromCameraButton = (Button) findViewById(R.id.add_from_camera_but);
		noFilesImage=(ImageView)findViewById(R.id.imgNoFiles);
		adView=(AdView)findViewById(R.id.adView);
		AdManager.loadBannerAd(adView, this);
		dbHelper = new DatabaseHelper(this);
		
		folderNames = getIntent().getStringArrayListExtra("allfolders");
		folderName = getIntent().getStringExtra("foldername");

		albumCovers = AppUtils.loadCoverData(this);

		titleText.setText(folderName);

		folderNames.remove(folderName);
		
		// The returned flag lets onResume excuse the pause that the interstitial causes.
		interstitialShown = AdManager.showInterstitialAd(prefs,false);
		updateColumnCount();
		
	}

	/**
	 * Caches the menu items that the mode methods toggle, derives coverHidden from the stored
	 * cover flag and labels the view-style item with the style it would switch to. Normal mode is
	 * applied at the end, now that the items exist.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_childlist_hidden_activity_menu, menu);

		gridListItem = menu.findItem(R.id.action_list_grid_view);
		editItem = menu.findItem(R.id.clh_edit);
		selectAllItem = menu.findItem(R.id.clh_selectall);
		cancelItem = menu.findItem(R.id.clh_cancel);
		slideshowItem = menu.findItem(R.id.clh_slideshow);
		doneItem = menu.findItem(R.id.clh_done);
		hideCoverItem = menu.findItem(R.id.clh_hide_album_cover);
		changeCoverItem = menu.findItem(R.id.clh_change_album_cover);
		renameItem=menu.findItem(R.id.clh_rename);

		if (albumCovers != null && albumCovers.containsKey(folderName)) {
			ArrayList<String> data = albumCovers.get(folderName);

			// Only "0" means hidden; any other first entry counts as shown.
			if (data.get(0).equals("0")) {
				coverHidden = true;
			} else {
				coverHidden = false;
			}
		} else {
			coverHidden = false;
		}

		if (prefs.getString("child_display_view", "grid").equals("grid")) {
			gridListItem.setTitle(getString(R.string.listview));
			gridListItem.setIcon(R.drawable.ic_action_list);
		} else {
			gridListItem.setTitle(getString(R.string.gridview));
			gridListItem.setIcon(R.drawable.ic_action_thumbnail);
		}

		setSelectionMode(false,false);
		return true;
	}

	/**
	 * Every branch ends in return true, so the menu event counts as handled even for ids not
	 * listed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_list_grid_view:
			// Stores the other style and labels the item with the style it would switch back to;
			// refreshList then creates that view's adapter if it does not exist yet.
			if (prefs.getString("child_display_view", "grid").equals("grid")) {
				prefs.edit().putString("child_display_view", "list").commit();
				gridListItem.setTitle(getString(R.string.gridview));
				gridListItem.setIcon(R.drawable.ic_action_thumbnail);
				refreshList(true);
			} else {
				prefs.edit().putString("child_display_view", "grid").commit();
				gridListItem.setTitle(getString(R.string.listview));
				gridListItem.setIcon(R.drawable.ic_action_list);
				refreshList(true);
			}
			break;
		case R.id.clh_edit:
			enterSelectionMode();
			break;
		case R.id.clh_selectall:
			toggleSelectAll(item);
			break;
		case R.id.clh_slideshow:
			finishOnPause = false;
			// The ArrayList goes in as a Serializable extra, so its MediaItem elements are
			// serialized with it.
			Intent slideshow = new Intent(this, ImageSlideshowActivity.class);
			slideshow.putExtra("childlist", items);
			slideshow.putExtra("position", 0);
			startActivityForResult(slideshow, 0);
			break;
		case R.id.clh_cancel:
			exitSelectionMode();
			break;
		case R.id.clh_hide_album_cover:
			// Flips the stored flag for this folder. When the folder has no cover entry yet, one
			// is created with the first item as the cover, which needs at least one item; in
			// normal mode this menu item is hidden when the folder is empty.
			if (coverHidden) {
				coverHidden = false;
				if (albumCovers == null) {
					albumCovers = new HashMap<String, ArrayList<String>>();
				}
				if (albumCovers.containsKey(folderName)) {
					ArrayList<String> data = albumCovers.get(folderName);
					data.set(0, "1"); // change active state
				} else {
					ArrayList<String> data = new ArrayList<String>();
					data.add("1");
					data.add(items.get(0).getTitle());
					albumCovers.put(folderName, data);
				}
				AppUtils.saveCoverData(albumCovers, this);
				Toast.makeText(this, R.string.cover_image_unhided, Toast.LENGTH_SHORT).show();
			} else {
				coverHidden = true;
				if (albumCovers == null) {
					albumCovers = new HashMap<String, ArrayList<String>>();
				}
				if (albumCovers.containsKey(folderName)) {
					ArrayList<String> data = albumCovers.get(folderName);
					data.set(0, "0"); // change active state
				} else {
					ArrayList<String> data = new ArrayList<String>();
					data.add("0");
					data.add(items.get(0).getTitle());
					albumCovers.put(folderName, data);
				}
				AppUtils.saveCoverData(albumCovers, this);
				Toast.makeText(this, R.string.cover_image_hided, Toast.LENGTH_SHORT).show();
			}
			setSelectionMode(false,false);
			break;
		// Preselects the stored cover item, or the first item when none is stored, so cover mode
		// opens with one item marked. If the stored title is no longer listed, nothing is
		// preselected, and done does nothing until the user picks one.
		case R.id.clh_change_album_cover:
			if (albumCovers != null && albumCovers.containsKey(folderName)) {
				ArrayList<String> data = albumCovers.get(folderName);
				String coverImg = data.get(1);
				for (MediaItem mediaItem : items) {
					if (mediaItem.getTitle().equals(coverImg)) {
						mediaItem.setSelected(true);
						selectedItems.add(mediaItem);
						break;
					}
				}
			} else {
				MediaItem mediaItem = items.get(0);
				mediaItem.setSelected(true);
				selectedItems.add(mediaItem);
			}
			enterCoverSelectMode();
			break;
		// Overwrites this folder's entry with flag "1" and the picked item's title, so choosing a
		// cover also unhides it. With nothing picked the tap is ignored and cover mode stays on.
		case R.id.clh_done:
			if (selectedItems.size() > 0) {
				// save cover image
				if (albumCovers == null) {
					albumCovers = new HashMap<String, ArrayList<String>>();
				}
				if (albumCovers.containsKey(folderName)) {
					ArrayList<String> data = albumCovers.get(folderName);
					data.clear();
					data.add("1"); // change active state or image path
					data.add(selectedItems.get(0).getTitle());
				} else {
					ArrayList<String> data = new ArrayList<String>();
					data.add("1");
					data.add(selectedItems.get(0).getTitle());
					albumCovers.put(folderName, data);
				}
				AppUtils.saveCoverData(albumCovers, this);
				Toast.makeText(this, R.string.cover_image_changed, Toast.LENGTH_SHORT).show();
				setSelectionMode(false,false);
			}
			break;
		// Offers the current name in an edit box. A blank or whitespace-only entry is ignored, and
		// a trimmed name already in folderNames (the other folders) is rejected with a toast.
		// Otherwise the rows are renamed in the database and this screen takes the new name.
		case R.id.clh_rename:
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			input.setText(folderName);
			input.setSelection(folderName.length());
			new AlertDialog.Builder(this).setTitle(getString(R.string.rename_album)).setView(input)
					.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							String name = input.getText().toString();
							if (name.trim().length() != 0) {
								if (folderNames.contains(name.trim())) {
									Toast.makeText(ImageChildListHiddenActivity.this, getString(R.string.folder_already_exists), Toast.LENGTH_LONG).show();
								} else {
									dbHelper.renameFolder(name.trim(), folderName, "lockedfiles");
									folderName = name.trim();
									titleText.setText(folderName);
								}
							}
						}
					}).setNegativeButton(getString(R.string.cancel), null).show();
			break;
		default:

		}
		return true;
	}

	ListAdapter listAdapter;
	GridAdapter gridAdapter;

	/**
	 * A long press in normal mode starts multi-selection with the pressed item already picked; in
	 * either mode it only consumes the event.
	 */
	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (!inSelectionMode && !inCoverSelectMode) {
				enterSelectionMode();
				// The item comes from the adapter that matches the current view style, which is
				// the one refreshList created.
				MediaItem item = null;
				if (prefs.getString("child_display_view", "grid").equals("grid")) {
					item = (MediaItem) gridAdapter.getItem(position);
				} else {
					item = (MediaItem) listAdapter.getItem(position);
				}
				ImageView indicator = (ImageView) view.findViewById(R.id.indicatorImg);
				indicator.setVisibility(View.VISIBLE);
				item.setSelected(true);
				selectedItems.add(item);
				updateTitle();
			}
			return true;
		}
	}

	private boolean interstitialShown = false;
	/**
	 * What a tap does depends on the mode. In selection mode it toggles the item and updates the
	 * touched view directly. In cover mode it moves the single pick to the tapped item. In normal
	 * mode it opens the viewer at that position.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MediaItem item = null;
			if (prefs.getString("child_display_view", "grid").equals("grid")) {
				item = (MediaItem) gridAdapter.getItem(position);
			} else {
				item = (MediaItem) listAdapter.getItem(position);
			}
			if (inSelectionMode) {
				if (prefs.getString("child_display_view", "grid").equals("grid")) {
					ImageView multiSelectImgIndicator = (ImageView) view.findViewById(R.id.multiselect_indicatorImg);
					ImageView dullOverlay = (ImageView) view.findViewById(R.id.dullOverlay);
					multiSelectImgIndicator.setVisibility(View.VISIBLE);
					// The touched view is changed in place instead of rebinding the whole grid,
					// which lets the zoom animation play on the indicator.
					if (item.getSelected()) {
						item.setSelected(false);
						multiSelectImgIndicator.setVisibility(View.GONE);
						dullOverlay.setVisibility(View.GONE);
						selectedItems.remove(item);
						updateTitle();
					} else {
						item.setSelected(true);
						multiSelectImgIndicator.setVisibility(View.VISIBLE);
						dullOverlay.setVisibility(View.VISIBLE);
						multiSelectImgIndicator.setAnimation(AnimationUtils.loadAnimation(ImageChildListHiddenActivity.this, R.anim.zoom_in));
						selectedItems.add(item);
						updateTitle();
					}
				} else {
					ImageView indicator = (ImageView) view.findViewById(R.id.indicatorImg);
					RelativeLayout parent_layout = (RelativeLayout) view.findViewById(R.id.parent_layout);
					ImageView dullOverlay = (ImageView) view.findViewById(R.id.dullOverlay);
					if (item.getSelected()) {
						item.setSelected(false);
						parent_layout.setBackgroundResource(android.R.color.transparent);
						indicator.setVisibility(View.GONE);
						dullOverlay.setVisibility(View.GONE);
						selectedItems.remove(item);
						updateTitle();
					} else {
						item.setSelected(true);
						parent_layout.setBackgroundResource(R.color.list_selection_bg_color);
						indicator.setVisibility(View.VISIBLE);
						dullOverlay.setVisibility(View.VISIBLE);
						indicator.setAnimation(AnimationUtils.loadAnimation(ImageChildListHiddenActivity.this, R.anim.zoom_in));
						selectedItems.add(item);
						updateTitle();
					}
				}
			} else if (inCoverSelectMode) {
				// Tapping the current cover again does nothing, so cover mode never ends up with
				// an empty pick. The previous pick is cleared, and the notify redraws both it and
				// the new one.
				if (!item.getSelected()) {
					item.setSelected(true);
					if (ImageChildListHiddenActivity.this.selectedItems.size() > 0) {
						ImageChildListHiddenActivity.this.selectedItems.get(0).setSelected(false);
					}
					ImageChildListHiddenActivity.this.selectedItems.clear();
					ImageChildListHiddenActivity.this.selectedItems.add(item);
					if (prefs.getString("child_display_view", "grid").equals("grid")) {
						gridAdapter.notifyDataSetChanged();
					} else {
						listAdapter.notifyDataSetChanged();
					}
				}
			} else {
				finishOnPause=false;
				Intent intent = new Intent(ImageChildListHiddenActivity.this, ImageViewerActivity.class);
				// The full list is handed over through AppUtils.saveImageData rather than the
				// intent; the viewer gets only the other folder names and the tapped position.
				AppUtils.saveImageData(items, ImageChildListHiddenActivity.this);
				intent.putStringArrayListExtra("allfolders", folderNames);
				intent.putExtra("position", position);
				// The scale-up animation from the tapped view is only used from this API level on;
				// older versions start the viewer without it.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
					startActivityForResult(intent, 0, options.toBundle());
				} else {
					startActivityForResult(intent, 0);
				}
			}
		}
	}

	/**
	 * List rows show the file name, size on disk and a thumbnail; picked items get a highlighted
	 * background and indicators in either mode.
	 */
	public class ListAdapter extends BaseAdapter {

		public LayoutInflater inflater;

		public ListAdapter(Activity activity) {
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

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
			// Every row reports id 0; the listeners work by position.
			return 0;
		}

		private class ListViewHolder {
			private RelativeLayout rootLayout;
			private ImageView indicatorView, thumbnailView,dullOverlayView;
			private TextView titleView, sizeView;
		}

		/**
		 * Reuses the row and its holder when the list passes one back, so view lookups by id
		 * happen only when a row is inflated. The file lives at <root>/.innogallocker/<title>,
		 * with root found by StorageScanner for that title. Glide's signature is the file's
		 * last-modified time, so a replaced file gets a new thumbnail instead of a cached one.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ListViewHolder holder;

			if (view == null) {
				holder = new ListViewHolder();
				view = inflater.inflate(R.layout.imagechildlist_items, null);
				holder.rootLayout = (RelativeLayout) view.findViewById(R.id.parent_layout);
				holder.thumbnailView = (ImageView) view.findViewById(R.id.imageview1);
				holder.dullOverlayView= (ImageView) view.findViewById(R.id.dullOverlay);
				holder.indicatorView = (ImageView) view.findViewById(R.id.indicatorImg);
				holder.titleView = (TextView) view.findViewById(R.id.titleTxt);
				holder.sizeView = (TextView) view.findViewById(R.id.filesizeTxt);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}

			MediaItem item = items.get(position);
			holder.titleView.setText(item.getFileName());
			holder.titleView.setSelected(true);

			String root = StorageScanner.findRootWithFolder(item.getTitle());
			
			holder.sizeView.setText(AppUtils.formatFileSize(new File(root + "/.innogallocker" + "/" + item.getTitle()).length()));

			Glide.with(ImageChildListHiddenActivity.this).load(root + "/.innogallocker" + "/" + item.getTitle()).centerCrop().placeholder(R.drawable.album_placeholder).signature(new StringSignature(String.valueOf(new File(root + "/.innogallocker" + "/" + item.getTitle()).lastModified()))).into(holder.thumbnailView);
			if (inSelectionMode) {
				if (item.getSelected()) {
					holder.indicatorView.setVisibility(View.VISIBLE);
					holder.rootLayout.setBackgroundResource(R.color.list_selection_bg_color);
					holder.dullOverlayView.setVisibility(View.VISIBLE);
				} else {
					holder.indicatorView.setVisibility(View.GONE);
					holder.rootLayout.setBackgroundResource(android.R.color.transparent);
					holder.dullOverlayView.setVisibility(View.GONE);
				}
			} else if (inCoverSelectMode) {
				if (item.getSelected()) {
					holder.indicatorView.setVisibility(View.VISIBLE);
					holder.rootLayout.setBackgroundResource(R.color.list_selection_bg_color);
					holder.dullOverlayView.setVisibility(View.VISIBLE);
				} else {
					holder.indicatorView.setVisibility(View.GONE);
					holder.rootLayout.setBackgroundResource(android.R.color.transparent);
					holder.dullOverlayView.setVisibility(View.GONE);
				}
			} else {
				holder.indicatorView.setVisibility(View.GONE);
				holder.rootLayout.setBackgroundResource(android.R.color.transparent);
				holder.dullOverlayView.setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * Grid cells are square thumbnails sized to columnWidth; selection mode uses a separate
	 * multi-select indicator, and cover mode uses the plain indicator.
	 */
	public class GridAdapter extends BaseAdapter {

		public LayoutInflater inflater;

		public GridAdapter(Activity activity) {
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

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

		private class GridViewHolder {
			private RelativeLayout rootLayout;
			private ImageView indicatorView, thumbnailView, dullOverlayView, multiselectIndicator;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			GridViewHolder holder;

			if (view == null) {
				holder = new GridViewHolder();
				view = inflater.inflate(R.layout.imagechildlist_grid_items, parent, false);
				holder.rootLayout = (RelativeLayout) view.findViewById(R.id.parent_layout);
				holder.thumbnailView = (ImageView) view.findViewById(R.id.imageview1);
				holder.multiselectIndicator = (ImageView) view.findViewById(R.id.multiselect_indicatorImg);
				holder.indicatorView = (ImageView) view.findViewById(R.id.indicatorImg);
				holder.dullOverlayView = (ImageView) view.findViewById(R.id.dullOverlay);

				view.setTag(holder);

			} else {
				holder = (GridViewHolder) view.getTag();

			}

			MediaItem item = items.get(position);

			// Each bind resets the cell to the current columnWidth, so cells follow
			// updateColumnCount after a rotation.
			holder.rootLayout.getLayoutParams().width = columnWidth;
			holder.rootLayout.getLayoutParams().height = columnWidth;
			holder.thumbnailView.setMaxHeight(columnWidth);
			holder.thumbnailView.setMaxWidth(columnWidth);
			String root = StorageScanner.findRootWithFolder(item.getTitle());
			Glide.with(ImageChildListHiddenActivity.this).load(root + "/.innogallocker" + "/" + item.getTitle()).centerCrop().placeholder(R.drawable.album_placeholder).signature(new StringSignature(String.valueOf(new File(root + "/.innogallocker" + "/" + item.getTitle()).lastModified()))).into(holder.thumbnailView);

			// Selection mode uses multiselectIndicator and hides indicatorView; cover mode sets
			// only indicatorView and the overlay.
			if (inSelectionMode) {
				holder.indicatorView.setVisibility(View.GONE);
				if (item.getSelected()) {
					holder.multiselectIndicator.setVisibility(View.VISIBLE);
					holder.dullOverlayView.setVisibility(View.VISIBLE);
				} else {
					holder.multiselectIndicator.setVisibility(View.GONE);
					holder.dullOverlayView.setVisibility(View.GONE);
				}
			} else if (inCoverSelectMode) {
				if (item.getSelected()) {
					holder.indicatorView.setVisibility(View.VISIBLE);
					holder.dullOverlayView.setVisibility(View.VISIBLE);
				} else {
					holder.indicatorView.setVisibility(View.GONE);
					holder.dullOverlayView.setVisibility(View.GONE);
				}
			} else {
				holder.indicatorView.setVisibility(View.GONE);
				holder.dullOverlayView.setVisibility(View.GONE);
				holder.multiselectIndicator.setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * Button handler; without a selection it does nothing.
	 */
	public void shareButClicked(View v) {
		if (selectedItems.size() != 0) {
			new ShareImagesTask().execute();
		}
	}
	
	/**
	 * Handles three results: request 42 from the storage tree picker, the camera capture, and
	 * result 1234 from a child screen, which this screen passes on to its own caller before
	 * finishing.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 42) {
			if (resultCode == android.app.Activity.RESULT_OK) {
				Uri treeUri = data.getData();
				String treeFilePath = FileOps.getFilePathFromUri(treeUri);
				// The grant is kept only when the picked tree maps to the saved storage root; it
				// is then made persistent and recorded in prefs. Any other tree, or a cancelled
				// picker, leads to an offer to open the picker again with the same request code.
				if (StoragePermissionHelper.getStorageRoot().equals(treeFilePath)) {
					grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					getContentResolver().takePersistableUriPermission(treeUri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
					prefs.edit().putString("storage_test_external_uri", treeUri.toString()).commit();
					prefs.edit().putBoolean("storage_test_external_storage_permission", true).commit();
				} else {
					DialogUtils.showConfirmDialog(this, getString(R.string.Info), getString(R.string.please_select_only_sdcard), getString(R.string.continue_txt), getString(R.string.cancel), new DialogUtils.DialogActionListener() {
						@Override
						public void onAction() {
							finishOnPause = false;
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
							startActivityForResult(intent, 42);
						}
					});
				}
			} else {
				DialogUtils.showConfirmDialog(this, getString(R.string.Info), getString(R.string.must_select_only_sdcard), getString(R.string.continue_txt), getString(R.string.cancel), new DialogUtils.DialogActionListener() {
					@Override
					public void onAction() {
						finishOnPause = false;
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						startActivityForResult(intent, 42);
					}
				});
			}
		} else if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
			ContentValues cv = new ContentValues();
			// imageFileName is static and kept in the saved state, so the name chosen before the
			// camera launch is still available here if the activity or the process was recreated
			// meanwhile. The record uses the timestamp as fileid and the timestamp plus ".jpg" as
			// the display name.
			cv.put("fileid", ImageChildListHiddenActivity.imageFileName);
			cv.put("filepath", folderName);
			cv.put("filename", ImageChildListHiddenActivity.imageFileName + ".jpg");
			cv.put("thumbnailpath", "");
			dbHelper.insertRow(cv, "lockedfiles");
			loadItems();
			refreshList(false);
			
		} else if (resultCode==1234) { // result to close
			setResult(1234, new Intent());
			finish();
		}
	}

	/**
	 * Button handlers that run the confirmation flows above.
	 */
	public void unLockButtonClick(View v) {
		unlockSelected();
	}

	public void deleteClick(View v) {
		deleteSelected();
	}

	/**
	 * Static, so the name outlives this activity instance; onSaveInstanceState also stores it for
	 * process recreation.
	 */
	private static String imageFileName;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imageFileName", imageFileName);
	}

	/**
	 * Creates an empty file in AppUtils.appDir, named by the current time in milliseconds, and
	 * hands the camera a FileProvider URI with write access to it, so the capture lands there. If
	 * the file cannot be created, the camera is not launched.
	 */
	public void addFromCamreaClicked(View v) {
		finishOnPause = false;
		imageFileName = System.currentTimeMillis() + "";
		File photo = new File(AppUtils.appDir + "/" + imageFileName);
		try {
			photo.createNewFile();
			Uri uri = FileProvider.getUriForFile(this, getPackageName(), photo);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(intent, cameraRequestCode);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the picker screen for this folder name; onStart reloads the list when the user comes
	 * back.
	 */
	public void addFromPhoneClicked(View v) {
		finishOnPause = false;
		Intent i = new Intent(this, ImageListActivity.class);
		i.putExtra("folder", folderName);
		startActivityForResult(i, 0);
	}

	public void backButClick(View v) {
		finish();
	}

	/**
	 * Moves each selected record from lockedfiles to trashtable by copying its four fields into a
	 * new row. The progress text starts at 1 of N because processedCount starts at 1. When it is
	 * done, the screen closes.
	 */
	class DeleteItemsTask extends AsyncTask<Void, String, Void> {

		int processedCount = 1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ImageChildListHiddenActivity.this, null, getString(R.string.deleting));
		}

		protected Void doInBackground(Void... arg0) {
			for (MediaItem selectedItem : selectedItems) {
				// doInBackground runs off the UI thread; publishProgress hands each message to
				// onProgressUpdate, which runs on the UI thread.
				publishProgress(String.format(getString(R.string.deleting_items), processedCount++, selectedItems.size()));
				dbHelper.deleteRecord("lockedfiles", selectedItem.getTitle());
				ContentValues cv = new ContentValues();
				cv.put("fileid", selectedItem.getTitle());
				cv.put("filepath", selectedItem.getFilePath());
				cv.put("filename", selectedItem.getFileName());
				cv.put("thumbnailpath", selectedItem.getThumbnailPath());
				dbHelper.insertRow(cv,"trashtable");
			}
			return null;
		}

		/**
		 * Skips the update when onPause has already dismissed and cleared the dialog.
		 */
		protected void onProgressUpdate(String... value) {
			if (progressDialog != null) {
				progressDialog.setMessage(value[0]);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Toast.makeText(ImageChildListHiddenActivity.this, getString(R.string.successfully_deleted), Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * For each selected item, ensures that <root>/ImageLocker_UnLocked_Pic/<folder> exists, moves
	 * the file there and drops its record when the move succeeds. An item whose folder still does
	 * not exist is skipped and keeps its record. The screen closes afterwards.
	 */
	class UnlockItemsTask extends AsyncTask<Void, String, Void> {

		int processedCount = 1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ImageChildListHiddenActivity.this, null, getString(R.string.loading));
		}

		protected Void doInBackground(Void... arg0) {
			for (MediaItem item : selectedItems) {
				publishProgress(String.format(getString(R.string.unlocking_items), processedCount++, selectedItems.size()));

				String root = StorageScanner.findRootWithFolder(item.getTitle());
				File folder = new File(root + "/ImageLocker_UnLocked_Pic/" + item.getFilePath());
				if (!folder.exists()) {
					// The parent directory is made first, then the album folder named with
					// surrounding spaces trimmed.
					FileUtils.ensureDirectory(new File(root + "/ImageLocker_UnLocked_Pic"));
					FileUtils.ensureDirectory(new File(root + "/ImageLocker_UnLocked_Pic/" + item.getFilePath().trim()));
				}
				if (folder.exists()) {
					// The file is moved only when the target folder exists, and its record is
					// deleted only once the move succeeded. Target is
					// <root>/ImageLocker_UnLocked_Pic/<folder>/<display name>. The scan makes the
					// unlocked file visible to the media store.
					if (FileUtils.moveFile(root + "/.innogallocker/" + item.getTitle(), root + "/ImageLocker_UnLocked_Pic/" + item.getFilePath() + "/" + item.getFileName())) {
						dbHelper.deleteRecord("lockedfiles", item.getTitle());
					}
					String scannerPath=root+ "/ImageLocker_UnLocked_Pic/" + item.getFilePath() + "/"+ item.getFileName();
					MediaScannerConnection.scanFile(ImageChildListHiddenActivity.this, new String[] {scannerPath}, null,new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {}
							});
				}
			}
			return null;
		}

		protected void onProgressUpdate(String... value) {
			if (progressDialog != null) {
				progressDialog.setMessage(value[0]);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Toast.makeText(ImageChildListHiddenActivity.this, getString(R.string.successfully_unlocked), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Copies each selected file into AppUtils.shareDir under its display name and collects a
	 * FileProvider URI for each copy. Two items with the same display name are copied to the same
	 * path.
	 */
	private class ShareImagesTask extends AsyncTask<Void, Void, ArrayList<Uri>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ImageChildListHiddenActivity.this, null, getString(R.string.loading));
		}

		@Override
		protected ArrayList<Uri> doInBackground(Void... params) {
			ArrayList<Uri> shareImages = new ArrayList<Uri>();
			for (MediaItem item : selectedItems) {
				String root = StorageScanner.findRootWithFolder(item.getTitle());
				File tempFolder = new File(AppUtils.shareDir);
				// mkdirs returns false when the folder already exists, hence the isDirectory
				// check; if neither holds, the item is left out of the share.
				if (tempFolder.mkdirs() || tempFolder.isDirectory()) {
					FileUtils.copyFile(root + "/.innogallocker/" + item.getTitle(), AppUtils.shareDir + "/" + item.getFileName());
					shareImages.add(FileProvider.getUriForFile(ImageChildListHiddenActivity.this, getPackageName(), new File(AppUtils.shareDir + "/" + item.getFileName())));
				}
			}
			return shareImages;
		}

		@Override
		protected void onPostExecute(ArrayList<Uri> result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Cleared so that the chooser taking over does not close this screen on pause.
			finishOnPause = false;
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, result);
			intent.setType("*/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(intent, getString(R.string.share)));
		}

	}

	public void moveButtonClick(View v) {
		// A move needs at least one other folder. folderChoices[which] is the chosen folder name.
		if (selectedItems.size() != 0 && folderNames.size() >= 1) {
			final CharSequence[] folderChoices = folderNames.toArray(new CharSequence[folderNames.size()]);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.choose_folder));
			alert.setItems(folderChoices, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Each selected record is reassigned to the chosen folder name; the list is
					// then reloaded without them, and leaving selection mode clears the selection.
					for (MediaItem mediaItem : selectedItems) {
						dbHelper.moveRecord(folderChoices[which].toString(), mediaItem.getTitle(), "lockedfiles");
					}
					loadItems();
					refreshList(false);
					setSelectionMode(false,false);
					Toast.makeText(ImageChildListHiddenActivity.this, R.string.successfully_moved, Toast.LENGTH_SHORT).show();
				}
			});
			alert.create().show();
		}
	}
	
	/**
	 * Dismisses any progress dialog and clears the field. Unless a launch from this screen cleared
	 * finishOnPause, leaving closes the screen with result 1234. The flag is then set again, so
	 * the next pause counts.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(progressDialog!=null) {
			progressDialog.dismiss();
		}
		progressDialog=null;
		if(finishOnPause) {
			setResult(1234, new Intent());
			finish();
		}
		finishOnPause=true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The interstitial shown in onCreate pauses this screen once. interstitialShown excuses
		// that pause, and is then cleared so later resumes arm the flag again.
		finishOnPause = !interstitialShown;
        interstitialShown=false;
	}

	/**
	 * Runs on every return to this screen, so the list picks up items that were added, moved or
	 * renamed elsewhere. The items are reloaded and normal mode is restored, which also drops any
	 * selection. Before the menu exists the mode switch does nothing, and onCreateOptionsMenu
	 * applies it later.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Sets the flag; onResume then decides whether the next pause is excused.
		finishOnPause=true;
		loadItems();
		refreshList(false);
		setSelectionMode(false,false);
	}
}
