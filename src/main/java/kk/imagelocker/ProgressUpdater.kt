/*
 * Sets the progress text for one item, turning the zero-based index into a one-based one, so index
 * 0 of 3 items reads 1 and 3.
 */
package kk.imagelocker

import dialogs.LockProgressDialog

internal class ProgressUpdater(
    private val progress: LockProgressDialog,
    private val activity: LockFromGalleryActivity,
    private val index: Int
) {
    fun update() {
        progress.setMessage(activity.getString(R.string.locking_items).format(index + 1, LockFromGalleryActivity.selectedImagesOf(activity).size))
    }
}
