/*
 * One callback serves two activities, chosen by what: 0 launches the QR scanner from MainActivity
 * with a callback name, 1 stores a non-blank URL on the JS bridge, and any other value takes a
 * barcode list inside QrScannerActivity and returns one raw value as the activity result. Each
 * branch casts both the activity and the argument, so the caller must pair what with the matching
 * activity and argument type.
 */
package main.handlers

import android.app.Activity
import android.content.Intent
import app.logging.Log2
import androidx.appcompat.app.AppCompatActivity
import com.peltanor.pro.ui.main.MainActivity
import com.peltanor.pro.ui.qr.QrScannerActivity
import com.google.mlkit.vision.barcode.common.Barcode

class ActivityCallback(
    private val activity: AppCompatActivity,
    private val what: Int,
) : (Any?) -> Unit {

    override fun invoke(arg: Any?) {
        when(what) {
            0 -> (activity as MainActivity).run {
                val callbackName = arg as String
                // Kept on the activity as well as in the extra, so the result handler can find the
                // callback name even when the result data lacks it.
                pendingQrCallback = callbackName
                activityLauncher.launch(
                    Intent(this, QrScannerActivity::class.java)
                        .putExtra("extra_callback", callbackName)
                )
            }
            1 -> (activity as MainActivity).run {
                val url = arg as String?
                if (!url.isNullOrBlank()) jsBridge.pageUrl = url
            }
            else -> {
                val barcodes = arg as List<Barcode>
                // The first barcode that is a QR code or has a raw value is taken; if that one is
                // a QR code with no raw value, the scan is dropped even when later barcodes have
                // values.
                val value = barcodes.firstOrNull { Barcode.FORMAT_QR_CODE == it.format || it.rawValue != null }?.rawValue
                if (value.isNullOrBlank()) return
                val scanner = activity as QrScannerActivity
                // Deliver only the first successful scan.
                if (!scanner.scanStarted.compareAndSet(false, true)) return
                Log2.i("QR scanned")
                scanner.setResult(
                    Activity.RESULT_OK,
                    Intent()
                        .putExtra("extra_result", value)
                        .putExtra("extra_callback", scanner.intent.getStringExtra("extra_callback")),
                )
                scanner.finish()
            }
        }
    }
}
