/*
 * Turns the option picked in the file-chooser dialog into an activity launch through the shared
 * FileChooserHandler. The picked label is compared with the localized camera and gallery strings,
 * and any other label falls through to a document picker. The camera path stores the photo URI in
 * the handler's cameraUri before launching. On a successful launch of any kind, the web page's
 * pending callback stays in the handler and is not answered here.
 */
package app.filechooser

import android.content.DialogInterface
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.logging.Log2
import com.peltanor.pro.R
import files.FileChooserHandler

internal class ChooserOptionListener(
    private val items: ArrayList<String>,
    private val handler: FileChooserHandler,
    private val allowMultiple: Boolean,
    private val acceptTypes: List<String>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // which is the index into the same list the dialog items were built from, so both must
        // keep the same order.
        val selected = items[which]
        val activity = handler.activity
        when (selected) {
            activity.getString(R.string.chooser_camera) -> {
                try {
                    val photoFile = handler.createImageFile()
                    // The authority must match a FileProvider declared for this package, or
                    // getUriForFile throws and the catch below runs.
                    val photoUri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", photoFile)
                    handler.cameraUri = photoUri
                    val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                        putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    }
                    handler.launcher.launch(captureIntent)
                } catch (e: Exception) {
                    Log2.e(e, "Camera launch failed")
                    // Answering the pending callback with null and clearing it lets the page's
                    // file input finish instead of waiting for a result that will not come.
                    handler.filePathCallback?.onReceiveValue(null)
                    handler.filePathCallback = null
                }
            }

            activity.getString(R.string.chooser_gallery) -> {
                val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                    type = "image/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                }
                handler.launchChooser(galleryIntent)
            }

            else -> {
                val fileIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = acceptTypes.singleOrNull()?.takeIf { it.isNotBlank() } ?: "*/*"
                    if (acceptTypes.size > 1) {
                        putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
                    }
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                }
                handler.launchChooser(fileIntent)
            }
        }
    }
}
