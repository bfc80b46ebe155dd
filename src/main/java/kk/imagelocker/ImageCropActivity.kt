/*
 * Shows the image file named by the "filePath" extra in a crop view and, when the crop menu item
 * is chosen, crops it, saves the crop as a JPEG under the primary storage root and records it in
 * the "lockedfiles" table under the "Crop" album. The crop view's two listeners, set in onCreate,
 * carry the flow: loading the image hides the progress bar or reports a failure, and a finished
 * crop starts a coroutine that writes the file and database rows on the IO dispatcher and then
 * updates the screen on the main one. The "allfolders" extra decides whether a "Crop" album row is
 * created first. The interstitialShown field links onCreate to onResume.
 */
package kk.imagelocker

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.utils.AdManager
import app.utils.DatabaseHelper
import app.utils.StorageScanner
import app.utils.TypefaceHolder
import com.canhub.cropper.CropImageView
import com.orhanobut.logger.Logger
import helpers.AppHelper
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import databinding.CropBinding

class ImageCropActivity : BaseActivity() {

    private lateinit var binding: CropBinding
    private var interstitialShown: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CropBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        setActionBarIconGone(supportActionBar!!)
        binding.titleText.typeface = TypefaceHolder.getRegularTypeface()
        binding.titleText.text = "Image cropper"
        val filePath = intent.getStringExtra("filePath") ?: ""
        val allFolders = intent.getStringArrayListExtra("allfolders") ?: ArrayList()
        binding.progressBar.visibility = View.VISIBLE
        binding.cropImageView.setImageUriAsync(Uri.fromFile(File(filePath)))
        binding.cropImageView.setOnSetImageUriCompleteListener { view, uri, error ->
            onImageLoaded(view, uri, error)
        }
        binding.cropImageView.setOnCropImageCompleteListener { view, result ->
            onCropComplete(allFolders, view, result)
        }
        // Read here and used once in onResume: the first resume after a shown interstitial does
        // not relock, and every later resume does.
        interstitialShown = AdManager.showInterstitialAd(prefs, false)
    }

    private fun onImageLoaded(view: CropImageView, uri: Uri?, error: Exception?) {
        binding.progressBar.visibility = View.GONE
        if (error != null) {
            AppHelper.showToast(this, "The image could not be loaded.")
            return
        }
        Logger.d("Image uri loaded")
    }

    private fun onCropComplete(allFolders: ArrayList<String>,
        view: CropImageView, result: CropImageView.CropResult) {

        // Save image content and update repository.
        lifecycleScope.launch(Dispatchers.Main) {
            // The value is true only if the album row, the file write and the item row all
            // succeed; any other exception gives false, including one from the !! when the crop
            // result has no bitmap, and the progress bar is hidden in both cases.
            val saved = try {
                withContext(Dispatchers.IO) {
                    if ("Crop" !in allFolders) {
                        // The album is recorded as an item row with an empty file name, keyed by
                        // the current time in milliseconds.
                        addItem(System.currentTimeMillis().toString(), "", "Crop")
                    }
                    val imageTextID = System.currentTimeMillis().toString()
                    // The file is written under this id with no extension, while its database row
                    // below names it id plus ".jpg".
                    val stream = FileOutputStream(File(StorageScanner.getPrimaryRoot() +
                            "/.innogallocker/" + imageTextID))
                    stream.use {
                        // JPEG quality is 85 on the 0 to 100 scale; the stream is closed by use
                        // even if compress throws.
                        result.getBitmap(this@ImageCropActivity)!!.compress(Bitmap.CompressFormat.JPEG, 85, it)
                        it.flush()
                    }
                    addItem(imageTextID, imageTextID + ".jpg", "Crop")
                }
                true
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of reporting a failed
                // save.
                throw e
            } catch (e: Exception) {
                false
            }
            // Update gui once the save has ended.
            binding.progressBar.visibility = View.GONE
            if (saved) {
                AppHelper.showToast(this@ImageCropActivity, "Output image saved in \"Crop\" folder.")
                finish()
            } else {
                AppHelper.showToast(this@ImageCropActivity, "The image could not be saved.")
            }
        }
    }

    /**
     * The album name goes into the "filepath" column, and the thumbnail path is always stored
     * empty.
     */
    private fun addItem(id: String, name: String, album: String) {
        DatabaseHelper(this).insertRow(ContentValues().apply {
            put("fileid", id); put("filepath", album); put("filename", name); put("thumbnailpath", "")
        }, "lockedfiles")
    }

    override fun onCreateOptionsMenu(menu : Menu) : Boolean {
        menuInflater.inflate(R.menu.activity_picturecropper, menu)
        return true
    }

    override fun onOptionsItemSelected(item : MenuItem) : Boolean {
        if (item.getItemId() == R.id.item_crop) {
            binding.progressBar.visibility = View.VISIBLE
            // The crop result arrives in onCropComplete, and the progress bar stays visible until
            // the save ends.
            binding.cropImageView.croppedImageAsync()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        setRelockEnabled(!interstitialShown)
        // Cleared here, so only the first resume after an interstitial skips relocking.
        interstitialShown = false
    }

    override fun onPause() {
        super.onPause()
        // Leaving the app closes the cropper and the vault screens behind it, as the viewer does.
        if (lockOnPause && !isFinishing) {
            // The caller receives result code 1234 with an empty intent.
            setResult(1234, Intent())
            finish()
        }
    }
}
