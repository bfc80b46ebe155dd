/*
 * Builds and shows AlertDialogs on the given context. One dialog has a single button that only
 * dismisses it. The other has a positive button that calls back the caller's DialogActionListener
 * and a negative button that only dismisses. Button texts are passed in by the caller.
 */
package kk.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's two plain dialogs: a message with one button, and a question whose positive button
 * runs an action.
 */
public class DialogUtils {

    public interface DialogActionListener {
        void onAction();
    }

    public static void showMessageDialog(Context context, String title, String message, String ok) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, null)
                .show();
    }

    public static void showConfirmDialog(Context context, String title, String message, String ok,
                                         String cancel, final DialogActionListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only for the positive button, so the negative button never reaches
                        // the listener.
                        listener.onAction();
                    }
                })
                .setNegativeButton(cancel, null)
                .show();
    }
}
