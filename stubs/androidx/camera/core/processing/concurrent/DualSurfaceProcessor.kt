// Stand-in for CameraX's DualSurfaceProcessor internals called by ActionTask/TaskRunnable; does nothing.
package androidx.camera.core.processing.concurrent

import androidx.camera.core.DynamicRange
import androidx.concurrent.futures.CallbackToFutureAdapter

class DualSurfaceProcessor {
    companion object {
        fun h(processor: DualSurfaceProcessor, range: DynamicRange, shaders: Map<*, *>, completer: CallbackToFutureAdapter.Completer<*>) = Unit
        fun a(processor: DualSurfaceProcessor, first: Runnable, second: Runnable) = Unit
    }
}
