package app.filechooser

import android.content.DialogInterface
import files.FileChooserHandler

/** A cancelled chooser dialog answers the page with null. */
internal class ChooserCancelListener(private val handler: FileChooserHandler) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        handler.filePathCallback?.onReceiveValue(null)
        handler.filePathCallback = null
    }
}
