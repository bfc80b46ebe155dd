/*
 * Shows the locked albums as a grid or a list and handles the album actions: create, rename, hide
 * or show the cover, unlock, move to trash, camera capture and adding photos to the main album.
 * Album data comes from the lockedfiles table: LoadAlbumsTask reads it off the main thread, groups
 * the rows by folder into Album objects, sorts them by the saved order and hands them to
 * refreshAlbums, which fills the adapter for the current view mode. The shown actions end in
 * reloadAlbums, and onStart reloads too, so the screen is rebuilt from the table. The inherited
 * lockOnPause flag must be cleared before starting any screen of the app, because onPause finishes
 * this activity while it is set and onStart sets it again.
 */
package kk.imagelocker;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.model.Album;
import app.model.MediaItem;
import app.settings.IndividualSettingActivity;
import app.settings.SettingActivity;
import kk.common.AppActions;
import kk.lock.RecoveryEmailActivity;
import kk.dialogs.DialogUtils;
import app.utils.AdManager;
import app.utils.AppUtils;
import app.utils.DatabaseHelper;
import app.utils.DeviceUtils;
import app.utils.FabMenuHelper;
import app.utils.FileCleaner;
import app.utils.FileOps;
import app.utils.FileUtils;
import app.utils.ForegroundImageView;
import app.utils.StorageScanner;
import app.utils.StoragePermissionHelper;
import app.utils.ThemeUtils;
import app.utils.TypefaceHolder;

public class ImageListHiddenActivity extends BaseActivity {

	private DatabaseHelper dbHelper;
	private ListView listView;
	private GridView gridView;
	private ImageView noFilesImage;
	private GridAlbumAdapter gridAdapter;
	private ListAlbumAdapter listAdapter;
	/**
	 * Rebuilt on each album load; holds every non-empty file name read from lockedfiles.
	 */
	private ArrayList<String> fileNames;
	/**
	 * One entry per distinct folder, in table order. While loadAlbumList builds it, entry i names
	 * album i. Sorting later reorders only the album list. It is used for duplicate-name checks
	 * and is passed to child screens as "allfolders".
	 */
	private ArrayList<String> folderPaths;

	/**
	 * Pixel sizes set by updateColumnLayout; the grid adapter reads them to size every tile.
	 */
	private int displayMode, columnWidth, columnSpacing;
	/**
	 * Millisecond timestamp that names both the empty photo file and its table record. It is kept
	 * from the camera launch until onActivityResult handles request code 1.
	 */
	private static String cameraFileName;
    
	private ProgressDialog progressDialog;
	private AdView adView;
    
	/**
	 * Set in onCreate, so it holds the most recently created instance of this screen.
	 */
	private static ImageListHiddenActivity instance;
	private Button addButton;
	private RelativeLayout bottomLayout;
	private MenuItem viewToggle;
	
	private final String TAG = "ImageListHiddenActivity";
	
	private TextView topBarTitle;
	private boolean isExitFromApp;
	private FabMenuHelper fabHelper;
	/**
	 * Kept so reloadAlbums can tell whether a load is still running before it starts another.
	 */
	private LoadAlbumsTask loadFolderTask;
	/**
	 * Maps an album path to a two-item list. Item 0 is a flag: "1" means the chosen cover is shown
	 * and "0" means it is hidden. Item 1 is the title of the cover image. The map is loaded and
	 * saved through AppUtils.
	 */
	private HashMap<String, ArrayList<String>> coverImages;

	private final int defaultPosition = 1;
	/**
	 * Row count of trashtable, refreshed on every album load.
	 */
	public int trashCount;
	private boolean showMenuItems=true;
	private DisplayMetrics metrics;
	private SensorManager mSensorManager;
	private SensorEventListener mListener;
	
	private Handler handler = new Handler();
	
	/**
	 * Builds the accelerometer listener up front; it receives events only after
	 * registerFaceDownLock registers it.
	 */
	public ImageListHiddenActivity() {
		mListener = new SensorEventListener() {

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				// device turned face down: leave to the home screen
				if (event.values[2] <= 0) {
					// The listener removes itself first, so further face-down events during the
					// switch do not start the home screen again.
					mSensorManager.unregisterListener(mListener);
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
					i.setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			}
		};
	}
	
	/**
	 * Returns null until the first onCreate has run.
	 */
	public static ImageListHiddenActivity getInstance() {
		return instance;
	}
	
	/**
	 * Shows or hides every item of the given menu at once.
	 */
	private void setItemsVisible(Menu m, boolean vis){

		for (int i = 0; i < m.size(); i++){
			m.getItem(i).setVisible(vis);
		}

	}

