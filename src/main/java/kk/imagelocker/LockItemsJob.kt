package kk.imagelocker

import database.LockRecord
import database.LockRepository
import dialogs.LockProgressDialog
import extensions.notifyMediaScanner
import files.FileOps
import helpers.fileUriOf
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LockItemsJob(
    private val activity: LockFromGalleryActivity,
    private val progress: LockProgressDialog
) {
    suspend fun run() {
        // Adds the "From gallery" marker record once, and only when there is something to lock and
        // the pending shares do not already include it.
        if (LockFromGalleryActivity.selectedImagesOf(activity).isNotEmpty() && !LockFromGalleryActivity.getSharedPaths(activity).contains("From gallery")) {
            LockRepository.insert(LockRecord(System.currentTimeMillis().toString(), originalPath = "From gallery"))
        }
        for ((index, string) in LockFromGalleryActivity.selectedImagesOf(activity).withIndex()) {
            withContext(Dispatchers.Main) { ProgressUpdater(progress, activity, index).update() }
            val lockFolder = activity.folderOf(string)
            // Items whose lock folder is empty are skipped without any message.
            if (lockFolder.isNotEmpty()) {
                val folder = File("$lockFolder/.innogallocker")
                if (!folder.exists()) {
                    FileOps.createDir(folder)
                }
            }
            if (lockFolder.isNotEmpty()) {
                val folder = File("$lockFolder/.innogallocker")
                // Checks again so the item is skipped if creating the folder failed.
                if (folder.exists()) {
                    // Timestamp followed by index, for example millis 1000 and index 2 give
                    // "10002". The index keeps names distinct within the same millisecond.
                    val outputPath = "${System.currentTimeMillis()}$index"
                    val originalName = string.substringAfterLast("/")
                    // The record is written before the file is moved.
                    LockRepository.insert(LockRecord(outputPath, originalName, "From gallery"))
                    FileOps.move(string, "$lockFolder/.innogallocker/$outputPath")
                    // The media scanner is told about the original path, which no longer holds the
                    // file.
                    notifyMediaScanner(activity, fileUriOf(string))
                }
            }
        }
    }
}
