package files

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.peltanor.pro.ui.main.MainActivity
import java.io.File

/** Holds the page's pending file request and hands it the picked files. */
class FileChooserHandler(val activity: MainActivity) {
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    var cameraUri: Uri? = null

    val launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onResult)

    /** A new file for the camera, under the FileProvider's `camera/` cache path. */
    fun createImageFile(): File =
        File.createTempFile("IMG_", ".jpg", File(activity.cacheDir, "camera").apply { mkdirs() })

    fun launchChooser(intent: Intent) = launcher.launch(intent)

    private fun onResult(result: ActivityResult) {
        val data = result.data
        val uris = if (result.resultCode != Activity.RESULT_OK) null else
            data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                ?: data?.data?.let { arrayOf(it) }
                ?: cameraUri?.let { arrayOf(it) }
        filePathCallback?.onReceiveValue(uris)
        filePathCallback = null
        cameraUri = null
    }
}
