// Stand-in for CameraX's surface processing internals called by ActionTask/TaskRunnable; does nothing.
package androidx.camera.core.processing

import androidx.camera.core.DynamicRange
import androidx.camera.core.ImageProcessor
import androidx.concurrent.futures.CallbackToFutureAdapter

class DefaultSurfaceProcessor {
    companion object {
        fun d(processor: DefaultSurfaceProcessor, range: DynamicRange, shaders: Map<*, *>, completer: CallbackToFutureAdapter.Completer<*>) = Unit
        fun m(processor: DefaultSurfaceProcessor, first: Runnable, second: Runnable) = Unit
    }
}

class InternalImageProcessor {
    companion object {
        fun b(processor: InternalImageProcessor, request: ImageProcessor.Request, completer: CallbackToFutureAdapter.Completer<*>) = Unit
    }
}

class SurfaceEdge

class SurfaceProcessorNode {
    class OutConfig

    companion object {
        fun a(node: SurfaceProcessorNode, input: SurfaceEdge, output: Map.Entry<OutConfig, SurfaceEdge>) = Unit
    }
}
