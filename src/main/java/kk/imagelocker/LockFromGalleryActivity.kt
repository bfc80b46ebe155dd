/*
 * Screen that takes images shared from other apps and locks them. onCreate parses the intent on
 * the IO dispatcher and then shows a confirm prompt or an error message on the main thread.
 * Confirming passes through ConfirmStartLockJob to lockSelectedItems, where LockItemsJob moves the
 * files. The helper classes reach the activity's private state through the companion.
 */
package kk.imagelocker

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.lifecycle.lifecycleScope
import dialogs.LockProgressDialog
import helpers.isLocalFile
import kk.dialogs.DialogUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

class LockFromGalleryActivity : BaseActivity() {
    /**
     * Album names from the database, set by IntentSharedItemsJob; LockItemsJob checks it for the
     * album label.
     */
    private var sharedPaths: ArrayList<String> = ArrayList()
    /**
     * Resolved, supported file paths to lock, filled on the IO dispatcher and read afterwards on
     * the main thread.
     */
    private val selectedImages = ArrayList<String>()

    /**
     * Set when the content query gives no usable DATA value, and used to pick the empty-selection
     * message.
     */
    private var notSupported = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setSecureMode(false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_gallery)

        // Parsing runs off the main thread, and its result is then shown back on the main thread.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                withContext(Dispatchers.IO) { IntentSharedItemsJob(this@LockFromGalleryActivity).run() }
                confirmSelectionOf(this@LockFromGalleryActivity)
            } catch (e: Exception) {
                // A cancel (the screen is gone) is no failure to show.
                if (e is CancellationException) throw e
                DialogUtils.showConfirmDialog(this@LockFromGalleryActivity, getString(R.string.lock), getString(R.string.image_type_not_supported), getString(R.string.Ok), null, FinishOnFailureAction(this@LockFromGalleryActivity))
            }
        }
    }

    /**
     * Returns a file path for a shared URI, or null when the path lies inside this app's data
     * directory.
     */
    private fun resolvePath(uri: Uri): String? {
        if (uri.path != null && isLocalFile(uri.path!!)) {
            return uri.path!!.takeUnless { isInAppDataDir(it) }
        }
        var path = ""

        // Otherwise the first row's DATA column gives the path, and a missing row or column marks
        // the item unsupported.
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            if (cursor.moveToFirst() && columnIndex != -1 && columnIndex < cursor.columnCount) {
                path = cursor.getString(columnIndex) ?: ""
            } else {
                notSupported = true
            }
            cursor.close()
        }

        // If there is no row or no DATA value, the raw URI path is used instead.
        val resolved = if (path.isEmpty()) uri.path else path
        return resolved?.takeUnless { isInAppDataDir(it) }
    }

    /**
     * Compares canonical paths, so symbolic links and dot segments are resolved first. With data
     * dir /x/app, /x/app/f/a.jpg matches, but /x/app2/a.jpg doesn't because of the appended
     * separator. A path that can't be canonicalized counts as inside and is dropped.
     */
    private fun isInAppDataDir(path: String): Boolean {
        return try {
            val file = File(path).canonicalFile
            val dataDir = File(applicationInfo.dataDir).canonicalFile
            file.path == dataDir.path || file.path.startsWith(dataDir.path + File.separator)
        } catch (e: IOException) {
            true
        }
    }

    /**
     * Shows the lock prompt when something was selected; otherwise a message whose OK finishes the
     * activity.
     */
    private fun confirmSelection() {
        if (selectedImages.isNotEmpty()) {
            showConfirmDialog()
        } else {
            val textLabel = if (notSupported) R.string.image_type_not_supported else R.string.invalid_format
            DialogUtils.showConfirmDialog(this@LockFromGalleryActivity, getString(R.string.lock), getString(textLabel), getString(R.string.Ok), null) {
                finish()
            }
        }
    }

    /**
     * Uses a new MainScope, not lifecycleScope, so the run isn't cancelled with the activity.
     * Files move on IO while the dialog shows progress, and then onDone gets
     * FinishAfterLockAction.
     */
    private fun lockSelectedItems() {
        MainScope().launch(Dispatchers.Main) {
            val progress = LockProgressDialog(this@LockFromGalleryActivity)
            progress.show()

            withContext(Dispatchers.IO) {
                LockItemsJob(this@LockFromGalleryActivity, progress).run()
            }

            progress.onDone(FinishAfterLockAction(this@LockFromGalleryActivity))
        }
    }

    /**
     * Non-cancelable prompt showing the item count: cancel finishes, and lock runs
     * ConfirmStartLockJob in lifecycleScope.
     */
    private fun showConfirmDialog() {
        val message = (getString(R.string.use_selected_media).format(selectedImages.size))
        val alertBuilder = AlertDialog.Builder(this@LockFromGalleryActivity)
            .setTitle(getString(R.string.lock)).setCancelable(false)
            .setMessage(message)
        alertBuilder.setNegativeButton(getString(R.string.cancel)) { _, _ -> finish() }
        alertBuilder.setPositiveButton(getString(R.string.lock)) { _, _ ->
            lifecycleScope.launch(Dispatchers.Main) {
                ConfirmStartLockJob(this@LockFromGalleryActivity).run()
            }
        }
        alertBuilder.create().show()
    }

    /**
     * Lets the job classes in this package reach the activity's private state and methods.
     */
    internal companion object {
        fun getSharedPaths(activity: LockFromGalleryActivity): ArrayList<String> {
            return activity.sharedPaths
        }

        fun setSharedPaths(activity: LockFromGalleryActivity, paths: ArrayList<String>) {
            activity.sharedPaths = paths
        }

        fun resolvePathOf(activity: LockFromGalleryActivity, uri: Uri): String? {
            return activity.resolvePath(uri)
        }

        fun selectedImagesOf(activity: LockFromGalleryActivity): ArrayList<String> {
            return activity.selectedImages
        }

        fun confirmSelectionOf(activity: LockFromGalleryActivity) {
            activity.confirmSelection()
        }

        fun lockSelectedItemsOf(activity: LockFromGalleryActivity) {
            activity.lockSelectedItems()
        }
    }
}
