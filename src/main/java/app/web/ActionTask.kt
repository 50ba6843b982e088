/*
 * Runs one deferred action chosen by kind, reading four untyped slots whose meaning depends on
 * that kind. For the share kind it joins the text parts, builds a plain-text ACTION_SEND intent
 * and starts a system chooser from the bridge's activity. For the other kinds it casts the slots
 * to typed arguments and forwards them to static helpers on camera processing classes. Each cast
 * throws ClassCastException if a slot's type does not match what the kind expects.
 */
package app.web

import android.content.Intent
import androidx.camera.core.DynamicRange
import androidx.camera.core.ImageCapture
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.logging.Log2
import com.peltanor.pro.R
import java.util.concurrent.Executor

/** [Runnable] keyed by [kind]: the bridge's share action or one of the camera tasks. */
class ActionTask(
    private val target: Any,
    private val text: Any?,
    private val extraText: Any?,
    private val subject: Any?,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            KIND_SHARE -> {
                // Null/blank parts are skipped; each present part goes on its own line.
                val fields = ArrayList<String>(2)
                (text as String?)?.let { if (!it.isBlank()) fields.add(it) }
                (extraText as String?)?.let { if (!it.isBlank()) fields.add(it) }
                // For example, text "Hi" and extraText "page" give "Hi\npage". If both are blank
                // the result is an empty string.
                val composed = fields.joinToString("\n")
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // A null subject is sent as an empty string rather than omitted.
                    putExtra(Intent.EXTRA_SUBJECT, (subject as String?) ?: "")
                    putExtra(Intent.EXTRA_TEXT, composed)
                }
                (target as JsBridge).activity.run {
                    // The chooser title comes from resources. JsBridge posts this task with
                    // runOnUiThread, so the activity is started from the UI thread.
                    startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)))
                }
                Log2.d("Native share invoked")
            }
            // The four slots are cast, in order, to the target capture, output options, executor
            // and saved callback.
            KIND_TAKE_PICTURE -> ImageCapture.e(target as ImageCapture, text as ImageCapture.OutputFileOptions, extraText as Executor, subject as ImageCapture.OnImageSavedCallback)
            KIND_DO_SURFACE_PASS -> DefaultSurfaceProcessor.d(target as DefaultSurfaceProcessor, text as DynamicRange, extraText as Map<*, *>, subject as CallbackToFutureAdapter.Completer<*>)
            else -> DualSurfaceProcessor.h(target as DualSurfaceProcessor, text as DynamicRange, extraText as Map<*, *>, subject as CallbackToFutureAdapter.Completer<*>)
        }
    }

    /**
     * Any kind other than these three falls through to the dual surface processor branch.
     */
    companion object {
        const val KIND_SHARE = 0
        const val KIND_TAKE_PICTURE = 1
        const val KIND_DO_SURFACE_PASS = 2
    }
}
