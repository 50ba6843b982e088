/*
 * A single Runnable whose run method picks one of ten numbered actions, plus a default, by kind.
 * Each branch casts target, arg1 and arg2 to the types it expects. Kind 0 runs the WebView CSRF
 * meta script, 1 writes to the clipboard, 2 decorates and schedules a transport event, and 3
 * starts an emoji font metadata load. Kinds 4 to 9 forward to static helpers on camera and audio
 * classes, and any other kind ends a view transition. Callers must pair each kind with matching
 * argument types, since a mismatch throws ClassCastException only when the task runs, not when it
 * is built.
 */
package app.webview

import A1.O5
import A1.P5
import a0.l_2
import a0.r_2
import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.camera.core.ImageProcessor
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.InternalImageProcessor
import androidx.camera.core.processing.SurfaceEdge
import androidx.camera.core.processing.SurfaceProcessorNode
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.video.internal.audio.AudioSource
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.BufferedAudioStream
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.logging.Log2
import app.web.JsBridge
import com.google.android.datatransport.TransportScheduleCallback
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import f0.X_2
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

/** Runs one of several small tasks, selected by [kind], on the given targets. */
class TaskRunnable(
    val target: Any?,
    val arg1: Any?,
    val arg2: Any?,
    val kind: Int
) : Runnable {

    /**
     * Builds a kind-2 task with the scheduler as target, the transport context as arg1 and the
     * event as arg2.
     */
    constructor(scheduler: Z0.b_2, transportContext: TransportContext, callback: TransportScheduleCallback, event: EventInternal) :
        this(scheduler, transportContext, event, 2)

    override fun run() {
        when (kind) {
            // Uses the same script and error handling as DeviceRegistrar.readCsrfFromWebView, but
            // has no main-thread check, so the task itself must be run on the main thread.
            0 -> {
                val webView = target as WebView
                val result = arg1 as CsrfResultListener
                val registrar = arg2 as DeviceRegistrar
                try {
                    webView.evaluateJavascript(
                        "(function(){\n" +
                            "  try {\n" +
                            "    var t = document.querySelector('meta[name=\"_csrf\"]');\n" +
                            "    var h = document.querySelector('meta[name=\"_csrf_header\"]');\n" +
                            "    var token = t && t.getAttribute('content') ? t.getAttribute('content') : '';\n" +
                            "    var header = h && h.getAttribute('content') ? h.getAttribute('content') : '';\n" +
                            "    return JSON.stringify({token: token, header: header});\n" +
                            "  } catch (e) {\n" +
                            "    return JSON.stringify({token: '', header: ''});\n" +
                            "  }\n" +
                            "})();",
                        CsrfValueCallback(registrar, result)
                    )
                } catch (e: Exception) {
                    Log2.logger.warnWithThrowable(e, "Failed to read CSRF meta from WebView")
                    result.onResult(null, null)
                }
            }
            1 -> {
                // A null arg1 falls back to a fixed label. Only the text length is logged, not the
                // copied content.
                val systemService = (target as JsBridge).activity.getSystemService("clipboard")
                val manager = systemService as ClipboardManager
                val label = arg1 as String?
                val text = arg2 as String
                manager.setPrimaryClip(ClipData.newPlainText(label ?: "Sample-App", text))
                Log2.logger.debug("Clipboard write (%d chars)", text.length)
            }
            // When scheduler.c returns a backend for the context's name, the event is decorated.
            // It is then handed, with the scheduler and context, to a Z0.a_2 task run inside the
            // guard's critical section. Any exception here is only logged as a warning and not
            // rethrown.
            2 -> {
                val transportContext = arg1 as TransportContext
                val backendName = transportContext.backendName
                val event = arg2 as EventInternal
                val scheduler = target as Z0.b_2
                val logger = Z0.b_2.f
                try {
                    val backend = scheduler.c.get(backendName)
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        IllegalArgumentException(message)
                    } else {
                        val decorated = backend.decorate(event)
                        val guard = scheduler.e
                        (guard as SynchronizationGuard).runCriticalSection(Z0.a_2(scheduler, transportContext, decorated, 0))
                    }
                } catch (e: Exception) {
                    logger.warning("Error scheduling event " + e.message)
                }
            }
            // A null from O5.a throws inside the try, so a missing font provider reaches
            // callback.a like any other failure. The executor is stored on the metadata loader
            // under its d lock before loading starts. On any Throwable, the callback is notified
            // first and then the executor is shut down.
            3 -> {
                val loader = target as L.b_2
                val callback = arg1 as P5
                val executor = arg2 as ThreadPoolExecutor
                try {
                    val config = O5.a(loader.a)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val metadataLoader = config.b as r_2
                    synchronized(metadataLoader.d) {
                        metadataLoader.f = executor
                    }
                    (config.b as a0.i).a(l_2(callback, executor))
                } catch (e: Throwable) {
                    callback.a(e)
                    executor.shutdown()
                }
            }
            // Kinds 4 to 9 only unpack the arguments and pass them to a static method of the
            // target's class, in the order each method expects.
            4 -> DefaultSurfaceProcessor.m(target as DefaultSurfaceProcessor, arg1 as Runnable, arg2 as Runnable)
            5 -> InternalImageProcessor.b(
                target as InternalImageProcessor,
                arg1 as ImageProcessor.Request,
                arg2 as CallbackToFutureAdapter.Completer<*>
            )
            6 -> {
                // Only the Map.Entry cast is checked at runtime. Wrong key or value types fail
                // later, when the entry is used.
                @Suppress("UNCHECKED_CAST")
                val entry = arg2 as Map.Entry<SurfaceProcessorNode.OutConfig, SurfaceEdge>
                SurfaceProcessorNode.a(target as SurfaceProcessorNode, arg1 as SurfaceEdge, entry)
            }
            7 -> DualSurfaceProcessor.a(target as DualSurfaceProcessor, arg1 as Runnable, arg2 as Runnable)
            8 -> AudioSource.b(target as AudioSource, arg1 as Executor, arg2 as AudioSource.AudioSourceCallback)
            9 -> BufferedAudioStream.e(
                target as BufferedAudioStream,
                arg1 as AudioStream.AudioStreamCallback,
                arg2 as Executor
            )
            else -> {
                // The default branch, for every other kind, ends the container's pending
                // transition on arg1. It then passes the f0.f_2 effect to the X_2 reached through
                // effect.c.a.
                val container = target as ViewGroup
                val effect = arg2 as f0.f_2
                container.endViewTransition(arg1 as View)
                (effect.c.a as X_2).c(effect)
            }
        }
    }
}
