// Stand-in for CameraX video's audio internals called by TaskRunnable; does nothing.
package androidx.camera.video.internal.audio

import java.util.concurrent.Executor

class AudioSource {
    interface AudioSourceCallback

    companion object {
        fun b(source: AudioSource, executor: Executor, callback: AudioSourceCallback) = Unit
    }
}

interface AudioStream {
    interface AudioStreamCallback
}

class BufferedAudioStream {
    companion object {
        fun e(stream: BufferedAudioStream, callback: AudioStream.AudioStreamCallback, executor: Executor) = Unit
    }
}
