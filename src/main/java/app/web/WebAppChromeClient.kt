/*
 * Handles WebView browser-chrome events for the host activity, which it reaches through
 * ConnectivityObserver. Permission requests are checked against UrlPolicy and may be parked on the
 * activity until a runtime permission result arrives. Page progress feeds the splash animator
 * while the splash is showing. File-chooser requests become a dialog whose listeners report back
 * through the activity's FileChooserHandler. Geolocation prompts are always denied.
 */
package app.web

import app.filechooser.ChooserCancelListener
import app.filechooser.ChooserOptionListener
import app.logging.Log2
import app.progress.ProgressUpdateTask
import app.ui.main.ConnectivityObserver
import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.peltanor.pro.R

internal class WebAppChromeClient(
    private val host: ConnectivityObserver
) : WebChromeClient() {

    /**
     * Returning true marks every console message as handled, so WebView does not pass it on to its
     * default logging.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean = true

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        Log2.d("Geolocation denied for origin=%s", origin)
        // Denies without retaining the choice, so the prompt comes back on the next request.
        callback?.invoke(origin, false, false)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val origin = request.origin?.toString().orEmpty()
        val category = UrlPolicy.classify(origin)
        // Only origins classified as APP or PAYMENT reach the grant path; an empty origin string
        // classifies as BLOCKED_DANGEROUS and is denied.
        val isTrustedOrigin = category == UrlCategory.APP || category == UrlCategory.PAYMENT

        if (!isTrustedOrigin) {
            Log2.w("Denied WebView permission for origin=%s", origin)
            request.deny()
            return
        }

        Log2.d(
            "Granting WebView permission for origin=%s resources=%s",
            origin,
            request.resources.joinToString()
        )
        val activity = host.activity
        // Video capture is gated on the CAMERA permission and audio capture on RECORD_AUDIO; the
        // first one missing is asked for, and the whole resource list is granted once all are held.
        for (resource in request.resources) {
            // Resources other than video and audio capture need no runtime permission here and are
            // granted along with the rest.
            val permission = when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                else -> continue
            }
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                continue
            }
            // Keep the request until the runtime permission result arrives
            activity.pendingPermissionRequest = request
            activity.permissionLauncher.launch(permission)
            return
        }
        // Reached when every camera or microphone resource requested has its permission.
        request.grant(request.resources)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        if (host.activity.showSplash) {
            host.activity.splashAnimator?.let { controller ->
                if (!controller.completed) {
                    // Capped at 95 so page progress alone never pushes the value past 95; e.g. 100
                    // from the WebView is stored and posted as 95.
                    val progress = newProgress.coerceAtMost(95)
                    // Progress only moves forward
                    if (progress >= controller.progress) {
                        controller.progress = progress
                        controller.handler.post(ProgressUpdateTask(controller, progress, 1))
                    }
                }
            }
        }

    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        val acceptTypes = fileChooserParams?.acceptTypes?.joinToString()
        Log2.d("File chooser requested acceptTypes=%s", acceptTypes)
        val handler = host.activity.fileChooserHandler
        // A chooser left open by an earlier request is answered with null first, so the handler
        // never holds two outstanding callbacks.
        handler.filePathCallback?.onReceiveValue(null)
        handler.filePathCallback = filePathCallback

        val types = fileChooserParams?.acceptTypes?.filter { !it.isBlank() } ?: emptyList()
        val allowMultiple = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        // Offer the camera when images are acceptable or nothing was specified
        val showCamera = types.isEmpty() ||
            types.any { it.contains("image", ignoreCase = true) || it == "*/*" }

        val activity = handler.activity
        val options = arrayListOf(
            activity.getString(R.string.chooser_gallery),
            activity.getString(R.string.chooser_files)
        )
        if (showCamera) {
            options.add(0, activity.getString(R.string.chooser_camera))
        }

        val builder = MaterialAlertDialogBuilder(activity)
        builder.setTitle(R.string.chooser_title)
        val items = options.toTypedArray()
        // The listener gets the same list used to build the items, so the clicked index maps back
        // to its label.
        val listener = ChooserOptionListener(options, handler, allowMultiple, types)
        builder.setItems(items, listener)
        builder.setOnCancelListener(ChooserCancelListener(handler))
        builder.create().show()
        // Returning true tells WebView that the callback will be answered later through the
        // handler.
        return true
    }
}
