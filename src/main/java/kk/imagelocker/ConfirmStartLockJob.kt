/*
 * Starts locking the selection once confirmed, unless verifyAccess, given the first selected path
 * or an empty string, returns true.
 */
package kk.imagelocker

internal class ConfirmStartLockJob(
    private val activity: LockFromGalleryActivity
) {
    suspend fun run() {
        val list = LockFromGalleryActivity.selectedImagesOf(activity)
        val firstPath = if (list.isNotEmpty()) list[0] else ""
        if (activity.verifyAccess(firstPath)) {
            return
        }
        LockFromGalleryActivity.lockSelectedItemsOf(activity)
    }
}