	/**
	 * One popup serves the grid overflow button, the grid tile long press and the list row long
	 * press. Hide-cover and unlock are disabled for empty albums. That also keeps the unlock path
	 * and setCoverHidden from reading the first image of an empty list.
	 */
	private void showAlbumMenu(View v,final Album album) {
		PopupMenu popup = new PopupMenu(this, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_menu_album_cover, popup.getMenu());
		MenuItem hideCoverItem = popup.getMenu().findItem(R.id.popup_m_hidealubumcover);
		MenuItem unlockItem = popup.getMenu().findItem(R.id.popup_m_unlock);
		
		/*
		 * set property enable and disable for hide, unlock
		 */
		if (album.getImages().size() > 0) {
			hideCoverItem.setEnabled(true);
			unlockItem.setEnabled(true);
		} else {
			hideCoverItem.setEnabled(false);
			unlockItem.setEnabled(false);
		}

		// The cover counts as hidden only when an entry exists with flag "0". A missing map or a
		// missing entry counts as shown.
		boolean coverHided = false;
		if (coverImages != null) {
			if (coverImages.containsKey(album.getPath())) {
				if (coverImages.get(album.getPath()).get(0).equals("0")) {
					coverHided = true;
				} else {
					coverHided = false;
				}
			} else {
				coverHided = false;
			}
		} else {
			coverHided = false;
		}

		/*
		 * set text for hide, cover unhide the cover
		 */
		if (coverHided) {
			hideCoverItem.setTitle(R.string.show_cover_image);
		} else {
			hideCoverItem.setTitle(R.string.hide_album_cover);
		}
		// Copied into a final local so the click listener can read it.
		final boolean isCoverHided = coverHided;
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.popup_m_hidealubumcover) {
					// Passing the current state flips it: a hidden cover goes in as true and is
					// stored as "1", a shown one as false and is stored as "0".
					setCoverHidden(isCoverHided, album);

				} else if (item.getItemId() == R.id.popup_m_rename) {
					handleAlbumAction("Rename", album); 

				} else if (item.getItemId() == R.id.popup_m_unlock) {
					handleAlbumAction("UnLock Folder", album);

				} else if (item.getItemId() == R.id.popup_m_delete) {
					handleAlbumAction("Delete", album); 
				}
				return true;
			}
		});
		popup.show();

	}

	/**
	 * The action strings must match exactly the ones the popup listener passes in.
	 */
	private void handleAlbumAction(final String actionType,
			final Album album) {

		/*
		 * set action for delete album
		 */
		if (actionType.equals("Delete")) {

			// Before deleting, access to the album's storage is checked. If a storage root was
			// saved, the first image lives under that root, and write access has not been granted
			// yet, access is requested instead of showing the delete prompt.
			if (StoragePermissionHelper.hasStorageRootSaved()
					&& album.getImages().size() > 0
					&& StorageScanner
					.findRootWithFolder(album.getImages()
							.get(0).getTitle())
							.startsWith(StoragePermissionHelper.getStorageRoot())
					&& !StoragePermissionHelper.hasStoragePermission()) {

				if (!DeviceUtils.isKitKat()) {
					// Cleared so opening the storage picker does not finish this activity in
					// onPause.
					lockOnPause=false;
					StoragePermissionHelper.requestStorageAccess(ImageListHiddenActivity.this);
				} else {
					DialogUtils.showMessageDialog(
							ImageListHiddenActivity.this,
							getString(R.string.Info),
							getString(R.string.kitkat_external_memory_msg),
							getString(R.string.Ok)
					);
				}

			} else {
				final AlertDialog.Builder delAlbum = new AlertDialog.Builder(
						ImageListHiddenActivity.this);
				delAlbum.setTitle(getString(R.string.warnig));
				delAlbum.setMessage(String.format(getString(R.string.confirm_delete), album.getPath()));
				delAlbum.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// The task runs off the main thread and reloads the albums when it is
						// done.
						final DeleteAlbumsTask task = new DeleteAlbumsTask(
								album.getImages(), album.getPath());
						task.execute();
					}
				});
				delAlbum.setNegativeButton(getString(R.string.no), null);
				delAlbum.show();
			}

		}

		/*
		 * set action for rename album
		 */
		else if (actionType.equals("Rename")) {
			// The input starts with the current name and the cursor at its end.
			final EditText input = new EditText(ImageListHiddenActivity.this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			input.setText(album.getPath());
			input.setSelection(album.getPath().length());

			AlertDialog.Builder builder = new AlertDialog.Builder(
					ImageListHiddenActivity.this).setTitle(
							getString(R.string.rename_album))
							.setView(input)
							.setPositiveButton(getString(R.string.Ok),  new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {

									String newFolderName = input
											.getText()
											.toString();
									// Empty or blank input closes the dialog without renaming.
									// Duplicates are checked against the trimmed name.
									if (newFolderName.trim().length() == 0) {
										return;
									} else {

										// ArrayList.contains compares exact strings, so a name
										// that differs only in letter case, such as "trip" against
										// "Trip", is not seen as a duplicate.
										if (folderPaths
												.contains(newFolderName
														.trim())) {
											Toast.makeText(
													ImageListHiddenActivity.this,
													getString(R.string.folder_already_exists),
													Toast.LENGTH_LONG)
													.show();
										} else {
											// The new name is passed trimmed.
											dbHelper.renameFolder(
													newFolderName
													.trim(),
													album.getPath(),
															"lockedfiles");
											reloadAlbums();
										}
									}
								}
							}).setNegativeButton(getString(R.string.cancel), null);
			builder.show();

		}

		/*
		 * set action for unlock folder
		 */
		else if (actionType.equals("UnLock Folder")) {

			// This check has no size test because the popup disables unlock for empty albums, so
			// the first image always exists here.
			if (StoragePermissionHelper.hasStorageRootSaved()
					&& StorageScanner
					.findRootWithFolder(album.getImages()
							.get(0).getTitle())
							.startsWith(StoragePermissionHelper.getStorageRoot())
					&& !StoragePermissionHelper.hasStoragePermission()) {

				if (!DeviceUtils.isKitKat()) {
					lockOnPause=false;
					StoragePermissionHelper.requestStorageAccess(ImageListHiddenActivity.this);
				} else {
					DialogUtils.showMessageDialog(
							ImageListHiddenActivity.this,
							getString(R.string.Info),
							getString(R.string.kitkat_external_memory_msg),
							getString(R.string.Ok)
					);
				}

			} else {
				AlertDialog.Builder unlockFolder = new AlertDialog.Builder(
						ImageListHiddenActivity.this);
				unlockFolder.setTitle(getString(R.string.warnig));
				unlockFolder.setMessage(String.format(getString(R.string.are_you_sure_you_want_to_unLock),album.getPath()));
				unlockFolder.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {

						// The album is checked again, so a confirmed unlock of an empty album
						// starts no task.
						if (album != null
								&& album.getImages()
								.size() > 0) {
							final UnlockFolderTask task = new UnlockFolderTask(
									album.getImages());
							task.execute();
						}

					}
				});
				unlockFolder.setNegativeButton(getString(R.string.no), null);
				unlockFolder.show();
			}
		}

	}

	/**
	 * Works in two modes. With isOnOrientationChanged set, albumList is ignored and only the
	 * current adapter is redrawn with the new column sizes. Otherwise the display_view preference
	 * picks grid or list, the adapter is reused or created, and only that view stays visible. A
	 * null or empty list shows the no-files image instead.
	 */
	private void refreshAlbums(
			ArrayList<Album> albumList, boolean isOnOrientationChanged
			) {
		if (!isOnOrientationChanged) {
			if (albumList != null && albumList.size() > 0) {

				// gridview operation
				if (prefs.getString("display_view", "grid").equals("grid")) {

					// An adapter is reused only when it exists and is still attached to its view;
					// otherwise a new one is created and attached.
					if (gridAdapter != null
							&& gridView.getAdapter() != null) {
						gridAdapter.setItems(albumList);
						gridAdapter.notifyDataSetChanged();
					} else {
						gridAdapter = new GridAlbumAdapter(
								ImageListHiddenActivity.this,
								albumList);
						gridView.setAdapter(gridAdapter);
					}
					noFilesImage.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
				} else {
					// listviewoperation

					if (listAdapter != null
							&& listView.getAdapter() != null) {
						listAdapter.setItems(albumList);
						listAdapter.notifyDataSetChanged();
					} else {
						listAdapter = new ListAlbumAdapter(
								ImageListHiddenActivity.this,
								albumList);
						listView.setAdapter(listAdapter);
					}
					noFilesImage.setVisibility(View.GONE);
					gridView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}

			} else {
				noFilesImage.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.GONE);
			}
		} else {
			if (prefs.getString("display_view", "grid").equals("grid")) {

				if (gridAdapter != null) {
					gridAdapter.notifyDataSetChanged();
				}

			} else {

				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}

			}
		}

	}

	/**
	 * Opens the album's contents with request code 0 and passes every folder name along with it.
	 */
	private void openAlbum(Album album, View v) {
		lockOnPause=false;
		Intent intent = new Intent(
				ImageListHiddenActivity.this,
				ImageChildListHiddenActivity.class);
		intent.putExtra("foldername", album.getPath());
		intent.putStringArrayListExtra("allfolders", folderPaths);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			// scale the new activity up from the clicked view
			ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v,
					0, 0,
					v.getWidth(), v.getHeight());
			startActivityForResult(intent, 0,
					options.toBundle());
		} else {
			startActivityForResult(intent, 0);

		}
	}

	/**
	 * isHided is the cover's current state: true stores "1" (show) and false stores "0" (hide).
	 * When the album has no entry yet, its first image becomes the cover. The map is then saved, a
	 * toast is shown and the albums reload, so the tiles pick up the new flag.
	 */
	private void setCoverHidden(boolean isHided, Album album) {

		if (isHided) {

			if (coverImages == null) {

				coverImages = new HashMap<String, ArrayList<String>>();
			}

			if (coverImages.containsKey(album.getPath())) {

				ArrayList<String> coverVal = coverImages.get(album
						.getPath());
				coverVal.set(0, "1");

			} else {
				ArrayList<String> coverVal = new ArrayList<String>();
				coverVal.add("1");
				coverVal.add(album.getImages().get(0).getTitle());
				coverImages.put(album.getPath(), coverVal);

			}

			AppUtils.saveCoverData(coverImages,
					ImageListHiddenActivity.this);
			Toast.makeText(ImageListHiddenActivity.this,
					R.string.cover_image_unhided, Toast.LENGTH_SHORT)
					.show();

		} else {

			if (coverImages == null) {

				coverImages = new HashMap<String, ArrayList<String>>();
			}

			if (coverImages.containsKey(album.getPath())) {
				ArrayList<String> coverVal = coverImages.get(album
						.getPath());
				coverVal.set(0, "0");

			} else {
				ArrayList<String> coverVal = new ArrayList<String>();
				coverVal.add("0");
				coverVal.add(album.getImages().get(0).getTitle());
				coverImages.put(album.getPath(), coverVal);
			}

			AppUtils.saveCoverData(coverImages,
					ImageListHiddenActivity.this);
			Toast.makeText(ImageListHiddenActivity.this,
					R.string.cover_image_hided, Toast.LENGTH_SHORT)
					.show();
		}

		reloadAlbums();
	}
	
	/**
	 * Picks a column count from the density level and the orientation. Portrait uses 2, 3 or 3
	 * columns and landscape 3, 4 or 4 for levels 1, 2 and 3. Any other level keeps the previous
	 * columnWidth.
	 */
	private void updateColumnLayout() {
		displayMode = AppUtils
				.getDpiLevel(ImageListHiddenActivity.this);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay()
		.getMetrics(metrics);

		if (DeviceUtils.isLandscape()) {
			if (displayMode == 1) {
				columnWidth = metrics.widthPixels / 3;

			} else if (displayMode == 2) {
				columnWidth = metrics.widthPixels / 4;

			} else if (displayMode == 3) {
				columnWidth = metrics.widthPixels / 4;
			}
		} else {
			if (displayMode == 1) {
				columnWidth = metrics.widthPixels / 2;

			} else if (displayMode == 2) {
				columnWidth = metrics.widthPixels / 3;

			} else if (displayMode == 3) {
				columnWidth = metrics.widthPixels / 3;
			}
		}

		// Worked example: 1080 px in portrait at level 2 gives 1080 / 3 = 360, spacing 360 / 6 =
		// 60, and final width 360 - 60 / 3 = 340, all in integer division.
		columnSpacing = columnWidth / 6;

		// leave room for the spacing between columns
		columnWidth = columnWidth - (columnSpacing / 3);

		gridView.setColumnWidth(columnWidth);
	}
	
	/**
	 * Creates a folder by inserting a row with an empty file name. loadAlbumList turns such rows
	 * into empty albums. The new folder is opened right away.
	 */
	private void showCreateFolderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ImageListHiddenActivity.this);
		builder.setTitle(getString(R.string.create_new_folder));

		final EditText input = new EditText(ImageListHiddenActivity.this);
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		builder.setView(input);

		builder.setPositiveButton(getString(R.string.create),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Empty input closes the dialog without action. The duplicate check and
						// the stored name both use the trimmed text.
						if (!TextUtils.isEmpty(input.getText())) {
							if (folderPaths.contains(input
									.getText().toString()
									.trim())) {
								Toast.makeText(
										ImageListHiddenActivity.this,
										getString(R.string.folder_already_exists),
										Toast.LENGTH_LONG)
										.show();
							} else {

								// Insert folder name in table
								ContentValues values = new ContentValues();
								// The id is the current time in milliseconds, stored as text.
								values.put("fileid", ""
										+ System
										.currentTimeMillis());
								values.put("filepath", input
										.getText().toString()
										.trim());
								values.put("filename", "");
								values.put("thumbnailpath", "");
								dbHelper.insertRow(
										values,
										"lockedfiles");
								// Cleared so opening the new folder does not finish this activity.
								lockOnPause=false;
								Intent intent = new Intent(
										ImageListHiddenActivity.this,
										ImageChildListHiddenActivity.class);
								intent.putExtra(
										"foldername",
										input.getText()
										.toString().trim());
								intent.putStringArrayListExtra(
										"allfolders",
										folderPaths);
								startActivityForResult(
										intent, 0);

							}
						}
					}
				});
		builder.setNegativeButton(getString(R.string.cancel), null);
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Used by both the home button and the settings menu item; it slides the settings screen in
	 * from the right.
	 */
	private void openSettings() {
		lockOnPause=false;
		Intent i = new Intent(this, SettingActivity.class);
		startActivityForResult(i, 0);
		this.overridePendingTransition(R.anim.slide_right_in,
				R.anim.slide_right_out);
	}
	
	/**
	 * Rows whose folder column contains a slash hold a full path and are given the name of that
	 * path's parent folder. For example, "/storage/sd/Pictures/Trip" has parent
	 * "/storage/sd/Pictures", so "Pictures" is passed to moveRecord with the row's column 0. It
	 * runs at the start of every loadAlbumList. Any error is only logged.
	 */
	private void fixExternalAlbumPaths() {
		SQLiteDatabase sqlitedatabase = dbHelper.openHelper
				.getReadableDatabase();
		try {
			Cursor cursor = sqlitedatabase
					.rawQuery("select * from lockedfiles",
							null);
			// The count check is needed because the do-while body reads the first row before it
			// tests moveToNext.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					if(cursor.getString(1).contains("/")) {
						File f = new File(cursor.getString(1));
						String path = f.getParent();
						path = path.substring(path.lastIndexOf("/") + 1);
						dbHelper.moveRecord(path,
								cursor.getString(0),
								"lockedfiles");
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			sqlitedatabase.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("DB Error", e.toString());
		}
	}

	/**
	 * Groups lockedfiles rows by folder (column 1) into albums, in the order the folders first
	 * appear. For example, rows (A, Trip, a.jpg), (B, Trip, empty) and (C, Home, c.jpg) give
	 * folderPaths [Trip, Home], with one image in each album. A database error returns whatever
	 * was collected before it.
	 */
	private ArrayList<Album> loadAlbumList() {

		fixExternalAlbumPaths();

		fileNames.clear();
		folderPaths.clear();
		MediaItem mediaItem;
		Album album;
		ArrayList<MediaItem> mediaItemList;
		ArrayList<Album> albumList = new ArrayList<Album>();
		SQLiteDatabase sqlitedatabase = dbHelper.openHelper
				.getReadableDatabase();
		try {
			Cursor cursor = sqlitedatabase
					.rawQuery("select * from lockedfiles",
							null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					mediaItem = new MediaItem();
					// Column 0 is the record id, kept as the item's title and used as its stored
					// file name under the hidden folder.
					mediaItem.setTitle(cursor.getString(0));
					mediaItem.setFilePath(cursor.getString(1));
					mediaItem.setFileName(cursor.getString(2));
					mediaItem.setThumbnailPath(cursor.getString(3));

					// Placeholder rows with an empty file name create or name a folder but never
					// add an image.
					if (!TextUtils.isEmpty(cursor.getString(2))) {
						fileNames.add(cursor.getString(2));
					}

					// folderPaths and albumList grow together, so the folder's index is also its
					// album's position.
					if (folderPaths.contains(cursor.getString(1))) {

						mediaItemList = albumList
								.get(folderPaths.indexOf(cursor
										.getString(1)))
										.getImages();
						if (!TextUtils
								.isEmpty(cursor.getString(2))) {
							mediaItemList.add(mediaItem);
						}

					} else {
						folderPaths.add(cursor.getString(1));
						album = new Album();
						album.setPath(cursor.getString(1));
						mediaItemList = new ArrayList<MediaItem>();
						if (!TextUtils
								.isEmpty(cursor.getString(2))) {
							mediaItemList.add(mediaItem);
						}
						album.setImages(mediaItemList);
						albumList.add(album);
					}

				} while (cursor.moveToNext());
			}
			cursor.close();
			sqlitedatabase.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("DB Error", e.toString());
		}
		return albumList;
	}

	/**
	 * Only the number of rows is read; the contents of trashtable are not used here.
	 */
	private void countTrashItems() {
		SQLiteDatabase sqlitedatabase = dbHelper.openHelper
				.getReadableDatabase();
		try {
			Cursor cursor = sqlitedatabase.rawQuery(
					"select * from trashtable",
					null);
			trashCount = cursor.getCount();
			cursor.close();
			sqlitedatabase.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("DB Error", e.toString());
		}
	}
	
	/**
	 * Starts a load only when none exists or the last one has finished; a call made while a load
	 * is running starts nothing.
	 */
	private void reloadAlbums() {
		if (loadFolderTask == null) {
			loadFolderTask = new LoadAlbumsTask();
			loadFolderTask.execute();
		} else if (loadFolderTask.getStatus() == AsyncTask.Status.FINISHED) {
			loadFolderTask = new LoadAlbumsTask();
			loadFolderTask.execute();
		}
	}

    /**
     * Counts qualifying launches in "value", which starts at 1. Launches store 2, 3, 4 and 5 in
     * turn, and the launch that reads 5 shows the prompt. "Not now" resets the count to 1. If the
     * dialog is dismissed another way, the count stays at 5 and the prompt shows again next time.
     */
    private void showRatingPrompt() {
		if(!prefs.getBoolean("status", false)) {
			int count = prefs.getInt("value", 1);
			if(count == 5) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ImageListHiddenActivity.this);
				builder.setMessage(getString(R.string.rating_string));
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						lockOnPause=false;
						AppActions.rateApp(ImageListHiddenActivity.this);
						// Once "status" is true, the prompt never shows again; the rate-us menu
						// item sets the same flag.
						prefs.edit().putBoolean("status", true).commit();
						
					}
				});	
				builder.setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putInt("value", 1).commit();
						
					}
				});
				builder.show();
				
			} else {
				// The pre-increment stores the next count; for example, reading 3 stores 4.
				prefs.edit().putInt("value", ++count).commit();
			}
		}
		
	}
	
	/**
	 * Index 0 sorts by name and index 1 by size. The choice is stored as sort_order, which
	 * LoadAlbumsTask reads when it sorts. The dialog starts with the stored choice checked.
	 */
	private void showSortDialog() {
		String[] sortItems = new String[] { getString(R.string.by_name),
				getString(R.string.by_size) };
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ImageListHiddenActivity.this);
		builder.setTitle(getString(R.string.sort_by));
		builder.setSingleChoiceItems(sortItems,
				prefs.getInt("sort_order", 0), null);
		builder.setPositiveButton(getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						ListView selectedList = ((AlertDialog) dialog)
								.getListView();
						int selectedPosition = selectedList
								.getCheckedItemPosition();
						switch (selectedPosition) {
						case 0:
							prefs.edit()
							.putInt("sort_order", 0)
							.commit();
							break;
						case 1:
							prefs.edit()
							.putInt("sort_order", 1)
							.commit();
							break;
						}
						// The reload applies the new order, because sorting happens only inside
						// LoadAlbumsTask.
						reloadAlbums();
					}
				});
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.create().show();
	}

	/*****
	 * Requests the camera permission where runtime permissions apply;
	 * returns whether it was asked for
	 *****/
	private boolean requestCameraPermission() {
		boolean isAsked = false;
		// Asks only on API 23 and later, and only when the permission is not granted. It runs
		// after every album load until it is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& PermissionChecker
				.checkSelfPermission(ImageListHiddenActivity.this, Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
			isAsked = true;
			lockOnPause = false;
			String[] permission = { Manifest.permission.CAMERA };
			ActivityCompat.requestPermissions(ImageListHiddenActivity.this, permission, 2909);
		}
		return isAsked;
	}

	/*
	 * show new folder dialog
	 */
	public void onNewFolderClicked() {
		// Called from the floating menu; the menu closes before the dialog opens.
		hideFabMenu();
		showCreateFolderDialog();
	}

	/*
	 * open the picker for the main album
	 */
	public void onMainAlbumClicked() {
		hideFabMenu();
		// The placeholder row makes "Main album" appear as an album even before any photo is added
		// to it.
		if (!folderPaths.contains("Main album")) {

			// Insert folder name in table
			ContentValues values = new ContentValues();
			values.put("fileid", "" + System.currentTimeMillis());
			values.put("filepath", "Main album");
			values.put("filename", "");
			values.put("thumbnailpath", "");
			dbHelper.insertRow(values, "lockedfiles");

		}
		lockOnPause=false;
		Intent intent = new Intent(ImageListHiddenActivity.this,
				ImageListActivity.class);
		// Unlike the other album screens, this one opens the photo picker screen for that folder.
		intent.putExtra("folder", "Main album");
		startActivityForResult(intent, 0);
	}

	/*
	 * show camera app
	 */
	public void onCameraClicked() {
		hideFabMenu();
		lockOnPause=false;
		// The timestamp is both the file name on disk and the record id written when the camera
		// returns.
		cameraFileName = "" + System.currentTimeMillis();
		File photo = new File(AppUtils.appDir + "/" + cameraFileName);
		try {
			// The empty file must exist so FileProvider can build a content URI for it. The
			// package name serves as the provider authority, and the camera gets write access to
			// that URI. If the file cannot be created, the camera is not started.
			photo.createNewFile();
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName(), photo));
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(intent, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/*
	 * hide the fab menu
	 */
	public void hideFabMenu() {
		
		// Every floating-menu action closes the menu before it runs.
		fabHelper.closeMenu();
	}
	
	public void registerFaceDownLock() {

		// Only the first accelerometer is used. If there is none, or the preference is off,
		// nothing is registered.
		if(prefs.getBoolean("facedown_lock", false)) {

			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (sensors.size() > 0) {
				mSensorManager.registerListener(mListener,
						sensors.get(0),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	public void unregisterFaceDownLock() {

		if(!prefs.getBoolean("facedown_lock", false)) {

			mSensorManager.unregisterListener(mListener);
		}
	}
	
	/**
	 * Handles three cases: request code 42 for the storage tree picker, request code 1 for the
	 * camera, and result code 1234 from any child screen, which closes this one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode==42) {
			if (resultCode == RESULT_OK) {
				Uri treeUri = intent.getData();
				// Only a tree whose path equals the saved storage root is accepted.
				String path = FileOps.getFilePathFromUri(treeUri);
				String storageRoot = StoragePermissionHelper.getStorageRoot();
				if(storageRoot.equals(path)) {
					grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// The grant is made persistable with read and write access, so it survives
					// restarts. The URI and a granted flag are stored for later permission checks.
					getContentResolver().takePersistableUriPermission(treeUri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					prefs.edit().putString("storage_test_external_uri", treeUri.toString()).commit();
					prefs.edit().putBoolean("storage_test_external_storage_permission", true).commit();

				} else {
					// A wrong folder offers to open the picker again with code 42, so its result
					// comes back to this branch.
					DialogUtils.showConfirmDialog(
							this,
							getString(R.string.Info),
							getString(R.string.please_select_only_sdcard),
							getString(R.string.continue_txt),
							getString(R.string.cancel),
							new DialogUtils.DialogActionListener() {
								@Override
								public void onAction() {
									lockOnPause = false;
									Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
									startActivityForResult(i, 42);
								}
							}
					);
				}
			} else {
				// A cancelled picker gets the same retry offer.
				DialogUtils.showConfirmDialog(
						this,
						getString(R.string.Info),
						getString(R.string.must_select_only_sdcard),
						getString(R.string.continue_txt),
						getString(R.string.cancel),
						new DialogUtils.DialogActionListener() {
							@Override
							public void onAction() {
								lockOnPause = false;
								Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
								startActivityForResult(i, 42);
							}
						}
				);
			}
		} else if (requestCode == 1 && resultCode == RESULT_OK) {
			// A "Camera" placeholder row makes sure the folder exists before the photo's own row
			// is added.
			if (!folderPaths.contains("Camera")) {
				// Insert folder name in table
				ContentValues values = new ContentValues();
				values.put("fileid",
						"" + System.currentTimeMillis());
				values.put("filepath", "Camera");
				values.put("filename", "");
				values.put("thumbnailpath", "");
				dbHelper.insertRow(values,
						"lockedfiles");
			}
			ContentValues values = new ContentValues();
			// Uses the same timestamp the file was created with; the stored file name adds ".jpg".
			values.put("fileid", cameraFileName);
			values.put("filepath", "Camera");
			values.put("filename", cameraFileName + ".jpg");
			values.put("thumbnailpath", "");
			dbHelper.insertRow(values, "lockedfiles");
			reloadAlbums();
		} else if (resultCode == 1234) {
			finish();
		}
	}
	
	/**
	 * The first back press closes the open floating menu. If the menu is closed, the first exit
	 * attempt shows a loaded interstitial instead of leaving. Later presses fall through to the
	 * default behaviour.
	 */
	@Override
	public void onBackPressed() {

		if (bottomLayout.getVisibility() == View.VISIBLE) {
			hideFabMenu();
		} else {
			if (isExitFromApp && AdManager.isInterstitialLoaded()) {
				lockOnPause=false;
				AdManager
				.showInterstitialAd(prefs, true);
				// Cleared so the next back press leaves the screen.
				isExitFromApp = false;
			} else  {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only sizes change on rotation, so the adapters are redrawn without reloading from the
		// database.
		super.onConfigurationChanged(newConfig);

		updateColumnLayout();
		refreshAlbums(null, true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the inflated views use it.
		ThemeUtils.applyTheme(this, prefs);
		instance = this;

		setContentView(R.layout.imagelist_hidden_activity);
		
			Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
			setSupportActionBar(toolbar);


		topBarTitle = (TextView) findViewById(R.id.topbar_title);
		topBarTitle.setTypeface(TypefaceHolder.getRegularTypeface());
		topBarTitle.setText(getString(R.string.app_name));

		setupToolbar(getSupportActionBar());

		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_menu);

		gridView = (GridView) findViewById(R.id.imageGrid);
		listView = (ListView) findViewById(R.id.imageListNew);
		listView.setOnItemClickListener(new AlbumClickListener());
		listView.setOnItemLongClickListener(new AlbumLongClickListener());
		noFilesImage = (ImageView) findViewById(R.id.imgNoFiles);
		addButton = (Button) findViewById(R.id.fab_add_new);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayoutOverlay);

		bottomLayout.setBackgroundColor(ThemeUtils.getThemeColor(prefs));

		// The overlay stays hidden until the floating menu opens; onBackPressed treats its
		// visibility as the menu's open state.
		bottomLayout.setVisibility(View.INVISIBLE);
		noFilesImage.setImageResource(R.drawable.ic_no_images);
        isExitFromApp = true;
		adView = (AdView) this.findViewById(R.id.adView);
		AdManager
		.loadInterstitialAd(ImageListHiddenActivity.this);
		AdManager
		.loadBannerAd(adView, ImageListHiddenActivity.this);
		// The helper and both lists must exist before onStart calls reloadAlbums.
		dbHelper = new DatabaseHelper(ImageListHiddenActivity.this);
		fileNames = new ArrayList<String>();
		folderPaths = new ArrayList<String>();
		
		//.......set column width
		updateColumnLayout();
		
		fabHelper = new FabMenuHelper();
		fabHelper.setupMenu(ImageListHiddenActivity.this, addButton,
				bottomLayout, new FabMenuHelper.MenuActionListener() {
					@Override
					public void onNewAlbum() {
						onNewFolderClicked();
					}

					@Override
					public void onAddPhotos() {
						onMainAlbumClicked();
					}

					@Override
					public void onOpenCamera() {
						onCameraClicked();
					}
				});
		
		bottomLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fabHelper.closeMenu();

			}
		});

		registerFaceDownLock();

		// Only one startup step runs per creation. If no recovery email is saved, the recovery
		// screen opens after 500 ms. Otherwise, if the intruder count is at least 1, the break-in
		// alert opens. Otherwise the rating prompt is checked.
		if(!prefs.contains("recovery_mail")) {
            
            handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					lockOnPause=false;
					Intent i = new Intent(ImageListHiddenActivity.this, RecoveryEmailActivity.class);
					startActivity(i);
				}
			}, 500);
		} else if(!(prefs.getInt("new_intruder_count", 0)<1)) {
            
            handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					lockOnPause=false;
					Intent i = new Intent(ImageListHiddenActivity.this, IndividualSettingActivity.class);
					i.putExtra("title", getString(R.string.break_in_alert));
					i.putExtra("type", SettingActivity.SettingType.BREAK_ALERT);
					i.putExtra("from", "home");
					startActivityForResult(i, 0);
				}
			}, 500);
			
		} else {
			showRatingPrompt();
		}
		
	}
	
	/**
	 * The toggle's title names the mode to switch to, not the current one.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gallery_main_activity_menu, menu);
		viewToggle = menu.findItem(R.id.action_list_grid_view);
		setItemsVisible(menu, showMenuItems);
		if (prefs.getString("display_view", "grid").equals("grid")) {
			viewToggle.setTitle(getString(R.string.listview));
		} else {
			viewToggle.setTitle(getString(R.string.gridview));
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only when the face-down preference is set, matching the condition under
		// which registerFaceDownLock registers.
		if(prefs.getBoolean("facedown_lock", false)) {

			mSensorManager.unregisterListener(mListener);
		}
	}
	
	
	/**
	 * Every branch, including the default, reports the item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			openSettings();
			return true;
		case R.id.action_like_us:
			lockOnPause=false;
			AppActions.openUrl(this, "https://www.facebook.com/ExampleAppPage");
			return true;
		case R.id.action_list_grid_view:
		{
			
			// The reload is needed because refreshAlbums picks the view from the preference just
			// written.
			if (prefs.getString("display_view", "grid").equals("grid")) {
				prefs.edit().putString("display_view", "list")
				.commit();
				viewToggle
				.setTitle(getString(R.string.gridview));
				reloadAlbums();
			} else {
				prefs.edit().putString("display_view", "grid")
				.commit();
				viewToggle
				.setTitle(getString(R.string.listview));
				reloadAlbums();
				
			}
		}
			return true;
		case R.id.action_rate_us: {
			lockOnPause=false;
			AppActions.rateApp(this);
			// Rating from the menu also stops the startup prompt for good.
			prefs.edit().putBoolean("status", true).commit();
		}
			return true;
		case R.id.action_settings:
			openSettings();
			return true;
		case R.id.action_share_us:
			lockOnPause=false;
			AppActions.shareApp(this, getString(R.string.share_app_msg));
			return true;
		case R.id.action_sort_by:
			showSortDialog();
			return true;
		case R.id.action_trash:
			lockOnPause=false;
			startActivityForResult(new Intent(ImageListHiddenActivity.this,
					TrashImageChildListActivity.class), 0);
			return true;
		default:
			super.onOptionsItemSelected(item);
			return true;
		}
	}
	
	@Override
	public void onPause() {
		
		// The shared dialog is dismissed and cleared, so a task that finishes later sees null and
		// skips its dismiss.
		super.onPause();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		// When lockOnPause is still set, leaving the screen other than through the app's own
		// screens closes it.
		if (lockOnPause) {
			finish();
		}
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();	
		// Set on every start; each in-app navigation clears it first so the matching onPause keeps
		// this activity.
		lockOnPause = true;
		// A pending reload replaces this activity with a fresh instance. Otherwise the albums
		// reload on every start, so changes made in child screens show on return.
		if (AppUtils.reloadPending) {
			AppUtils.reloadPending = false;
			Intent intent = new Intent(ImageListHiddenActivity.this, ImageListHiddenActivity.class);
			startActivity(intent);
			finish();
		} else {
				reloadAlbums();
			}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The share folder is emptied on a separate thread so stopping the screen is not delayed
		// by file deletion.
		Thread thread = new Thread() {
			public void run() {
				File shareDir = new File(AppUtils.shareDir);
				if (shareDir.exists()) {
					FileCleaner fc = new FileCleaner();
					fc.clearFolder(shareDir);
				}
			}
		};
		thread.start();
	}

	/*****
	 * Class: UnlockFolderTask
	 *****/
	class UnlockFolderTask extends AsyncTask<Void, String, Void> {

		/**
		 * The album's own image list, read on the background thread.
		 */
		private ArrayList<MediaItem> mediaItemList;
		/**
		 * A 1-based counter, so the first message reads "1 of n".
		 */
		private int unlockCount = 1;

		/*
		 * constructor
		 */
		public UnlockFolderTask(ArrayList<MediaItem> mediaItems) {
			this.mediaItemList = mediaItems;
		}

		/*
		 * preexecute
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog goes into the shared field, where onPause or another task may replace or
			// clear it.
			progressDialog = ProgressDialog
					.show(ImageListHiddenActivity.this, null,
							getString(R.string.loading));
		}

		protected void showUnlockProgress(String... msg) {

			// The dialog may already be cleared by onPause, hence the null check.
			if (progressDialog != null) {
				progressDialog.setMessage(msg[0]);
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			showUnlockProgress(values);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// For each image, its storage root is found and the hidden file is moved into a
			// visible folder named after the album. For example, title "abc", folder "Trip", name
			// "a.jpg" and root "/storage/sd" move "/storage/sd/.innogallocker/abc" to
			// "/storage/sd/ImageLocker_UnLocked_Pic/Trip/a.jpg".
			for (MediaItem mediaitem : mediaItemList) {
				
				// The post-increment formats the current number and then advances it.
				publishProgress(String.format(getString(R.string.unlocking_items), unlockCount++, mediaItemList.size()));
				
				String sdcardRoot = StorageScanner.findRootWithFolder(mediaitem.getTitle());

				File unlockedAlbumDir = new File(sdcardRoot + "/ImageLocker_UnLocked_Pic/" + mediaitem.getFilePath());
				if(!unlockedAlbumDir.exists()) {
					// The parent folder is created before the album folder inside it.
					FileUtils.ensureDirectory(new File(sdcardRoot + "/ImageLocker_UnLocked_Pic"));
					FileUtils.ensureDirectory(new File(sdcardRoot + "/ImageLocker_UnLocked_Pic/" + mediaitem.getFilePath()));
				}
				// An image is skipped entirely when its target folder still does not exist.
				if (unlockedAlbumDir.exists()) {
					// The record goes only once the file is moved, so a failed move keeps it.
					if (FileUtils.moveFile(sdcardRoot
							+ "/.innogallocker/" + mediaitem.getTitle(), sdcardRoot
							+ "/ImageLocker_UnLocked_Pic/" + mediaitem.getFilePath()
							+ "/" + mediaitem.getFileName())) {
						dbHelper.deleteRecord("lockedfiles",
								mediaitem.getTitle());
					}

					// The target path is passed to the media scanner whether or not the move
					// succeeded, so a moved image becomes visible to gallery apps.
					MediaScannerConnection.scanFile(ImageListHiddenActivity.this,
							new String[] { sdcardRoot + "/ImageLocker_UnLocked_Pic/" + mediaitem.getFilePath()
									+ "/" + mediaitem.getFileName() },
							null, new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {

								}
							});

				}

			}

			return null;
		}

		/*
		 * postexecute
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			Toast.makeText(ImageListHiddenActivity.this,
					getString(R.string.successfully_unlocked),
					Toast.LENGTH_LONG).show();
			// The reload drops the unlocked images, whose records are gone, from the album list.
			reloadAlbums();

		}

	}

	/*****
	 * Class: DeleteAlbumsTask
	 *****/
	class DeleteAlbumsTask extends AsyncTask<Void, String, Void> {

		/**
		 * The album's images, and the folder name used to delete its rows.
		 */
		private ArrayList<MediaItem> mediaItemList;
		private String folderName;
		private int deleteCount = 1;

		/*
		 * constructor
		 */
		public DeleteAlbumsTask(ArrayList<MediaItem> mediaItems,
				String folderName) {
			this.mediaItemList = mediaItems;
			this.folderName = folderName;
		}

		/*
		 * preexecute
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog
					.show(ImageListHiddenActivity.this, null,
							getString(R.string.deleting));
		}

		protected void showDeleteProgress(String... msg) {

			if (progressDialog != null) {
				progressDialog.setMessage(msg[0]);
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			showDeleteProgress(values);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Every row of the folder is removed first, the placeholder included. Then each
			// image's four values are copied into trashtable. No file on disk is touched here.
			dbHelper.deleteFolder("lockedfiles",
					folderName);
			for (MediaItem mediaitem : mediaItemList) {
				publishProgress(String.format(getString(R.string.deleting_items), deleteCount++, mediaItemList.size()));

				ContentValues values = new ContentValues();
				values.put("fileid", mediaitem.getTitle());
				values.put("filepath", mediaitem.getFilePath());
				values.put("filename", mediaitem.getFileName());
				values.put("thumbnailpath", mediaitem.getThumbnailPath());
				dbHelper.insertRow(values, "trashtable");
			}

			return null;
		}

		/*
		 * postexecute
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			Toast.makeText(ImageListHiddenActivity.this,
					getString(R.string.successfully_deleted), Toast.LENGTH_LONG)
					.show();
			reloadAlbums();

		}

	}

	/*****
	 * Class: LoadAlbumsTask
	 *****/
	class LoadAlbumsTask extends AsyncTask<Void, Void, ArrayList<Album>> {

		/*
		 * preexecute
		 */
		@Override
		protected void onPreExecute() {
			// This dialog shares the progressDialog field with the other tasks.
			progressDialog = ProgressDialog
					.show(ImageListHiddenActivity.this, null,
							getString(R.string.loading));
		}

		/*
		 * postexecute
		 */
		@Override
		protected void onPostExecute(ArrayList<Album> result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// The album views are filled first, then camera permission is checked on every
			// completed load until it is granted.
			refreshAlbums(result, false);

			requestCameraPermission();
		}

		/*
		 * background task
		 */
		@Override
		protected ArrayList<Album> doInBackground(Void... params) {

			// The cover data is read in the background along with the table.
			coverImages = AppUtils.loadCoverData(ImageListHiddenActivity.this);

			ArrayList<Album> result = loadAlbumList();
			
			countTrashItems();

			// Cover entries of empty albums are dropped and the map is saved back. So any album
			// that still has an entry has at least one image, and the adapters' fallback to its
			// last image always finds one.
			if (coverImages != null) {
				for (Album album : result) {
					if (album.getImages().size() == 0) {
						if (coverImages.containsKey(album.getPath())) {
							coverImages.remove(album.getPath());
						}
					}
				}

				AppUtils.saveCoverData(coverImages,
						ImageListHiddenActivity.this);
			}

			// sort_order 0 sorts by name; any other value sorts by image count.
			if (prefs.getInt("sort_order", 0) == 0) {
				Collections.sort(result, new NameComparator());
			} else {
				Collections.sort(result, new CountComparator());
			}

			return result;
		}

	}

	/*****
	 * Class: GridAlbumAdapter
	 *****/
	private class GridAlbumAdapter extends BaseAdapter {

		/**
		 * Replaced through setItems on a reload, then redrawn by notifyDataSetChanged.
		 */
		private ArrayList<Album> data;
		private LayoutInflater inflater;

		/*
		 * constructor
		 */
		public GridAlbumAdapter(Activity activity, ArrayList<Album> arrData) {
			this.data = arrData;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/*
		 * set items
		 */
		public void setItems(ArrayList<Album> items) {
			this.data = items;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			// Every position reports id 0; this adapter has no stable ids.
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View v,
				ViewGroup parent) {

			final GridViewHolder holder;
			// A new tile is inflated only when none is recycled; the holder saves repeated
			// findViewById calls.
			if (v == null) {
				holder = new GridViewHolder();
				v = inflater.inflate(R.layout.imagelist_items, parent, false);
				holder.overallParent = (RelativeLayout) v
						.findViewById(R.id.overall_relative_parent);
				holder.imageParent = (RelativeLayout) v
						.findViewById(R.id.image_relative_parent);
				holder.thumbImage = (ForegroundImageView) v
						.findViewById(R.id.imageview1);
				holder.nameTextView = (TextView) v
						.findViewById(R.id.folderNameDisplay);
				holder.overflowImage = (ImageView) v
						.findViewById(R.id.albumMoreBut);
				v.setTag(holder);
			} else {
				holder = (GridViewHolder) v.getTag();
			}

			final Album album = data.get(position);
			holder.nameTextView.setText(album.getPath() + " ("
					+ album.getImages().size() + ")");

			// With the 340 px width and 60 px spacing from the layout example, a tile is 340 px
			// wide and 340 + (60 - 15) = 385 px tall, which leaves room for the name below the
			// square image.
			holder.overallParent.getLayoutParams().width = columnWidth;
			holder.overallParent.getLayoutParams().height = columnWidth + (columnSpacing - (columnSpacing / 4));

			holder.imageParent.getLayoutParams().width = columnWidth;
			holder.imageParent.getLayoutParams().height = columnWidth;

			holder.thumbImage.getLayoutParams().width = columnWidth;
			holder.thumbImage.getLayoutParams().height = columnWidth;
			holder.thumbImage.setMaxHeight(columnWidth);
			holder.thumbImage.setMaxWidth(columnWidth);
			// a recycled tile drops the load of the album it showed before
			Glide.clear(holder.thumbImage);

			// Picking the cover: flag "1" loads the chosen image, or the album's last image if
			// that file is gone. Flag "0" shows the placeholder. With no entry, the last image is
			// shown, or the placeholder for an empty album.
			if (coverImages != null) {
				if (coverImages.containsKey(album.getPath())) {
					ArrayList<String> values = coverImages.get(album
							.getPath());
					if (values.get(0).equals("1")) {
						String root = StorageScanner.findRootWithFolder(values.get(1));
						if (new File(root + "/.innogallocker/"
								+ values.get(1)).exists()) {
							Glide.with(ImageListHiddenActivity.this)
									.load(root + "/.innogallocker/"
											+ values.get(1))
									.centerCrop()
									.placeholder(R.drawable.album_placeholder)
									.signature(new StringSignature(String.valueOf(new File(root + "/.innogallocker/" + values.get(1))
											.lastModified())))
									.into(holder.thumbImage);

						} else {
							String lastRoot = StorageScanner.findRootWithFolder(album.getImages()
									.get(album.getImages().size() - 1).getTitle());
							Glide.with(ImageListHiddenActivity.this)
									.load(lastRoot
											+ "/.innogallocker/"
											+ album.getImages()
											.get(album.getImages()
													.size() - 1).getTitle())
													.centerCrop()
													.placeholder(R.drawable.album_placeholder)
													.signature(new StringSignature(String.valueOf(new File(lastRoot + "/.innogallocker/" + album.getImages().get(album.getImages().size()-1).getTitle()).lastModified())))
													.into(holder.thumbImage);
							
	
						}
					} else {
						holder.thumbImage
								.setImageResource(R.drawable.album_placeholder);
					}
				} else {
					if (album.getImages().size() > 0) {
						
						String lastRoot = StorageScanner.findRootWithFolder(album.getImages()
								.get(album.getImages().size() - 1).getTitle());
								Glide.with(ImageListHiddenActivity.this)
										.load(lastRoot
												+ "/.innogallocker/"
												+ album.getImages()
												.get(album.getImages()
														.size() - 1).getTitle())
														.centerCrop()
														.placeholder(R.drawable.album_placeholder)
														.signature(new StringSignature(String.valueOf(new File(lastRoot + "/.innogallocker/" + album.getImages().get(album.getImages().size()-1).getTitle()).lastModified())))
										.into(holder.thumbImage);
						
					} else {
						holder.thumbImage
								.setImageResource(R.drawable.album_placeholder);
					}
				}
			} else {
				if (album.getImages().size() > 0) {

					String lastRoot = StorageScanner.findRootWithFolder(album.getImages()
							.get(album.getImages().size() - 1).getTitle());
							Glide.with(ImageListHiddenActivity.this)
									.load(lastRoot
											+ "/.innogallocker/"
											+ album.getImages()
											.get(album.getImages()
													.size() - 1).getTitle())
													.centerCrop()
													.placeholder(R.drawable.album_placeholder)
													.signature(new StringSignature(String.valueOf(new File(lastRoot + "/.innogallocker/" + album.getImages().get(album.getImages().size()-1).getTitle()).lastModified())))
									.into(holder.thumbImage);
				} else {
					holder.thumbImage
							.setImageResource(R.drawable.album_placeholder);
				}
			}

			// The listeners are set on every bind, so a recycled tile acts on the album it now
			// shows.
			holder.thumbImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					openAlbum(album, v);

				}
			});
			holder.thumbImage.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					showAlbumMenu(v, album);

					return false;
				}
			});
			holder.overflowImage
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showAlbumMenu(v, album);

						}
					});
			return v;
		}

		/*****
		 * Class: GridViewHolder
		 *****/
		private class GridViewHolder {

			RelativeLayout overallParent;
			RelativeLayout imageParent;
			ForegroundImageView thumbImage;
			TextView nameTextView;
			ImageView overflowImage;
		}

	}

	/*****
	 * Class: ListAlbumAdapter
	 *****/
	private class ListAlbumAdapter extends BaseAdapter {

		/**
		 * Same data handling as the grid adapter, without the size calculations.
		 */
		private ArrayList<Album> data;
		private LayoutInflater inflater;

		/*
		 * constructor
		 */
		public ListAlbumAdapter(Activity activity, ArrayList<Album> arrData) {
			this.data = arrData;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setItems(ArrayList<Album> items) {
			this.data = items;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View v,
				ViewGroup parent) {

			final ListViewHolder holder;
			if (v == null) {
				holder = new ListViewHolder();
				v = inflater.inflate(R.layout.imagelist_listview_items,
						null);
				holder.thumbImage = (ImageView) v
						.findViewById(R.id.imageview1);
				holder.nameTextView = (TextView) v
						.findViewById(R.id.folderNameDisplay);
				holder.overflowImage = (ImageView) v
						.findViewById(R.id.albumMoreBut);
				v.setTag(holder);
			} else {
				holder = (ListViewHolder) v.getTag();
			}

			final Album album = data.get(position);
			holder.nameTextView.setText(album.getPath() + " ("
					+ album.getImages().size() + ")");
			// Like the grid, a recycled row drops any pending image load before it gets a new one.
			Glide.clear(holder.thumbImage);

			// The cover rules are the same as in the grid adapter.
			if (coverImages != null) {
				if (coverImages.containsKey(album.getPath())) {
					ArrayList<String> values = coverImages.get(album
							.getPath());
					if (values.get(0).equals("1")) {
						String root = StorageScanner.findRootWithFolder(values.get(1));
						if (new File(root + "/.innogallocker/"
								+ values.get(1)).exists()) {
							Glide.with(ImageListHiddenActivity.this)
									.load(root + "/.innogallocker/"
											+ values.get(1))
									.centerCrop()
									.placeholder(R.drawable.album_placeholder)
									.signature(new StringSignature(String.valueOf(new File(root + "/.innogallocker/" + values.get(1))
											.lastModified())))
									.into(holder.thumbImage);

						} else {
							String lastRoot = StorageScanner.findRootWithFolder(album.getImages()
									.get(album.getImages().size() - 1).getTitle());
							Glide.with(ImageListHiddenActivity.this)
									.load(lastRoot
											+ "/.innogallocker/"
											+ album.getImages()
											.get(album.getImages()
													.size() - 1).getTitle())
													.centerCrop()
													.placeholder(R.drawable.album_placeholder)
													.signature(new StringSignature(String.valueOf(new File(lastRoot + "/.innogallocker/" + album.getImages().get(album.getImages().size()-1).getTitle()).lastModified())))
													.into(holder.thumbImage);
							
	
						}
					} else {
						holder.thumbImage
								.setImageResource(R.drawable.album_placeholder);
					}
				} else {
					if (album.getImages().size() > 0) {

						String lastRoot = StorageScanner.findRootWithFolder(album.getImages()
								.get(album.getImages().size() - 1).getTitle());
							Glide.with(ImageListHiddenActivity.this)
									.load(lastRoot
											+ "/.innogallocker/"
											+ album.getImages()
											.get(album.getImages()
													.size() - 1).getTitle())
													.centerCrop()
													.placeholder(R.drawable.album_placeholder)
													.signature(new StringSignature(String.valueOf(new File(lastRoot + "/.innogallocker/" + album.getImages().get(album.getImages().size()-1).getTitle()).lastModified())))
									.into(holder.thumbImage);
					} else {
						holder.thumbImage
								.setImageResource(R.drawable.album_placeholder);
					}
				}
			} else {
				if (album.getImages().size() > 0) {
					String lastRoot = StorageScanner.findRootWithFolder(album.getImages()
							.get(album.getImages().size() - 1).getTitle());
						Glide.with(ImageListHiddenActivity.this)
								.load(lastRoot
										+ "/.innogallocker/"
										+ album.getImages()
										.get(album.getImages()
												.size() - 1).getTitle())
												.centerCrop()
												.placeholder(R.drawable.album_placeholder)
												.signature(new StringSignature(String.valueOf(new File(lastRoot + "/.innogallocker/" + album.getImages().get(album.getImages().size()-1).getTitle()).lastModified())))
								.into(holder.thumbImage);
				} else {
					holder.thumbImage
							.setImageResource(R.drawable.album_placeholder);
				}
			}
			// Only the overflow button is wired here; row clicks and long presses come from the
			// listeners set on the list view in onCreate.
			holder.overflowImage
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showAlbumMenu(v, album);
						}
					});
			return v;
		}


		/*****
		 * Class: ListViewHolder
		 *****/
		private class ListViewHolder {

			ImageView thumbImage;
			TextView nameTextView;
			ImageView overflowImage;
		}

	}

	/*****
	 * Class: AlbumClickListener
	 *****/
	class AlbumClickListener implements AdapterView.OnItemClickListener {

		/**
		 * Attached only to the list view; grid tiles have their own click handlers. The adapter is
		 * chosen from the current display preference.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			lockOnPause=false;
			Album alb;
			if (prefs.getString("display_view", "grid").equals("grid")) {
				alb = (Album) gridAdapter.getItem(position);
			} else {
				alb = (Album) listAdapter.getItem(position);
			}

			Intent intent = new Intent(ImageListHiddenActivity.this,
					ImageChildListHiddenActivity.class);
			intent.putExtra("foldername", alb.getPath());
			intent.putStringArrayListExtra("allfolders", folderPaths);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				// scale the new activity up from the clicked view
				ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v,
						0, 0,
						v.getWidth(), v.getHeight());
				startActivityForResult(intent, 0,
						options.toBundle());
			} else {
				startActivityForResult(intent, 0);

			}

		}
	}

	/*****
	 * Class: AlbumLongClickListener
	 *****/
	class AlbumLongClickListener implements
	AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v,
				int position, long id) {

			final Album alb;
			if (prefs.getString("display_view", "grid").equals("grid")) {
				alb = (Album) gridAdapter.getItem(position);
			} else {
				alb = (Album) listAdapter.getItem(position);
			}

			showAlbumMenu(v, alb);

			// Returning true consumes the long press.
			return true;
		}
	}

	/*****
	 * Class: NameComparator
	 *****/
	private class NameComparator implements Comparator<Album> {

		/**
		 * Case-insensitive ascending order; for example, "apple" comes before "Banana".
		 */
		public int compareByName(Album lhs, Album rhs) {

			return lhs.getPath().compareToIgnoreCase(rhs.getPath());
		}

		@Override
		public int compare(Album lhs, Album rhs) {

			return compareByName(lhs, rhs);
		}

	}

	/*****
	 * Class: CountComparator
	 *****/
	private class CountComparator implements Comparator<Album> {

		/**
		 * Descending by image count: an album with 5 images compared with one of 2 gives -1, so it
		 * sorts first. Equal counts give 0, and Collections.sort is stable, so those albums keep
		 * their table order.
		 */
		public int compareByCount(Album lhs, Album rhs) {

			return lhs.getImages().size() > rhs.getImages().size() ? -1
					: (lhs.getImages().size() < rhs.getImages().size()) ? 1 : 0;
		}

		@Override
		public int compare(Album lhs, Album rhs) {

			return compareByCount(lhs, rhs);
		}

	}
}
