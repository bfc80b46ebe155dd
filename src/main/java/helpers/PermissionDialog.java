package helpers;

import android.app.AlertDialog;
import android.content.Context;

import com.inno.imagelocker.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Explains a permission before the system asks for it: icon, title, subtitle and message; its
 * continue button runs onContinue. The dialog shows as soon as it is made.
 */
public class PermissionDialog {

    public final AlertDialog dialog;

    public PermissionDialog(Context context, int iconRes, String title, String message, String subtitle,
                            final Function0<Unit> onContinue) {
        dialog = new AlertDialog.Builder(context)
                .setIcon(iconRes)
                .setTitle(title)
                .setMessage(subtitle + "\n\n" + message)
                .setPositiveButton(context.getString(R.string.continue_txt), (d, which) -> onContinue.invoke())
                .setNegativeButton(context.getString(R.string.cancel), null)
                .show();
    }
}
