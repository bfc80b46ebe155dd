package kk.imagelocker

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import o0.CropBinding
import q0.AppLog
import r0.StorageHelper
import s0.AppUtils
import v0.MediaItem
import v0.MediaRepository
import w0.ToolbarActivity
import z0.AppFlags
import z0.AppFonts

class ImageCropActivity : ToolbarActivity() {

    private lateinit var binding: CropBinding
    private var startupFlag: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CropBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        setActionBarIconGone(supportActionBar!!)
        binding.titleText.typeface = AppFonts.typeface()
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
        // Read here and used once in onResume: the first resume after a first start disables
        // cropping, and every later resume enables it.
        startupFlag = AppFlags.isFirstStart(this)
    }

    private fun onImageLoaded(view: CropImageView, uri: Uri?, error: Exception?) {
        binding.progressBar.visibility = View.GONE
        AppLog.log("Image uri loaded")
    }

    private fun onCropComplete(allFolders: ArrayList<String>,
        view: CropImageView, result: CropImageView.CropResult) {

        // Save image content and update repository.
        lifecycleScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                // The "Crop" folder entry is added only when the passed folder list lacks it, so
                // repeated crops do not add it twice.
                if ("Crop" !in allFolders) {
                    MediaRepository.addItem(MediaItem(System.currentTimeMillis().toString(),
                        null, "Crop"))
                }
                // One millisecond timestamp serves as both the stored file name and the item ID,
                // keeping the file and its repository entry linked.
                val imageTextID = System.currentTimeMillis().toString()
                val stream = FileOutputStream(File(StorageHelper.getBasePath(this@ImageCropActivity) +
                        "/.innogallocker/" + imageTextID))
                // use closes the stream even when compress or flush throws.
                stream.use {
                    // JPEG quality runs from 0 to 100; 85 trades some quality for a smaller file.
                    result.bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)
                    it.flush()
                }
                MediaRepository.addItem(MediaItem(imageTextID, imageTextID + ".jpg",
                    "Crop"))
            }
        }
        // Update gui.
        binding.progressBar.visibility = View.GONE
        AppUtils.showToast(this, "Output image saved in \"Crop\" folder.")
        finish()
    }

    override fun onCreateOptionsMenu(menu : Menu) : Boolean {
        menuInflater.inflate(R.menu.activity_picturecropper, menu)
        return true
    }

    override fun onOptionsItemSelected(item : MenuItem) : Boolean {
        if (item.getItemId() == R.id.item_crop) {
            binding.progressBar.visibility = View.VISIBLE
            // The crop runs asynchronously; its result reaches onCropComplete through the listener
            // set in onCreate, which hides this progress bar.
            binding.cropImageView.getCroppedImageAsync()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        setCropEnabled(!startupFlag)
        startupFlag = false
    }
}
