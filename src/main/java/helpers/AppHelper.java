/*
 * Wraps toasts, the message and confirm dialogs of DialogUtils, screen starts and version checks
 * for storage access. startActivityForResult is the core: it registers a one-off result callback
 * on the activity's registry under a fresh key, launches the intent, and unregisters when the
 * result arrives. requestAllFilesAccess and LockPatternActivity build on it.
 */
package helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.inno.imagelocker.R;

import kk.dialogs.DialogUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Small app-wide helpers: toasts, dialogs, starting screens and the storage-permission checks.
 */
public class AppHelper {

    /**
     * Counter behind the keys result_0, result_1 and so on, so launches in flight never share a
     * key.
     */
    private static int resultKey;

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }

    public static void showInfoDialog(Context context, String title, String message) {
        DialogUtils.showMessageDialog(context, title, message, context.getString(R.string.Ok));
    }

    public static void showConfirmDialog(Context context, String title, String message, final Function0<Unit> onConfirm) {
        DialogUtils.showConfirmDialog(context, title, message, context.getString(R.string.Ok),
                context.getString(R.string.cancel), new DialogUtils.DialogActionListener() {
                    @Override
                    public void onAction() {
                        onConfirm.invoke();
                    }
                });
    }

    public static void launchActivity(Context context, Class<?> activityClass) {
        context.startActivity(new Intent(context, activityClass));
    }

    /**
     * Storage and camera permissions are asked for at run time from Android 6.
     */
    public static boolean supportsRuntimePermissions(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * From Android 11 the vault's files need the all-files access of the system settings.
     */
    public static boolean requiresAllFilesAccess(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Opens the system screen that grants all-files access; onReturn runs when the user comes back.
     */
    public static void requestAllFilesAccess(ComponentActivity activity, final Function0<Unit> onReturn) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        startActivityForResult(activity, intent, new Function1<ActivityResult, Unit>() {
            @Override
            public Unit invoke(ActivityResult result) {
                // The result code is ignored, so onReturn runs whether or not access was granted;
                // onReturn must check the permission itself.
                return onReturn.invoke();
            }
        });
    }

    /**
     * Starts intent and hands its result to callback, at any time of the activity's life.
     */
    @SuppressWarnings("unchecked")
    public static void startActivityForResult(ComponentActivity activity, Intent intent,
                                              final Function1<ActivityResult, Unit> callback) {
        // A one-slot array lets the callback reach the launcher, which is only assigned once
        // register returns.
        final ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
        // Registering on the registry directly, not through registerForActivityResult, avoids that
        // call's rule of registering before the activity is started.
        launcher[0] = activity.getActivityResultRegistry().register("result_" + (resultKey++),
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // Unregistering first frees the key and the callback, so each launch delivers
                    // at most one result.
                    launcher[0].unregister();
                    callback.invoke(result);
                });
        launcher[0].launch(intent);
    }
}
