package dialogs

import android.app.ProgressDialog
import android.content.Context

/**
 * Progress shown while shared items are locked; onDone closes it and runs the given action.
 */
class LockProgressDialog(context: Context) : ProgressDialog(context) {
    init {
        setCancelable(false)
    }

    fun onDone(action: () -> Unit) {
        dismiss()
        action()
    }
}
