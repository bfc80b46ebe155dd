/*
 * Callback run when locking is done: shows a success toast, then closes the activity.
 */
package kk.imagelocker

import extensions.showToast

internal class FinishAfterLockAction(
    private val activity: LockFromGalleryActivity
) : () -> Unit {
    override fun invoke() {
        showToast(activity, activity.getString(R.string.successfully_locked))
        activity.finish()
    }
}
