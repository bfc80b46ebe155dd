/*
 * Fills the activity's selection from a share intent, and runs on the IO dispatcher before the
 * confirm dialog appears. It first stores the album names as the shared paths. It then resolves
 * each shared URI to a file path and keeps only those that resolve and pass isSupportedImage. Any
 * other action leaves the selection empty.
 */
package kk.imagelocker

import android.content.Intent.ACTION_SEND
import android.content.Intent.ACTION_SEND_MULTIPLE
import android.content.Intent.EXTRA_STREAM
import android.net.Uri
import app.utils.DatabaseHelper
import helpers.isSupportedImage

internal class IntentSharedItemsJob(
    private val activity: LockFromGalleryActivity
) {
    fun run() {
        LockFromGalleryActivity.setSharedPaths(activity, DatabaseHelper.getAlbumNames(activity))

        when {
            activity.intent.action == ACTION_SEND -> {
                // With a single share, a missing stream makes this throw, and the activity's catch
                // then shows the unsupported dialog.
                val uri = activity.intent.getParcelableExtra<Uri>(EXTRA_STREAM)!!
                val resolved = LockFromGalleryActivity.resolvePathOf(activity, uri)
                if (resolved != null) {
                    if (isSupportedImage(resolved)) {
                        LockFromGalleryActivity.selectedImagesOf(activity).add(resolved)
                    }
                }
                return
            }
            activity.intent.action == ACTION_SEND_MULTIPLE -> {
                val extras = activity.intent.extras ?: return
                // Without a stream extra, the multiple-share branch adds nothing and falls out of
                // the when.
                if (extras.containsKey(EXTRA_STREAM)) {
                    val uris = activity.intent.getParcelableArrayListExtra<Uri>(EXTRA_STREAM)
                    uris?.forEach {
                        val resolved = LockFromGalleryActivity.resolvePathOf(activity, it)
                        if (resolved != null && isSupportedImage(resolved)) {
                            LockFromGalleryActivity.selectedImagesOf(activity).add(resolved)
                        }
                    }
                    return
                }
            }
            else -> return
        }
    }
}
