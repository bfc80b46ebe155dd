/*
 * Moves each selected file into a hidden .innogallocker folder under the folder that folderOf
 * gives, recording a "From gallery" database row for it. It runs on the IO dispatcher and switches
 * to the main thread only to update the progress message for each item.
 */
package kk.imagelocker

import android.content.ContentValues
import android.media.MediaScannerConnection
import app.utils.DatabaseHelper
import app.utils.FileUtils
import dialogs.LockProgressDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LockItemsJob(
    private val activity: LockFromGalleryActivity,
    private val progress: LockProgressDialog
) {
    suspend fun run() {
        val db = DatabaseHelper(activity)
        // Adds the album row once, with an empty filename, when there is something to lock and the
        // label isn't among the stored album names.
        if (LockFromGalleryActivity.selectedImagesOf(activity).isNotEmpty() && !LockFromGalleryActivity.getSharedPaths(activity).contains("From gallery")) {
            db.insertRow(rowOf(System.currentTimeMillis().toString(), "", "From gallery"), "lockedfiles")
        }
        for ((index, sourcePath) in LockFromGalleryActivity.selectedImagesOf(activity).withIndex()) {
            withContext(Dispatchers.Main) { ProgressUpdater(progress, activity, index).update() }
            val lockFolder = activity.folderOf(sourcePath)
            if (lockFolder.isNotEmpty()) {
                val folder = File("$lockFolder/.innogallocker")
                if (!folder.exists()) {
                    FileUtils.ensureDirectory(folder)
                }
            }
            // A folder that still doesn't exist after ensureDirectory skips the item.
            if (lockFolder.isNotEmpty()) {
                val folder = File("$lockFolder/.innogallocker")
                if (folder.exists()) {
                    // The stored name is the clock value in milliseconds with the index appended;
                    // the index keeps names distinct within one millisecond.
                    val outputPath = "${System.currentTimeMillis()}$index"
                    val originalName = sourcePath.substringAfterLast("/")
                    db.insertRow(rowOf(outputPath, originalName, "From gallery"), "lockedfiles")
                    FileUtils.moveFile(sourcePath, "$lockFolder/.innogallocker/$outputPath")
                    MediaScannerConnection.scanFile(activity, arrayOf(sourcePath), null, null)
                }
            }
        }
    }

    /**
     * The album label goes in the filepath column, and thumbnailpath stays empty.
     */
    private fun rowOf(fileid: String, filename: String, album: String) = ContentValues().apply {
        put("fileid", fileid)
        put("filepath", album)
        put("filename", filename)
        put("thumbnailpath", "")
    }
}
