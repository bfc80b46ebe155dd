package kk.imagelocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.inno.imagelocker.R;

import app.utils.DeviceUtils;
import app.utils.StoragePermissionHelper;
import app.utils.StorageScanner;
import kk.dialogs.DialogUtils;

/**
 * Base of every screen: the app's preferences file and the flags that close a screen when the app
 * is left (each screen sets them false before it opens another screen of the app).
 */
public class BaseActivity extends AppCompatActivity {

    protected SharedPreferences prefs;
    protected boolean shouldFinish;
    protected boolean lockOnPause;
    protected boolean finishOnPause;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        prefs = newBase.getSharedPreferences("kk", 0);
    }

    public void setupActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    public void setupToolbar(ActionBar actionBar) {
        setupActionBar(actionBar);
    }

    public void setActionBarIconGone(ActionBar actionBar) {
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    public void setRelockEnabled(boolean enabled) {
        lockOnPause = enabled;
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    public void backPressed() {
        super.onBackPressed();
    }

    public void setSecureMode(boolean secure) {
        if (secure) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * True when the path lies on the saved SD card root and its folder-tree access is missing; the
     * access is then asked for (or explained on KitKat) and the caller stops.
     */
    public boolean verifyAccess(String path) {
        if (StoragePermissionHelper.hasStorageRootSaved()
                && folderOf(path).startsWith(StoragePermissionHelper.getStorageRoot())
                && !StoragePermissionHelper.hasStoragePermission()) {
            if (DeviceUtils.isKitKat()) {
                DialogUtils.showMessageDialog(this, getString(R.string.Info), getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
            } else {
                finishOnPause = false;
                lockOnPause = false;
                StoragePermissionHelper.requestStorageAccess(this);
            }
            return true;
        }
        return false;
    }

    public String folderOf(String path) {
        return StorageScanner.findRootForPath(path);
    }
}
