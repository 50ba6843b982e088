// Stand-in for CameraX core classes (ImageCapture, DynamicRange, ImageProcessor) that the shrunk build merged into ActionTask/TaskRunnable; does nothing.
package androidx.camera.core

import java.util.concurrent.Executor

class DynamicRange

class ImageCapture {
    class OutputFileOptions

    interface OnImageSavedCallback

    companion object {
        fun e(capture: ImageCapture, options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) = Unit
    }
}

interface ImageProcessor {
    interface Request
}
